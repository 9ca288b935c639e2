/*
 * Shows one tab and pager page for each mode string the connected light reports, and keeps the
 * selected tab, the device's mode and the page values in step. Device data enters through
 * onDataAvailable and is posted to mainHandler; there it either rebuilds the tabs
 * (updateTabLayout) when the mode list length changes, or selects the matching tab and pushes
 * values into its page (updateFragmentByMode). User tab picks and page edits go the other way: a
 * LightMode is sent to the device and the periodic query is moved so the reply arrives after the
 * change. The uiUpdate and uiValid flags decide which replies reach the UI.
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.solsara.lighting.LightApplication;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.ControlDrawerActivity;
import com.solsara.lighting.UI.adapter.FavoriteAdapterSingle;
import com.solsara.lighting.UI.adapter.TabLayoutAdapter;
import com.solsara.lighting.UI.utils.UiUtils;
import com.solsara.lighting.UI.view.ChildTouchFirstViewPager;
import com.solsara.lighting.UI.view.DialogUtils;
import com.solsara.lighting.data.LightBaseData;
import com.solsara.lighting.data.LightMode;
import com.solsara.lighting.data.config.LightEffectConfig;
import com.solsara.lighting.data.config.LightEffectOptConfig;
import com.solsara.lighting.data.config.LightModeConfig;
import com.solsara.lighting.data.workspace.AbstractWorkSpace;
import com.solsara.lighting.data.workspace.BtWorkspace;
import com.solsara.lighting.data.workspace.WorkspaceManager;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class TabHostFragment extends Fragment implements LightDevice.DeviceDataCallback,
        BaseControlFragment.LightUiModeChangeListener, FavoriteAdapterSingle.LightModeUiSettingInterface {

    private static final String TAG = "TabHostFragment";

    /**
     * Static, so it is shared by every instance. It is set true at the end of each tab selection
     * and cleared the next time periodRunnable runs. While it is true, LightMode data posted by
     * onDataAvailable is dropped, so a reply sent between a tab pick and the next query cannot
     * move the tabs back.
     */
    public static AtomicBoolean uiUpdate = new AtomicBoolean(false);

    TabLayout tabLayout;
    ChildTouchFirstViewPager viewPager;
    TabLayoutAdapter tabLayoutAdapter;
    /**
     * Set only by setWorkspaceMode. When true, the identify dialog names the sub-device and the
     * activity's device list drawer is left open.
     */
    boolean isWorkspace = false;

    Handler mainHandler = new Handler();
    /**
     * True only between onResume and onPause. onDataAvailable still dismisses the refresh dialog
     * while this is false, but then returns without touching the tabs.
     */
    boolean uiValid;

    /**
     * Sends a LightMode built with no arguments, the mode query, when the device is connected or
     * connecting. It then reposts itself after 2000 ms, so the chain keeps going until
     * removeCallbacks is called in onPause or renewQuery. Clearing uiUpdate first re-enables
     * LightMode replies.
     */
    Runnable periodRunnable = new Runnable() {
        @Override
        public void run() {
            uiUpdate.set(false);

            LightMode lightStickMode = new LightMode();
            LightDevice currDevice = LightManager.getInstance().getConnectedDevice();
            if (currDevice != null) {
                if (currDevice.getDeviceConnectState() == LightDevice.STATE_CONNECTED
                        || currDevice.getDeviceConnectState() == LightDevice.STATE_CONNECTING) {
                    currDevice.sendCommand(lightStickMode);
                }
            }
            // Reposted even when no device is present, so polling resumes by itself once a device
            // connects.
            mainHandler.postDelayed(periodRunnable, 2000);
        }
    };

    /**
     * Receives the raw tag of each tab the listener handles, after the mode command has been sent.
     */
    public interface TabChangeListener {
        void onTabChange(String modeStr);
    }


    /**
     * Drives the device from the tabs. It is removed during updateTabLayout so that removing and
     * adding tabs does not send mode commands.
     */
    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            String tabStr = (String) tab.getTag();
            Log.i(TAG, "onTab selected " + tabStr + " current "
                    + (currentLightDeviceMode != null ? currentLightDeviceMode.getMode() : null));
            if (null != currentLightDeviceMode && currentLightDeviceMode.getMode() != null) {
                // Only when the device is moving to a different mode (case-insensitive) are the
                // drawers of all other pages closed.
                if (!tabStr.equalsIgnoreCase(currentLightDeviceMode.getMode())) {
                    int count = tabLayout.getTabCount();
                    for (int index = 0; index < count; ++index) {
                        TabLayout.Tab tabAtIndex = tabLayout.getTabAt(index);

                        if (tabAtIndex != null) {
                            String fragTag = (String) tabAtIndex.getTag();
                            if (!fragTag.equalsIgnoreCase(tabStr)) {
                                BaseControlFragment frag = (BaseControlFragment) tabLayoutAdapter.getFragmentByTag(fragTag);
                                if (frag != null) {
                                    frag.closeDrawer();
                                }

                            }
                        }
                    }
                }


            }
            // Moves the pager to match the tab. The TabLayoutOnPageChangeListener added in
            // onCreateView handles the opposite direction.
            viewPager.setCurrentItem(tab.getPosition());

            LightDevice currDevice = LightManager.getInstance().getConnectedDevice();
            updateViewPagerTouch(tabStr);

            //change the mode
            if (currDevice != null) {
                // Carries over the getBo and getIden values of the last known mode, so switching
                // tabs changes only the mode string.
                LightMode lightStickMode = new LightMode(tabStr);

                if (currentLightDeviceMode != null) {
                    lightStickMode.setBo(currentLightDeviceMode.getBo());
                    lightStickMode.setIden(currentLightDeviceMode.getIden());
                }

                currDevice.sendCommand(lightStickMode);


                // Brings the next query forward from up to 2000 ms to 600 ms, which is also when
                // uiUpdate is cleared.
                renewQuery(600);
            }

            if (tabChangeListener != null) {
                tabChangeListener.onTabChange(tabStr);
            }

            // Set after sending, so replies are ignored until periodRunnable runs. If no device is
            // connected, no renewQuery is made and the flag stays set until the next scheduled
            // poll.
            uiUpdate.set(true);

        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    Context context;

    String[] currentModes;
    AlertDialog refreshDlg;

    HashMap<String, TabLayout.Tab> tabTagHashMap;
    TabChangeListener tabChangeListener;

    LightMode currentLightDeviceMode;

    public void setTabChangeListener(TabChangeListener listener) {
        this.tabChangeListener = listener;
    }

    /**
     * Shows a non-cancelable dialog. It is closed by whichever comes first: the first LightMode or
     * LightEffectOptConfig in onDataAvailable, or the 5000 ms timer. Both paths null refreshDlg,
     * so the later one does nothing.
     */
    public void showRefreshDialog(Context context) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.connecting)
                .setView(R.layout.dialog_connect_progress)
                .setMessage(R.string.refresh)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });

        refreshDlg = builder.show();
        refreshDlg.setCancelable(false);

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshDlg != null) {
                    refreshDlg.dismiss();
                    refreshDlg = null;
                }
            }
        }, 5000);
    }

    /**
     * Passing true with an active workspace registers a listener that feeds group device modes
     * into onDataAvailable, the same path as direct device data. Passing false only changes the
     * flag.
     */
    public void setWorkspaceMode(boolean workspace) {
        isWorkspace = workspace;
        if (isWorkspace) {
            AbstractWorkSpace workSpace = WorkspaceManager.getInstance().getActiveWorkspace();
            if (null != workSpace) {
                workSpace.setGroupDeviceChangeListener(new AbstractWorkSpace.GroupDeviceChangeListener() {
                    @Override
                    public void onGroupDeviceChange(LightMode mode) {
                        Log.i(TAG, " onGroupDeviceChange mode " + mode.getDeviceModeString() + " getLightModeConfig is null " + (mode.getLightModeConfig() == null));
                        TabHostFragment.this.onDataAvailable(mode);
                    }
                });
            }
        }
    }

    /**
     * Arguments are empty; all state is set through the setters after creation.
     */
    public static TabHostFragment newInstance() {
        final TabHostFragment fragment = new TabHostFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(TAG, "onDestroyView ");
    }


    /**
     * Builds the tabs from DEFAULT_TAB_MODES before any device data arrives, attaches the adapter
     * and starts polling after 1000 ms. It also applies any setVisibility call made before the
     * view existed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = inflater.getContext();

        View root = inflater.inflate(R.layout.activity_control, container, false);
        tabLayout = root.findViewById(R.id.tablayout);
        viewPager = root.findViewById(R.id.viewPager);
        // This fragment is removed and added again (device/workspace tabs, workspace control); a
        // restored pager state would name pages of the old child FragmentManager and throw.
        viewPager.setSaveEnabled(false);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page currently shown is resumed;
        // the other pages stay started.
        tabLayoutAdapter = new TabLayoutAdapter(getContext(), getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, this);

        // Runs before setAdapter, so the adapter already holds the default mode list when the
        // pager first asks for pages.
        updateTabLayout(null);

        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        viewPager.setAdapter(tabLayoutAdapter);

        // A swipe selects the matching tab, which runs tabSelectedListener, so swiping also sends
        // a mode command to the device.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.bringToFront();

        // Overrides the CENTER gravity set above. Each later updateTabLayout call replaces it with
        // FILL.
        tabLayout.setTabGravity(TabLayout.GRAVITY_START);

        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        mainHandler.postDelayed(periodRunnable, 1000);

        // userSetVisibility keeps the last value passed to setVisibility, because that method
        // cannot apply it while getView() is null.
        if (userSetVisibility) {
            root.setVisibility(View.VISIBLE);
        } else {
            root.setVisibility(View.INVISIBLE);
        }

        return root;
    }

    /**
     * Removing first keeps a single pending poll. For example, renewQuery(600) after a tab pick
     * replaces the pending 2000 ms post with one that fires at 600 ms.
     */
    public void renewQuery(int delayMils) {
        mainHandler.removeCallbacks(periodRunnable);
        mainHandler.postDelayed(periodRunnable, delayMils);
    }

    /**
     * The "Source Matching" and "Gel" pages set setAlwaysChildFirst(false); every other tag sets
     * true. The comparison is case-insensitive.
     */
    private void updateViewPagerTouch(String tabStr) {
        if (tabStr.equalsIgnoreCase("Source Matching") || tabStr.equalsIgnoreCase("Gel")) {
            viewPager.setAlwaysChildFirst(false);
        } else {
            viewPager.setAlwaysChildFirst(true);
        }

    }

    /**
     * The map lookup uses the exact string as its key, while other comparisons ignore case.
     * Selecting a different tab runs tabSelectedListener, which sends the mode back to the device
     * and sets uiUpdate. Selecting the tab that is already selected only reaches the empty
     * onTabReselected.
     */
    public void switchTabByTag(String tabStr) {
        if (null == tabTagHashMap) {
            Log.e(TAG, " tag hash map is not ready when switch tab by tag");
            return;
        }

        if (tabTagHashMap.containsKey(tabStr)) {
            int pos = tabLayout.getSelectedTabPosition();
            String oldModeStr = null;
            TabLayout.Tab tab = tabLayout.getTabAt(pos);
            if (null != tab) {
                oldModeStr = (String) tab.getTag();
            }

            if (null != oldModeStr && !oldModeStr.equalsIgnoreCase(tabStr)) {
                BaseControlFragment frag = (BaseControlFragment) tabLayoutAdapter.getFragmentByTag(oldModeStr);
                if (frag != null) {
                    frag.closeDrawer();
                }
                Log.e(TAG, "switchTabByTag before select " + oldModeStr + " change to " + tabStr);
            }

            // The previous page's drawer is closed before the switch, so a drawer opened on the
            // old mode does not remain open.
            tabLayout.selectTab(tabTagHashMap.get(tabStr));
            updateViewPagerTouch(tabStr);
        } else {
            Log.e(TAG, "current tab not support the mode " + tabStr);
        }
    }

    /**
     * Brings the tabs and the shown page in line with currentLightDeviceMode. In Effect mode it
     * first asks the device for whatever is missing. Values are pushed only when a config is
     * present and a device is connected.
     */
    void updateFragmentByMode() {
        if (null != currentLightDeviceMode) {
            Log.i(TAG, "updateFragmentByMode " + currentLightDeviceMode.getMode() + " change tablayout");

            //in effect mode, query the effect options when they are missing, or query the mode without a config

            if (currentLightDeviceMode.getMode().equalsIgnoreCase("Effect")) {
                // An Effect mode whose config is not a LightEffectConfig, including a null config,
                // falls to the else branch and triggers a fresh mode query.
                LightModeConfig config = currentLightDeviceMode.getLightModeConfig();
                if (config instanceof LightEffectConfig) {
                    LightEffectConfig effectConfig = (LightEffectConfig) config;
                    // Options are requested only when they are absent and the effect id is
                    // nonzero. The reply comes back as a LightEffectOptConfig in onDataAvailable
                    // and is passed to the Effect page.
                    if (effectConfig.getOptions() == null && effectConfig.getEffectId() != 0) {
                        LightEffectOptConfig optConfig = new LightEffectOptConfig();
                        LightDevice currDevice = LightManager.getInstance().getConnectedDevice();
                        if (currDevice != null) {
                            currDevice.sendCommand(optConfig);
                        }
                    }
                } else {
                    LightMode mode = new LightMode();
                    LightDevice currDevice = LightManager.getInstance().getConnectedDevice();
                    if (currDevice != null) {
                        currDevice.sendCommand(mode);
                    }
                }
            }


            // Selection comes before the value push, so getFragmentByTag looks up the page for the
            // device's mode.
            switchTabByTag(currentLightDeviceMode.getMode());
            if (null != currentLightDeviceMode.getLightModeConfig()) {
                //push the current values to the fragment of this mode
                BaseControlFragment changeFragment = (BaseControlFragment) tabLayoutAdapter.getFragmentByTag(currentLightDeviceMode.getMode());
                if (null != changeFragment) {
                    if (LightManager.getInstance().getConnectedDevice() != null) {
                        changeFragment.updateValueToUI(currentLightDeviceMode);
                    }
                }
            }
        }
    }

    /**
     * Accepts only LightMode and LightEffectOptConfig; other data returns before the refresh
     * dialog is touched. The UI work is posted to mainHandler, so checks such as uiUpdate are made
     * when the message runs, not when the data arrives.
     */
    @Override
    public void onDataAvailable(final LightBaseData lightBaseData) {

        if (!(lightBaseData instanceof LightMode) &&
                !(lightBaseData instanceof LightEffectOptConfig))
            return;

        if (null != refreshDlg) {
            refreshDlg.dismiss();
            refreshDlg = null;
        }

        if (!uiValid) {
            return;
        }

        if (lightBaseData instanceof LightMode) {
            final LightMode mode = (LightMode) lightBaseData;

            if (mode != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // A tab pick made after this data was posted but before it runs also
                        // causes the data to be dropped.
                        if (uiUpdate.get()) {
                            Log.e(TAG, "after ui change delay not enough ....");
                            return;
                        }


                        // Data without a mode list cannot be compared with the tabs, so it is
                        // ignored completely, including its identify flag.
                        if (null == mode.getModes()) {
                            //no mode list in this data
                            return;
                        }

                        Log.i(TAG, "onDataAvailable: " + mode.getDeviceModeString() + " " + mode.getJsonString());

                        if (!mode.getControlable()) {
                            Toast.makeText(getContext(), R.string.not_controlable, Toast.LENGTH_LONG).show();
                        }

                        // When identify is on, a dialog is shown with the device name. In a
                        // BtWorkspace the name is looked up by the sub-device address instead.
                        // When identify is off, any open identify dialog is closed.
                        if (mode.getIden()) {
                            LightDevice idenDevice = LightManager.getInstance().getConnectedDevice();
                            String deviceName = idenDevice != null ? idenDevice.getDeviceName() : null;
                            if (isWorkspace) {
                                AbstractWorkSpace workspace = WorkspaceManager.getInstance().getActiveWorkspace();
                                if (workspace instanceof BtWorkspace) {
                                    deviceName = ((BtWorkspace) workspace).getNameForSubDevice(mode.getDeviceAddr());
                                }
                            }


                            //show iden dialog
                            if (LightManager.getInstance().getConnectedDevice() != null) {
                                DialogUtils.showIdentifyDialog(getContext(), deviceName);
                                if (!isWorkspace) {
                                    ControlDrawerActivity activity = (ControlDrawerActivity) getActivity();
                                    if (activity != null) {
                                        activity.closeDeviceListDrawer();
                                    }
                                }
                            }
                        } else {
                            DialogUtils.closeIdentifyDialog();
                        }

                        // ifModesChanged also stores this mode as currentLightDeviceMode, so both
                        // branches work on the new data. updateTabLayout ends by posting
                        // updateFragmentByMode itself.
                        if (ifModesChanged(mode)) {
                            updateTabLayout(mode);
                        } else {
                            updateFragmentByMode();
                        }

                    }
                });
            }

        } else if (lightBaseData instanceof LightEffectOptConfig) {
            // Options go only to a page tagged "Effect" that the adapter has already created;
            // otherwise they are discarded.
            final LightEffectOptConfig optConfig = (LightEffectOptConfig) lightBaseData;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != optConfig) {
                        Log.i(TAG, "get opt data " + optConfig.getJsonString());
                        TabEffectFragment effectFragment = (TabEffectFragment) tabLayoutAdapter.getFragmentByTag("Effect");
                        if (effectFragment != null) {
                            effectFragment.updateLightEffectOptConfigToUI(optConfig);
                        }

                    }
                }
            });
        }


    }

    /**
     * Only list lengths are compared, not names. For example, a previous list [CCT, HSI] and a new
     * [CCT, Effect] count as unchanged, so the tabs are not rebuilt. It returns true when there is
     * no earlier list, when the earlier length differs, when the adapter has no modes, or when the
     * adapter's length differs. It always replaces currentLightDeviceMode.
     */
    private boolean ifModesChanged(LightMode mode) {
        boolean changed = false;
        if (null == currentLightDeviceMode || null == currentLightDeviceMode.getModes()
                || currentLightDeviceMode.getModes().length != mode.getModes().length) {
            changed = true;
            Log.i(TAG, "mode changed");
        }

        currentLightDeviceMode = mode;

        String[] modes = currentLightDeviceMode.getModes();

        String[] currentTagModes = tabLayoutAdapter.getCurrentModes();
        if (currentTagModes == null) {
            return true;
        }

        if (modes != null && modes.length != currentTagModes.length) {
            return true;
        }

        return changed;
    }

    /**
     * Used when updateTabLayout receives null, which happens at view creation.
     */
    public String[] DEFAULT_TAB_MODES = new String[]{"CCT"};


    /**
     * Does nothing before onCreateView. The listener is detached so that clearing and adding tabs
     * sends no commands. selectTab(null) then leaves no tab selected until the posted
     * updateFragmentByMode selects the device's tab with the listener attached again. With a null
     * mode and no known device mode, no tab ends up selected.
     */
    public void updateTabLayout(LightMode mode) {

        if (null == tabLayout) {
            //view not created yet
            return;
        }
        //remove the listener
        tabLayout.removeOnTabSelectedListener(tabSelectedListener);
        tabLayout.removeAllTabs();

        tabTagHashMap = new HashMap<>();
        String[] modes = null;
        if (mode != null) {
            modes = mode.getModes();
        } else {
            modes = DEFAULT_TAB_MODES;
        }


        int index = 0;
        for (String m : modes) {
            Log.i(TAG, "add tab " + m);
            // The title comes from a string resource chosen by LightMode.getResourceId. The tag
            // keeps the raw mode string, which every lookup in this class uses.
            String titleStr = LightApplication.appContext.getString(LightMode.getResourceId(m));
            tabLayout.addTab(tabLayout.newTab().setText(titleStr).setTag(m));

            // All tabs were removed above, so the tab at index is the one just added.
            TabLayout.Tab tab = tabLayout.getTabAt(index);
            tabTagHashMap.put(m, tab);

            ++index;
        }

        tabLayout.selectTab(null);
        UiUtils.disableLongClick(tabLayout);

        tabLayoutAdapter.setModes(modes);


        // Exactly two modes are shown as fixed, equal-width tabs; any other count scrolls. Both
        // cases fill the width.
        if (modes.length == 2) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }

        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        // Posted rather than called directly, so tab selection and the value push run in a later
        // main-thread message after this rebuild returns.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateFragmentByMode();
            }
        });

    }


    /**
     * Called when a page changes its values. The new mode is sent and then becomes
     * currentLightDeviceMode. The next query is delayed to 1500 ms so that the device's reply
     * reflects the change.
     */
    @Override
    public void onFragmentUiLightModeChange(LightMode lightMode) {

        if (null == lightMode) {
            Log.e(TAG, "onFragmentUiLightModeChange null udpate");
            return;
        }

        Log.i(TAG, "onFragmentUiLightModeChange " + lightMode.getJsonString());

        LightDevice currDevice = LightManager.getInstance().getConnectedDevice();
        if (currDevice != null) {
            currDevice.sendCommand(lightMode);
            if (null != currentLightDeviceMode) {
                // The previous mode list is attached after sending, so a later ifModesChanged
                // compares against the same list length rather than a missing list.
                lightMode.setModes(currentLightDeviceMode.getModes());
            }
            currentLightDeviceMode = lightMode;
            renewQuery(1500);

        } else {
            Log.d(TAG, "No device connected , not send ");
        }


    }

    /**
     * Returns the values of the page for the selected tab, or null when no tab is selected or its
     * page has not been created.
     */
    @Override
    public LightModeConfig getUiLightModeConfig() {
        String currentModeStr = getCurrentTabTag();
        BaseControlFragment fragment = (BaseControlFragment) tabLayoutAdapter.getFragmentByTag(currentModeStr);
        if (fragment != null) {
            return fragment.getCurrentValue();
        }

        return null;
    }

    /**
     * Returns null when there is no view or no tab is selected; a selected position of -1 gives a
     * null tab.
     */
    private String getCurrentTabTag() {
        if (tabLayout != null) {
            int currPos = tabLayout.getSelectedTabPosition();
            TabLayout.Tab tab = tabLayout.getTabAt(currPos);
            if (tab != null) {
                return (String) tab.getTag();
            }

        }

        return null;
    }

    /**
     * Applies a saved favorite. The config is rebuilt from its JSON, and the command reuses the
     * getBo and getIden values of the device's current mode. For effects, the options are sent as
     * a second command with the same two values. The tab switch and UI update run even when no
     * device is connected.
     */
    @Override
    public void applyFavoriteSetting(LightModeConfig config) {
        if (null == config) {
            return;
        }

        LightModeConfig newConfig = LightModeConfig.newInstanceFromJson(config.getJson());
        getCurrentTabTag();

        LightDevice currDevice = LightManager.getInstance().getConnectedDevice();
        if (currDevice != null) {
            LightMode currMode = currDevice.getCurrentMode();
            if (null != currMode) {
                currMode.containsMode(newConfig.getTypeString());


                LightMode lightStickMode = new LightMode(newConfig);

                lightStickMode.setBo(currMode.getBo());
                lightStickMode.setIden(currMode.getIden());

                currDevice.sendCommand(lightStickMode);
                //if effect
                if (newConfig instanceof LightEffectConfig) {
                    LightEffectOptConfig optConfig = ((LightEffectConfig) newConfig).getOptions();
                    if (null != optConfig) {
                        // blackOut and identity are set from getBo and getIden, so the options
                        // command uses the same two values as the mode command sent above.
                        optConfig.blackOut = currMode.getBo();
                        optConfig.identity = currMode.getIden();
                    }
                    if (optConfig != null) {
                        currDevice.sendCommand(optConfig);
                    }
                }
            }
        }

        //fragment
        switchTabByTag(newConfig.getTypeString());

        // Values are pushed only when the device's tab list contains this config type; otherwise
        // the page is not touched.
        if (tabTagHashMap.containsKey(newConfig.getTypeString())) {
            BaseControlFragment fragment = (BaseControlFragment) tabLayoutAdapter.getFragmentByTag(newConfig.getTypeString());
            if (fragment != null) {
                Log.d(TAG, "apply to ui fav " + newConfig.getValueString());
                fragment.updateValueToUI(newConfig);
            }
        }
    }

    boolean userSetVisibility = true;

    /**
     * When the view goes from hidden to shown, the device's current mode is first replayed through
     * onDataAvailable, so the tabs are refreshed as they appear. A null current mode fails the
     * type check there and does nothing. Hiding uses INVISIBLE, so the view keeps its layout
     * space.
     */
    public void setVisibility(boolean v) {
        View view = getView();

        userSetVisibility = v;
        if (view != null) {
            if (v) {
                if (view.getVisibility() != View.VISIBLE) {
                    //if not visible before change
                    LightDevice currDevice = LightManager.getInstance().getConnectedDevice();
                    if (currDevice != null) {
                        Log.i(TAG, "setVisibility onDataAvailable change mode");
                        onDataAvailable(currDevice.getCurrentMode());
                    }

                    view.setVisibility(View.VISIBLE);

                }
            } else {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Removing periodRunnable also cancels any query brought forward by renewQuery.
     */
    @Override
    public void onPause() {
        super.onPause();
        uiValid = false;

        Log.i(TAG, "onPause");
        mainHandler.removeCallbacks(periodRunnable);
    }

    /**
     * Restarts polling after 2000 ms and reconciles the tabs with the device's current mode
     * directly. This bypasses onDataAvailable, so the uiUpdate check, the identify dialog and the
     * toast are not applied here.
     */
    @Override
    public void onResume() {
        super.onResume();
        uiValid = true;


        Log.i(TAG, "onResume");
        mainHandler.postDelayed(periodRunnable, 2000);

        //check update the mode
        LightDevice currDevice = LightManager.getInstance().getConnectedDevice();
        if (currDevice != null) {
            LightMode currMode = currDevice.getCurrentMode();
            if (currMode != null) {
                if (ifModesChanged(currMode)) {
                    updateTabLayout(currMode);
                } else {
                    updateFragmentByMode();
                }
            }
        }


    }


}
