/*
 * Lists the active workspace's devices in a vertical list and passes the adapter's events on.
 * Checking devices rewrites the active group's device set and requests a workspace update, tapping
 * a device switches the host activity to single-device control, and failed value changes show a
 * toast. refreshList posts its redraw through a Handler, so it runs on the looper of the thread
 * that built the fragment, whichever thread calls it.
 */
package com.solsara.lighting.UI.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsara.lighting.LightApplication;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.WorkSpaceDetailActivity;
import com.solsara.lighting.UI.adapter.workspace.WorkspaceControlDeviceListAdapter;
import com.solsara.lighting.data.workspace.AbstractWorkSpace;
import com.solsara.lighting.data.workspace.SubDevice;
import com.solsara.lighting.data.workspace.WorkspaceManager;

import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 */
public class WorkspaceDeviceListFragment extends Fragment implements WorkspaceControlDeviceListAdapter.ControlDeviceListListener {

    private static final String TAG = "WsDeviceListFragment";

    RecyclerView recyclerView;
    WorkspaceControlDeviceListAdapter deviceListAdapter;
    TextView emptyView;
    LinearLayoutManager linearLayoutManager;
    public static AlertDialog mDialog;
    /**
     * Bound to the constructing thread's looper, and used by refreshList to run adapter updates
     * there.
     */
    private Handler handler = new Handler();
    Handler mainHandler = new Handler();

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public WorkspaceDeviceListFragment() {
    }

    public static WorkspaceDeviceListFragment newInstance() {
        WorkspaceDeviceListFragment fragment = new WorkspaceDeviceListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_workspace_device_list_drawer, container, false);
        recyclerView = view.findViewById(R.id.recycleview_device_list);
        recyclerView.setAdapter(deviceListAdapter);
        linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        // A new adapter is built each time the view is created, with this fragment as its
        // listener, and it replaces the one set above.
        deviceListAdapter = new WorkspaceControlDeviceListAdapter();
        deviceListAdapter.setListener(this);
        recyclerView.setAdapter(deviceListAdapter);

        return view;
    }

    /**
     * The null check covers calls made before onCreateView has built the adapter; identify state
     * is updated after the full redraw.
     */
    public void refreshList(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(deviceListAdapter != null){
                    deviceListAdapter.notifyDataSetChanged();
                    deviceListAdapter.updateIdentify();
                }
            }
        });
    }

    @Override
    public void onRunnableStart(boolean start) {
        // getActivity is null once the fragment is detached, so the update runnable is only
        // toggled while attached.
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        if(activity != null){
            ((WorkSpaceDetailActivity)activity).startUpdateRunnable(start);
        }

    }

    @Override
    public void onSetValueFailed(int resId) {
        Toast.makeText(LightApplication.appContext,resId,Toast.LENGTH_LONG).show();

    }

    @Override
    public void onEnterControlDevice(SubDevice subDevice) {

        // The device id is turned into its index in the active workspace, which then goes to
        // setControlMode with -1 for the group.
        int position = WorkspaceManager.getInstance().getActiveWorkspace().getDevicePosById(subDevice.getId());
        WorkspaceManager.getInstance().getActiveWorkspace().setControlMode(-1,position);
        switchToControl();
    }

    @Override
    public void onCheckChanged() {
        // The adapter's current checked items become the active group's devices, then a workspace
        // update is requested with false.
        ArrayList<Integer> current = deviceListAdapter.getCheckedItems();

        AbstractWorkSpace ws = WorkspaceManager.getInstance().getActiveWorkspace();

        ws.updateActiveGroupDevice(current);
        ws.requestWorkspaceUpdate(false);
    }


    /**
     * The cast assumes the host is WorkSpaceDetailActivity and has no null check, so it must run
     * while the fragment is attached.
     */
    void switchToControl(){
        ((WorkSpaceDetailActivity)getActivity()).showControlFragment();
    }




    interface DeviceCheckChangeListener
    {
        public void onDeviceCheckChange();
    }

}
