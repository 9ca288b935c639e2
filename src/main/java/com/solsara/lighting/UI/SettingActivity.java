/*
 * Hosts the settings screen and turns a scanned QR code into a Wi-Fi pairing step. The
 * SettingFragment is placed first. onActivityResult reads the scan text under QR_RESULT, parses it
 * as JSON and, when "method" is "zbfi", derives a device id from "id", passes it with "key" to
 * WifiPairFragment2, and swaps that fragment into the same container.
 */
package com.solsara.lighting.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.solsara.lighting.LightApplication;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.fragment.SettingFragment;
import com.solsara.lighting.UI.fragment.WifiPairFragment2;
import com.solsara.lighting.utils.DataUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends AppCompatActivity {

    WifiPairFragment2 wifiPairFragment;
    /**
     * This must match QrCodeScannerActivity.QR_RESULT_STRING, or the result string comes back
     * null.
     */
    final String QR_RESULT = "com.solsara.qrcodescanner.got_qr_scan_relult";

    Toolbar toolBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingFragment()).commit();

         toolBar = findViewById(R.id.toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
                // The title is reset because back may pop from the pairing fragment, which set a
                // different title.
                toolBar.setTitle(R.string.Settings);
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled scan does nothing. The code assumes data and its
        // extras are non-null on success.
        if(resultCode == Activity.RESULT_OK){
            Bundle extras = data.getExtras();
            String result = extras.getString(QR_RESULT);

            // One pairing fragment instance is reused across later scans.
            if(wifiPairFragment ==null){
                wifiPairFragment  = WifiPairFragment2.newInstance();
            }
            try {

                JSONObject j = new JSONObject(result);
                // getString throws JSONException when a key is missing, so missing fields and
                // non-JSON text both reach the toast below. A valid object with another method
                // value is ignored without any message.
                if (j.getString("method").equalsIgnoreCase("zbfi")) {
                    String devName = j.getString("id");
                    String wifiMac = j.getString("key");
                    String devId = DataUtils.getDeviceIdFromName(devName);

                    // Values are set before the fragment is committed, so they are present when
                    // the fragment's view is built.
                    wifiPairFragment.updateValue(wifiMac, devId);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.setReorderingAllowed(true);
                    ft.replace(R.id.settings_container, wifiPairFragment, null);
                    ft.commit();
                    toolBar.setTitle(R.string.pair_device);
                }
            }catch (JSONException e){
                e.printStackTrace();
                Toast.makeText(LightApplication.appContext, R.string.not_valid_qrcode, Toast.LENGTH_LONG).show();
            }
        }
    }
}
