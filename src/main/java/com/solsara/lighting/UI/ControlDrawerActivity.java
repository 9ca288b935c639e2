/*
 * Hosts the main lighting-control screen: a toolbar, a device/workspace tab strip, a detail
 * fragment container and a right-hand drawer that swaps in device-list, favourite or
 * device-settings fragments. On resume it gates everything behind a stored privacy-consent flag,
 * then requests Bluetooth/location permissions and starts a device scan through the LightManager
 * singleton. Device status callbacks, scan updates and Bluetooth state broadcasts all funnel into
 * one self-reposting runnable that redraws the title, progress bar, upgrade subtitle and the "no
 * device" placeholder about every 1.5 s. A PIN-code handshake keeps per-device codes in default
 * SharedPreferences, resends them automatically and falls back to a numeric input dialog.
 * Switching to the workspace tab disconnects the device, stops the BLE scan and halts the refresh
 * loop; switching back reconnects and restarts it.
 */
package com.solsara.lighting.UI;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;
import com.solsara.lighting.LightApplication;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.dataprovider.FavoriteDataProvider;
import com.solsara.lighting.UI.fragment.DeviceListFragment;
import com.solsara.lighting.UI.fragment.FavoriteFragment;
import com.solsara.lighting.UI.fragment.TabDeviceSettingFragment;
import com.solsara.lighting.UI.fragment.TabHostFragment;
import com.solsara.lighting.UI.fragment.WorkspaceFragment2;
import com.solsara.lighting.UI.utils.ConnectivityUtils;
import com.solsara.lighting.UI.utils.VersionUtils;
import com.solsara.lighting.UI.view.DialogUtils;
import com.solsara.lighting.UI.view.UserPrivacyProtocolDialog;
import com.solsara.lighting.data.LightBaseData;
import com.solsara.lighting.data.LightMode;
import com.solsara.lighting.data.LightSafeAccess;
import com.solsara.lighting.data.LightVersionInfo;
import com.solsara.lighting.data.workspace.WorkspaceManager;

import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class ControlDrawerActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, LightManager.LightDeviceManagerCallback, LightDevice.DeviceDataCallback, LightDevice.DeviceAccessCallback, TabHostFragment.TabChangeListener, DrawerLayout.DrawerListener {

    private static final String TAG = "ControlDrawerActivity";

    private static final String TAG_DETAIL_FRAGMENT = "TAG_DETAIL_FRAGMENT";
    private static final String TAG_MASTER_FRAGMENT = "TAG_MASTER_FRAGMENT";

    /**
     * Request code passed to EasyPermissions when asking for the entries of perms; the result
     * comes back through onRequestPermissionsResult.
     */
    public static int PERMISSION_LOCATION = 106;
    public static int REQUEST_ENABLE_BT = 103;
    public static final int REQUEST_CODE_QR_SCAN = 101;

    /**
     * Permission set checked before every scan; onCreate replaces it with
     * ANDROID_12_BLE_PERMISSIONS on API 31+, and because the field is static the swap is seen by
     * every instance.
     */
    static String[] perms = {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String[] ANDROID_12_BLE_PERMISSIONS = new String[]{
           android.Manifest.permission.BLUETOOTH_SCAN,
           android.Manifest.permission.ACCESS_FINE_LOCATION,
           android.Manifest.permission.BLUETOOTH_CONNECT,
    };

    /**
     * Static re-entry guard for onResume: while the consent or permission flow is in progress,
     * later resumes only refresh the UI instead of starting the flow again.
     */
    public static boolean isPrivacyHandling = false;

    /**
     * Read or written nowhere in this class.
     */
    int IndicatorStatus = 0;
    Toolbar toolBar;
    LinearProgressIndicator progressIndicator;
    TextInputLayout dropDownMenu;
    PopupMenu featuresPopMenu;

    View noDeviceCenterView;

    private DrawerLayout drawerLayout;

    TabHostFragment tabHostFragment;
    WorkspaceFragment2 workspaceFragment2;
    DeviceListFragment deviceListFragment;
    FavoriteFragment favFragment;
    TabDeviceSettingFragment deviceSettingFragment;

    /**
     * Gate for updateUiOnDeviceStatusRunnable: set in onResume, cleared in onPause, so the refresh
     * loop stops touching views while the activity is not in the foreground.
     */
    boolean isResumed; // use for progress bar dislay

    FragmentManager fragmentManager;
    /**
     * Fragment currently hosted in the drawer; openCloseDrawer(Fragment) compares against it by
     * reference to decide between toggling and swapping.
     */
    Fragment currentMenuFragment;

    /**
     * Maps each LightMode tag to its index in LightMode.MODES_ALL_TAG, filled once by
     * initMenuIdMap.
     */
    HashMap<String, Integer> hashMapTagToMenuId;

    TabLayout workspaceTab;

    /**
     * Preference key for all saved PINs in one string, e.g. "LampA_123456::::LampB_654321":
     * entries joined by the list separator, each entry being device name, "_", PIN.
     */
    private static String KEY_SAVED_DEVICE_PIN_CODE_LIST = "device_pin_code_list";
    private static String KEY_DEVICE_LIST_PIN_CODE_SPLIT = "::::";
    private static String KEY_DEVICE_PIN_CODE_SPLIT = "_";

    /**
     * True while the PIN input dialog is up; showDevicePinCodeDialog ignores every status while it
     * is set, and dlgCb clears it.
     */
    private boolean accessDialogShowing = false;
    /**
     * Set after a stored PIN has been sent automatically, so a following PIN error opens the input
     * dialog instead of resending the same stored code.
     */
    private boolean sendSavedPincode = false;

    /**
     * Returns true when the GPS provider is switched off, which makes onCreate offer the location
     * settings screen; returns false when no LocationManager is available, so no dialog appears.
     */
    private boolean checkLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null) return false;
        //判断是否开启GPS定位
        return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Restarts a full scan when Bluetooth turns on, but only if the required permissions are
     * already held; other adapter states, and a missing extra (read as -1), are ignored.
     */
    BroadcastReceiver btStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int bt_state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            Log.i(TAG, "bt status changed " + bt_state);
            if (bt_state == BluetoothAdapter.STATE_ON) {
                if (EasyPermissions.hasPermissions(getApplicationContext(), perms)) {
                    LightManager.getInstance().startScan(LightManager.DEVICE_SCAN_ALL, true);
                }
            }
        }
    };

    /**
     * Consent flag stored under "privacy" in default preferences; it defaults to false, so the
     * privacy dialog appears on first launch.
     */
    boolean getPrivacyShowed() {
        SharedPreferences manager = PreferenceManager.getDefaultSharedPreferences(this);
        return manager.getBoolean("privacy", false);
    }

    void setPrivacy(boolean shown) {
        SharedPreferences manager = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = manager.edit();
        // commit() writes synchronously, so the flag is on disk before the permission dialog that
        // follows.
        editor.putBoolean("privacy", shown).commit();
    }

    /**
     * Redraws status, then scans only when permissions are held and LightManager has no known
     * devices yet (null or empty list), so resumes do not restart a scan that already found
     * devices.
     */
    private void updateUI() {
        updateUiOnDeviceStatus();
        if (EasyPermissions.hasPermissions(ControlDrawerActivity.this, perms)) {
            Object[] devices = LightManager.getInstance().getDeviceList();
            if (devices == null || devices.length == 0)
                LightManager.getInstance().startScan(LightManager.DEVICE_SCAN_ALL, true);
        } else {
            Log.e(TAG, " no persmission when resume.. not scan");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A consent flow already in progress: just mark resumed and refresh, keeping the flow from
        // being stacked on top of itself.
        if (isPrivacyHandling) {
            Log.e(TAG, "into isPrivacyHandling true");
            isResumed = true;
            updateUI();
            return;
        } else {
            Log.e(TAG, "into isPrivacyHandling false");
        }
        // Set before any dialog is shown so resumes caused by those dialogs take the early-return
        // path above.
        isPrivacyHandling = true;
        isResumed = true;
        // First run (or consent previously rejected): show the privacy dialog, then on agree an
        // explanation dialog whose OK button triggers the permission request.
        if (!getPrivacyShowed()) {
            UserPrivacyProtocolDialog dialog = new UserPrivacyProtocolDialog();
            dialog.setTitleAndText(R.string.pro_privacy_protocol, R.raw.privacy_protocol);
            dialog.setListener(new UserPrivacyProtocolDialog.IListener() {
                @Override
                public void agree() {
                    // Stores consent first so later resumes skip straight to the permission check
                    // in the else branch below.
                    setPrivacy(true);
                    dialog.dismiss();
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ControlDrawerActivity.this);
                    String desc = getString(R.string.request_bt_location_permission);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            EasyPermissions.requestPermissions(ControlDrawerActivity.this, getString(R.string.request_bt_location_permission), PERMISSION_LOCATION, perms);
                            updateUiOnDeviceStatus();
                            if (EasyPermissions.hasPermissions(ControlDrawerActivity.this, perms)) {
                                Object[] devices = LightManager.getInstance().getDeviceList();
                                if (devices == null || devices.length == 0)
                                    LightManager.getInstance().startScan(LightManager.DEVICE_SCAN_ALL, true);
                            } else {
                                Log.e(TAG, " no persmission when resume.. not scan");
                            }
                            isPrivacyHandling = false;
                        }
                    }).setMessage(desc);
                    // Not cancelable, so the only way out is OK, which always clears
                    // isPrivacyHandling.
                    builder.setCancelable(false);
                    builder.show();
                }

                @Override
                public void reject() {
                    // Rejecting clears consent and ends every activity in the task and the
                    // process, so the dialog shows again on the next launch.
                    setPrivacy(false);
                    finishAffinity();
                    Process.killProcess(Process.myPid());
                    System.exit(1);
                    isPrivacyHandling = false;
                }
            });
            dialog.show(getSupportFragmentManager(), "dialog");
        } else {
            // Consent already given: request permissions only when some are missing, then refresh
            // and release the guard straight away.
            if (!EasyPermissions.hasPermissions(ControlDrawerActivity.this, perms)) {
                EasyPermissions.requestPermissions(ControlDrawerActivity.this, getString(R.string.request_bt_location_permission), PERMISSION_LOCATION, perms);
            }
            updateUI();
            isPrivacyHandling = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        // Favourites and workspaces are persisted on every pause as well as on destroy, so changes
        // survive the process being killed in the background.
        FavoriteDataProvider.getInstance(getApplicationContext()).savingAlldata();
        WorkspaceManager.getInstance().saveWorkspaces();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(btStateChanged);
        FavoriteDataProvider.getInstance(getApplicationContext()).savingAlldata();
        WorkspaceManager.getInstance().saveWorkspaces();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built before any mode list is shown so tag-to-index lookups are ready.
        initMenuIdMap();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
           perms = ANDROID_12_BLE_PERMISSIONS;
        }

        setContentView(R.layout.activity_control_drawer);
        drawerLayout = findViewById(R.id.drawer_layout);
        workspaceTab = findViewById(R.id.workspaceTab);
        // Tab position 1 is the workspace tab; any other position returns to device mode.
        workspaceTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switchDeviceOrWorkspace(tab.getPosition() == 1);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        toolBar = findViewById(R.id.toolBar);
        toolBar.setOnMenuItemClickListener(onMenuItemClickListener);
        toolBar.setNavigationOnClickListener(naviClickListener);
        toolBar.setOnClickListener(onClickListener);
        progressIndicator = findViewById(R.id.progress_connect_main);

        noDeviceCenterView = findViewById(R.id.no_device_center_view);

        // The text-input layout is repurposed as a borderless mode selector: end icon, box stroke
        // and prefix/suffix containers are hidden so only the selected mode text shows.
        dropDownMenu = findViewById(R.id.menu);
        dropDownMenu.setEndIconDrawable(null);
        dropDownMenu.setEndIconVisible(false);
        dropDownMenu.setBoxStrokeColor(Color.TRANSPARENT);

        View prefix_parent = (View) dropDownMenu.getPrefixTextView().getParent();
        prefix_parent.setVisibility(View.GONE);
        View suffix_parent = (View) dropDownMenu.getSuffixTextView().getParent();
        suffix_parent.setVisibility(View.GONE);

        dropDownMenu.getEditText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        fragmentManager = getSupportFragmentManager();
        // The device control tabs start detached from the toolbar mode menu state and hidden until
        // a device reports connected.
        tabHostFragment = TabHostFragment.newInstance();
        tabHostFragment.setTabChangeListener(this);
        tabHostFragment.setWorkspaceMode(false);
        workspaceFragment2 = WorkspaceFragment2.newInstance();

        // Both detail fragments share TAG_DETAIL_FRAGMENT; switchDeviceOrWorkspace swaps them in
        // the same container.
        fragmentManager.beginTransaction().add(R.id.detail_fragment_container, tabHostFragment, TAG_DETAIL_FRAGMENT).commit();
        // From here on scan and device status events arrive in onDeviceScanStatusUpdate and
        // onDeviceStatusUpdate.
        LightManager.getInstance().registerLightDeviceManagerCallback(this);
        currentMenuFragment = null;

        drawerLayout.addDrawerListener(this);
        // The drawer cannot be swiped open; it is only opened from toolbar actions, which unlock
        // it, and onDrawerClosed locks it again.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        ConnectivityUtils.checkBluetoothOpen(this);

        registerReceiver(btStateChanged, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        tabHostFragment.setVisibility(false);

        // GPS off: offer the system location settings, since BLE scanning needs location on; the
        // dialog has only an OK button.
        if (checkLocation()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle(R.string.scan_ble_need_location_open)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    })
                    .show();
        } else {
            Log.i(TAG, "no location dialog is needed ");
        }

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and restores the placeholder if no device is connected;
        // only with the drawer closed does it leave the activity.
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);

            // connect state: 0 disconnected, 1 connecting, 2 connected
            LightDevice dev = LightManager.getInstance().getConnectedDevice();
            if (dev == null || dev.getDeviceConnectState() == LightDevice.STATE_CONNECTING || dev.getDeviceConnectState() == LightDevice.STATE_DISCONNECTED) {
                noDeviceCenterView.setVisibility(View.VISIBLE);
            }

        } else super.onBackPressed();
    }

    /**
     * Hides the placeholder in workspace mode; in device mode it shows it when there is no device
     * or the device is connecting or disconnected, and leaves it as is when connected.
     */
    private void showNoDeviceViewIfNotConnect() {
        LightDevice dev = LightManager.getInstance().getConnectedDevice();
        if(isWorkSpace()){
            noDeviceCenterView.setVisibility(View.GONE);
        } else if (dev == null || dev.getDeviceConnectState() == LightDevice.STATE_CONNECTING || dev.getDeviceConnectState() == LightDevice.STATE_DISCONNECTED) {
            noDeviceCenterView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the right drawer; the placeholder is hidden before opening so it does not sit over
     * the drawer.
     */
    private void openCloseDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            closeDrawer();
        } else {
            noDeviceCenterView.setVisibility(View.GONE);
            drawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    /**
     * Closes the drawer only if it currently shows the device list, so a list fragment cannot
     * close a favourites or settings drawer.
     */
    public void closeDeviceListDrawer(){
        closeDrawer(deviceListFragment);
    }

    void closeDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
            showNoDeviceViewIfNotConnect();
        }
    }

    public void closeDrawer(Fragment f) {
        if (currentMenuFragment == f) closeDrawer();
    }

    /**
     * Keeps the drawer pinned open until something else changes the lock mode, such as
     * openCloseDrawer(Fragment) or onDrawerClosed.
     */
    public void lockDrawable() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
    }

    View.OnClickListener naviClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (featuresPopMenu != null)
                featuresPopMenu.show();
        }
    };

    /**
     * Shows a fragment in the drawer: the same fragment toggles the drawer; a different one closes
     * it, removes the old fragment, adds the new one under TAG_MASTER_FRAGMENT and opens the
     * drawer. Unlocking first lets the user close it by swipe too.
     */
    public void openCloseDrawer(Fragment fragment) {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        if (currentMenuFragment == fragment) {
            openCloseDrawer();
            return;
        }

        closeDrawer();
        if (currentMenuFragment != null)
            fragmentManager.beginTransaction().remove(currentMenuFragment).commit();
        fragmentManager.beginTransaction().add(R.id.navigation_view, fragment, TAG_MASTER_FRAGMENT).commit();

        drawerLayout.openDrawer(Gravity.RIGHT);
        noDeviceCenterView.setVisibility(View.GONE);
        currentMenuFragment = fragment;
    }

    Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_device_list:
                    // Drawer fragments are created lazily and reused, so openCloseDrawer's
                    // reference check can recognise the one already shown.
                    if (deviceListFragment == null) {
                        deviceListFragment = DeviceListFragment.newInstance();
                    }
                    openCloseDrawer(deviceListFragment);
                    break;
                case R.id.action_favourite:
                    if (favFragment == null) {
                        FavoriteFragment ff = FavoriteFragment.newInstance();
                        // Favourites report their selections to the device control tabs.
                        ff.setCallback(tabHostFragment);
                        favFragment = ff;
                    }
                    LightDevice dev = LightManager.getInstance().getConnectedDevice();
                    // Favourites open only for a connected device whose current mode is known and
                    // controllable; otherwise the tap does nothing.
                    if (dev != null && dev.getDeviceConnectState() == LightDevice.STATE_CONNECTED) {
                        LightMode mode = dev.getCurrentMode();
                        if (mode != null && mode.getControlable()) {
                            openCloseDrawer(favFragment);
                            favFragment.refreshFirstItem();
                        }
                    }
                    break;
                case R.id.action_settings:
                    startActivity(new Intent(ControlDrawerActivity.this, SettingActivity.class));
                    break;
                case R.id.action_device_settings:
                    if (deviceSettingFragment == null) {
                        deviceSettingFragment = new TabDeviceSettingFragment();
                    }

                    LightDevice dev2 = LightManager.getInstance().getConnectedDevice();
                    // Device settings need a connected device and a hidden progress bar, i.e. no
                    // connect in progress and no scan running.
                    if (dev2 != null && dev2.getDeviceConnectState() == LightDevice.STATE_CONNECTED && progressIndicator.getVisibility() == View.GONE) {

                            openCloseDrawer(deviceSettingFragment);

                    }
                    break;
            }
            // Every toolbar item is reported as handled, including IDs not matched above.
            return true;
        }
    };

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A non-empty subtitle is set only when the refresh loop found a newer firmware, so
            // tapping the toolbar opens the upgrade screen only in that case.
            if (toolBar.getSubtitle() != null && toolBar.getSubtitle().toString().length() > 0) {
                startActivity(new Intent(ControlDrawerActivity.this, UpgradeActivity.class));
            }
        }
    };

    /**
     * Scan progress changes feed the same refresh path as device status changes.
     */
    public void onDeviceScanStatusUpdate(int scanType, int status) {
        updateUiOnDeviceStatus();
    }

    /**
     * Created on the thread that constructs the activity (the main thread), so posted runnables
     * touch views on the UI thread.
     */
    private Handler mainHandler = new Handler();

    /**
     * Removes any pending delayed run before running now, so each call restarts the 1.5 s loop
     * instead of adding a second parallel loop.
     */
    private void updateUiOnDeviceStatus() {
        mainHandler.removeCallbacks(updateUiOnDeviceStatusRunnable);
        runOnUiThread(updateUiOnDeviceStatusRunnable);
    }

    Runnable updateUiOnDeviceStatusRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning here also skips the repost at the end, so the loop stops while paused and
            // restarts on the next updateUiOnDeviceStatus call.
            if (isResumed == false) return;

            boolean needIndicator = false;
            LightDevice dev = LightManager.getInstance().getConnectedDevice();

            int currentTabPos = workspaceTab.getSelectedTabPosition();
            // Workspace tab selected: device status is not drawn and the loop ends until device
            // mode posts it again.
            if(currentTabPos == 1){
                return;
            }

            if (dev != null) {
                // connected
                if (dev.getDeviceConnectState() == LightDevice.STATE_CONNECTED) {
                    toolBar.setTitleTextColor(getResources().getColor(R.color.white));

                    boolean needUpgrade = false;
                    LightVersionInfo verInfo = dev.getVersionInfo();
                    if (verInfo != null) {
                        String ver = verInfo.getSW();
                        String model = verInfo.getName();
                        // Firmware check takes the reported software version and treats models
                        // whose name starts with "ZRC" as DMX, which VersionUtils compares against
                        // its own latest version; no version info means no upgrade hint.
                        boolean isDmx = model.startsWith("ZRC");
                        if (VersionUtils.needUpgrade(ver, isDmx)) {
                            needUpgrade = true;
                        } else needUpgrade = false;
                    }
                    if (needUpgrade) {
                        toolBar.setSubtitle(String.format(getString(R.string.newversion), VersionUtils.lastSwVer));
                        toolBar.setSubtitleTextAppearance(LightApplication.appContext, R.style.TabThemeSubtitle);

                    } else {
                        toolBar.setSubtitle("");
                    }

                    // Connected device streams data to the control tabs, which become visible and
                    // replace the placeholder.
                    dev.addDeviceDataListener(tabHostFragment);
                    tabHostFragment.setVisibility(true);
                    noDeviceCenterView.setVisibility(View.GONE);
                }

                // connecting
                if (dev.getDeviceConnectState() == LightDevice.STATE_CONNECTING) {
                    // Connecting forces the progress bar on even when no scan is running, and the
                    // title turns to the error colour.
                    needIndicator = true;

                    Log.e(TAG, "show progress for status");

                    toolBar.setTitleTextColor(getResources().getColor(R.color.design_default_color_error));
                    if(!drawerLayout.isDrawerOpen(Gravity.RIGHT))
                        noDeviceCenterView.setVisibility(View.VISIBLE);
                }

                // disconnected
                if (dev.getDeviceConnectState() == LightDevice.STATE_DISCONNECTED) {
                    toolBar.setTitleTextColor(getResources().getColor(R.color.design_default_color_error));
                    dev.removeDeviceDataListener(tabHostFragment);
                    tabHostFragment.setVisibility(false);
                    DialogUtils.closeIdentifyDialog();
                    if(!drawerLayout.isDrawerOpen(Gravity.RIGHT))
                        noDeviceCenterView.setVisibility(View.VISIBLE);
                    dev.connect();
                }

                // Title shows the user-assigned name that LightManager resolves from the device
                // name.
                toolBar.setTitle(LightManager.getInstance().getDeviceUserName(dev.getDeviceName()));

                // Rebuilds the mode drop-down only when the device has reported a current mode.
                if (dev.getCurrentMode() != null) {
                    updateFeatureTitle(dev.getCurrentMode());
                }
            } else {
                tabHostFragment.setVisibility(false);
                toolBar.setTitleTextColor(getResources().getColor(R.color.white));
                toolBar.setTitle(getString(R.string.no_device_connected));
                if(!drawerLayout.isDrawerOpen(Gravity.RIGHT))
                    noDeviceCenterView.setVisibility(View.VISIBLE);
            }

            // Progress bar tracks either a connect in progress or any active scan.
            if (needIndicator || LightManager.getInstance().inScan()) {
                progressIndicator.setVisibility(View.VISIBLE);
            } else {
                progressIndicator.setVisibility(View.GONE);
            }

            // Self-repost keeps the toolbar in sync with connection state changes that arrive
            // without a callback.
            mainHandler.postDelayed(this, 1500);
        }
    };

    @Override
    public void onDeviceStatusUpdate(LightDevice device, int status) {
        if (device != null)
            Log.i(TAG, "status update " + device.getDeviceName() + " " + status);

        // Once a device is online this activity listens for its PIN/access results, which arrive
        // in onDeviceSafeAccess.
        if (LightManager.DEVICE_ONLINE == status) {
            if (device != null)
                device.addDeviceAccessListener(this);
        }
        updateUiOnDeviceStatus();
    }

    /**
     * Returns the stored entries split on the list separator, or null when nothing is stored, so
     * callers treat "no saved PINs" as null rather than an empty array.
     */
    private String[] getSavedPincodeArray() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String pinCodeString = sp.getString(KEY_SAVED_DEVICE_PIN_CODE_LIST, "");

        if (pinCodeString != null && pinCodeString.length() > 0) {
            return pinCodeString.split(KEY_DEVICE_LIST_PIN_CODE_SPLIT);
        }
        return null;
    }

    /**
     * Returns the PIN of the first entry whose text contains devName, or null; the entry must
     * split on "_" into exactly two parts, so "LampA_123456" yields "123456" while a name that
     * itself contains "_" yields no match.
     */
    private String getSavedPincode(String devName) {
        String saved[] = getSavedPincodeArray();
        if (saved == null) {
            return null;
        }

        for (int i = 0; i < saved.length; i++) {
            String devCode = saved[i];
            if (devCode.contains(devName)) {
                String[] parts = devCode.split(KEY_DEVICE_PIN_CODE_SPLIT);
                if (parts.length == 2) {
                    return parts[1];
                }
            }
        }
        return null;
    }

    /**
     * Rewrites the whole stored string: every entry containing currentDev becomes
     * "currentDev_pincode", other entries are kept, and if none matched the new entry is appended.
     * With "A_111" stored, saving B with 222 gives "A_111::::B_222"; saving A with 333 gives
     * "A_333".
     */
    private void savePincode(String currentDev, String pincode) {
        String currentPinCodeString = new String(currentDev);
        currentPinCodeString += KEY_DEVICE_PIN_CODE_SPLIT + pincode;

        String[] deviceCodeArray = getSavedPincodeArray();

        StringBuilder newPincodeArray = new StringBuilder();
        if (deviceCodeArray == null) {
            newPincodeArray.append(currentPinCodeString);
        } else {
            boolean updated = false;
            for (int i = 0; i < deviceCodeArray.length; i++) {
                if (deviceCodeArray[i].contains(currentDev)) {
                    newPincodeArray.append(currentPinCodeString);
                    updated = true;
                } else {
                    newPincodeArray.append(deviceCodeArray[i]);
                }

                if (i < deviceCodeArray.length - 1)
                    newPincodeArray.append(KEY_DEVICE_LIST_PIN_CODE_SPLIT);
            }

            if (!updated) {
                newPincodeArray.append(KEY_DEVICE_LIST_PIN_CODE_SPLIT);
                newPincodeArray.append(currentPinCodeString);
            }
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putString(KEY_SAVED_DEVICE_PIN_CODE_LIST, newPincodeArray.toString()).commit();
    }

    /**
     * Sends the stored PIN to the named device over its BLE controller, if both a stored PIN and a
     * controller exist; nothing is sent otherwise.
     */
    private void sendSaveCode(String devName) {
        LightDevice dev = LightManager.getInstance().getDeviceByName(devName);
        String pinCodeStored = getSavedPincode(devName);
        if (pinCodeStored != null) {
            LightSafeAccess sa = new LightSafeAccess();
            sa.setPinCode(pinCodeStored);
            if (dev != null && dev.getBleController() != null) {
                Log.e(TAG, "send pin code");
                dev.getBleController().sendCommand(sa);
                sendSavedPincode = true;
            }
        }
    }

    /**
     * Reacts to an access result from the device: a PIN request answers with the stored PIN,
     * success or "no PIN" statuses request the current mode, errors resend or ask the user, and
     * BLE control off shows a toast.
     */
    public void showDevicePinCodeDialog(Context context, String devName, int status) {
        if (accessDialogShowing) {
            return;
        }

        LightDevice dev = LightManager.getInstance().getDeviceByName(devName);
        switch (status) {
            case LightSafeAccess.ERR_CODE_INPUT_PIN_CODE:
                sendSaveCode(devName);
                break;
            case LightSafeAccess.ERR_CODE_INVALID_OPCODE:
            // Access granted or not required: sending an empty LightMode asks the device for its
            // mode, and the auto-send flag is reset for the next handshake.
            case LightSafeAccess.ERR_CODE_PIN_CODE_CORRECT:
            case LightSafeAccess.ERR_CODE_PIN_CODE_NOT_USE:
                LightMode mode = new LightMode();
                dev.getBleController().sendCommand(mode);
                sendSavedPincode = false;
                break;
            case LightSafeAccess.ERR_CODE_INVALID_CRC:
            case LightSafeAccess.ERR_CODE_PIN_CODE_ERROR:
                String pinCodeStored = getSavedPincode(devName);
                // First PIN error with a stored PIN retries that PIN once; a second error, or no
                // stored PIN, falls through to asking the user.
                if (sendSavedPincode==false && pinCodeStored != null) {
                    sendSaveCode(devName);
                } else {
                    String title = String.format(getString(R.string.input_pincode), LightManager.getInstance().getDeviceUserName(dev.getDeviceName()));
                    // The input dialog is shown only for the currently connected device; errors
                    // from other devices are dropped.
                    if (devName.equalsIgnoreCase(LightManager.getInstance().getConnectedDeviceName())) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(TAG, "show pincode dlg !");
                                // Rechecked on the main thread because several posts can be queued
                                // before the first dialog sets the flag.
                                if (accessDialogShowing == false) {
                                    accessDialogShowing = true;
                                    DialogUtils.showInputDialog(context, title, "", InputType.TYPE_CLASS_NUMBER, dlgCb);
                                }
                            }
                        });
                    }
                }
                break;
            case LightSafeAccess.ERR_CODE_BLE_CONTRL_OFF:
                Toast.makeText(ControlDrawerActivity.this, R.string.light_control_off, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    /**
     * Handles the PIN dialog result: exactly 6 characters are saved and sent to the connected
     * device, an empty string is a cancel and disconnects, and any other length (or null)
     * re-enters the handshake as a PIN request, which resends the stored PIN if there is one.
     */
    DialogUtils.onDialogResultCallback dlgCb = new DialogUtils.onDialogResultCallback() {
        @Override
        public void onDialogResult(String result) {
            LightDevice currentDev = LightManager.getInstance().getConnectedDevice();

            if (result == null || result.length() != 6) {
                // Wrong length such as "123" (or null): clear the dialog flag so the handshake can
                // reopen it.
                if (result == null || result.length() != 0) {
                    accessDialogShowing = false;
                    onDeviceSafeAccess(currentDev.getDeviceName(), LightSafeAccess.ERR_CODE_INPUT_PIN_CODE);
                    return;
                }
                Log.e(TAG, " pin code cancel disconnect it ");
                currentDev.disconnect();
            } else {
                try {
                    LightSafeAccess sa = new LightSafeAccess();
                    sa.setPinCode(result);
                    savePincode(currentDev.getDeviceName(), result);
                    if (currentDev != null && currentDev.getBleController() != null) {
                        Log.e(TAG, "send pin code");
                        currentDev.getBleController().sendCommand(sa);
                    }
                } catch (Exception e) {
                    Log.e(TAG, " not valid result");
                }
            }
            accessDialogShowing = false;
        }
    };

    //---------------------------- menu draw, feature choose ---------------------------//
    PopupMenu.OnMenuItemClickListener featureMenuClicker = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            Log.i(TAG, "item clicked " + menuItem.getItemId());
            // Returning false leaves the click unconsumed; the only action taken is logging.
            return false;
        }
    };

    void initMenuIdMap() {
        hashMapTagToMenuId = new HashMap<>();

        for (int i = 0; i < LightMode.MODES_ALL_TAG.length; i++) {
            hashMapTagToMenuId.put(LightMode.MODES_ALL_TAG[i], i);
        }
    }

    void initMenu(String[] tagList, String mode) {
        MaterialAutoCompleteTextView auto = (MaterialAutoCompleteTextView) dropDownMenu.getEditText();

        String[] menu = new String[tagList.length];
        // The adapter is rebuilt only when absent or when the number of modes differs; a
        // same-length mode list keeps the existing entries and displayed text.
        if (auto.getAdapter() == null || auto.getAdapter().getCount() != tagList.length) {
            Log.i(TAG, "setup menu len " + tagList.length);
            for (int i = 0; i < tagList.length; i++) {
                // Each tag is shown by its localized label from LightMode.getResourceId.
                menu[i] = getString(LightMode.getResourceId(tagList[i]));
            }
            ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.drop_down_menu_item, R.id.text, menu);
            auto.setAdapter(adapter);

            String resName = getString(LightMode.getResourceId(mode));

            // false suppresses filtering, so the full list stays available in the drop-down.
            auto.setText(resName, false);

            auto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    String item = (String) adapter.getItem(i);
                    Log.i(TAG, "switch to menu " + item);
                    // The tab is switched by the localized label text, the same string shown in
                    // the menu.
                    tabHostFragment.switchTabByTag(item);
                }
            });

            auto.setDropDownBackgroundDrawable(getDrawable(R.drawable.round_outline_transparent));
            // Labels longer than 10 characters use a 12 dip font, shorter ones 16 dip, to keep the
            // title fitting in the toolbar; onTabChange uses the same rule.
            if (resName.length() > 10) {
                dropDownMenu.getEditText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            } else {
                dropDownMenu.getEditText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }
        }
    }

    /**
     * A null mode or a mode without a mode list leaves the drop-down unchanged.
     */
    void updateFeatureTitle(LightMode mode) {
        if (mode != null) {
            String[] modeNameList = mode.getModes();
            if (modeNameList != null) {
                initMenu(modeNameList, mode.getMode());
            }
        } else {
            android.util.Log.e(TAG, "mode is not available ...");
        }
    }

    //----------------- tab change listener for mode switch -----------------------------//
    @Override
    public void onDataAvailable(LightBaseData data) {

    }

    @Override
    public void onTabChange(String name) {
        // Mirrors a tab change made inside the control fragment into the toolbar selector, again
        // without triggering filtering.
        AutoCompleteTextView auto = (AutoCompleteTextView) dropDownMenu.getEditText();
        auto.setText(name, false);
        if (name.length() > 10) {
            dropDownMenu.getEditText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        } else {
            dropDownMenu.getEditText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }
    }

    //--------------------------------- HERE goes the Drawer --------------------------------//

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        // Hides the placeholder as soon as a drag starts so it never overlaps the drawer content.
        noDeviceCenterView.setVisibility(View.GONE);
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
        noDeviceCenterView.setVisibility(View.GONE);
        if (deviceListFragment != null) {
            // The device list is refreshed on each open so it reflects the latest scan results.
            deviceListFragment.refreshList();
        }
    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
        // Relocks after every close so the drawer reopens only through toolbar actions.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        showNoDeviceViewIfNotConnect();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // A scan is started whenever an adapter exists, even if Bluetooth is off; the broadcast
        // receiver scans again once it turns on.
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        Log.i(TAG, " permission user accept ");
        if (bt != null) {
            if (!bt.isEnabled()) {
                Log.i(TAG, " permission user accept but bt not open..");
            }
            LightManager.getInstance().startScan(LightManager.DEVICE_SCAN_ALL, true);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.e(TAG, " permission denied ");
        // Denial still starts a scan, then tells the user permissions are missing.
        LightManager.getInstance().startScan(LightManager.DEVICE_SCAN_ALL, true);
        Toast.makeText(this, R.string.permssion_denied, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onDeviceSafeAccess(String devName, int status) {
        showDevicePinCodeDialog(this, devName, status);
    }

    boolean isWorkSpace(){
        return workspaceTab.getSelectedTabPosition() == 1;
    }

    /**
     * Device mode and workspace mode share the detail container: entering workspace disconnects
     * the device, closes the drawer, swaps in the workspace fragment, stops the refresh loop and a
     * running BLE scan; leaving it swaps the control tabs back, reconnects and posts the loop
     * again.
     */
    void switchDeviceOrWorkspace(boolean isWorkspace){
        if(isWorkspace) {
            // 1. disconnect current true device
            LightDevice dev = LightManager.getInstance().getConnectedDevice();
            if(dev != null) {
                dev.disconnect();
            }
            noDeviceCenterView.setVisibility(View.GONE);
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
            // 2. show work sapce
            fragmentManager.beginTransaction().remove(tabHostFragment).add(R.id.detail_fragment_container, workspaceFragment2, TAG_DETAIL_FRAGMENT).commit();
            toolBar.setTitle(R.string.workspace);
            toolBar.setSubtitle("");
            mainHandler.removeCallbacks(updateUiOnDeviceStatusRunnable);
            // startScan with false is used here to end an ongoing BLE scan while in workspace
            // mode.
            if(LightManager.getInstance().inScanBle() == true) {
                LightManager.getInstance().startScan(LightManager.DEVICE_SCAN_BT, false);
            }
            progressIndicator.setVisibility(View.GONE);
        } else {
            // Controls stay hidden until the refresh loop sees the device connected again.
            tabHostFragment.setVisibility(false);
            fragmentManager.beginTransaction().remove(workspaceFragment2).add(R.id.detail_fragment_container, tabHostFragment, TAG_DETAIL_FRAGMENT).commit();
            LightDevice dev = LightManager.getInstance().getConnectedDevice();
            if(dev != null){
                dev.connect();
            }
            mainHandler.post(updateUiOnDeviceStatusRunnable);
        }

        // Favourites, device settings and device list actions apply only to a real device, so they
        // are hidden in workspace mode.
        MenuItem favMenu = toolBar.getMenu().findItem(R.id.action_favourite);
        favMenu.setVisible(!isWorkspace);

        MenuItem deviceSetMenu = toolBar.getMenu().findItem(R.id.action_device_settings);
        deviceSetMenu.setVisible(!isWorkspace);

        MenuItem devListMenu = toolBar.getMenu().findItem(R.id.action_device_list);
        devListMenu.setVisible(!isWorkspace);

    }
}
