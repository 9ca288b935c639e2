/*
 * Shows the active workspace's device groups in a three-column grid and its sub-devices in a
 * two-column grid, and turns taps on either into rename, delete, detail, network-reset or control
 * actions. RefreshList (through setVisibility) loads the workspace field from the WorkspaceManager
 * singleton, and the group and device callbacks read that field, so RefreshList must have run with
 * an active workspace before those callbacks fire. Entering control passes a group index or a
 * device index to setControlMode, with -1 for the other, and then asks the host
 * WorkSpaceDetailActivity to show its control fragment. The network-reset path shows a
 * non-cancelable progress dialog that only CloseAlertDlg dismisses.
 */
package com.solsara.lighting.UI.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solsara.lighting.LightApplication;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.WorkSpaceDetailActivity;
import com.solsara.lighting.UI.adapter.workspace.WorkspaceGroupAdapter;
import com.solsara.lighting.UI.adapter.workspace.WorkspaceSubDeviceAdapter;
import com.solsara.lighting.UI.view.DialogUtils;
import com.solsara.lighting.UI.view.GridSpacingItemDecoration;
import com.solsara.lighting.UI.view.GroupDetailView;
import com.solsara.lighting.UI.view.SelectMainView;
import com.solsara.lighting.data.workspace.AbstractWorkSpace;
import com.solsara.lighting.data.workspace.BtWorkspace;
import com.solsara.lighting.data.workspace.DeviceGroup;
import com.solsara.lighting.data.workspace.SubDevice;
import com.solsara.lighting.data.workspace.WorkspaceManager;

public class WorkspaceDetailFragment extends Fragment implements WorkspaceGroupAdapter.ActionListener{


    /**
     * Taken from the singleton in the constructor, so it is set before any lifecycle method runs.
     */
    WorkspaceManager workspaceManager;
    static final String TAG = "WorkSpaceDetailActivity";


    TextView  subDeviceDescprition;
    TextView groupTitle;
    View groupTitleContainer;
    TextView deviceTitle;
    RecyclerView groupList;
    RecyclerView subDevicesList;
    WorkspaceSubDeviceAdapter subDeviceAdapter;
    WorkspaceGroupAdapter groupAdapter;

    View groupExpand;
    View root;

    //for Dialog
    AlertDialog progressDialog;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, and the
     * delayed disconnect and reconnect steps of a network reset run there.
     */
    Handler uiHandler = new Handler();

    /**
     * Cached active workspace, null until RefreshList runs, and read by every group callback
     * without a null check.
     */
    AbstractWorkSpace workspace;

    public WorkspaceDetailFragment() {
        workspaceManager = WorkspaceManager.getInstance();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     */
    public static WorkspaceDetailFragment newInstance() {
        // The arguments Bundle is empty, so newInstance gives the same result as the constructor
        // plus an argument holder.
        WorkspaceDetailFragment fragment = new WorkspaceDetailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_workspace_detail, null, false);



        groupList = view.findViewById(R.id.group_list);
        // Groups use three columns and sub-devices two, each with its own spacing decoration.
        GridLayoutManager groupLayoutManager = new GridLayoutManager(getContext(), 3);
        groupList.setLayoutManager(groupLayoutManager);

        GridLayoutManager subDeviceLayoutManager = new GridLayoutManager(getContext(), 2);
        subDevicesList = view.findViewById(R.id.device_list);
        subDevicesList.setLayoutManager(subDeviceLayoutManager);
        subDevicesList.addItemDecoration(new GridSpacingItemDecoration( 20, true));

        groupAdapter = new WorkspaceGroupAdapter();
        // The fragment itself handles group rename, delete, detail and control requests from the
        // group grid.
        groupAdapter.setActionListener(this);
        groupList.setAdapter(groupAdapter);
        groupList.addItemDecoration(new GridSpacingItemDecoration(15, true));
        subDeviceAdapter = new WorkspaceSubDeviceAdapter();
        subDeviceAdapter.setListener(new WorkspaceSubDeviceAdapter.SubDeviceActionListener() {
            @Override
            public void onRunnableStart(boolean start) {
                // getActivity is null once the fragment is detached, so the check skips the call
                // then, and the cast assumes the host is WorkSpaceDetailActivity.
                AppCompatActivity activity = ((AppCompatActivity) getActivity());
                if(activity != null){
                    ((WorkSpaceDetailActivity)activity).startUpdateRunnable(start);
                }
            }

            @Override
            public void onResetNetwork() {
                // The cast has no type check, so this path only works while the active workspace
                // is a BtWorkspace, and resetNetWork runs before any dialog appears.
                BtWorkspace workspace = (BtWorkspace) WorkspaceManager.getInstance().getActiveWorkspace();
                workspace.resetNetWork();

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                String message = getString(R.string.net_work_reset);

                builder.setTitle(R.string.connecting)
                        .setView(R.layout.dialog_connect_progress)
                        .setMessage(message)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });
                // show returns the dialog, which is kept so CloseAlertDlg can dismiss it; made
                // non-cancelable so back or an outside tap does not close it.
                progressDialog = builder.show();
                progressDialog.setCancelable(false);

                // Both runnables are posted together, so their delays count from the reset:
                // disconnect at 1000 ms, reconnect at 5000 ms, leaving about 4 seconds with the
                // master disconnected. Each re-reads and type-checks the active workspace because
                // it may have changed in between.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AbstractWorkSpace workSpace = WorkspaceManager.getInstance().getActiveWorkspace();
                        if (workSpace instanceof BtWorkspace){
                            LightDevice master = ((BtWorkspace) workSpace).getMasterDevice();
                            if(master != null)  master.disconnect();
                        }
                    }
                }, 1000);

                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AbstractWorkSpace workSpace = WorkspaceManager.getInstance().getActiveWorkspace();
                        if (workSpace instanceof BtWorkspace){
                            LightDevice master = ((BtWorkspace) workSpace).getMasterDevice();
                            if(master != null){
                                master.connectBle();
                            }
                        }
                    }
                }, 5000);
            }

            @Override
            public void onDeviceGroupChange() {
                // A change in group membership redraws the whole group grid, not a single tile.
                groupAdapter.notifyDataSetChanged();
            }

            @Override
            public void onReplaceMaster() {

                new SelectMainView(getContext(),new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog,int which) {

                        // Runs when the user picks an entry in the master-selection view, and uses
                        // the cached workspace field.
                        workspace.requestWorkspaceUpdate(true);
                    }
                }
                ).show();
            }

            @Override
            public void onSetValueFailed(int resId) {
                // The application context lets the toast show even if the fragment has been
                // detached.
                Toast.makeText(LightApplication.appContext,resId,Toast.LENGTH_LONG).show();
            }

            @Override
            public void onEnterControlDevice(int position) {
                // Group index -1 with a device position selects single-device control, the reverse
                // of onSwitchToGroupControl.
                workspace.setControlMode(-1,position);
                switchToControl();
            }
        });

        subDevicesList.setAdapter(subDeviceAdapter);


        groupTitle = view.findViewById(R.id.group_title);
        groupTitleContainer =  view.findViewById(R.id.group_title_container);
        deviceTitle = view.findViewById(R.id.device_title);
        subDeviceDescprition = view.findViewById(R.id.descrption);
        // A TextView only runs a marquee while selected, so this matters if the layout sets
        // marquee ellipsizing.
        subDeviceDescprition.setSelected(true);
        groupExpand = view.findViewById(R.id.group_expand);
        groupExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between one row and the full grid: when not yet activated, the list
                // height is clamped to the first tile's measured height plus 10 (a 120 px tile
                // gives 130 px); otherwise it goes back to WRAP_CONTENT. With no tiles the height
                // stays as it was, but the button still becomes activated.
                ViewGroup.LayoutParams params = groupList.getLayoutParams();
                if(!groupExpand.isActivated()){
                    groupExpand.setActivated(true);
                    View view = groupList.getChildAt(0);
                    if(view != null)   params.height = view.getMeasuredHeight() + 10;
                }else{
                    groupExpand.setActivated(false);
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                // Setting the params again is what makes the list lay out at its new height.
                groupList.setLayoutParams(params);
            }
        });
        root =  view;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * While the grid is collapsed to one row (button activated), only the header changes
     * visibility and the list keeps its current visibility.
     */
    void setGroupVisibility(boolean visible){
        int visibility = (visible ? View.VISIBLE : View.GONE);
        groupTitleContainer.setVisibility(visibility);
        if(!groupExpand.isActivated()) groupList.setVisibility(visibility);
    }

    public void  RefreshList(){
        // Re-reads the active workspace every time, so a workspace switch in the manager shows up
        // here.
        workspace = workspaceManager.getActiveWorkspace();
        if(workspace != null){
            SubDevice subDevice = null;
            subDevice = workspace.getSubDevice(0);
            // The description hides only when a first sub-device exists and is not Wi-Fi; a
            // missing first sub-device or a Wi-Fi one shows it.
            if(subDevice != null && !subDevice.getWifi()){
                subDeviceDescprition.setVisibility(View.GONE);
            }else{
                subDeviceDescprition.setVisibility(View.VISIBLE);
            }
            setVisibility(true);
            // With zero groups the group section is hidden and the group adapter is not notified.
            if(workspace.getGroupNumber() == 0 ){
                setGroupVisibility(false);
            }else{
                setGroupVisibility(true);
                groupAdapter.notifyDataSetChanged();
            }
            subDeviceAdapter.notifyDataSetChanged();
        }else{
            setVisibility(false);
        }
    }

    /**
     * Reloads the cached workspace from the manager, the same field the callbacks below use.
     */
    public void setVisibility(boolean val)
    {
        workspace = workspaceManager.getActiveWorkspace();
    }
    @Override
    public void onRenameGroup(final int position) {
        // An index with no group is logged and ignored, so no dialog opens.
        DeviceGroup group = workspace.getGroup(position);
        if(group == null){
            Log.e(TAG, "rename group but group null " + position );
            return;
        }

        // The current group name is prefilled, and an empty or null result leaves the name
        // unchanged; both adapters are refreshed after a rename.
        DialogUtils.showInputDialog(getContext(),getContext().getString(R.string.rename), group.getName(), InputType.TYPE_CLASS_TEXT,
                new DialogUtils.onDialogResultCallback() {
                    @Override
                    public void onDialogResult(String result) {
                        if (result != null && result.length() > 0) {
                            workspace.renameGroup(position, result);
                            groupAdapter.notifyDataSetChanged();
                            subDeviceAdapter.notifyDataSetChanged();
                        }
                    }
                }, 12);

    }

    @Override
    public void onDeleteGroup(final int position) {
        final DeviceGroup group = workspace.getGroup(position);
        if(group == null){
            Log.e(TAG, "delete group but group null " + position );
            return;
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        // The group name goes into the confirmation text; only the OK button removes the group,
        // and cancel does nothing.
        String message = getString(R.string.delete_group_confirmation, group.getName());

        builder.setTitle(R.string.workspace)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        workspace.removeGroup(position);
                        groupAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    @Override
    public void onShowGroupDetail(final int position) {
        // When the detail view closes, only that group's tile is redrawn, not the whole grid.
        GroupDetailView view = new GroupDetailView(getContext(), 0,position);
        view.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                groupAdapter.notifyItemChanged(position);
            }
        });
    }

    @Override
    public void onSwitchToGroupControl(int position) {

        DeviceGroup group = workspace.getGroup(position);
        // Control is refused unless the group exists and has at least one sub-device, at least one
        // of them online; otherwise a toast shows and the control mode is left unchanged.
        if(group == null || group.getSubDevicesNum() == 0 || group.getOnlineDeviceNum() == 0){
            Toast.makeText(LightApplication.appContext, R.string.need_more_than_one_slave, Toast.LENGTH_LONG).show();
            Log.e(TAG, " swith position error "+ position);
            return;
        }
        // A group position with -1 for the device selects group control.
        workspace.setControlMode(position,-1);
        switchToControl();
    }

    /**
     * The cast has no null check, so this must only be called while the fragment is attached to
     * WorkSpaceDetailActivity.
     */
    void switchToControl(){
        ((WorkSpaceDetailActivity)getActivity()).showControlFragment();
    }

    public void CloseAlertDlg()
    {
        // Does nothing when no network reset has shown a progress dialog yet.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
