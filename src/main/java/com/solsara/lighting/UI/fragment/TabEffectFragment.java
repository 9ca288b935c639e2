/*
 * Drives the lighting-effect tab: a bottom sheet whose list edits the options of the current
 * effect, a button that opens the effect picker drawer, and a start/stop button. Configs from
 * outside come in through updateValueToUI and updateLightEffectOptConfigToUI. Both post their work
 * to the main handler, store the static currentConfig and cache option sets per effect id in
 * configOptMaps. User actions go the other way: onEffectSelect and onOptChange build or update
 * LightEffectOptConfig objects and send them to the connected LightDevice, if there is one. Both
 * read currentConfig without a null check, so they rely on a config having arrived first.
 */
package com.solsara.lighting.UI.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.adapter.EffectDetailSettingItemAdapter;
import com.solsara.lighting.UI.dataprovider.EffectDataProvider;
import com.solsara.lighting.UI.dataprovider.GridDataProvider;
import com.solsara.lighting.data.config.LightEffectConfig;
import com.solsara.lighting.data.config.LightEffectOptConfig;
import com.solsara.lighting.data.config.LightModeConfig;

import java.util.HashMap;

public class TabEffectFragment extends BaseControlFragment implements EffectListFragment.EffectSelectListener, EffectDetailSettingItemAdapter.OptChangeListener {
    private final String TAG = "TabEffectFragment";
    RecyclerView effectGrids;
    GridLayoutManager gridLayoutManager;
    EffectDataProvider effectDataProvider;
    EffectDetailSettingItemAdapter settingsAdapter;
    View bottomSheet;
    ExtendedFloatingActionButton btnCurrentEffect;
    BottomSheetBehavior sheetBehavior;
    /**
     * Static, so the last received effect config outlives this fragment's view and instance;
     * onCreateView redraws it when present.
     */
    static LightEffectConfig currentConfig;
    EffectListFragment popupSettingsFragment;
    ImageView btnStart;
    /**
     * Created without a Looper, so it posts to the looper of the thread that constructs the
     * fragment; all incoming config updates are applied through it.
     */
    Handler mainHander = new Handler();
    /**
     * Last known option set for each effect id, used to skip redundant UI refreshes and to restore
     * an effect's options when it is picked again.
     */
    HashMap<Integer, LightEffectOptConfig> configOptMaps = new HashMap<>();

    /**
     * Separate handler used only to close the drawer.
     */
    Handler mainHandler = new Handler();
    Runnable closeDrawerRunnable = new Runnable() {
        @Override
        public void run() {
            activityCloseDrawer(popupSettingsFragment);
        }
    };

    public TabEffectFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_effect_bottom_sheet, container, false);
        effectGrids = view.findViewById(R.id.effect_grid);
        effectDataProvider = EffectDataProvider.getInstance();

        // The adapter reports each edited option back through onOptChange, which sends it to the
        // device.
        settingsAdapter = new EffectDetailSettingItemAdapter();
        settingsAdapter.setOnOptChangeListener(this);
        effectGrids.setLayoutManager(new LinearLayoutManager(getContext()));

        effectGrids.setAdapter(settingsAdapter);
        setUpIntensitySlider(view);

        //控制控制面板
        bottomSheet = view.findViewById(R.id.bottom_sheet);
        sheetBehavior = BottomSheetBehavior.from(bottomSheet);
        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
        // The sheet may cover at most 75% of the screen height in pixels, e.g. 2400 px gives
        // 1800.
        DisplayMetrics dm = requireActivity().getResources().getDisplayMetrics();
        float screenHeight = dm.heightPixels;
        int maxHeight = (int) (screenHeight * 0.75);
        sheetBehavior.setMaxHeight(maxHeight);
        //controlbtn for effect highlights
        btnCurrentEffect = view.findViewById(R.id.effect_choice);
        btnCurrentEffect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker shows nothing until a config has arrived, and this guard also keeps
                // onEffectSelect from seeing a null currentConfig.
                if (currentConfig == null) {
                    return;
                }
                // The picker fragment is created once and reused; it is given the current effect
                // id on every open so its highlight matches.
                if (popupSettingsFragment == null) {
                    popupSettingsFragment = new EffectListFragment();
                    popupSettingsFragment.setEffectChangeListener(TabEffectFragment.this);
                }
                Log.i(TAG, "current config effect for list " + currentConfig.getEffectId());
                popupSettingsFragment.updateFragmentByConfig(currentConfig.getEffectId());

                activityOpenCloseDrawer(popupSettingsFragment);

            }
        });
        //start effect play
        btnStart = view.findViewById(R.id.btn_right);
        btnStart.setVisibility(View.VISIBLE);
        btnStart.setImageResource(R.drawable.start_stop_selector);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling needs an option set to carry the new status; onOptChange(null) then
                // resends that set with the status taken from the new activated state.
                if (currentConfig != null && currentConfig.getOptions() != null) {
                    btnStart.setActivated(!btnStart.isActivated());
                    TabEffectFragment.this.onOptChange(null);
                }
            }
        });
        //onScroll to hide bottom sheet
        effectGrids.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any scroll of the option list, in either direction, hides the sheet.
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
        // update default screen
        if (currentConfig != null) {
            updateValueToUI(currentConfig);
        }

        Log.i(TAG, "onCreateView Complete");

        return view;
    }

    private void initAllOpts() {

        mainHander.postDelayed(new Runnable() {
            @Override
            public void run() {

            }
        }, 10);
    }


    @Override
    void updateValueToUI(final LightModeConfig data) {
        // Configs of other modes are ignored.
        if (data instanceof LightEffectConfig) {

            Log.i(TAG, "updateValuetoUI ");
            if (currentConfig == null) Log.i(TAG, "updateValuetoUI currentConfig is null");
            final LightEffectConfig config = (LightEffectConfig) data;
            int effectId = config.getEffectId();
            // The enabled state is set at once, before the posted work runs; effect id 0 is
            // treated as stopped and never startable.
            btnStart.setEnabled(effectId != 0);
            // The rest runs later on the handler's thread, so currentConfig is replaced only
            // there.
            mainHander.post(new Runnable() {
                @Override
                public void run() {
                    LightEffectConfig config = (LightEffectConfig) data;
                    if (config == null) {
                        Log.e(TAG, "get null mode config from network");
                        return;
                    }
                    currentConfig = config;
                    // The provider is reloaded from the new config before
                    // updateEffectSelectNetwork maps its effect id to a grid position.
                    effectDataProvider.reloadConfig(currentConfig);
                    if (popupSettingsFragment != null)
                        popupSettingsFragment.updateFragmentByConfig(currentConfig.getEffectId());
                    updateEffectSelectNetwork();
                }
            });
        }

    }


    /**
     * Refreshes the start button, the current-effect button and the option list from
     * currentConfig, so it must run after currentConfig is set.
     */
    private void updateEffectSelectNetwork() {
        Log.i(TAG, "updateEffectSelectNetwork " + currentConfig.getJsonString());
        //更新ui
        if (currentConfig.getOptions() != null) {
            // Caching the incoming options here lets updateLightEffectOptConfigToUI skip an
            // identical option set for the same effect later.
            configOptMaps.put(currentConfig.getOptions().effectId, currentConfig.getOptions());
            btnStart.setActivated(currentConfig.getOptions().status == LightEffectOptConfig.STATUS_START);
        }

        if (currentConfig.getEffectId() == 0) {
            btnStart.setEnabled(false);
        } else btnStart.setEnabled(true);
        // The grid position is looked up in group 0; when there is no grid entry, the effect
        // button and the option list stay as they were.
        int pos = effectDataProvider.mapEffectIdtoPos(currentConfig.getEffectId());
        GridDataProvider.GridData gridData = effectDataProvider.getGridData(0, pos);
        if (gridData != null) {
            btnCurrentEffect.setText(gridData.name);
            btnCurrentEffect.setIcon(gridData.image);

            // For a non-zero effect that arrives without options, a default-constructed
            // LightEffectOptConfig is sent to the device instead of filling the list; otherwise
            // the adapter gets the options, which may be null.
            if (currentConfig.getOptions() == null && currentConfig.getEffectId() != 0) {

                LightEffectOptConfig cfg = new LightEffectOptConfig();
                LightDevice connectedDevice = LightManager.getInstance().getConnectedDevice();
                if (connectedDevice != null)
                    connectedDevice.sendCommand(cfg);
            } else settingsAdapter.setConfig(currentConfig.getOptions());
        }
    }

    /**
     * Applies an option set received from outside, on the handler's thread.
     */
    public void updateLightEffectOptConfigToUI(LightEffectOptConfig config) {
        Log.d(TAG, "getEffectOpt from outside " + (config != null ? config.getJsonString() : null));
        mainHander.post(new Runnable() {
            @Override
            public void run() {
                //如果当前特效没有配置合法，不予更新
                if (currentConfig == null || config == null) {
                    Log.d(TAG, "currentConfig or config null ,return");
                    return;
                }
                // When the current effect has no options yet, the whole cache is dropped so the
                // incoming set is always treated as new.
                if (currentConfig.getOptions() == null && currentConfig.getEffectId() != 0) {
                    configOptMaps.clear();
                }
                //如果opt和当前contextConfig的opt一致，则不刷新界面
                if (configOptMaps.containsKey(config.effectId) && !configOptMaps.get(config.effectId).isChanged(config)
                        && currentConfig.getEffectId() == config.effectId) {
                    Log.i(TAG, "config not change, not refresh");
                    return;
                }
                Log.i(TAG, "refresh opt ui");
                //刷新界面
                configOptMaps.put(config.effectId, config);

                // The new set becomes part of currentConfig, so getCurrentValue and onOptChange
                // work on it.
                currentConfig.setOpt(config);
                settingsAdapter.setConfig(currentConfig.getOptions());
                if (currentConfig.getOptions() != null) {
                    btnStart.setActivated(currentConfig.getOptions().status == LightEffectOptConfig.STATUS_START);
                }

                if (currentConfig.getEffectId() == 0) {
                    btnStart.setEnabled(false);
                } else btnStart.setEnabled(true);

            }
        });

    }

    @Override
    LightModeConfig getCurrentValue() {
        if (currentConfig == null) return null;
        LightEffectOptConfig options = currentConfig.getOptions();
        LightManager mgr = LightManager.getInstance();
        mgr.getConnectedDevice();
        if (options != null) {
            options.intensity = getIntensity();
            options.blackOut = getCurrentBo();
        }
        return currentConfig;
    }


    @Override
    public void onEffectSelect(int effectId) {
        // Assumes currentConfig is non-null, which the guard on the picker button provides.
        Log.i(TAG, "onEffectSelect " + effectId + " currentId " + currentConfig.getEffectId());
        // The drawer is closed even when the same effect is picked again.
        mainHander.post(new Runnable() {
            @Override
            public void run() {
                activityCloseDrawer(popupSettingsFragment);
            }
        });
        if (currentConfig.getEffectId() == effectId) return;
        LightManager mgr = LightManager.getInstance();
        LightDevice connectedDevice = mgr.getConnectedDevice();
        //新建当前特效配置，使用当前亮度和Bo
        LightEffectOptConfig cfg = new LightEffectOptConfig();
        cfg.intensity = getIntensity();
        cfg.blackOut = getCurrentBo();
        cfg.effectId = effectId;
        // Choosing effect 0 stops playback and disables the start button; any other effect is sent
        // with start status and the button shown active.
        if (effectId == 0) {
            btnStart.setActivated(false);
            btnStart.setEnabled(false);
            cfg.status = LightEffectOptConfig.STATUS_STOP;
        } else {
            btnStart.setEnabled(true);
            btnStart.setActivated(true);
            cfg.status = LightEffectOptConfig.STATUS_START;
        }
        if (connectedDevice != null) {
            connectedDevice.sendCommand(cfg);
        }
        //从历史opt记录中加载当前配置
        LightEffectOptConfig optConfig = configOptMaps.get(effectId);
        Log.i(TAG, "onEffectSelect current optConfig: " + optConfig);

        // With no cached set for this id, the adapter receives null.
        settingsAdapter.setConfig(optConfig);

        int pos = effectDataProvider.mapEffectIdtoPos(effectId);
        GridDataProvider.GridData gridData = effectDataProvider.getGridData(0, pos);
        if (gridData != null) {
            btnCurrentEffect.setText(gridData.name);
            btnCurrentEffect.setIcon(gridData.image);
            //最后统一下发参数
            cfg = new LightEffectOptConfig();
            if (connectedDevice != null)
                connectedDevice.sendCommand(cfg);

        }
    }


    @Override
    public void onOptChange(LightEffectOptConfig.Opt opt) {
        LightManager mgr = LightManager.getInstance();
        LightDevice connectedDevice = mgr.getConnectedDevice();
        if (opt != null) Log.i(TAG, "onOptChange " + opt.getDisplayString());
        if (connectedDevice != null) {
            LightEffectOptConfig options = currentConfig.getOptions();

            // The start button's activated state alone decides the play status that is sent.
            int status = btnStart.isActivated() ? LightEffectOptConfig.STATUS_START : LightEffectOptConfig.STATUS_STOP;

            if (options != null) {
                options.status = status;
                options.setOpt(opt);
                Log.d(TAG, "send opt out : " + options.getJsonString());
                // Every option set sent from here carries device address 0xff.
                options.setDeviceAddr((byte) 0xff);
                connectedDevice.sendCommand(options);
            } else {
                Log.e(TAG, " shall not happen,  opt config with effect config.");

            }
        }

    }

    @Override
    void closeDrawer() {
        Log.i(TAG, "closeDrawer");
        // Posted rather than run directly, so the drawer closes on the handler's thread after the
        // current work finishes.
        mainHandler.post(closeDrawerRunnable);
    }


}
