/*
 * Lists the device groups of the workspace that WorkspaceManager reports as active, one row per
 * group showing its name and its sub-device count. The adapter keeps no copy of the groups: it
 * reads the active workspace again on every count and every bind, so callers must notify it after
 * groups change. Row taps do no work of their own. The settings icon opens a rename/delete menu,
 * while the details area and the arrow call the ActionListener directly, each passing the row's
 * adapter position.
 */
package com.solsara.lighting.UI.adapter.workspace;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solsara.lighting.R;
import com.solsara.lighting.UI.view.DialogUtils;
import com.solsara.lighting.data.workspace.AbstractWorkSpace;
import com.solsara.lighting.data.workspace.DeviceGroup;
import com.solsara.lighting.data.workspace.WorkspaceManager;

public class WorkspaceGroupAdapter extends RecyclerView.Adapter {
    final String TAG = "WorkspaceGroupAdapter";
    /**
     * Receives every row action. It may stay null; then the menu still opens but its choices, and
     * the other taps, do nothing.
     */
    ActionListener listener;
    WorkspaceManager manager;
    public WorkspaceGroupAdapter(){
        this.manager = WorkspaceManager.getInstance();
    }

    public void setActionListener(ActionListener l){
        this.listener = l;
    }

    /**
     * Each callback gets the adapter position of the tapped row, an index into the active
     * workspace's group list. Only the settings path skips RecyclerView.NO_POSITION; the details
     * and arrow taps pass the position as read.
     */
    public interface ActionListener{
        void onRenameGroup(int position);
        void onDeleteGroup(int position);
        void onShowGroupDetail(int position);
        void onSwitchToGroupControl(int position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_workspace_group, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;
        // The workspace is looked up on each bind rather than cached, so a switch of active
        // workspace shows up after the next refresh.
        AbstractWorkSpace activeWorkspace = manager.getActiveWorkspace();
        if(activeWorkspace == null) {
            Log.e(TAG, "activeworkspace is null");
            return;
        }
        // A position the current group count no longer covers is skipped, and the row keeps
        // whatever it showed when it was last bound.
        if(activeWorkspace.getGroupNumber() <= position)
            return;
        DeviceGroup deviceGroup = activeWorkspace.getGroup(position);
        vh.groupName.setText(deviceGroup.getName());
        // The count is turned into a String so that setText takes it as text; an int argument
        // would be read as a string resource id.
        String groupNum = String.valueOf(deviceGroup.getSubDevicesNum());
        vh.deviceNum.setText(groupNum);
    }

    @Override
    public int getItemCount() {
        // With no active workspace the list is empty, which keeps onBindViewHolder from being
        // called for that case.
        AbstractWorkSpace activeWorkspace = manager.getActiveWorkspace();
        if(activeWorkspace == null)
            return 0;
        else
            return activeWorkspace.getGroupNumber();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView groupName;
        TextView deviceNum;
        ImageView settings;
        ImageView arrow;
        View details;
        public ViewHolder(View itemView) {
            super(itemView);
            arrow = itemView.findViewById(R.id.arrow);
            details = itemView.findViewById(R.id.details);
            settings = itemView.findViewById(R.id.settings);
            groupName = itemView.findViewById(R.id.groupName);
            deviceNum = itemView.findViewById(R.id.group_child_num);

            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The position is read at tap time and captured, so the menu choice acts on
                    // the row that was tapped even if this holder is rebound before the user
                    // picks.
                    final int clickPosition = ViewHolder.this.getAdapterPosition();
                    // No menu for a row that is being removed.
                    if (clickPosition == RecyclerView.NO_POSITION)
                        return;
                    Context context = v.getContext();
                    // The order here fixes the indices used below: 0 is rename and 1 is delete.
                    CharSequence []names =  new CharSequence[]{
                            context.getString(R.string.rename), context.getString(R.string.delete)
                    };
                    DialogUtils.showMenuDialog(context, names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Any index other than 0 is treated as delete.
                            if(which == 0) {
                                if (WorkspaceGroupAdapter.this.listener != null)
                                    WorkspaceGroupAdapter.this.listener.onRenameGroup(clickPosition);
                            }
                            else {
                                if (WorkspaceGroupAdapter.this.listener != null)
                                    WorkspaceGroupAdapter.this.listener.onDeleteGroup(clickPosition);
                            }
                        }
                    });
                }
            });


            details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(WorkspaceGroupAdapter.this.listener != null)
                        WorkspaceGroupAdapter.this.listener.onShowGroupDetail(ViewHolder.this.getAdapterPosition());
                }
            });

            arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(WorkspaceGroupAdapter.this.listener != null)
                        WorkspaceGroupAdapter.this.listener.onSwitchToGroupControl(ViewHolder.this.getAdapterPosition());
                }
            });
        }
    }
}
