/*
 * Shows the device list held by the LightManager singleton, re-reading it on every count, bind and
 * lookup instead of keeping its own copy. The constructor registers the adapter for manager
 * callbacks, and each scan or device update posts a full refresh through a Handler. Row taps hand
 * a device name to ItemClickCallback. An icon tap on the connected device turns on identify mode.
 * A long press opens a menu whose choice is handled by menuClick. The holder and menuClick share
 * state through clickedDeviceName, items and mContext, so showMenu must run before menuClick can
 * act.
 */
package com.solsara.lighting.UI.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.view.DialogUtils;
import com.solsara.lighting.data.LightMode;

public class DeviceListAdapter extends RecyclerView.Adapter implements LightManager.LightDeviceManagerCallback {
    private static final String TAG = "DeviceListAdapter";
    /**
     * Receives the raw device name, not the user-facing name, on a row tap or on an icon tap that
     * does not lead to identify.
     */
    public interface ItemClickCallback{
        //when user click a item
        void onItemViewClick(String deviceName);
    }

    /**
     * Called only for an icon tap on the connected device that already has a current mode, just
     * before the identify command is sent.
     */
    public  interface  LightDeviceIdentifyCallback{
        //when device asked to be identified
        void onDeviceIdentify(Context context,String deviceName);
    }

    /**
     * getItemCount calls this each time it runs, so receivers get repeated true or false calls
     * rather than a single change event.
     */
    public interface EmptyObserver{
        // notify view to show or hide empty icon
        void onListEmpty(boolean isEmpty);
    }


    //call back used to notify the buttons
    ItemClickCallback listener;
    EmptyObserver emptyObserver;
    LightDeviceIdentifyCallback identifyCallback;

    /**
     * The no-argument Handler is bound to the Looper of the thread that builds the adapter, so
     * posted refreshes run on that thread.
     */
    private Handler mainHandler = new Handler();

    /**
     * Registration happens as soon as the adapter is built, so updates can arrive before it is
     * attached to any RecyclerView.
     */
    public  DeviceListAdapter(ItemClickCallback listener, EmptyObserver emptyObserver, LightDeviceIdentifyCallback identifyCallback){
        this.listener = listener;
        this.emptyObserver = emptyObserver;
        this.identifyCallback = identifyCallback;

        //register the device updated call back
        LightManager.getInstance().registerLightDeviceManagerCallback(this);
    }

    @Override
    public void onDeviceScanStatusUpdate(int method, int status) {
        // Manager callbacks are posted rather than applied directly. The method and status
        // arguments are ignored because every rebind re-reads the whole list.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                //just update
                DeviceListAdapter.this.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onDeviceStatusUpdate(LightDevice device, int status) {

        //refresh the view
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DeviceListAdapter.this.notifyDataSetChanged();
            }
        });


    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false lets RecyclerView attach the inflated row itself while the parent's layout
        // params still apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_device_item,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        //get current device list
        Object [] devicelist = LightManager.getInstance().getDeviceList();
        // A null list asks for another full refresh and leaves this holder showing what it last
        // displayed.
        if(devicelist == null){
            notifyDataSetChanged();
            return ;
        }

        // The list is fetched again here and can be shorter than the count getItemCount gave. For
        // example, if 3 were counted but 2 remain, position 2 returns and keeps stale views.
        if (position >= devicelist.length) {
            return ;
        }

        LightDevice device = (LightDevice) devicelist[position];
        //show the name and select state
        ViewHolder viewHolder = (ViewHolder) holder;
        // The role letter is compared case-insensitively to pick the icon. Any other value, such
        // as "X", falls back to the disconnected image.
        if(device.getDeviceRole().equalsIgnoreCase("M")){
            viewHolder.ivDeviceIcon.setImageResource(R.drawable.ic_device_letter_m);
        }else
        if(device.getDeviceRole().equalsIgnoreCase("S")){
            viewHolder.ivDeviceIcon.setImageResource(R.drawable.ic_device_letter_s);
        }else
        if(device.getDeviceRole().equalsIgnoreCase("I")){
            viewHolder.ivDeviceIcon.setImageResource(R.drawable.ic_device_letter_i);
        }else{
            viewHolder.ivDeviceIcon.setImageResource(R.drawable.disconnected_device);
        }
        // Stored so that the click handlers know which device this recycled holder shows now.
        viewHolder.devicename = device.getDeviceName();
        viewHolder.tvName.setText(LightManager.getInstance().getDeviceUserName(device.getDeviceName()));
        viewHolder.indicator.setVisibility(View.GONE);

        boolean isActive = false;
        //show connect method image
        //if device is active controller
        isActive = device.getDeviceName().equalsIgnoreCase(LightManager.getInstance().getConnectedDeviceName());
        if (device.getBleController() != null){
            //we have bt method
            int isBtActiveController = (device.getBleController() == device.getActiveController())?1:0;
            int bleConnectStatus = device.getBleConnectStatus();
            if (bleConnectStatus == LightDevice.STATE_CONNECTING) {
                //connecting
                if (isBtActiveController != 0) {
                    viewHolder.ivBtConnected.setImageResource(R.drawable.ic_bluetooth_active_connecting);
                } else {
                    viewHolder.ivBtConnected.setImageResource(R.drawable.ic_bluetooth_not_active_connecting_24);
                }
            } else if (bleConnectStatus == LightDevice.STATE_CONNECTED) {
                //connected
                if (isBtActiveController != 0) {
                    viewHolder.ivBtConnected.setImageResource(R.drawable.ic_bluetooch_active_connected);
                } else {
                    viewHolder.ivBtConnected.setImageResource(R.drawable.ic_bluetooth_not_active_connected_24);
                }
            } else {
                if (isBtActiveController != 0) {
                    viewHolder.ivBtConnected.setImageResource(R.drawable.ic_bluetooth_active_disconnect);
                } else {
                    viewHolder.ivBtConnected.setImageResource(R.drawable.ic_bluetooth_not_active_connected_24);
                }
            }
            viewHolder.ivBtConnected.setVisibility(View.VISIBLE);
        }else {
            // INVISIBLE keeps the icon's space, so rows without Bluetooth keep the same layout.
            viewHolder.ivBtConnected.setVisibility(View.INVISIBLE);
        }



        if(device.getHttpController() != null){
            //we have wifi method
            viewHolder.ivWifiConnected.setVisibility(View.VISIBLE);
            // If HTTP is the active controller and is connected, the active-connected icon is
            // shown. If it is not connected, the not-connected icon appears only when this row is
            // the connected device.
            if(device.getActiveController() == device.getHttpController()){
                //active and connected
                if(device.getHttpController().getConnectStatus() == LightDevice.STATE_CONNECTED) {
                    viewHolder.ivWifiConnected.setImageResource(R.drawable.ic_wifi_active_connected);
                }else {
                    if(isActive){
                        viewHolder.ivWifiConnected.setImageResource(R.drawable.ic_wifi_active_not_connected);
                    }
                    else{
                        viewHolder.ivWifiConnected.setImageResource(R.drawable.ic_wifi_active_connected);
                    }
                }
            }
            else {
                //wifi Not active
                viewHolder.ivWifiConnected.setImageResource(R.drawable.ic_wifi_not_active_on);
            }
        }else {
            viewHolder.ivWifiConnected.setVisibility(View.INVISIBLE);
        }

        // Both branches set the colour because a recycled holder would otherwise keep the previous
        // row's colour.
        int textColor = viewHolder.tvName.getContext().getResources().getColor(R.color.white);

        if(isActive){
            viewHolder.ivCheckMark.setVisibility(View.VISIBLE);
            // The active row turns blue only when the device state is STATE_CONNECTED. Any other
            // state uses the error colour.
            textColor = (device.getDeviceConnectState() == LightDevice.STATE_CONNECTED)?
                    viewHolder.tvName.getContext().getResources().getColor(R.color.default_blue_light_teans):
                    viewHolder.tvName.getContext().getResources().getColor(R.color.design_default_color_error);
            viewHolder.tvName.setTextColor(textColor);

        } else{
            //color ,check  state
            viewHolder.tvName.setTextColor(textColor);
            viewHolder.ivCheckMark.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does a linear, case-insensitive search of the current list and returns the first match. For
     * example, "lamp" finds "LAMP" at index 0, and an unknown name gives -1.
     */
    public  int  getPositionByName(String name){
        //get current device list
        Object [] devicelist = LightManager.getInstance().getDeviceList();

        for(int i = 0 ; i < devicelist.length ; i++){
            LightDevice device = (LightDevice) devicelist[i];
            if(name.equalsIgnoreCase(device.getDeviceName())){
                return i;
            }
        }

        return -1;
    }

    @Override
    public int getItemCount() {
        //get device list from the manager
        Object [] devicelist = LightManager.getInstance().getDeviceList();


        // A null list and an empty list both count as empty, so the observer shows its hint in
        // either case.
        if(devicelist == null || devicelist.length == 0){
            if(emptyObserver != null){
                //show hint
                emptyObserver.onListEmpty(true);
            }
            return 0;
        }

        //hide hint
        if(emptyObserver != null){
            emptyObserver.onListEmpty(false);
        }


        return devicelist.length;
    }

    /**
     * Holds one row's views and the name of the device it shows, and handles that row's taps and
     * long presses.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener, View.OnLongClickListener{

            TextView tvName;
            ImageView ivDeviceIcon;
            ImageView ivCheckMark;
            ImageView ivBtConnected;
            ImageView ivWifiConnected;
            String devicename;
            LinearProgressIndicator indicator;


        private ViewHolder(View view){
            super(view);
            tvName = view.findViewById(R.id.device_name);
            ivDeviceIcon = view.findViewById(R.id.device_icon);
            ivCheckMark = view.findViewById(R.id.select_mark);
            ivBtConnected = view.findViewById(R.id.device_bt);
            ivWifiConnected = view.findViewById(R.id.device_wifi);
            indicator = view.findViewById(R.id.item_device_connect_progress);

            // The row, the Bluetooth icon and the device icon share this listener. Only the row
            // gets the long-click listener.
            view.setOnClickListener(this);
            ivBtConnected.setOnClickListener(this);
            ivDeviceIcon.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }


        @Override
        public void onClick(View v) {
            //handle button click

            if(v == ivBtConnected){
                //user press the bt button
            }else
            if(v == ivDeviceIcon){
                //start identify the device
                Log.i(TAG,"into ivDeviceIcon click"+devicename);
                //get the device

                LightDevice connecteddevice = LightManager.getInstance().getConnectedDevice();
                // Identify needs all three conditions: a connected device exists, it is this row's
                // device, and it has a current mode to send.
                if(connecteddevice != null &&
                    devicename.equalsIgnoreCase(connecteddevice.getDeviceName())&&
                    connecteddevice.getCurrentMode() != null){
                    Log.i(TAG,"identify "+devicename);
                    //this is it so identify it
                    clickedDeviceName = devicename;
                    if(identifyCallback != null) {
                        identifyCallback.onDeviceIdentify(ivDeviceIcon.getContext(), devicename);
                    }
                    //set the light mode to iden
                    LightMode mode = connecteddevice.getCurrentMode();
                    // The device's current mode object is changed in place with the identify flag
                    // set, and then it is sent as a command.
                    mode.setIden(true);
                    connecteddevice.sendCommand(mode);

                }else {
                    //user wants to connect to this device
                    if (listener != null) {
                        // Any icon tap that fails the identify conditions acts like a row tap.
                        Log.i(TAG,"click icon ,connect to "+devicename+" not identify ");
                        listener.onItemViewClick(devicename);
                    }
                }

            }
            else
            {
                //notify that user whants this
                if(listener != null){
                    listener.onItemViewClick(devicename);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            //show menu
            clickedDeviceName = devicename;
            //check if the item has a bt controller and a wifi controller
            LightDevice d = LightManager.getInstance().getDeviceByName(clickedDeviceName);
            // Returning false leaves the long press unconsumed, so the device has to be found
            // again by name at this point.
            if(d == null){
                return false;
            }

            // A device with neither controller gets no menu.
            if(d.getHttpController() == null && d.getBleController() == null){
                return false;
            }
            //if so open a menu
            showMenu();

            // Consumed, so releasing the press does not also click the row.
            return true;
        }

        void showMenu(){

            Context context = tvName.getContext();
            // Kept in a field because menuClick runs later and needs a Context for the rename
            // dialog.
            mContext = context;

            String bt = context.getString(R.string.connect_bt_first);
            String wifi = context.getString(R.string.connect_wifi_first);
            String change = context.getString(R.string.modify_device_name);

            LightDevice d = LightManager.getInstance().getDeviceByName(devicename);
            if(d == null){
                return ;
            }

            items = null;

            // Only a device with both controllers gets the two connection choices. Any other
            // device gets just the rename entry at index 0.
            if(d.getBleController() != null && d.getHttpController() != null) {
                items = new CharSequence[3];
                items[0] = bt;
                items[1] = wifi;
                items[2] = change;
            }else{
                items = new CharSequence[1];
                items[0] = change;
            }


            // The chosen index reaches menuClick, which reads items to tell the two menu layouts
            // apart.
            DialogUtils.showMenuDialog(context, items,menuClick);
        }
    }

    //save the clicked item

    String clickedDeviceName;
    /**
     * These fields belong to the adapter, not to a holder, so the last row that was long-pressed
     * or identified sets what menuClick acts on.
     */
    CharSequence[] items;
    Context mContext;

    /**
     * Maps the tapped index onto the menu that showMenu built last.
     */
    DialogInterface.OnClickListener menuClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // With three entries, 0 prefers Bluetooth, 1 prefers HTTP and 2 renames. With a single
            // entry, index 0 fails the length check and falls through to rename.
            LightDevice d = LightManager.getInstance().getDeviceByName(clickedDeviceName);
            if(d == null){
                return ;
            }
            //handle the menu
            if(which == 0 && items != null && items.length != 1){
                //disconnect bt and force use wifi
                d.setUserPreferControl(LightDevice.LIGHT_CONTROL_BT);
            }else
            if(which == 1) {
                //disable wifi and force use bt;
                d.setUserPreferControl(LightDevice.LIGHT_CONTROL_HTTP);
            }else
            {
                //change the name
                String oldstring = LightManager.getInstance().getDeviceUserName(d.getDeviceName());
                // The input is pre-filled with the current user name. The title formats the device
                // name after it passes through ignoreZLString.
                DialogUtils.showInputDialog(mContext,String.format(mContext.getString(R.string.modify_name),LightManager.getInstance().ignoreZLString(d.getDeviceName())), oldstring,InputType.TYPE_CLASS_TEXT, new DialogUtils.onDialogResultCallback() {
                    @Override
                    public void onDialogResult(String str) {
                        // Null or empty input leaves the stored name unchanged, but the list is
                        // still refreshed.
                        if(str != null && !str.isEmpty()) {
                            LightManager.getInstance().setDeviceUserName(d.getDeviceName(), str);
                        }
                        DeviceListAdapter.this.notifyDataSetChanged();
                    }
                });
            }

            // Runs at once, before any rename dialog returns, so the rename callback refreshes
            // again afterwards.
            DeviceListAdapter.this.notifyDataSetChanged();

        }
    };
}
