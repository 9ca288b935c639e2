/*
 * Shows the light devices known to the LightManager singleton in a drawer list, and lets the user
 * rescan, pick a device to connect, identify one, or add one by IP address. The fragment registers
 * for manager callbacks when its view is created and unregisters when the view is destroyed; those
 * callbacks post their UI changes through a Handler rather than touching views directly. The name
 * of the device the user picked is kept in mCurdeviceName, so that when that device later reports
 * online the drawer closes. Adding by IP reuses a device the manager already knows, and otherwise
 * validates the address over HTTP while a loading dialog is shown.
 */
package com.solsara.lighting.UI.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputLayout;
import com.solsara.lighting.LightApplication;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.ControlDrawerActivity;
import com.solsara.lighting.UI.adapter.DeviceListAdapter;
import com.solsara.lighting.UI.utils.NetWorkUtils;
import com.solsara.lighting.UI.view.DialogUtils;
import com.solsara.lighting.control.AbstractLightController;
import com.solsara.lighting.control.http.control.HttpController;
import com.solsara.lighting.data.LightVersionInfo;

public class DeviceListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LightManager.LightDeviceManagerCallback , DeviceListAdapter.EmptyObserver, DeviceListAdapter.LightDeviceIdentifyCallback, DeviceListAdapter.ItemClickCallback{
    private static final String TAG = "DeviceListFragment";

    DeviceListAdapter deviceListAdapter;
    RecyclerView recyclerView;
    TextView emptyView;
    FloatingActionButton btnAdd;
    FloatingActionButton refreshBtn;
    LinearProgressIndicator deviceScanIndicator;
    SwipeRefreshLayout swipLayout;
    LinearLayoutManager linearLayoutManager;
    /**
     * Device the user last asked to connect to. It is set by a list click or by adding an already
     * known IP, and cleared once that device reports online and the drawer has closed.
     */
    String mCurdeviceName;
    public static AlertDialog mDialog;

    /**
     * Both handlers use the looper of the thread that constructs the fragment. Posted work runs
     * there in order, after the current message finishes.
     */
    private Handler handler = new Handler();

    Handler mainHandler = new Handler();

    public static DeviceListFragment newInstance() {
        DeviceListFragment fragment = new DeviceListFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_list_drawer, container, false);
        recyclerView = view.findViewById(R.id.recycleview_device_list);
        emptyView = view.findViewById(R.id.empty_view);

        deviceListAdapter = new DeviceListAdapter(this, this, this);
        recyclerView.setAdapter(deviceListAdapter);

        linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        refreshBtn = view.findViewById(R.id.floatingBtnRefresh);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A scan starts only when the swipe spinner is not showing. Both buttons are
                // hidden at once; onDeviceScanStatusUpdate shows them again from inScan() when the
                // manager reports scan progress.
                if (!swipLayout.isRefreshing()) {
                    refreshBtn.setVisibility(View.INVISIBLE);
                    btnAdd.setVisibility(View.INVISIBLE);
                    LightManager.getInstance().startScan(LightManager.DEVICE_SCAN_ALL, true);
                }
            }
        });

        swipLayout = view.findViewById(R.id.swipe_layout);
        swipLayout.setOnRefreshListener(this);

        // Paired with the unregister call in onDestroyView, so a destroyed view no longer receives
        // scan or status callbacks.
        LightManager.getInstance().registerLightDeviceManagerCallback(this);

        deviceScanIndicator = view.findViewById(R.id.device_list_scan_indicator);
        deviceScanIndicator.setVisibility(View.GONE);

        swipLayout.setRefreshing(false);

        //init
        onDeviceScanStatusUpdate(0, 0);

        btnAdd = view.findViewById(R.id.floatingBtnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddIpDialog(getContext(), getContext().getString(R.string.add_device_ip));
            }
        });

        return view;
    }

    @Override
    public void onRefresh() {

        Log.i(TAG, "onRefresh ");
        // The swipe spinner is dismissed at once. Scan progress is shown by the hidden buttons
        // instead, and a swipe during a running scan does nothing.
        swipLayout.setProgressViewEndTarget(false, 0);

        swipLayout.setRefreshing(false);
        if(LightManager.getInstance().inScan()) {
            return;
        } else {
            refreshBtn.setVisibility(View.INVISIBLE);
            Log.i(TAG, "do scan");
            LightManager.getInstance().startScan(LightManager.DEVICE_SCAN_ALL, true);
        }
    }

    /**
     * The scan type and status are not read. Visibility follows inScan() at the moment the posted
     * runnable runs, not when the callback fired.
     */
    @Override
    public void onDeviceScanStatusUpdate(int scanType, int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(LightManager.getInstance().inScan()) {
                    refreshBtn.setVisibility(View.INVISIBLE);
                    btnAdd.setVisibility(View.INVISIBLE);
                } else {
                    refreshBtn.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onDeviceStatusUpdate(LightDevice device, int status) {
        // Scroll only when the device reporting active control is the connected one (names
        // compared ignoring case). getPositionByName returns -1 when the name is not in the list,
        // and no scroll happens then.
        if(LightManager.DEVICE_ACTIVE_CONTROL == status) {
            // scroll to current devcice position
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LightDevice connectedDevice = LightManager.getInstance().getConnectedDevice();
                    if (connectedDevice != null && connectedDevice.getDeviceName().equalsIgnoreCase(device.getDeviceName())) {
                        int pos = deviceListAdapter.getPositionByName(device.getDeviceName());
                        if (pos != -1) {
                            linearLayoutManager.scrollToPositionWithOffset(pos, 0);
                        }
                    }
                }
            });

        }

        // The drawer closes only when some device is connected and the device now online matches
        // the user's pick. Clearing the name afterwards stops later online events for the same
        // device from closing the drawer again.
        if(LightManager.DEVICE_ONLINE == status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(LightManager.getInstance().getConnectedDevice() != null) {
                        if(mCurdeviceName != null) {
                            if(mCurdeviceName.equalsIgnoreCase(device.getDeviceName())) {
                                ControlDrawerActivity activity = (ControlDrawerActivity)getActivity();
                                if(activity != null) {
                                    activity.closeDeviceListDrawer();
                                }
                                mCurdeviceName = null;
                            }
                        }
                    }
                }
            });
        }

        // Every status update, whatever its value, redraws the whole list.
        refreshList();
    }

    /**
     * The notify call is posted rather than made directly, so this can be called from any thread
     * and the adapter change still runs on the handler's thread.
     */
    public void refreshList() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                deviceListAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onListEmpty(boolean isEmpty) {
        if(isEmpty) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemViewClick(String name) {
        // Taps are ignored while a scan runs. Otherwise the name is remembered so the
        // DEVICE_ONLINE branch in onDeviceStatusUpdate can close the drawer for it.
        if(!LightManager.getInstance().inScan()) {
            mCurdeviceName = name;
            Log.d(TAG, "user select device " + name);
            LightManager.getInstance().setConnectDevice(name);
        }
    }

    /**
     * Views inside the dialog are looked up only after show(), because the dialog builds its
     * content when first shown. The history list is filled only when the manager returns at least
     * one address, and tapping an entry copies it into the text field.
     */
    public void showAddIpDialog(Context context, String title) {
        AlertDialog dlg = new MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setView(R.layout.dialog_text_input_list)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The entered text is read from the dialog's input layout when OK is
                        // pressed and passed unchanged to addDevice.
                        String ipAaddress = ((TextInputLayout)((AlertDialog) dialogInterface).findViewById(R.id.dialog_text_input_layout)).
                                getEditText().getText().toString();
                        addDevice(ipAaddress);
                    }
                })
                .show();

        final String item[] = LightManager.getInstance().getHistoryIpAddress();
        if(item != null && item.length > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_dropdown_item_1line, item);

            ListView listView = dlg.findViewById(R.id.history_list);
            listView.setAdapter(adapter);


            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    ((TextInputLayout)dlg.findViewById(R.id.dialog_text_input_layout)).getEditText().setText(item[i]);
                }
            });
        }
    }

    void addDevice(String ip) {
        Log.i(TAG, "add device " + ip);
        // An IP the manager already knows is treated like selecting that device from the list,
        // with no validation and no loading dialog.
        LightDevice lightDevice = LightManager.getInstance().getDeviceByIp(ip);
        if (lightDevice != null) {
            mCurdeviceName = lightDevice.getDeviceName();
            LightManager.getInstance().setConnectDevice(lightDevice.getDeviceName());
            return;
        }
        // The loading dialog cannot be cancelled by the user. It closes on an invalid IP, when
        // validation answers, or after the 2000 ms timeout below, whichever comes first.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setCancelable(false);
        builder.setView(R.layout.dialog_loading);
        AlertDialog dialog = builder.create();
        dialog.show();

        // Posting defers the work until after the current message, so the loading dialog is on
        // screen before validation begins.
        mainHandler.post(new Runnable() {
                             @Override
                             public void run() {
                                             // If the address fails the format check, the user
                                             // gets a toast and the dialog closes, and no
                                             // controller is created.
                                             if (NetWorkUtils.ValidIp(ip)) {
                                                 final HttpController controller = new HttpController(ip);
                                                 // Everything the callback does is reposted to
                                                 // mainHandler, so manager and dialog changes run on
                                                 // that handler's thread, whatever thread delivers
                                                 // the result.
                                                 controller.validate(new AbstractLightController.onValidateCallback() {
                                                     @Override
                                                     public void onValidate(LightVersionInfo deviceVersionInfo) {
                                                         if (deviceVersionInfo != null) {
                                                             mainHandler.post(new Runnable() {
                                                                 @Override
                                                                 public void run() {
                                                                     // The device is registered under the name it
                                                                     // reports, then looked up again by IP so the version
                                                                     // info from validation can be attached to it.
                                                                     LightManager.getInstance().addScannedDevice(
                                                                             deviceVersionInfo.getName(),
                                                                             controller);
                                                                     LightDevice lightDevice = LightManager.getInstance().getDeviceByIp(ip);
                                                                     if (lightDevice != null) {
                                                                         lightDevice.setVersionInfo(deviceVersionInfo);
                                                                     }
                                                                 }


                                                             });

                                                         } else {
                                                             mainHandler.post(new Runnable() {
                                                                 @Override
                                                                 public void run() {
                                                                     Toast.makeText(LightApplication.appContext, R.string.device_ip_not_valid,
                                                                             Toast.LENGTH_LONG).show();
                                                                     dialog.dismiss();
                                                                 }
                                                             });

                                                         }
                                                         // This dismiss is posted for both outcomes, so the
                                                         // dialog closes once validation answers even if the
                                                         // timeout has not fired.
                                                         mainHandler.post(new Runnable() {
                                                             @Override
                                                             public void run() {
                                                                 dialog.dismiss();
                                                             }
                                                         });
                                                     }
                                                 });
                                                 // If validation has not answered within 2000 ms,
                                                 // only the dialog closes. A late valid result still
                                                 // adds the device afterwards.
                                                 mainHandler.postDelayed(new Runnable() {
                                                     @Override
                                                     public void run() {

                                                         if(dialog.isShowing()) {
                                                             dialog.dismiss();
                                                         }
                                                     }
                                                 }, 2000);


                                             } else {
                                                 Toast.makeText(LightApplication.appContext, R.string.device_ip_not_valid,
                                                         Toast.LENGTH_LONG).show();
                                                 dialog.dismiss();
                                             }
                                         }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LightManager.getInstance().unregisterLightDeviceManagerCallback(this);
    }

    /**
     * The identify dialog is shown, then the drawer closes so the dialog is visible.
     */
    @Override
    public void onDeviceIdentify(Context context, String device) {
        DialogUtils.showIdentifyDialog(context, device);
        // The host must be a ControlDrawerActivity for this cast to succeed. A null activity, as
        // after detach, is skipped.
        ControlDrawerActivity activity = (ControlDrawerActivity)getActivity();
        if(activity != null) {
            activity.closeDeviceListDrawer();
        }
    }
}
