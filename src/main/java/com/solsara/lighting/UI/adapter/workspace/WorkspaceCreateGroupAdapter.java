/*
 * Lists the workspace's free sub devices as selectable rows for forming a group, plus the members
 * of one chosen group once a group position has been set. Rows are ordered by device id;
 * getItemCount and getDeviceForPosition both read groupId and the active workspace from
 * WorkspaceManager, so they must stay in step. Ticks are gathered in checkedSet, which binding
 * seeds with every device that already has a group, and getCheckedItems hands them out. Each row's
 * identify button resends the device's current mode with the identify flag toggled; offline
 * devices and devices without a mode are refused through the action listener.
 */
package com.solsara.lighting.UI.adapter.workspace;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solsara.lighting.R;
import com.solsara.lighting.data.LightMode;
import com.solsara.lighting.data.workspace.AbstractWorkSpace;
import com.solsara.lighting.data.workspace.DeviceGroup;
import com.solsara.lighting.data.workspace.SubDevice;
import com.solsara.lighting.data.workspace.WorkspaceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class WorkspaceCreateGroupAdapter extends RecyclerView.Adapter {
    OnCheckChangedListener listener;
    WorkspaceSubDeviceAdapter.SubDeviceActionListener actionListener;
    /**
     * The active workspace is read from the manager on every call and never cached.
     */
    WorkspaceManager manager = WorkspaceManager.getInstance();
    Set<Integer> checkedSet = new HashSet<>();
    /**
     * -1 means no group, so only free devices are listed. Other values are passed to
     * getDeviceGroupByPosition, so they are a group position in the workspace, not a group's own
     * id.
     */
    int groupId = -1;

    /**
     * Returns a new list of the ticked ids, in HashSet iteration order.
     */
    public ArrayList<Integer> getCheckedItems() {
        ArrayList<Integer> items = new ArrayList<>();
        items.addAll(checkedSet);
        return items;
    }

    public void setOnCheckChangedListener(OnCheckChangedListener listener) {
        this.listener = listener;
    }

    public void setSubDeviceActionListener(WorkspaceSubDeviceAdapter.SubDeviceActionListener listener) {
        this.actionListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_create_group_subdevice, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;

        // With no active workspace nothing can be bound, so a full refresh is requested instead.
        if (manager.getActiveWorkspace() == null) {
            notifyDataSetChanged();
            return;
        }
        // The row count may have shrunk since layout began; a stale position skips binding and
        // triggers a refresh.
        if (position >= getItemCount()) {
            // Posted, since a refresh cannot be requested during layout.
            viewHolder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
            return;
        }
        boolean isGrouped;
        SubDevice subDevice = getDeviceForPosition(position);
        if (subDevice == null) {
            return;
        }
        viewHolder.name.setText(subDevice.getDisplayName());
        // A group id of zero is treated as ungrouped.
        isGrouped = subDevice.getGroupid() != 0;

        int color = viewHolder.name.getResources().getColor(R.color.white);
        viewHolder.identify.setImageResource(R.drawable.workspace_identify_selector);
        // A true status is treated as offline: the row, check and identify views are disabled and
        // the name turns grey.
        viewHolder.itemView.setEnabled(!subDevice.getStatus());
        viewHolder.check.setEnabled(!subDevice.getStatus());
        viewHolder.identify.setEnabled(!subDevice.getStatus());
        if (subDevice.getStatus()) {
            color = viewHolder.name.getResources().getColor(R.color.offline_grey);
        }

        // Devices already in a group are added to checkedSet on each bind, so they show ticked
        // again after a rebind even if their box was cleared earlier.
        if (isGrouped) {
            checkedSet.add(subDevice.getId());
            viewHolder.check.setActivated(true);
        }
        if (checkedSet.contains(subDevice.getId())) {
            viewHolder.check.setActivated(true);
        } else {
            viewHolder.check.setActivated(false);
        }

        // The identify button follows the flag in the device's current mode; a missing mode shows
        // it off.
        LightMode mode = subDevice.getCurrentModeDetail();
        if (mode != null && mode.getIden()) {
            viewHolder.identify.setActivated(true);
        } else {
            viewHolder.identify.setActivated(false);
        }

        viewHolder.name.setTextColor(color);
    }

    /**
     * Must produce the same rows as getItemCount. Example: group ids [4, 9] and free ids [6] sort
     * to [4, 6, 9], so position 2 maps to id 9. Negative positions and positions past the end
     * give null.
     */
    SubDevice getDeviceForPosition(int position) {
        AbstractWorkSpace workspace = manager.getActiveWorkspace();
        ArrayList<Integer> allIds = new ArrayList<>();
        if (groupId != -1) {
            DeviceGroup group = workspace.getDeviceGroupByPosition(groupId);
            for (int i = 0; i < group.getSubDevicesNum(); i++) {
                allIds.add(group.getDevice(i).getId());
            }
        }

        for (int i = 0; i < workspace.getFreeSubDeviceNumber(); i++) {
            allIds.add(workspace.getFreeSubDevice(i).getId());
        }

        Collections.sort(allIds);

        if (position < 0 || position >= allIds.size()) {
            return null;
        }
        return workspace.getSubDeviceById(allIds.get(position));
    }

    /**
     * Changes both the row count and the id-to-row mapping; the adapter does not refresh itself
     * here.
     */
    public void setCurrentGroupId(int id) {
        groupId = id;
    }

    @Override
    public int getItemCount() {
        AbstractWorkSpace workspace = manager.getActiveWorkspace();
        int count = 0;
        if (workspace != null) {
            if (groupId != -1) {
                // Members and free devices are counted separately, matching the lists merged in
                // getDeviceForPosition; for example, 2 members and 1 free device give 3 rows.
                count += workspace.getDeviceGroupByPosition(groupId).getSubDevicesNum();
            }
            count += workspace.getFreeSubDeviceNumber();
        }
        return count;
    }

    public interface OnCheckChangedListener {
        void onCheckChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView check;
        ImageView identify;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.subdevice_name);
            check = itemView.findViewById(R.id.select);
            identify = itemView.findViewById(R.id.location_flash);
            identify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AbstractWorkSpace workspace = WorkspaceManager.getInstance().getActiveWorkspace();
                    SubDevice subDevice = getDeviceForPosition(getAdapterPosition());

                    if (subDevice == null) {
                        return;
                    }

                    if (workspace != null) {
                        // Offline devices are refused before anything is toggled or sent.
                        if (subDevice.getStatus()) {
                            if (actionListener != null) {
                                actionListener.onSetValueFailed(R.string.device_offline);
                            }
                            return;
                        }

                        if (subDevice.getCurrentModeDetail() == null) {
                            if (actionListener != null) {
                                actionListener.onSetValueFailed(R.string.change_failed);
                            }
                            return;
                        }
                        // The clone carries the toggled flag into sendCommand and is stored on the
                        // device only afterwards. No dialog is opened and the device is not
                        // remembered here.
                        LightMode currentMode = subDevice.getCurrentModeDetail().clone();
                        if (actionListener != null) {
                            // The false and true start callbacks bracket the send; the refusals
                            // above skip both.
                            actionListener.onRunnableStart(false);
                        }

                        identify.setActivated(!identify.isActivated());
                        currentMode.setIden(identify.isActivated());
                        workspace.sendCommand(subDevice, currentMode);
                        subDevice.setMode(currentMode);
                        subDevice.setIdentify(identify.isActivated());
                        if (actionListener != null) {
                            actionListener.onRunnableStart(true);
                        }
                    }
                }
            });

            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SubDevice device = getDeviceForPosition(getAdapterPosition());
                    if (device == null) {
                        Log.e("groupadapter", "device is null pos is " + getAdapterPosition());
                        return;
                    }
                    if (device.getStatus()) {
                        if (actionListener != null) {
                            actionListener.onSetValueFailed(R.string.device_offline);
                        }
                        return;
                    }
                    // There is no minimum here, so the last tick can be cleared; offline devices,
                    // though, cannot be toggled at all.
                    check.setActivated(!check.isActivated());
                    if (check.isActivated()) {
                        checkedSet.add(device.getId());
                    } else {
                        checkedSet.remove(device.getId());
                    }
                    if (listener != null) {
                        listener.onCheckChanged();
                    }
                }
            });
        }
    }
}
