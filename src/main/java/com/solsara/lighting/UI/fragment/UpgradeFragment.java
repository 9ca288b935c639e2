/*
 * Drives the firmware upgrade screen: it lists devices, keeps the user's chosen set both in a
 * static list and in default shared preferences, and on the upgrade button sends each eligible
 * device an upgrade command whose firmware URI points at this phone's FirmwareUpgradeServer. After
 * sending, a per-device poll posted every two seconds on a shared main handler asks the device for
 * its version until it stops reporting an upgrade or the poll gives up, then marks the device
 * finished and reports success or failure by toast. Server progress callbacks and LightManager
 * scan and status callbacks are forwarded onto the same handler, where they set the device's
 * upgrade state and refresh the adapter. RefreshUpdateList drops every pending poll and restarts
 * one per device still in progress, so it runs on view creation and after every finished or failed
 * upgrade.
 */
package com.solsara.lighting.UI.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.solsara.lighting.LightApplication;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.adapter.UpgradeDeviceListAdapter;
import com.solsara.lighting.UI.utils.NetWorkUtils;
import com.solsara.lighting.UI.utils.VersionUtils;
import com.solsara.lighting.control.AbstractLightController;
import com.solsara.lighting.control.http.control.HttpController;
import com.solsara.lighting.data.LightUpgrade;
import com.solsara.lighting.data.LightVersionInfo;
import com.solsara.lighting.server.FirmwareUpgradeServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Serves as the adapter's selection and checked-items source, LightManager's scan and status
 * listener and the firmware server's progress listener; onCreateView wires all four to the current
 * instance.
 */
public class UpgradeFragment extends Fragment implements UpgradeDeviceListAdapter.UpgradeDeviceSelectCallback, UpgradeDeviceListAdapter.checkSelectItemCallback, LightManager.LightDeviceManagerCallback, FirmwareUpgradeServer.FwUpgradeStatusListener {
    private static final String TAG = "UpgradeFragment";
    /**
     * A poll gives up after this many runs; with checkperiod the limit is 150 × 2000 ms = 300 s,
     * about five minutes after the poll starts.
     */
    private final int checkcountmax = 150;
    private final int checkperiod = 2000; /* 2s */

    /**
     * Static, so the selection survives the view and fragment being recreated; created lazily in
     * onCreateView and rebuilt from preferences by RefreshUpdateList.
     */
    static ArrayList<String> deviceNameToUpdateList = null; //用户选中要升级的设备
    static ArrayList<String> deviceNameInUpdateList = new ArrayList<String>(); //正在升级的设备

    Context context;
    RecyclerView recyclerView;
    /**
     * Shared by every instance and created only once, so its rows and any user-typed IPs given to
     * it persist across views; its callbacks are re-pointed at the current fragment in
     * onCreateView.
     */
    static UpgradeDeviceListAdapter adapter;

    /**
     * Built with the no-argument constructor in onCreateView, so it runs posts on the main
     * thread's looper; every poll and every cross-thread UI update goes through it, and
     * RefreshUpdateList empties it wholesale.
     */
    private static Handler mainHandler;
    private static String KEY_SAVED_SELECTED_UPGRADE_LIST = "user_selected_upgrade_device";
    /**
     * Appended after each saved name; saveSelectedList shows the stored form and getSelectedList
     * how it is read back.
     */
    private static String KEY_SELECT_UPGRADE_SPLIT = "::::";


    TextView Ssid;
    ExtendedFloatingActionButton btnUpgrade;
    ExtendedFloatingActionButton btnrefresh;

    /**
     * 检查版本是否更新成功,更新成功后从列表中删除
     */

    public static interface checkRunnable extends Runnable {
        /**
         * Lets a poll be told its device before it is posted; checkVersion's implementation also
         * captures the part value the device reports before the upgrade.
         */
        public void setDevice(String name);
    }

    /**
     * Unticks the row of a device whose upgrade has ended. performClick is used rather than
     * setChecked so the row's own click handling runs as it would for a user tap. Names the
     * adapter does not know (position -1) and rows that are not laid out, which have no view
     * holder, are left as they are.
     */
    private void checkUpgradedItem(String name) {
        if (name == null) return;
        int index = adapter.getPositionForItem(name);
        if (index == -1) return;
        UpgradeDeviceListAdapter.ViewHolder holder = (UpgradeDeviceListAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(index);
        if (holder == null) return;
        Log.i(TAG, "check item " + name + " pos " + index);
        if (holder.checkBox.isChecked()) {
            holder.checkBox.performClick();
        }
    }


    /**
     * 遍历所有设备，如果有设备没有在升级中更新为可升级状态
     */
    private boolean upgradeEnable() {
        // Reads the persisted selection, not the in-memory list, and returns true as soon as one
        // selected device is known, has an HTTP controller and is idle or finished; devices that
        // are unknown, unconnected or mid-upgrade do not count, and no saved selection gives
        // false.
        boolean enable = false;
        String[] devices = getSelectedList();
        if (devices == null) return enable;
        for (String deviceName : devices) {
            LightDevice device = LightManager.getInstance().getDeviceByName(deviceName);
            if (device != null) {
                if (null != device.getHttpController()) {
                    if (device.getUpgradeState() == LightDevice.STATE_NOT_UPGRADE || device.getUpgradeState() == LightDevice.STATE_UPGRADE_FINISHED) {
                        return true;
                    }
                }
            }
        }

        return enable;
    }

    /**
     * The adapter asks this which names to show as ticked; the answer comes from preferences, so
     * it is null when nothing is saved.
     */
    @Override
    public String[] onCheckSelectItem() {
        return getSelectedList();
    }

    /**
     * Rebuilds the in-memory selection from the persisted one. It also restarts one poll for every
     * device whose version info still reports upgrading or whose upgrade is under way, whether
     * selected or not. The handler must
     * be emptied first, or each call would stack a second poll for the same device.
     */
    private void RefreshUpdateList() {
        //参与更新的列表会一直变化（比如有的已经升级完成了)
        mainHandler.removeCallbacksAndMessages(null); //丢弃所有待执行的checkVersion任务

        // Connected devices are fetched before the selection is rebuilt; the second loop uses them
        // to resume polls for devices the user did not select.
        ArrayList<LightDevice> tempList = LightManager.getInstance().getHttpConnectedDeviceListWithRC();
        deviceNameToUpdateList.clear();
        String[] devices = getSelectedList();
        // With no saved selection the method stops here, so the second loop and its polls for
        // unselected devices are reached only when at least one name is saved.
        if ((devices == null) || (devices.length == 0)) return;
        for (String deviceName : devices) {
            deviceNameToUpdateList.add(deviceName);
            LightDevice device = LightManager.getInstance().getDeviceByName(deviceName);
            if ((device != null) && (device.getVersionInfo() != null)) {
                // A device counts as in progress if its reported version says upgrading or its
                // local state is anything but idle or finished; either one alone restarts its
                // poll.
                if (device.getVersionInfo().getUpgrading() || (device.getUpgradeState() != LightDevice.STATE_NOT_UPGRADE && device.getUpgradeState() != LightDevice.STATE_UPGRADE_FINISHED)) {
                    checkVersion(deviceName);
                }
            }
        }
        for (LightDevice device : tempList) {
            if (!deviceNameToUpdateList.contains(device.getDeviceName())) {
                if (device.getVersionInfo() != null) {
                    if (device.getVersionInfo().getUpgrading() || (device.getUpgradeState() != LightDevice.STATE_NOT_UPGRADE && device.getUpgradeState() != LightDevice.STATE_UPGRADE_FINISHED)) {
                        checkVersion(device.getDeviceName());
                    }
                }
            }
        }

    }

    private void ClearUpdateList() {
        Iterator<String> iter = deviceNameToUpdateList.iterator();
        while (iter.hasNext()) {
            String name = iter.next();
            LightDevice device = LightManager.getInstance().getDeviceByName(name);
            if (device.getUpgradeState() == LightDevice.STATE_NOT_UPGRADE && device.getUpgradeState() == LightDevice.STATE_UPGRADE_FINISHED) {
                iter.remove();
            }
        }

    }

    /**
     * Starts a full scan only when no ZRC scan is running, and keeps the button disabled until
     * onDeviceScanStatusUpdate sees the ZRC scan end.
     */
    View.OnClickListener refreshClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!LightManager.getInstance().inScanZrc()) {
                Log.e(TAG, "refresh upgrade list  start ");
                btnrefresh.setEnabled(false);
                LightManager.getInstance().startScan(LightManager.DEVICE_SCAN_ALL, true);
            }
        }
    };

    View.OnClickListener upgradeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The phone's own network address becomes the host of the firmware URI; getUriByModel
            // refuses null or 0.0.0.0.
            String localIp = NetWorkUtils.getIpAddress(LightApplication.appContext);
            // Iterates the in-memory list, not preferences; a device is skipped if unknown,
            // unconnected, already mid-upgrade, lacking version info or lacking a usable URI.
            for (String devicename : deviceNameToUpdateList) {
                Log.i(TAG, "device " + devicename + " doing upgrade");
                LightDevice device = LightManager.getInstance().getDeviceByName(devicename);
                if (device == null) {
                    Log.e(TAG, "device not exist");
                    continue;
                }
                HttpController controller = device.getHttpController();
                if (controller == null) {
                    Log.e(TAG, "device http contrller is not connected");
                    continue;
                }
                if ((device.getUpgradeState() != LightDevice.STATE_NOT_UPGRADE) && (device.getUpgradeState() != LightDevice.STATE_UPGRADE_FINISHED)) {
                    Log.e(TAG, "device is upgrading ");
                    continue;
                }
                LightVersionInfo testversion = controller.getVersionInfo();
                if (testversion == null) {
                    Log.e(TAG, "device version info error " + device.getDeviceName());
                    continue;
                }
                if (!VersionUtils.needUpgrade(testversion.getSW(), testversion.getName().startsWith("ZRC"))) {
                    Log.e(TAG, "device not need upgrade " + device.getDeviceName());
                }
                String uri = getUriByModel(localIp, testversion.getModel());
                if (uri == null) {
                    Log.e(TAG, "device get uri info error " + device.getDeviceName());
                    continue;
                }
                Log.i(TAG, "device " + device.getDeviceName() + " prepare upgrade. uri is " + uri);
                controller.sendCommand(new LightUpgrade(uri, true));
                // Posted rather than done inline, so these run after the loop ends; by then every
                // device sent a command is in the wait state and upgradeEnable sees them all.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        device.setUpgradeState(LightDevice.STATE_UPGRADE_SERVER_WAIT_RESPONSE);
                        if (LightApplication.appContext != null) {
                            Toast.makeText(LightApplication.appContext, String.format(context.getString(R.string.upgrade_start), LightManager.getInstance().getDeviceUserName(devicename)), Toast.LENGTH_LONG).show();
                        }
                        btnUpgrade.setEnabled(upgradeEnable());
                        adapter.notifyDataSetChanged();

                    }
                });

                /* waitting for the status update */
                UpgradeFragment.this.checkVersion(device.getDeviceName());
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context is kept rather than the activity; it feeds preferences, string
        // lookups and the layout manager.
        context = getContext().getApplicationContext();
        View root = inflater.inflate(R.layout.fragment_upgrade, container, false);
        recyclerView = root.findViewById(R.id.upgrade_device_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Static state is created only for the first view; later views reuse the adapter, the
        // selection list and the handler.
        if (adapter == null) {
            adapter = new UpgradeDeviceListAdapter();
            Log.i(TAG, "onCreateView, adapter null");
        }

        if (deviceNameToUpdateList == null) {
            deviceNameToUpdateList = new ArrayList<String>();
        }

        if (mainHandler == null) {
            mainHandler = new Handler();
        }

        recyclerView.setAdapter(adapter);

        Toolbar barLayout = getActivity().findViewById(R.id.toolBar);
        barLayout.setTitle(R.string.Firmware_Upgrade);
        Ssid = root.findViewById(R.id.upgrade_ssid);
        Ssid.setText(" WiFi: " + WifiPairFragment2.getSsid());
        btnUpgrade = root.findViewById(R.id.btn_upgrade);
        btnUpgrade.setOnClickListener(upgradeClick);
        btnrefresh = root.findViewById(R.id.btn_refresh);
        btnrefresh.setOnClickListener(refreshClick);
        btnrefresh.setEnabled(!LightManager.getInstance().inScanZrc());
        ExtendedFloatingActionButton btnIp = root.findViewById(R.id.btn_add_ip);
        adapter.setUpgradeDeviceSelectCallback(this);
        adapter.setcheckSelectItemCallback(this);
        btnIp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIpAddDlg();
            }
        });
        // From here on scan, device and firmware-server callbacks reach this instance;
        // RefreshUpdateList then resumes polls for devices still upgrading, and the button
        // reflects the saved selection.
        LightManager.getInstance().registerLightDeviceManagerCallback(this);
        FirmwareUpgradeServer.getServer().setFwUpgradeStatusListener(this);
        RefreshUpdateList();
        btnUpgrade.setEnabled(upgradeEnable());
        adapter.notifyDataSetChanged();

        return root;
    }

    private final static Pattern PARTIAL_IP_ADDRESS =
            Pattern.compile("^((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])\\.){0,3}"
                    + "((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])){0,1}$");

    /**
     * Keeps the field a valid partial address by undoing any edit that breaks the pattern; typing
     * a third 0 after "30" gives "300", which fails, so the text goes back to "30".
     */
    private TextWatcher ipTextWatcher = new TextWatcher() {
        private String mPreviousText = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (PARTIAL_IP_ADDRESS.matcher(s).matches()) {
                mPreviousText = s.toString();
            } else {
                // Replacing the text fires afterTextChanged again, but the restored text matches,
                // so the watcher just stores it again and stops.
                s.replace(0, s.length(), mPreviousText);
            }

        }
    };

    /**
     * Adds a device by IP. On OK the address is checked in full, rejected if a known device
     * already has it, then validated over HTTP; only a reply carrying version info registers the
     * device with LightManager and the adapter.
     */
    void showIpAddDlg() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle(R.string.input_ip_title);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(R.layout.dialog_text_input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog d = (AlertDialog) dialog;
                TextInputLayout tilText = d.findViewById(R.id.dialog_text_input_layout);
                String ip = tilText.getEditText().getText().toString();

                // NetWorkUtils.ValidIp gives the full check; the watcher only keeps the text a
                // partial address while typing.
                if (!NetWorkUtils.ValidIp(ip)) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LightApplication.appContext, R.string.device_ip_not_valid, Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                if (LightManager.getInstance().getDeviceByIp(ip) != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LightApplication.appContext, R.string.device_ip_already_in, Toast.LENGTH_LONG).show();
                        }
                    });

                    return;
                }
                HttpController controller = new HttpController(ip);
                controller.validate(new AbstractLightController.onValidateCallback() {
                    @Override
                    public void onValidate(LightVersionInfo info) {
                        if (info != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Registration runs on the handler; the device is then looked
                                    // up by IP, and the version info and user IP are stored only
                                    // if that lookup finds it.
                                    LightManager.getInstance().addScannedDevice(info.getName(), controller);
                                    LightDevice device = LightManager.getInstance().getDeviceByIp(ip);
                                    if (device != null) {
                                        device.setVersionInfo(info);
                                        adapter.addUserInputIp(ip);
                                        adapter.notifyDataSetChanged();
                                    }

                                }
                            });
                        } else {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (LightApplication.appContext != null) {
                                        Toast.makeText(LightApplication.appContext, R.string.device_ip_not_valid, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });

        // The dialog's views exist only after show(), so the input field is configured here rather
        // than through the builder.
        AlertDialog dialog = builder.show();
        TextInputLayout tilText = dialog.findViewById(R.id.dialog_text_input_layout);
        tilText.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        tilText.getEditText().addTextChangedListener(ipTextWatcher);
    }


    /**
     * Mirrors a row tick into the in-memory list without duplicates, persists the whole list, then
     * recomputes the button from the saved selection.
     */
    @Override
    public void onDeviceSelect(String info, boolean select) {
        if (select) {
            if (!deviceNameToUpdateList.contains(info)) {
                deviceNameToUpdateList.add(info);
            }
        }
        if (!select) {
            if (deviceNameToUpdateList.contains(info)) {
                deviceNameToUpdateList.remove(info);
            }
        }
        Log.d(TAG, "device " + info + " select " + select);
        saveSelectedList();
        Log.d(TAG, "upgrade btn is  " + upgradeEnable());
        btnUpgrade.setEnabled(upgradeEnable());
    }

    /**
     * Splits the saved string on the separator; String.split drops trailing empty strings, so
     * "a::::b::::" gives ["a", "b"]. An empty or missing value gives null rather than an empty
     * array, and callers check for both.
     */
    public String[] getSelectedList() {
        String saveKey = KEY_SAVED_SELECTED_UPGRADE_LIST;
        String key = PreferenceManager.getDefaultSharedPreferences(context).getString(saveKey, "");
        String[] selected = null;
        if (key != null && key.length() > 0) {
            selected = key.split(KEY_SELECT_UPGRADE_SPLIT);
        }
        return selected;
    }

    /**
     * Writes every selected name followed by the separator, so ["a", "b"] becomes "a::::b::::"; an
     * empty list stores an empty string, which getSelectedList reads back as null.
     */
    private void saveSelectedList() {
        String saveKey = KEY_SAVED_SELECTED_UPGRADE_LIST;
        StringBuilder sb = new StringBuilder();
        for (String id : deviceNameToUpdateList) {
            sb.append(id).append(KEY_SELECT_UPGRADE_SPLIT);
        }
        /*use commit, be sure the write success*/
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(saveKey, sb.toString()).commit();
        Log.i(TAG, "save check device " + sb.toString());
    }

    /**
     * 根据设备型号获取使用的固件下载地址
     */
    private String getUriByModel(String ServerIP, String model) {
        if (model == null) {
            Log.e(TAG, "model is null");
            return null;
        }

        if (ServerIP == null || ServerIP.equalsIgnoreCase("0.0.0.0")) {
            Log.e(TAG, "local device is not connect to AP");
            return null;
        }
        String fileName = model + FirmwareUpgradeServer.FW_FILE_SUFFIX;
        return "https://" + ServerIP + ":" + FirmwareUpgradeServer.SERVER_PORT + "/" + fileName;
    }


    /**
     * The work is posted to mainHandler so the button and adapter change on its thread; the
     * refresh button returns once no ZRC scan is running, whatever scan type is reported.
     */
    @Override
    public void onDeviceScanStatusUpdate(int scanType, int status) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "scan stataus update " + status + " type is " + scanType);
                if (!LightManager.getInstance().inScanZrc()) {
                    Log.i(TAG, "zrc scan finished");
                    btnrefresh.setEnabled(true);
                }
                adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Any device status change redraws the whole list on the handler; the status value itself is
     * not used.
     */
    @Override
    public void onDeviceStatusUpdate(LightDevice device, int status) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Starts one poll for the device: setDevice records the part reported before the upgrade, and
     * the runnable first runs 2 s later. Each run asks the device for its version without waiting
     * for the reply and reposts itself every 2 s; the poll ends when a run finds the device gone
     * or its state finished, after 150 runs, or when RefreshUpdateList empties the handler.
     */
    private void checkVersion(String name) {
        checkRunnable r = new checkRunnable() {
            String name;
            int checkcount = 0;
            String oldpart = null;

            @Override
            public void setDevice(String deviceName) {
                name = deviceName;
                LightDevice device = LightManager.getInstance().getDeviceByName(name);
                if (device.getVersionInfo() != null) {
                    oldpart = device.getVersionInfo().getPart();
                }
                Log.i(TAG, "prepare upgrade " + device.getDeviceName() + " oldpart " + oldpart);
            }

            @Override
            public void run() {
                LightDevice device = LightManager.getInstance().getDeviceByName(name);
                Log.i(TAG, "check version " + name + " count " + checkcount);
                if (device == null) {
                    return;
                }
                // A finished state is how other paths stop this poll: the result and timeout paths
                // here and the failure path in onProgressUpdate set it, and the next run returns
                // without reposting.
                if (device.getUpgradeState() == LightDevice.STATE_UPGRADE_FINISHED) {
                    /* upgrade already ended, quit it */
                    Log.i(TAG, "check version " + name + " not upgrade !!!");
                    return;
                }
                if (device.getHttpController() != null) {
                    // validate answers asynchronously and its reply is posted to the handler,
                    // while this run goes straight on to count and repost.
                    device.getHttpController().validate(new AbstractLightController.onValidateCallback() {
                        @Override
                        public void onValidate(LightVersionInfo info) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (LightApplication.appContext != null) {
                                        if (info != null) {
                                            device.setVersionInfo(info);
                                            // A reply no longer reporting upgrading ends the
                                            // upgrade: the server's custom firmware use is turned
                                            // off and this model's custom file cleared before the
                                            // result is judged.
                                            if (!info.getUpgrading()) {


                                                FirmwareUpgradeServer.getServer().setUseCustomFirmware(false);
                                                if (info.getModel() != null) {
                                                    FirmwareUpgradeServer.getServer().clearCustomFirmware(info.getModel());
                                                }

                                                /*so the update is done, check the result */
                                                Log.e(TAG, "upgrade finished old part " + oldpart + "new part is " + info.getPart());
                                                // With both parts known, a changed part means
                                                // finished (part A before, B after) and an equal one
                                                // (A then A) means the version failed. With a part
                                                // unknown, needUpgrade decides: still needing an
                                                // upgrade is a failure, otherwise finished.
                                                if (((info.getPart() != null) && (oldpart != null)) || VersionUtils.needUpgrade(info.getSW(), info.getName().startsWith("ZRC"))) {
                                                    if ((info.getPart() != null) && (oldpart != null) && !info.getPart().equalsIgnoreCase(oldpart)) {
                                                        Toast.makeText(LightApplication.appContext, String.format(context.getString(R.string.upgrade_finished), LightManager.getInstance().getDeviceUserName(name)), Toast.LENGTH_LONG).show();
                                                    } else {
                                                        Toast.makeText(LightApplication.appContext, String.format(context.getString(R.string.upgrade_version_failed), LightManager.getInstance().getDeviceUserName(name)), Toast.LENGTH_LONG).show();
                                                    }
                                                } else { //no need upgrade
                                                    Toast.makeText(LightApplication.appContext, String.format(context.getString(R.string.upgrade_finished), LightManager.getInstance().getDeviceUserName(name)), Toast.LENGTH_LONG).show();
                                                }
                                                device.setUpgradeState(LightDevice.STATE_UPGRADE_FINISHED);
                                                Log.e(TAG, "before notify data change set upgrade finished!");
                                                UpgradeFragment.this.checkUpgradedItem(name);
                                                adapter.notifyDataSetChanged();
                                                // RefreshUpdateList empties the handler, dropping
                                                // this poll's already-posted next run, and restarts
                                                // polls for any device still in progress.
                                                RefreshUpdateList();
                                                return;
                                            } else {
                                                // Still upgrading: only redraw, since the next run
                                                // is already scheduled.
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    });
                }

                /* no useful info, no response? */
                checkcount++;
                // Reached on every run whatever the reply, so the count measures runs rather than
                // failed replies; run 150 gives up about 300 s after the poll started.
                if (checkcount < checkcountmax) {
                    mainHandler.postDelayed(this, checkperiod);
                } else {
                    if (LightApplication.appContext != null) {
                        // On timeout the message includes the STATE_UPGRADE_VERSION_CHECK_ERROR
                        // code, and the device is marked finished so upgradeEnable counts it as
                        // available again.
                        Toast.makeText(LightApplication.appContext, String.format(context.getString(R.string.upgrade_failed), LightManager.getInstance().getDeviceUserName(name), LightDevice.STATE_UPGRADE_VERSION_CHECK_ERROR), Toast.LENGTH_LONG).show();
                    }
                    device.setUpgradeState(LightDevice.STATE_UPGRADE_FINISHED);
                    Log.e(TAG, "before notify data change set upgrade finished ,and httpcontroller null!");
                    UpgradeFragment.this.checkUpgradedItem(name);
                    adapter.notifyDataSetChanged();
                    RefreshUpdateList();
                }
            }
        };
        // setDevice must come before posting, because run looks the device up by the name it
        // stores.
        r.setDevice(name);
        mainHandler.postDelayed(r, checkperiod);
    }

    /**
     * Called by the firmware server with a state code and the device's IP; an IP no known device
     * has is ignored. The two waiting-to-send states and the wait-for-version state are copied to
     * the device; any other code counts as a failure, is reported (with its own message for a send
     * network error) and marks the device finished, after which RefreshUpdateList resets the
     * polls.
     */
    @Override
    public void onProgressUpdate(int progress, String info) {
        Log.e(TAG, "receive upgrade callback p " + progress + " ip:" + info);
        LightDevice device = LightManager.getInstance().getDeviceByIp(info);
        if (device == null) {
            return;
        }
        String devicename = device.getDeviceName();
        switch (progress) {
            case LightDevice.STATE_UPGRADE_SERVER_WAIT_SEND_FW:
            case LightDevice.STATE_UPGRADE_SERVER_WAIT_SEND_FINISH: {
                Log.i(TAG, "upgrade ip: " + info + " state: " + progress);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        device.setUpgradeState(progress);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            break;
            case LightDevice.STATE_UPGRADE_WAIT_CHECK_VERSION:
                Log.e(TAG, "STATE_UPGRADE_WAIT_CHECK_VERSION!,p is " + progress + " ip: " + info);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        device.setUpgradeState(progress);
                        adapter.notifyDataSetChanged();
                    }
                });
                break;
            default:
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (LightApplication.appContext != null) {
                            if (progress == LightDevice.STATE_UPGRADE_SEND_FW_NETWORK_ERROR) {
                                Toast.makeText(LightApplication.appContext, String.format(context.getString(R.string.upgrade_failed_network_error), LightManager.getInstance().getDeviceUserName(devicename)), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(LightApplication.appContext, String.format(context.getString(R.string.upgrade_failed), LightManager.getInstance().getDeviceUserName(devicename), progress), Toast.LENGTH_LONG).show();
                            }

                        }
                        device.setUpgradeState(LightDevice.STATE_UPGRADE_FINISHED);
                        adapter.notifyDataSetChanged();
                        RefreshUpdateList();
                    }
                });
                break;
        }

    }

    /**
     * Puts back the toolbar title replaced in onCreateView; the static adapter, lists and handler,
     * with any polls queued on it, are left in place.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Toolbar barLayout = getActivity().findViewById(R.id.toolBar);
        barLayout.setTitle(R.string.Settings);
    }

}
