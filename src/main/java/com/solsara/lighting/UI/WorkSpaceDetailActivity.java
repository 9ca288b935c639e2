/*
 * Shows one workspace, picked by index from the shared WorkspaceManager, and swaps the main
 * container between a workspace detail fragment and a tabbed control fragment, with extra panels
 * in a right-hand drawer. onCreate resolves the workspace, checks for a Wi-Fi workspace that the
 * phone's current SSID matches its main device name, registers the activity as connection listener
 * and shows the detail fragment. onResume marks the workspace active and then asks for a main
 * device, starts a connection behind a progress dialog with a 30 s timeout, or starts a polling
 * loop; onPause stops the loop and clears the active workspace. Connection and detail callbacks
 * are re-posted to the main-thread Handler, so fragment and dialog work runs there in order. The
 * isInControl and isResumed flags decide toolbar items, whether polling sends requests and whether
 * dialogs may appear.
 */
package com.solsara.lighting.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solsara.lighting.LightApplication;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.fragment.FavoriteFragment;
import com.solsara.lighting.UI.fragment.TabDeviceSettingFragment;
import com.solsara.lighting.UI.fragment.TabHostFragment;
import com.solsara.lighting.UI.fragment.WorkspaceDetailFragment;
import com.solsara.lighting.UI.fragment.WorkspaceDeviceListFragment;
import com.solsara.lighting.UI.utils.ConnectivityUtils;
import com.solsara.lighting.UI.view.GroupDetailView;
import com.solsara.lighting.UI.view.SelectMainView;
import com.solsara.lighting.data.workspace.AbstractWorkSpace;
import com.solsara.lighting.data.workspace.WifiWorkSpace;
import com.solsara.lighting.data.workspace.WorkspaceManager;

/**
 * The workspace calls back into this activity through onConnectionChanged and onDetailChanged once
 * it is registered in onCreate.
 */
public class WorkSpaceDetailActivity extends AppCompatActivity implements AbstractWorkSpace.WorkspaceConnectionListener {
    final static String TAG="WorkSpaceDetailActivity";
    private DrawerLayout drawerLayout;
    GroupDetailView groupDetailView;
    AbstractWorkSpace workspace;
    static int connection_retry=0;

    WorkspaceManager workspaceManager= WorkspaceManager.getInstance();
    Toolbar toolBar;
    WorkspaceDetailFragment detailFragment;
    TabHostFragment tabHostFragment;
    WorkspaceDeviceListFragment deviceListFragment;
    FavoriteFragment favFragment;

    Fragment currentMenuFragment;
    TabDeviceSettingFragment deviceSettingFragment;
    AlertDialog progressDialog;
    /**
     * Index read from the "workspace_index" extra; kept so onResume can mark the same workspace
     * active in the manager each time.
     */
    int incomingIndex;
    static boolean isShowingDialog=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityUtils.checkBluetoothOpen(this);
        setContentView(R.layout.activity_workspace_detail);
        Intent intent=getIntent();
        // A missing extra falls back to workspace 0.
        incomingIndex=intent.getIntExtra("workspace_index",0);
        workspace=workspaceManager.getWorkspace(incomingIndex);

        if(workspace==null){
            Log.e(TAG,"null workspace");
            finish();
            return;
        }

        if(workspace instanceof WifiWorkSpace){
            if( !ConnectivityUtils.checkWifiOpen(this)){
                Toast.makeText(LightApplication.appContext,R.string.open_wifi_and_rescan,Toast.LENGTH_LONG).show();
                finish();
            }
            // For Wi-Fi workspaces the phone must be joined to the network named after the main
            // device.
            WifiManager wifiManager = (WifiManager) LightApplication.appContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiConnectioninfo = wifiManager.getConnectionInfo();
            if(wifiConnectioninfo!=null){
             String currentSSID = wifiConnectioninfo.getSSID();
             String unquotedSsid=currentSSID;
             if(currentSSID!=null && currentSSID.length()>2) //strip the surrounding quotes
             {
                 unquotedSsid=(currentSSID.substring(1,currentSSID.length()-1));//remove ""
             }

                // The match ignores case, so an SSID reported as "Lamp01" with quotes becomes
                // Lamp01 and matches a main device name of lamp01.
                if(!workspace.getMainDeviceName().equalsIgnoreCase(unquotedSsid)) {
                    Toast.makeText(LightApplication.appContext, getString(R.string.ssid_not_correct, workspace.getMainDeviceName()), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }


        drawerLayout = findViewById(R.id.drawer_layout);
        toolBar = findViewById(R.id.toolBar);
        // Closes the drawer only if the device list is the panel it shows; in control mode it goes
        // back to the detail view, otherwise it behaves like Back.
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer(deviceListFragment);
                if(isInControl)
                    showDetailFragment();
                else
                   WorkSpaceDetailActivity.this.onBackPressed();
            }
        });

        // Each drawer panel is created lazily once and reused, so tapping the same item again
        // toggles the drawer, because openCloseDrawer compares fragment identity.
        toolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.detail_action_add_workgroup) {
                    showAddNewGroupDlg();
                    return true;
                }
                if(item.getItemId()==R.id.detail_action_favourite){
                  if(favFragment ==null){
                      FavoriteFragment favoriteFragment= FavoriteFragment.newInstance();
                      // The favorite item is only visible in control mode, and showControlFragment
                      // creates tabHostFragment before that mode is set, so the callback given
                      // here is the tab host in use.
                      favoriteFragment.setCallback(tabHostFragment);
                      favFragment =favoriteFragment;
                  }
                    openCloseDrawer(favFragment);
                    favFragment.refreshFirstItem();
                    return true;

                };

                if(item.getItemId()==R.id.detail_action_device_list){
                    if(deviceListFragment==null){
                        deviceListFragment=new WorkspaceDeviceListFragment();
                    }
                    openCloseDrawer(deviceListFragment);
                    deviceListFragment.refreshList();
                    return true;
                }
                // Shares the device list fragment with the plain device list item; updateToolBar
                // shows only one of the two items at a time.
                if(item.getItemId()==R.id.detail_action_group_device_list){
                  if(deviceListFragment==null)
                      deviceListFragment=new WorkspaceDeviceListFragment();
                    openCloseDrawer(deviceListFragment);
                    deviceListFragment.refreshList();
                    return true;
                }
                if(item.getItemId()==R.id.detail_action_device_settings){
                   if(deviceSettingFragment==null){
                       deviceSettingFragment=new TabDeviceSettingFragment();
                   }
                   openCloseDrawer(deviceSettingFragment);
                    return true;

                }
                return false;
            }
        });

        // Registered before the first fragment commit so connection changes during startup reach
        // onConnectionChanged.
        workspace.registerConnectionListener(this);
        if(detailFragment==null){
           detailFragment=new WorkspaceDetailFragment();
        }

                FragmentManager fragmentManager=getSupportFragmentManager();
                FragmentTransaction transaction=fragmentManager.beginTransaction();
                transaction.replace(R.id.container,detailFragment).commit();
        isInControl=false;
        updateToolBar();

    }


    boolean isInControl=false;
    /**
     * In control mode, group mode shows the group list item titled with the sub-device count (3
     * devices gives "3") instead of the device list item, and the title is the active control
     * name. Outside control mode only add-group stays visible and the title is the workspace name.
     */
    void updateToolBar(){
        if(isInControl){
            toolBar.getMenu().getItem(0);
            toolBar.getMenu().findItem(R.id.detail_action_add_workgroup).setVisible(false);
            if(workspace.isControlGroupMode()){
                MenuItem group=toolBar.getMenu().findItem(R.id.detail_action_group_device_list);
                int num=workspace.getActiveGroupDevice().getSubDevicesNum();
                group.setTitle(String.valueOf(num));
                group.setVisible(true);
                toolBar.getMenu().findItem(R.id.detail_action_device_list).setVisible(false);
            }else{
                toolBar.getMenu().findItem(R.id.detail_action_group_device_list).setVisible(false);
                toolBar.getMenu().findItem(R.id.detail_action_device_list).setVisible(true);

            }
            toolBar.getMenu().findItem(R.id.detail_action_device_settings).setVisible(true);
            toolBar.getMenu().findItem(R.id.detail_action_favourite).setVisible(true);
            toolBar.setTitle(workspace.getActiveControlName());
        }else{
            toolBar.getMenu().findItem(R.id.detail_action_add_workgroup).setVisible(true);
            toolBar.getMenu().findItem(R.id.detail_action_group_device_list).setVisible(false);
            toolBar.getMenu().findItem(R.id.detail_action_device_list).setVisible(false);
            toolBar.getMenu().findItem(R.id.detail_action_favourite).setVisible(false);
            toolBar.getMenu().findItem(R.id.detail_action_device_settings).setVisible(false);

            toolBar.setTitle(workspace.getName());
        }
    }
    /**
     * True between onResume and onPause; it gates showProgress, the failed dialog and rescheduling
     * of the polling loop.
     */
    public boolean isResumed =false;

    @Override
    protected void onResume() {
        super.onResume();

        // The manager's active workspace is set here and cleared in onPause, so
        // showAddNewGroupDlg, which reads it, sees this workspace while the screen is in front.
        workspaceManager.setActiveWorkspace(incomingIndex);
        isResumed =true;
        connection_retry=0;
        workspace.requestWorkspaceUpdate(false);

        if(workspace!=null){
            toolBar.setTitle(workspace.getName());
        }else{
            return;
        }

        String maindevice=workspace.getMainDeviceName();
        // With no main device chosen, the select dialog comes first; its click handler then shows
        // the progress dialog.
        if(maindevice==null||maindevice.length()==0){
            showSelectMainDlg();
        }else{
           // Not connected: the workspace is made active and the progress dialog waits for
           // onConnectionChanged or its 30 s timeout. Connected: the detail view is shown and
           // polling restarts, with removeCallbacks first so two loops never run at once.
           if(!workspace.isConnected()){
               workspace.setActive(true);
               showProgress();
           }else{
               detailFragment.setVisibility(true);
               uiHandler.removeCallbacks(workspaceUpdateRunnable);
               Log.i(TAG,"onResume start workspaceUpdateRunnable");
               uiHandler.post(workspaceUpdateRunnable);
           }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        isResumed =false;
        Log.i(TAG,"onPause stop workspaceUpdateRunnable");
        uiHandler.removeCallbacks(workspaceUpdateRunnable);
        // Undoes what onResume set up, so a paused screen neither polls nor keeps the workspace
        // active.
        workspace.setActive(false);
        workspaceManager.setActiveWorkspace(-1);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check covers onCreate returning early when no workspace was found for the
        // index.
        if(workspace!=null)
            workspace.removeConnectionListener();
    }

    /**
     * With delay true the polling loop restarts after 3000 ms; with false any pending run is
     * removed and the loop stops until something posts it again.
     */
    public void  startUpdateRunnable(boolean delay){
        if(delay){
            uiHandler.removeCallbacks(workspaceUpdateRunnable);
            Log.i(TAG,"startUpdateRunnable start workspaceUpdateRunnable after 3s");
            uiHandler.postDelayed(workspaceUpdateRunnable,3000);
            return;
        }
        uiHandler.removeCallbacks(workspaceUpdateRunnable);

        return;
    }





    /**
     * Uses the manager's active workspace, which onResume set to this one. The dismiss listener
     * clears groupDetailView so onDetailChanged stops refreshing a closed dialog, and Wi-Fi
     * workspaces get a detail refresh once it closes.
     */
    void showAddNewGroupDlg(){

        final AbstractWorkSpace workspace = WorkspaceManager.getInstance().getActiveWorkspace();
        groupDetailView = new GroupDetailView(WorkSpaceDetailActivity.this,
                GroupDetailView.TYPE_NEW, -1);
        AlertDialog   alertdialog=groupDetailView.show();

        alertdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                groupDetailView=null;
                if(workspace instanceof WifiWorkSpace){
                    onDetailChanged();

                }
            }
        });

        return;

    }
    /**
     * The detail view stays hidden until a connection succeeds; picking a main device shows the
     * progress dialog.
     */
    void showSelectMainDlg(){
        detailFragment.setVisibility(false);
        SelectMainView view = new SelectMainView(WorkSpaceDetailActivity.this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgress();
            }
        });
        view.show();
        return;


    }
    /**
     * Skipped when finishing or paused, so a timeout or disconnect arriving in the background
     * shows nothing. OK reactivates the workspace and starts a fresh progress wait; Cancel leaves
     * the screen.
     */
    void showConnectionFailedDlg(){
        if(isFinishing()||!isResumed){
            Log.e(TAG,"finishing not show FailedDlg");
            return;
        }
        new MaterialAlertDialogBuilder(WorkSpaceDetailActivity.this)
                .setTitle(R.string.workspace)
                .setMessage(R.string.connect_failed_reconnect)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    workspace.setActive(true);
                    showProgress();

                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    detailFragment.setVisibility(false);
                    finish();
                })
                .show();

    }

    /**
     * Returns when paused, hides the detail view and dismisses any earlier progress dialog so only
     * one is ever on screen.
     */
    public void showProgress(){
        if(!isResumed)
            return;
        if(detailFragment!=null)
            detailFragment.setVisibility(false);
        if(progressDialog!=null){
            progressDialog.dismiss();
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(WorkSpaceDetailActivity.this);
        String workspacename= getString(R.string.entering)+" "+workspace.getName();
        builder.setTitle(R.string.connecting)
                .setView(R.layout.dialog_connect_progress)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    detailFragment.setVisibility(false);
                    finish();
                })
                .setMessage(workspacename)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
        // The dialog is made non-cancelable after show, so Back or an outside tap cannot close it;
        // only the Cancel button, a connection or the timeout does.
        progressDialog =builder.show();
        progressDialog.setCancelable(false);

        // Each call replaces the 30 s timeout of the call before. It checks isConnected() when it
        // fires, so it does nothing if the connection came up in the meantime.
        uiHandler.removeCallbacks(progressTimeout);
        progressTimeout = new Runnable() {
            @Override
            public void run() {
                if(!workspace.isConnected()){
                    Log.e(TAG,"time out for connection...");
                    if(progressDialog!=null)
                        progressDialog.dismiss();
                    // The progress dialog is dismissed first so it and the failed dialog do not
                    // stack.
                    showConnectionFailedDlg();
                }
            }
        };
        uiHandler.postDelayed(progressTimeout,30000);

    }

    Runnable progressTimeout;

    /**
     * Created with no Looper argument while the activity is built on the main thread, so every
     * post and postDelayed here runs on the main thread.
     */
    Handler uiHandler=new Handler();

    /**
     * All work is posted so it runs on the main thread in order with the polling loop. On connect
     * the progress dialog is closed and nulled, the detail view shown and polling restarted; on
     * loss polling stops and the failed dialog is offered.
     */
    @Override
    public void onConnectionChanged(boolean isConnected) {
     uiHandler.post(new Runnable() {
         @Override
         public void run() {
             detailFragment.CloseAlertDlg();

             if(isConnected){

                 if(progressDialog!=null &&progressDialog.isShowing()){
                     progressDialog.dismiss();
                     progressDialog =null;
                 }
                    detailFragment.setVisibility(true);
                    Log.i(TAG,"onConnectionChanged start workspaceUpdateRunnable");
                   uiHandler.removeCallbacks(workspaceUpdateRunnable);
                   uiHandler.post(workspaceUpdateRunnable);
             }else{
                 uiHandler.removeCallbacks(workspaceUpdateRunnable);
                 showConnectionFailedDlg();

             }

         }
     });

    }


    /**
     * Reposts itself every 1500 ms while resumed. It only requests an update when connected and
     * either in detail mode or with the device list drawer visible; in control mode with that
     * drawer hidden the loop keeps ticking but sends nothing.
     */
    Runnable workspaceUpdateRunnable=new Runnable() {
        @Override
        public void run() {
            if(!isInControl ||(deviceListFragment!=null && deviceListFragment.isVisible())){
                if(workspace!=null &&workspace.isConnected())
                workspace.requestWorkspaceUpdate(false);
            }

            if(isResumed){
                uiHandler.postDelayed(workspaceUpdateRunnable,1500);
            }
        }
    };

    /**
     * Becomes false after onConnectionChanged dismisses and nulls the dialog, and also once any
     * dialog is dismissed.
     */
    boolean getProgressDialogShowing(){
        return progressDialog!=null&&progressDialog.isShowing();
    }

    boolean getConnectionFailedDialogShowing(){

           return false;
    }

    /**
     * Posted to the main thread. The detail list and an open group dialog refresh only outside
     * control mode; the device list refreshes whenever it exists.
     */
    @Override
    public void onDetailChanged() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if(detailFragment!=null&& !isInControl){
                    detailFragment.RefreshList();
                    if(groupDetailView!=null)
                      groupDetailView.refresh();

                }

                if(deviceListFragment!=null)
                    deviceListFragment.refreshList();


            }
        });
    }

    /**
     * The tab host is created once in workspace mode and reused. Identify is stopped and the tab
     * host registered as data listener before the swap, and isInControl is set before
     * updateToolBar so the control menu appears.
     */
    public void showControlFragment(){
        if(tabHostFragment==null){
            tabHostFragment=new TabHostFragment();
            tabHostFragment.setWorkspaceMode(true);
        }
        tabHostFragment.showRefreshDialog(this);
        workspace.stopAllIdentify();

        workspace.addDeviceDataListener(tabHostFragment);

        FragmentManager fragmentManager=getSupportFragmentManager();
        FragmentTransaction transaction=fragmentManager.beginTransaction();
        transaction.replace(R.id.container,tabHostFragment).commit();

        Log.i(TAG,"show ControlFragment");
        isInControl=true;

         updateToolBar();

    }

    /**
     * Reverses showControlFragment: setControlMode(-1,-1) leaves control mode and the tab host
     * stops receiving device data before the detail fragment returns.
     */
    public void showDetailFragment(){
        Log.i(TAG,"show Detail fragment");
        if(detailFragment==null)
          detailFragment=new WorkspaceDetailFragment();
         if(workspace!=null){
             workspace.setControlMode(-1,-1);
             if(tabHostFragment!=null)
                 workspace.removeDeviceDataListener(tabHostFragment);

         }


        detailFragment.setVisibility(true);

        FragmentManager fragmentManager=getSupportFragmentManager();
        FragmentTransaction transaction=fragmentManager.beginTransaction();
        transaction.replace(R.id.container,detailFragment).commit();

        isInControl=false;
        updateToolBar();
    }


    /**
     * The same fragment toggles the drawer. A different one closes the drawer, removes the old
     * panel and adds the new one under the tag "right menu" before opening. The settings panel
     * refreshes when shown and stops refreshing when closed, in both paths.
     */
    public void openCloseDrawer(Fragment fragment) {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        if (currentMenuFragment == fragment) {
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
                if (currentMenuFragment == deviceSettingFragment)
                    deviceSettingFragment.stopRefresh();
            } else
                drawerLayout.openDrawer(Gravity.RIGHT);
        } else {
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
                if (currentMenuFragment == deviceSettingFragment)
                    deviceSettingFragment.stopRefresh();
            }
            if (currentMenuFragment != null)
                getSupportFragmentManager().
                        beginTransaction().remove(currentMenuFragment).commit();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.navigation_view, fragment, "right menu").commit();


            drawerLayout.openDrawer(Gravity.RIGHT);
            currentMenuFragment = fragment;

            if (currentMenuFragment == deviceSettingFragment)
                deviceSettingFragment.refresh();
        }
    }

    /**
     * Acts only if the given fragment is the current panel; the navigation click passes the device
     * list, so an open favorites or settings drawer stays open.
     */
    public void closeDrawer(Fragment fragment) {
        if (currentMenuFragment == fragment) {
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
                if (currentMenuFragment == deviceSettingFragment)
                    deviceSettingFragment.stopRefresh();
            }
        }
    }



}
