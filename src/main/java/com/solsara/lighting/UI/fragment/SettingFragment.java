/*
 * Builds the settings screen from a preference XML: a connection-priority list, a Wi-Fi setup
 * entry that opens the QR scanner, privacy-policy and user-agreement entries that open text
 * dialogs, and the app version. Changing the connection priority updates its summary and, 600 ms
 * later, asks the connected device to connect again. Rejecting either text dialog clears the
 * stored privacy flag and ends the process.
 */
package com.solsara.lighting.UI.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.QrCodeScannerActivity;
import com.solsara.lighting.UI.view.UserPrivacyProtocolDialog;

public class SettingFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    ListPreference preferenceConnect;
    Preference preferenceConfigWifi;
    /**
     * Both keys must match the preference keys declared in settings_preference, or findPreference
     * returns null.
     */
    public static String KEY_CONNECT_PRIORITY = "connect_priority";
    public static String KEY_CONFIG_WIFI = "config_wifi";

    /**
     * Passed to startActivityForResult so the scanner's result can be told apart from other
     * results.
     */
    public static final int REQUEST_CODE_QR_SCAN = 0x65;

    public static SettingFragment newInstance() {
        Bundle args = new Bundle();
        SettingFragment fragment = new SettingFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_preference, rootKey);
        preferenceConnect = getPreferenceManager().findPreference(KEY_CONNECT_PRIORITY);
        preferenceConnect.setOnPreferenceChangeListener(this);
        // With no stored value, index 0 of the list is selected and persisted, so the summary
        // below never shows null.
        if (preferenceConnect.getValue() == null) {
            preferenceConnect.setValueIndex(0);
        }
        // The summary shows the stored value string, not the entry's display label.
        String summary = getString(R.string.connection_priority) +": " + preferenceConnect.getValue();
        preferenceConnect.setSummary(summary);


        preferenceConfigWifi = getPreferenceManager().findPreference(KEY_CONFIG_WIFI);
        preferenceConfigWifi.setOnPreferenceClickListener(this);

        getPreferenceManager().findPreference("privacy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                UserPrivacyProtocolDialog dialog = new UserPrivacyProtocolDialog();
                dialog.setTitleAndText(R.string.pro_privacy_protocol,R.raw.privacy_protocol);
                dialog.show(getChildFragmentManager(),"Dialog");
                dialog.setListener(new UserPrivacyProtocolDialog.IListener() {
                    @Override
                    public void agree() {
                        dialog.dismiss();
                    }

                    @Override
                    public void reject() {
                        // commit() writes the flag synchronously before the process is killed,
                        // where an asynchronous apply() could be lost; then every activity of the
                        // task is closed and the process ends.
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("privacy",false).commit();
                        getActivity().finishAffinity();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }
                });
                // Returning false leaves the click to the preference's default handling as well.
                return false;
            }
        });
        getPreferenceManager().findPreference("useragreement").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                UserPrivacyProtocolDialog dialog = new UserPrivacyProtocolDialog();
                dialog.setTitleAndText(R.string.user_agreement,R.raw.user_agreement);
                dialog.show(getChildFragmentManager(),"userDialog");
                dialog.setListener(new UserPrivacyProtocolDialog.IListener() {
                    @Override
                    public void agree() {
                        dialog.dismiss();
                    }

                    @Override
                    public void reject() {
                        // Rejecting the user agreement clears the same privacy flag as the privacy
                        // dialog.
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("privacy",false).commit();
                        getActivity().finishAffinity();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }
                });
                return false;
            }
        });
        Preference version = getPreferenceScreen().findPreference("version");
        try {
            // Shows the installed versionName; if the lookup fails the error is only logged and
            // the summary stays as declared in the XML.
            String versionString = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0).versionName;
            version.setSummary(versionString);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        if (preference == preferenceConnect) {
            // ListPreference passes its new entry value as a String.
            String summary = (String) o;
            preference.setSummary(getString(R.string.connection_priority) +": "+summary);
            // Returning true makes the list store the new value once this method returns, so the
            // reconnect 600 ms later runs after the priority is saved.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LightDevice device = LightManager.getInstance().getConnectedDevice();
                    if (device != null) {
                        device.connect();
                    }
                }
            },600);
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Every preference using this listener opens the QR scanner; only the Wi-Fi entry
        // registers it.
        Intent intent = new Intent(getActivity(), QrCodeScannerActivity.class);
        startActivityForResult(intent, REQUEST_CODE_QR_SCAN);
        return false;
    }

}
