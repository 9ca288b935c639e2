/*
 * Shows a dialog that lists master devices found by a Bluetooth scan and lets the user pick one as
 * the active workspace's main device, then reports the choice through the caller's click listener.
 * show() inflates the dialog, binds its views, registers a scan callback that swaps the progress
 * bar and refresh button, and starts scanning. Dismissing the dialog calls startScan with false
 * and unregisters the callback. The view fields are assigned only inside show(), so the callback
 * depends on show() having run.
 */
package com.solsara.lighting.UI.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.adapter.MasterListAdapter;
import com.solsara.lighting.data.workspace.BtWorkspace;
import com.solsara.lighting.data.workspace.WorkspaceManager;

import java.util.ArrayList;

public class SelectMainView {
    Context context;
    DialogInterface.OnClickListener listener;
    RecyclerView masterDeviceList;
    LinearProgressIndicator progressIndicator;
    FloatingActionButton refresh;
    /**
     * Refreshes the list on every status update of any scan type, but only Bluetooth scan start
     * and stop events toggle the progress bar and refresh button.
     */
    LightManager.LightDeviceManagerCallback deviceManagerCallback = new LightManager.LightDeviceManagerCallback() {
        @Override
        public void onDeviceScanStatusUpdate(int scanType, int scanStatus) {
            masterDeviceList.getAdapter().notifyDataSetChanged();
            if(scanType == LightManager.DEVICE_SCAN_BT){
                if(scanStatus == LightManager.DEVICE_SCAN_START){
                    progressIndicator.setVisibility(View.VISIBLE);
                    refresh.setVisibility(View.GONE);
                }else if(scanStatus == LightManager.DEVICE_SCAN_STOP){
                    progressIndicator.setVisibility(View.GONE);
                    refresh.setVisibility(View.VISIBLE);
                }
            }
        }
        @Override
        public void onDeviceStatusUpdate(LightDevice lightDevice, int i) {

        }
    };
    public SelectMainView(Context context, DialogInterface.OnClickListener listener){
        this.context = context;
        this.listener = listener;
    }
    public AlertDialog show(){

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.select_master_device).setView(R.layout.dialog_select_main_device).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Passes false, unlike the true used in show() to begin scanning, and unregisters
                // so later updates no longer touch this dialog's views.
                LightManager.getInstance().startScan(LightManager.DEVICE_SCAN_BT,false);
                LightManager.getInstance().unregisterLightDeviceManagerCallback(deviceManagerCallback);
            }
        });
        // The layout is inflated when the dialog is shown, so the findViewById calls below must
        // come after this.
        AlertDialog dialog = builder.show();
        dialog.setCancelable(true);



        masterDeviceList = dialog.findViewById(R.id.master_device_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        masterDeviceList.setLayoutManager(linearLayoutManager);
        progressIndicator = dialog.findViewById(R.id.scan_progress);
        refresh = dialog.findViewById(R.id.refresh_list);
        LightManager.getInstance().registerLightDeviceManagerCallback(deviceManagerCallback);
        MasterListAdapter adapter = new MasterListAdapter();
        adapter.setListener(new MasterListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                ArrayList<LightDevice> deviceList = LightManager.getInstance().getMasterDeviceList();
                // The list is fetched again at click time, so a stale position is ignored; with
                // three devices, position 3 does nothing.
                if(pos < deviceList.size()){
                    // The cast expects the active workspace to be a BtWorkspace.
                    BtWorkspace workspace = (BtWorkspace) WorkspaceManager.getInstance().getActiveWorkspace();
                    workspace.setMainDevice(deviceList.get(pos).getDeviceName());
                    // Dismissing first runs the dismiss listener, then the caller gets the dialog
                    // with a which value of 0.
                    dialog.dismiss();
                    listener.onClick(dialog,0);
                }
            }
        });

        masterDeviceList.setAdapter(adapter);
        LightManager.getInstance().startScan(LightManager.DEVICE_SCAN_BT,true);
        // A scan was just started, so the button stays hidden until the callback reports the scan
        // stopped.
        refresh.setVisibility(View.GONE);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during a running scan are ignored.
                if(!LightManager.getInstance().inScanBle()){
                    LightManager.getInstance().startScan(LightManager.DEVICE_SCAN_BT,true);
                }
            }
        });
        // The returned dialog is already showing.
        return dialog;
    }

}
