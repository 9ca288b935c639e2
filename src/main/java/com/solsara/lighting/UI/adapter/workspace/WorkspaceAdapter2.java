/*
 * Shows the workspaces held by the WorkspaceManager singleton, with each row position equal to the
 * workspace's index in the manager. Tapping a row opens WorkSpaceDetailActivity with that index,
 * and Bluetooth workspaces start a Bluetooth scan before the activity opens. A long press or the
 * settings icon opens a delete/rename menu. The pressed row is kept in clickPosition so the shared
 * menu listener knows which workspace to act on. Deleting the last workspace tells the
 * EmptyListener that the list is now empty.
 */
package com.solsara.lighting.UI.adapter.workspace;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.WorkSpaceDetailActivity;
import com.solsara.lighting.UI.view.DialogUtils;
import com.solsara.lighting.data.workspace.AbstractWorkSpace;
import com.solsara.lighting.data.workspace.BtWorkspace;
import com.solsara.lighting.data.workspace.WorkspaceManager;

public class WorkspaceAdapter2 extends RecyclerView.Adapter {
    public static final String TAG = "WorkspaceAdapter";
    EmptyListener listener;
    WorkspaceManager manager = WorkspaceManager.getInstance();
    /**
     * Set by onLongClick and read by menuClick; -1 until a menu has been opened.
     */
    int clickPosition = -1;

    public void setEmptyListener(EmptyListener listener) {
       this.listener = listener;
    }

    private void setMainCameraForWorkspace() {
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.workspace_item2, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder)holder;
        if(position > manager.getWorkspaceCount()) return;

        AbstractWorkSpace workSpace = manager.getWorkspace(position);
        Context context = viewHolder.item.getContext();
        String prefix = context.getString(R.string.name);
        viewHolder.txtName.setText(workSpace.getName());

		// Each field except the name and master device is shown as a localized label followed
		// directly by the workspace's value.
		prefix = context.getString(R.string.location);
		viewHolder.txtLocation.setText(prefix +workSpace.getLocation());

        prefix = context.getString(R.string.group_num);
        viewHolder.txtGroup.setText(prefix + workSpace.getGroupNumber());

        prefix = context.getString(R.string.device_num);
        viewHolder.txtDevices.setText(prefix + workSpace.getSubDeviceNumber());

        prefix = context.getString(R.string.creation_time);
        viewHolder.txtCreationTime.setText(prefix + workSpace.getCreationTime());

        viewHolder.txtMaster.setText(workSpace.getMainDeviceDisplayName());

    }

    @Override
    public int getItemCount() {
        return manager.getWorkspaceCount();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        private View item;
        TextView txtName, txtLocation, txtGroup, txtDevices,txtCreationTime;
        TextView txtMaster;
        View imgMore;
        public ViewHolder(View view) {
            super(view);
            item = view;
            txtName = view.findViewById(R.id.txtName);
            txtLocation = view.findViewById(R.id.txtPosition);
            txtGroup = view.findViewById(R.id.txtGroup);
            txtDevices = view.findViewById(R.id.txtDevices);
            txtCreationTime = view.findViewById(R.id.txtCreationTime);
            imgMore = view.findViewById(R.id.settings);
            txtMaster = view.findViewById(R.id.masterDevice);
            imgMore.setOnClickListener(this);
            item.setOnClickListener(this);
            item.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The settings icon opens the same menu as a long press on the row.
            if(v==imgMore){
                onLongClick(v);
            }else {
                AbstractWorkSpace workSpace = manager.getWorkspace(getAdapterPosition());
                if(workSpace != null){
                    Intent intent = new Intent(v.getContext(), WorkSpaceDetailActivity.class);
                    // The detail screen gets the row's current adapter position as the index of
                    // the workspace in WorkspaceManager.
                    intent.putExtra("workspace_index", getAdapterPosition());
                    // Bluetooth workspaces start a Bluetooth device scan before the detail screen
                    // opens.
                    if(workSpace instanceof BtWorkspace){
                        LightManager.getInstance().startScan(LightManager.DEVICE_SCAN_BT, false);
                    }
                    v.getContext().startActivity(intent);
                }

            }

        }

        @Override
        public boolean onLongClick(View v) {
            CharSequence[] items = {v.getContext().getString(R.string.delete), v.getContext().getString(R.string.rename)};
            // Saved because the dialog listener is shared by all rows and has no other way to know
            // which row opened it.
            clickPosition = getAdapterPosition();
            DialogUtils.showMenuDialog(v.getContext(), items, menuClick);
            // Consumed, so releasing the press does not also click the row.
            return true;
        }
    }

    DialogInterface.OnClickListener menuClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The workspace count may change while the dialog is open, so the stored position is
            // checked again against the current count.
            if(clickPosition< 0 || clickPosition >= getItemCount()) return;

            // Item 0 is delete and any other item is rename, matching the order of the menu array
            // built in onLongClick.
            if (which == 0) {
                //delete
                manager.removeWorkspace(clickPosition);
                notifyDataSetChanged();
                // The empty callback fires only when a delete leaves no workspaces, and only if a
                // listener has been set.
                if(manager.getWorkspaceCount() ==0 && listener != null) {
                    listener.onEmpty(true);
                }
            } else {
                //rename
                AbstractWorkSpace workSpace = manager.getWorkspace(clickPosition);
                if(workSpace == null) return;
                // The context of the menu dialog is reused to open the rename input dialog.
                Context context = ((AlertDialog)dialog).getContext();
                DialogUtils.showInputDialog(context, context.getString(R.string.rename), workSpace.getName(), InputType.TYPE_CLASS_TEXT, new DialogUtils.onDialogResultCallback() {
                    @Override
                    public void onDialogResult(String newName) {
                        // A null or empty name leaves the workspace unchanged.
                        if(newName == null || newName.length() == 0) return;
                        workSpace.rename(newName);
                        notifyDataSetChanged();
                    }
                });
            }
        }
    };

   public interface EmptyListener {
        void onEmpty(boolean empty);
    }
}
