/*
 * Shows the sub-devices of the active workspace, one row per device with its name, its group name,
 * a status dot and buttons for blackout, identify, current mode and settings. Binding reads all
 * state straight from the active workspace. A blackout or identify tap flips the button's
 * activated state, clones the device's current LightMode with the changed flag, sends it through
 * the workspace's sendCommand and stores it back on the SubDevice. That work runs between
 * onRunnableStart(false) and onRunnableStart(true) on the listener. Settings menus differ for
 * Bluetooth workspaces and other ones, and in a Wi-Fi workspace every control tap except settings
 * first needs a light with an HTTP controller.
 */
package com.solsara.lighting.UI.adapter.workspace;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.view.DialogUtils;
import com.solsara.lighting.data.LightMode;
import com.solsara.lighting.data.workspace.AbstractWorkSpace;
import com.solsara.lighting.data.workspace.BtWorkspace;
import com.solsara.lighting.data.workspace.DeviceGroup;
import com.solsara.lighting.data.workspace.SubDevice;
import com.solsara.lighting.data.workspace.WifiWorkSpace;
import com.solsara.lighting.data.workspace.WorkspaceManager;

public class WorkspaceSubDeviceAdapter extends RecyclerView.Adapter {
    final String TAG = "SubDeviceAdapter";
    WorkspaceManager manager;
    SubDeviceActionListener listener;
    public interface SubDeviceActionListener{
        /**
         * resId is a string resource id: change_failed when the device has no current mode, and
         * connection_failed when the Wi-Fi check fails.
         */
        void onSetValueFailed(int resId);
        /**
         * Called with false just before a command is sent and with true after the new mode has
         * been stored.
         */
        void onRunnableStart(boolean toStart);
        void onEnterControlDevice(int position);
        void onDeviceGroupChange();
        void onReplaceMaster();//只在蓝牙工作区使用
        void onResetNetwork();//只在蓝牙工作区使用
    }

    public void setListener(SubDeviceActionListener l) {
        this.listener = l;
    }

    public WorkspaceSubDeviceAdapter(){
        manager = WorkspaceManager.getInstance();
    }

   @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subdevice, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;
        // The active workspace is read on every bind. The count in getItemCount comes from the
        // same source.
        AbstractWorkSpace activeWs = manager.getActiveWorkspace();
        // A position past the current count means the list changed after getItemCount. A full
        // refresh is posted, since it cannot be requested during layout, instead of binding this
        // row.
        if(activeWs.getSubDeviceNumber() <= position) {
            vh.itemView.post(new Runnable() {
                @Override
                public void run() {
                    WorkspaceSubDeviceAdapter.this.notifyDataSetChanged();
                }
            });
            return;
        }
        SubDevice subDevice = activeWs.getSubDevice(position);
        // In a Bluetooth workspace the device with id 1 gets green_circle_with_m; every other
        // device gets the plain green circle, unless the offline branch below replaces it.
        if (subDevice.getId() == 1 && activeWs instanceof BtWorkspace)
            vh.status.setImageResource(R.drawable.green_circle_with_m);
        else
            vh.status.setImageResource(R.drawable.green_circle);

        int titleColor = vh.title.getResources().getColor(R.color.white);
            //offline, grey everything
        if(subDevice.getStatus()) {
            // A true status means offline. Title and status dot turn grey, and the three control
            // buttons get grey icons.
            titleColor = vh.title.getResources().getColor(R.color.offline_grey);
            // A disabled view does not deliver clicks, so an offline row cannot send blackout,
            // identify or mode commands.
            vh.lightOn.setEnabled(false);
            vh.locationFlash.setEnabled(false);

            vh.currentMode.setEnabled(false);
            vh.currentMode.setImageResource(R.drawable.ic_cct_gray);
            vh.locationFlash.setImageResource(R.drawable.ic_location_gray);
            vh.lightOn.setImageResource(R.drawable.ic_turn_off_gray);
            vh.status.setImageResource(R.drawable.gray_circle);
        }
        else {
            // Holders are recycled, so the buttons must be enabled again and given their
            // selectors. Otherwise a row last bound as offline would stay disabled.
            vh.lightOn.setEnabled(true);
            vh.locationFlash.setEnabled(true);
            vh.currentMode.setEnabled(true);
            vh.currentMode.setImageResource(getModeDrawable(subDevice.getMode()));
            vh.locationFlash.setImageResource(R.drawable.workspace_identify_selector);
            vh.lightOn.setImageResource(R.drawable.workspace_blackout_selector);
            vh.status.setActivated(subDevice.getStatus());
            // The activated state of the blackout and identify selectors mirrors the stored flags.
            // The click handlers later read this state back as the current value to toggle.
            vh.lightOn.setActivated(subDevice.getBlackOut());
            vh.locationFlash.setActivated(subDevice.getIdentify());
        }
        vh.title.setTextColor(titleColor);
        vh.title.setText(subDevice.getDisplayName());
        int groupid = subDevice.getGroupid();

        // A group id of 0 means the device is in no group. INVISIBLE keeps the label's space, so
        // rows keep the same layout.
        if(groupid == 0)
            vh.device_groupname.setVisibility(View.INVISIBLE);
        else {
            // The label shows the group's name only when the id resolves to a group of the active
            // workspace.
            DeviceGroup group = activeWs.getDeviceGroupById(groupid);
            if(group != null) {
                vh.device_groupname.setText(group.getName());
                vh.device_groupname.setVisibility(View.VISIBLE);

            }
        }
    }

    @Override
    public int getItemCount() {
        AbstractWorkSpace aws  = manager.getActiveWorkspace();
        if(aws == null)
            return 0;
        else
            return aws.getSubDeviceNumber();
    }

    /**
     * Indexes the active workspace's list directly, using adapter positions taken from clicks.
     */
    SubDevice getSubDevice(int position) {
        return manager.getActiveWorkspace().getSubDevice(position);
    }

    void showRenameDlg(Context context, final int pos) {
        // The SubDevice is captured before the dialog opens, so the rename reaches that device
        // even if positions shift while the dialog is shown.
        final SubDevice device = getSubDevice(pos);
        DialogUtils.showInputDialog(context, context.getString(R.string.rename), device.getDisplayName(), InputType.TYPE_CLASS_TEXT, new DialogUtils.onDialogResultCallback() {
            @Override
            public void onDialogResult(String result) {
                // A null or empty result leaves the name as it was. Otherwise only this row is
                // rebound.
                if(result != null && result.length() != 0){
                    Log.i(TAG, " result : " + result + " len: " + result.length());

                    device.rename(result);
                    WorkspaceSubDeviceAdapter.this.notifyItemChanged(pos);
                }
            }}, 12);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView title;
        TextView device_groupname;
        ImageView status;
        ImageView lightOn; //and off
        ImageView locationFlash;
        ImageView currentMode;
        ImageView settings ;

        public ViewHolder(View itemView) {
            super(itemView);
           lightOn = itemView.findViewById(R.id.light_OnOff);
           locationFlash = itemView.findViewById(R.id.location_flash);
           currentMode = itemView.findViewById(R.id.current_mode);
           settings = itemView.findViewById(R.id.settings);
           status = itemView.findViewById(R.id.status_light);
           title = itemView.findViewById(R.id.subdevice_name);
           device_groupname = itemView.findViewById(R.id.subdevice_group_name);
           settings.setOnClickListener(this);
           locationFlash.setOnClickListener(this);
           lightOn.setOnClickListener(this);
           currentMode.setOnClickListener(this);
        }


        /**
         * Only tells the listener. Opening the device's controls is left to it.
         */
        void onCurrentModeClick(int clickPosition){
            if(WorkspaceSubDeviceAdapter.this.listener != null)
                WorkspaceSubDeviceAdapter.this.listener.onEnterControlDevice(clickPosition);
        }
        /**
         * Toggles identify on the device. The button's new activated state is the value that is
         * sent and stored.
         */
        void onIdentifyClick(int clickPosition){

            AbstractWorkSpace aws = WorkspaceManager.getInstance().getActiveWorkspace();
            SubDevice subDevice = getSubDevice(clickPosition);
            if(aws != null){

                // With no current mode there is nothing to clone, so the failure is reported and
                // no command is sent.
                if(subDevice.getCurrentModeDetail() ==null){
                    if(WorkspaceSubDeviceAdapter.this.listener != null){
                        WorkspaceSubDeviceAdapter.this.listener.onSetValueFailed(R.string.change_failed);
                    }
                    Log.e(TAG, "mode is null " );
                    return;
                }
                // Works on a clone of the current mode. After sending, that clone replaces the
                // device's mode through setMode.
                LightMode mode = subDevice.getCurrentModeDetail().clone();
                if(WorkspaceSubDeviceAdapter.this.listener != null)
                    WorkspaceSubDeviceAdapter.this.listener.onRunnableStart(false);
                // Flipping the view first is what makes the toggle work: its new state is read for
                // the mode flag, the log line and setIdentify.
                locationFlash.setActivated(!locationFlash.isActivated());
                mode.setIden((locationFlash.isActivated()));
                Log.e(TAG, "onIdentifyClick "+locationFlash.isActivated() );
                aws.sendCommand(subDevice, mode);
                subDevice.setMode(mode);
                subDevice.setIdentify(locationFlash.isActivated());
                if(WorkspaceSubDeviceAdapter.this.listener != null)
                    WorkspaceSubDeviceAdapter.this.listener.onRunnableStart(true);
            }
        }

        /**
         * check whether the wifi light is reachable through its http controller
         * @param clickPosition position of the sub device
         * @return true if the device can be controlled
         */
        boolean checkConnection(int clickPosition){
            // Any workspace that is not a Wi-Fi one passes at once.
            AbstractWorkSpace aws = WorkspaceManager.getInstance().getActiveWorkspace();
            SubDevice subDevice = getSubDevice(clickPosition);
            if(aws instanceof WifiWorkSpace){
                LightManager manager = LightManager.getInstance();
                // The light is looked up by the sub-device's getName, not its display name.
                // Renaming only changes the name shown in the row.
                LightDevice device = manager.getDeviceByName(subDevice.getName());
                if(device != null){
                    return device.getHttpController() != null;
                }
                else{
                    return false;
                }
            }
            else{
                return true;
            }
        }

        /**
         * Toggles blackout the same way as identify: flip the button, put its state into a cloned
         * mode, send it, then store it.
         */
        void onLightOnClick(int clickPosition){
            SubDevice subDevice = getSubDevice(clickPosition);
            AbstractWorkSpace aws = WorkspaceManager.getInstance().getActiveWorkspace();
            if(aws != null){
                if(subDevice.getCurrentModeDetail() ==null){
                    if(WorkspaceSubDeviceAdapter.this.listener != null){
                        WorkspaceSubDeviceAdapter.this.listener.onSetValueFailed(R.string.change_failed);
                    }
                    Log.e(TAG, "mode is null " );
                    return;
                }
                LightMode mode = subDevice.getCurrentModeDetail().clone();
                Log.i(TAG, "change  device "+subDevice.getId() +" light on status"+(!lightOn.isActivated()));
                lightOn.setActivated(!lightOn.isActivated());

                mode.setBo((lightOn.isActivated()));
                // Any blackout change also turns identify off, both in the mode that is sent and
                // on the identify button.
                mode.setIden(false);
                locationFlash.setActivated(false);
                if(WorkspaceSubDeviceAdapter.this.listener != null)
                    WorkspaceSubDeviceAdapter.this.listener.onRunnableStart(false);
                aws.sendCommand(subDevice, mode);
                subDevice.setMode(mode);
                subDevice.setBlackOut(lightOn.isActivated());

                if(WorkspaceSubDeviceAdapter.this.listener != null)
                    WorkspaceSubDeviceAdapter.this.listener.onRunnableStart(true);
            }
        }

        void onSettingClick(final Context context) {
            // The position is read when settings is tapped and captured for the menu callbacks
            // that run later.
            final int clickPosition = ViewHolder.this.getAdapterPosition();

            final AbstractWorkSpace workspace = WorkspaceManager.getInstance().getActiveWorkspace();
            // Bluetooth workspaces get their own menu. Other workspaces offer rename and, only for
            // a grouped device, remove from group, at indices 0 and 1.
            if(workspace instanceof BtWorkspace)
                onSettingMoreBtWorkspace((BtWorkspace) workspace, context, clickPosition);
            else{
                String renameStr = context.getString(R.string.rename);
                String removeGroupStr =  context.getString(R.string.remove_from_group);
                DialogUtils.showMenuDialog(context, getSubDevice(clickPosition).getGroupid() != 0 ?
                        new CharSequence[]{renameStr, removeGroupStr}:
                        new CharSequence[]{renameStr}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("sub device", "menu item clicked" + which);
                        if(which == 0){
                            WorkspaceSubDeviceAdapter.this.showRenameDlg(context, clickPosition);
                        }
                        else if(which == 1){
                            doRemove(workspace, clickPosition);
                        }
                    }
                });
            }
        }

        /**
         * Builds the menu from master, offline and group state. A grouped master gets rename,
         * replace master, reset network, remove from group (0 to 3), and an ungrouped master gets
         * the first three. An offline non-master gets delete only. An online non-master gets
         * rename, plus remove from group when grouped. So index 1 means replace master for a
         * master and remove for others, and index 3 occurs only for a grouped master.
         */
        void onSettingMoreBtWorkspace(final BtWorkspace workspace, final Context context, final int  clickPosition){
            final boolean isMaster = workspace.isMasterDevice(clickPosition);
            final SubDevice device = getSubDevice(clickPosition);

            String renameString = context.getString(R.string.rename);
            String replaceMasterString = context.getString(R.string.replace_master);
            String resetString = context.getString(R.string.reset_network);
            String deleteString = context.getString(R.string.delete_slave_device);
            String groupString = context.getString(R.string.remove_from_group);
            // A true status means offline, as in onBindViewHolder. The value is captured when the
            // menu opens, and the callback uses it to tell delete from rename at index 0.
            final boolean offline = device.getStatus();
            int groupID = device.getGroupid();
            DialogUtils.showMenuDialog(context, isMaster ?
                            (groupID != 0?new CharSequence[]{renameString, replaceMasterString, resetString, groupString} :
                            new CharSequence[]{renameString, replaceMasterString, resetString}) :
                    (offline?new CharSequence[]{deleteString} : (groupID != 0? new CharSequence[]{renameString, groupString}: new CharSequence[]{renameString})), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.i("sub device", "menu item clicked" + which);
                        // Index 0 deletes an offline non-master device and renames otherwise.
                        // deleteDevice changes the list, so the whole adapter is refreshed.
                        if (which == 0) {
                            if (offline && !isMaster){
                                workspace.deleteDevice(clickPosition);
                                notifyDataSetChanged();
                            }
                            else
                                WorkspaceSubDeviceAdapter.this.showRenameDlg(context, clickPosition);
                        } else if (which == 1) {
                            if (isMaster) {
                                if (listener != null)
                                    listener.onReplaceMaster();
                            }
                                else
                                    doRemove(workspace, clickPosition);

                            } else if (which == 2) {
                                if (listener != null)
                                    listener.onResetNetwork();

                            }else if(which == 3){
                                doRemove(workspace, clickPosition);
                            }

                }
            });
        }

        /**
         * Clears the device's group through the workspace and then tells the listener. The adapter
         * is not notified here, so the listener is where the list gets updated.
         */
        private void doRemove(AbstractWorkSpace workspace, int index) {
            workspace.clearDeviceFromGroup(index);
            if (listener != null)
                listener.onDeviceGroupChange();
        }

        @Override
        public void onClick(final View v) {
            // Checks run in order. Settings skips the connection check. A failed check reports
            // connection_failed, and then none of the blackout, identify or mode handlers runs.
            final int clickPosition = ViewHolder.this.getAdapterPosition();

            if(v == settings){
                this.onSettingClick(v.getContext());
            }
            else if(!checkConnection(clickPosition)){
                if(WorkspaceSubDeviceAdapter.this.listener != null)
                    WorkspaceSubDeviceAdapter.this.listener.onSetValueFailed(R.string.connection_failed);
            }
            else if(v == lightOn ){
                this.onLightOnClick(clickPosition);
            }
            else if(v == locationFlash){
               this.onIdentifyClick(clickPosition);
            }
            else if(v == currentMode){
                this.onCurrentModeClick(clickPosition);
            }
        }
    }

    /**
     * Maps mode numbers 0 to 6 to their icons. Any other number returns 0, which is not a valid
     * drawable id.
     */
    public static int getModeDrawable(int mode)
    {
        switch (mode)
        {
            case 0:
                return R.drawable.ic_workspace_cct;
            case 1:
                return R.drawable.ic_workspace_hsi;
            case 2:
                return R.drawable.ic_workspace_gel;
            case 3:
                return R.drawable.ic_workspace_xyy;
            case 4:
                return R.drawable.ic_workspace_source;
            case 5:
                return R.drawable.ic_workspace_effect;
            case 6:
                return R.drawable.ic_workspace_rgbw;
            default:
                break;
        }
        return 0;
    }
}
