/*
 * Lists the sub devices of the active workspace in a RecyclerView, where each row has identify,
 * name, mode and checkbox views. When the workspace has an active device group, the rows are that
 * group's devices plus the free devices, ordered by id, and a checkbox marks group membership.
 * Without a group, rows follow the workspace's own sub-device order and the checkbox is hidden.
 * Every count, bind and click re-reads the active workspace and group from WorkspaceManager and
 * stores the group in the shared field. Identify taps send a command through the workspace and
 * open a dialog, which updateIdentify closes once the device's identify flag clears; outcomes
 * reach the ControlDeviceListListener.
 */
package com.solsara.lighting.UI.adapter.workspace;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solsara.lighting.R;
import com.solsara.lighting.UI.view.DialogUtils;
import com.solsara.lighting.data.LightMode;
import com.solsara.lighting.data.workspace.AbstractWorkSpace;
import com.solsara.lighting.data.workspace.DeviceGroup;
import com.solsara.lighting.data.workspace.SubDevice;
import com.solsara.lighting.data.workspace.WorkspaceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class WorkspaceControlDeviceListAdapter extends RecyclerView.Adapter {
    private static final String TAG = "wsControlListAdapter";
    /**
     * Ids of the ticked devices. With a group, it is rebuilt from the group's membership on each
     * bind and then adjusted by checkbox taps, and its size guards against unticking the last
     * member.
     */
    Set<Integer> checkedSet = new HashSet<>();
    ControlDeviceListListener listener;
    DeviceGroup group;
    /**
     * Device and button of the latest identify tap, kept so updateIdentify can close the dialog
     * and reset that button; both are cleared together.
     */
    SubDevice identifyDevice;
    View identifyImg;

    public WorkspaceControlDeviceListAdapter() {
        // Only a starting value: every later method reassigns group from the active workspace
        // before using it.
        group = WorkspaceManager.getInstance().getActiveWorkspace().getActiveGroupDevice();
    }

    /**
     * Returns a new list holding the ticked ids, so callers cannot change checkedSet through it;
     * the order follows HashSet iteration and is not sorted.
     */
    public ArrayList<Integer> getCheckedItems() {
        ArrayList<Integer> items = new ArrayList<>();
        items.addAll(checkedSet);
        return items;
    }

    public void setListener(ControlDeviceListListener listener) {
        this.listener = listener;
    }

    /**
     * Acts only when an identify was started from this list and that device's identify flag is now
     * false; it then closes the dialog, deactivates the remembered button and forgets both. While
     * the flag is still true, nothing changes.
     */
    public void updateIdentify() {
        if (identifyDevice != null && !identifyDevice.getIdentify()) {
            DialogUtils.closeIdentifyDialogSubDevice();
            if (identifyImg != null) {
                identifyImg.setActivated(false);
                identifyImg = null;
            }
            identifyDevice = null;
        }
    }

    /**
     * Maps an adapter position to a device using the same rows that getItemCount counts. With a
     * group, ids from the group and the free list are merged and sorted: group [3, 8] and free [5]
     * give [3, 5, 8], so position 1 is id 5, and positions past the end give null. Without a
     * group, it defers to the workspace's positional lookup.
     */
    SubDevice getDeviceForPosition(int position) {
        AbstractWorkSpace workspace = WorkspaceManager.getInstance().getActiveWorkspace();
        ArrayList<Integer> allIds = new ArrayList<>();
        group = workspace.getActiveGroupDevice();
        if (group != null) {
            for (int i = 0; i < group.getSubDevicesNum(); i++) {
                allIds.add((group.getDevice(i).getId()));
            }
            for (int i = 0; i < workspace.getFreeSubDeviceNumber(); i++) {
                allIds.add(workspace.getFreeSubDevice(i).getId());
            }
            // Sorting makes the order independent of which list an id came from, so a device
            // moving between the group and the free list keeps its row while the combined set is
            // unchanged.
            Collections.sort(allIds);
            if (position >= allIds.size()) {
                return null;
            }
            return workspace.getSubDeviceById(allIds.get(position));
        }
        return workspace.getSubDevice(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_control_subdevice, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ViewHolder viewHolder = (ViewHolder) holder;
        SubDevice subDevice;

        AbstractWorkSpace workspace = WorkspaceManager.getInstance().getActiveWorkspace();
        group = workspace.getActiveGroupDevice();
        if (group != null) {
            subDevice = getDeviceForPosition(position);
            viewHolder.imgCheck.setVisibility(View.VISIBLE);
            // The tick comes from the device's own group id matching the active group, not from
            // checkedSet.
            viewHolder.imgCheck.setActivated(subDevice.getGroupid() == group.groupId);
            viewHolder.name.setText(subDevice.getDisplayName());
            viewHolder.identify.setActivated(subDevice.getIdentify());
            // Binding replaces checkedSet with the group's current membership, so after each
            // refresh the set reflects the model rather than earlier taps.
            checkedSet.clear();
            for (int i = 0; i < group.getSubDevicesNum(); i++) {
                checkedSet.add(group.getDevice(i).getId());
            }
        } else {
            subDevice = workspace.getSubDevice(position);
            viewHolder.imgCheck.setVisibility(View.GONE);
            viewHolder.name.setText(subDevice.getDisplayName());
            viewHolder.identify.setActivated(subDevice.getIdentify());
        }

        viewHolder.imgMode.setImageResource(WorkspaceSubDeviceAdapter.getModeDrawable(subDevice.getMode()));
        // This bound check keeps the mode index inside MODE_STRINGS before the label is looked up.
        if (subDevice.getMode() < LightMode.MODE_STRINGS.length) {
            Context context = viewHolder.txtMode.getContext();
            viewHolder.txtMode.setText(context.getString(LightMode.getResourceId(LightMode.MODE_STRINGS[subDevice.getMode()])));
        }

        int mColor = viewHolder.name.getResources().getColor(R.color.white);
        viewHolder.identify.setImageResource(R.drawable.workspace_identify_selector);
        // A true status is treated as offline: the row and its buttons are disabled, and below the
        // name turns grey and a fixed grey CCT icon and label override the mode shown above.
        viewHolder.itemView.setEnabled(!subDevice.getStatus());
        viewHolder.identify.setEnabled(!subDevice.getStatus());
        viewHolder.imgMode.setEnabled(!subDevice.getStatus());
        viewHolder.imgCheck.setEnabled(!subDevice.getStatus());
        if (subDevice.getStatus()) {
            mColor = viewHolder.name.getResources().getColor(R.color.offline_grey);
            viewHolder.imgMode.setImageResource(R.drawable.ic_cct_offline_gray);
            viewHolder.txtMode.setText("CCT");
        }
        viewHolder.name.setTextColor(mColor);
    }

    @Override
    public int getItemCount() {
        AbstractWorkSpace workspace = WorkspaceManager.getInstance().getActiveWorkspace();
        if (workspace == null) {
            return 0;
        }
        group = workspace.getActiveGroupDevice();
        if (group != null) {
            // Must match getDeviceForPosition: group members plus free devices when a group is
            // active, otherwise every workspace sub device. For example, 2 members and 3 free
            // devices give 5 rows.
            return group.getSubDevicesNum() + workspace.getFreeSubDeviceNumber();
        }
        return workspace.getSubDeviceNumber();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView identify;
        TextView name;
        ImageView imgMode;
        TextView txtMode;
        ImageView imgCheck;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            identify = itemView.findViewById(R.id.light_OnOff);
            name = itemView.findViewById(R.id.subdevice_name);
            imgMode = itemView.findViewById(R.id.mode_image);
            txtMode = itemView.findViewById(R.id.mode_name);
            imgCheck = itemView.findViewById(R.id.check);

            imgCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AbstractWorkSpace workspace = WorkspaceManager.getInstance().getActiveWorkspace();
                    group = workspace.getActiveGroupDevice();
                    if (group == null) {
                        return;
                    }
                    // Refuses to untick when the set holds one id or fewer. With checkedSet {7},
                    // tapping the ticked box reports device_number_too_small and changes nothing.
                    if (imgCheck.isActivated() && checkedSet.size() <= 1) {
                        if (listener != null) {
                            listener.onSetValueFailed(R.string.device_number_too_small);
                        }
                        return;
                    }
                    SubDevice device = getDeviceForPosition(getAdapterPosition());
                    // A position past the end yields a null device; the tap is logged and ignored.
                    if (device == null) {
                        Log.e("groupadapter", "device is null pos is " + getAdapterPosition());
                        return;
                    }
                    // Only the view and checkedSet change here, not the group itself; the listener
                    // is notified afterwards.
                    imgCheck.setActivated(!imgCheck.isActivated());
                    if (imgCheck.isActivated()) {
                        checkedSet.add(device.getId());
                    } else {
                        checkedSet.remove(device.getId());
                    }
                    Log.e("listadapter", "now updateGroupDevice list in ui is" + checkedSet);
                    if (listener != null) {
                        listener.onCheckChanged();
                    }
                }
            });

            identify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AbstractWorkSpace workspace = WorkspaceManager.getInstance().getActiveWorkspace();
                    SubDevice currentDevice = getDeviceForPosition(getAdapterPosition());
                    if (workspace == null || currentDevice == null) {
                        return;
                    }
                    // Without a current mode there is nothing to clone and resend, so the tap
                    // reports change_failed.
                    if (currentDevice.getCurrentModeDetail() == null) {
                        if (listener != null) {
                            listener.onSetValueFailed(R.string.change_failed);
                        }
                        Log.e(TAG, "mode is null ");
                        return;
                    }
                    // The clone receives the new identify flag and is sent first; only then does
                    // it replace the device's stored mode.
                    LightMode currentMode = currentDevice.getCurrentModeDetail().clone();
                    // onRunnableStart(false) and onRunnableStart(true) bracket the send; the early
                    // returns above skip both calls.
                    if (listener != null) {
                        listener.onRunnableStart(false);
                    }
                    // The button's new state drives the mode flag, the device's identify flag and,
                    // through identifyDevice, the later updateIdentify check.
                    identify.setActivated(!identify.isActivated());
                    currentMode.setIden(identify.isActivated());
                    Log.i(TAG, "device " + currentDevice.getId() + " onIdentifyClick " + identify.isActivated());
                    workspace.sendCommand(currentDevice, currentMode);
                    currentDevice.setMode(currentMode);
                    currentDevice.setIdentify(identify.isActivated());
                    if (listener != null) {
                        listener.onRunnableStart(true);
                    }

                    // Remembered even when this tap turned identify off; in that case the device's
                    // flag is already false, so the next updateIdentify closes the dialog opened
                    // just below.
                    identifyDevice = currentDevice;
                    identifyImg = identify;
                    DialogUtils.showIdentifyDialog(v.getContext(), currentDevice);
                }
            });
            // Name and mode taps open device control only when no group is active; with a group
            // they do nothing.
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AbstractWorkSpace workspace = WorkspaceManager.getInstance().getActiveWorkspace();
                    group = workspace.getActiveGroupDevice();
                    if (group == null) {
                        if (listener != null) {
                            SubDevice subDevice = getDeviceForPosition(getAdapterPosition());
                            if (subDevice != null) {
                                listener.onEnterControlDevice(subDevice);
                            }
                        }
                    }
                }
            });

            imgMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AbstractWorkSpace workspace = WorkspaceManager.getInstance().getActiveWorkspace();
                    group = workspace.getActiveGroupDevice();
                    if (group == null) {
                        if (listener != null) {
                            SubDevice subDevice = getDeviceForPosition(getAdapterPosition());
                            if (subDevice != null) {
                                listener.onEnterControlDevice(subDevice);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Host callbacks: a tick change, entering control of a tapped device, false and then true
     * around an identify send, and a string resource id for each refused action.
     */
    public interface ControlDeviceListListener {
        void onCheckChanged();

        void onEnterControlDevice(SubDevice subDevice);

        void onRunnableStart(boolean isStart);

        void onSetValueFailed(int resId);
    }
}
