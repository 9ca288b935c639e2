/*
 * Shows the light configuration currently set in the UI as a header (colour, mode name, intensity,
 * value) above a list of saved favorites, and saves that configuration as a new favorite when the
 * save button is pressed. The header reads the configuration through the callback given to
 * setCallback, rebuilds it from JSON, and selects or creates the matching mode tab, whose tag is
 * also passed to the adapter. onCreateView registers the fragment as a data listener on the
 * connected device; onDataAvailable posts header redraws to mainHandler, and onDestroyView removes
 * the listener. The adapter receives the callback only when the view is created, so a later
 * setCallback reaches the header but not the adapter.
 */
package com.solsara.lighting.UI.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.solsara.lighting.LightApplication;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.adapter.FavoriteAdapterSingle;
import com.solsara.lighting.UI.dataprovider.FavoriteDataProvider;
import com.solsara.lighting.UI.utils.UiUtils;
import com.solsara.lighting.data.LightBaseData;
import com.solsara.lighting.data.LightMode;
import com.solsara.lighting.data.config.LightEffectConfig;
import com.solsara.lighting.data.config.LightModeConfig;

import java.util.HashMap;

public class FavoriteFragment extends Fragment implements  LightDevice.DeviceDataCallback{
    private static final String TAG="FavoriteFragment";
    FavoriteAdapterSingle adapter;
    RecyclerView recyclerView;
    TabLayout tabLayout;
    Context context;
    /**
     * Supplies the configuration currently shown in the UI; it is read on every header refresh and
     * save, so it can be null and each reader checks for that.
     */
    FavoriteAdapterSingle.LightModeUiSettingInterface callback;
    HeaderView headerView;
    LightDevice device;
    GridLayoutManager gridLayoutManager;
    HashMap<Integer, String> headerInfo;
    public static FavoriteFragment newInstance() {

        Bundle args = new Bundle();

        FavoriteFragment fragment = new FavoriteFragment();
        fragment.setArguments(args);
        return fragment;
    }



    public void setCallback(FavoriteAdapterSingle.LightModeUiSettingInterface callback) {
        this.callback = callback;

    }

    /**
     * Rebuilds the tabs, redraws the header and reloads the whole list; until onCreateView has
     * created the header view this does nothing at all.
     */
    public void refreshFirstItem(){

        if (headerView!=null) {
            initTab();
            headerView.refresh();
            adapter.notifyDataSetChanged();
        }
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_favorite,container,false);
        recyclerView=view.findViewById(R.id.recycleview_favorite);
        tabLayout=view.findViewById(R.id.tab_fav);
        headerView = new HeaderView(view);
        adapter=new FavoriteAdapterSingle(getContext());
        // The application context outlives this fragment and is used by initTab to resolve the
        // localized mode names.
        context=getActivity().getApplicationContext();
        adapter.setUiCallback(callback);
        gridLayoutManager = new GridLayoutManager(getContext(),2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // every item, header or not, takes the full row
                switch (adapter.getItemViewType(position)){
                    case 1: return 2;
                    default:return 2;
                }
            }
        });

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);

        // Only the device connected when the view is created is listened to, and that same
        // reference is unregistered in onDestroyView, so a device connected later sends no data
        // updates here.
        device = LightManager.getInstance().getConnectedDevice();
        if (device != null) {
            device.addDeviceDataListener(this);

        }
        dataSource = FavoriteDataProvider.getInstance(getContext());

        // Each tab's tag is a mode string; selecting a tab hands that string to the adapter.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String tag = (String) tab.getTag();
                adapter.setTag(tag);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        Log.i(TAG, "createview complete");
        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshFirstItem calls initTab again, and that second call normally returns at the count
        // check because the tabs were just built.
        initTab();
        refreshFirstItem();
    }

    // data
    FavoriteDataProvider dataSource;





    /**
     * Builds one tab per mode string of the connected device's current mode, tagged with the
     * string and labelled with its localized name. Tabs are compared by count only: with 3
     * existing tabs and 3 modes the old tabs are kept even if their strings differ.
     */
    private void initTab() {
        LightDevice device=LightManager.getInstance().getConnectedDevice();
        if (device!=null && device.getCurrentMode()!=null) {
            String[]modes=device.getCurrentMode().getModes();
            Log.i(TAG, " modes "+modes.length);
            if (tabLayout.getTabCount() == modes.length) return;
            tabLayout.removeAllTabs();

            for (String tag:modes){
                String tab= context.getString(LightMode.getResourceId(tag));
                tabLayout.addTab(tabLayout.newTab().setTag(tag).setText(tab));
            }

        }else {
            Log.e(TAG,"no deivce conneted or no mode.");
        }
    }

    /**
     * Finds the tab whose tag matches the configuration's type string, ignoring case, appends a
     * new tab at the end when none matches, selects it and passes the type string to the adapter.
     * A null configuration leaves the tabs unchanged.
     */
    private void updateTab(LightModeConfig config) {

        if (config == null) return;
        TabLayout.Tab select = null;
        for (int i = 0;i<tabLayout.getTabCount();i++){
            if (((String)tabLayout.getTabAt(i).getTag()).equalsIgnoreCase(config.getTypeString())){
                select = tabLayout.getTabAt(i);
                break;
            }
        }
        if (select == null) {
            String modeString =LightApplication.appContext.getString(LightMode.getResourceId(config.getTypeString()));
            select = tabLayout.newTab().setTag(config.getTypeString()).setText(modeString);
            tabLayout.addTab(select);
        }

        Log.i(TAG, "selectTab "+config.getTypeString());
        tabLayout.selectTab(select);
        adapter.setTag(config.getTypeString());
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (device != null) {
            device.removeDeviceDataListener(this);
        }
    }

    @Override
    public void onDataAvailable(LightBaseData data){
        // The redraw is posted rather than run directly, so the views are touched on the looper
        // thread that constructed the fragment, whatever thread delivers the data.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                headerView.refreshonDataAvailable();
            }
        });
    }
    Handler mainHandler = new Handler();
    /**
     * Binds the header views and the save button. Each path rebuilds the callback's configuration
     * from its JSON, then, for effect configurations, sets the effect list from the connected
     * device's tint and hue support before using it.
     */
    class HeaderView implements View.OnClickListener{
        ImageView ivColor;
        TextView tvMode;
        TextView tvIntensity;
        TextView tvValue;
        AppCompatImageButton btnSave;
        private HeaderView(View view){
            ivColor=view.findViewById(R.id.favorite_header_color);
            tvMode=view.findViewById(R.id.favorite_header_mode_name);
            tvIntensity=view.findViewById(R.id.favorite_header_intensity);
            tvValue=view.findViewById(R.id.favorite_header_value);
            btnSave=view.findViewById(R.id.favorite_save);
            btnSave.setOnClickListener(this);
        }

        /**
         * Saves the current configuration as a favorite, paired with its value string, after
         * selecting its tab so the list shows that mode. It then scrolls to position item count,
         * offset 10 px, the end of the list.
         */
        @Override
        public void onClick(View view) {

            LightModeConfig config = callback.getUiLightModeConfig();

            if (config==null) return;

            config=LightModeConfig.newInstanceFromJson(config.getJson());
            if (config instanceof  LightEffectConfig) {
                LightDevice current = LightManager.getInstance().getConnectedDevice();
                if (current != null) {
                    ((LightEffectConfig)config).setEffectList(current.supportTintAndHueFeature());
                }
            }
            updateTab(config);

            String value = config.getValueString();

            FavoriteDataProvider.FavoriteData data = new FavoriteDataProvider.FavoriteData(value, config);
            dataSource.addData(data);
            gridLayoutManager.scrollToPositionWithOffset(adapter.getItemCount(),10);
        }
        /**
         * Unlike refreshonDataAvailable, this also calls updateTab, so a resume moves the selected
         * tab to the current configuration's mode, while data updates only redraw the header.
         */
        void refresh(){
            if (callback == null) {
                return;
            }
            LightModeConfig config = callback.getUiLightModeConfig();
            if (config == null) {
                return;
            }
                config=LightModeConfig.newInstanceFromJson(config.getJson());
                if (config instanceof  LightEffectConfig) {
                    LightDevice current = LightManager.getInstance().getConnectedDevice();
                    if (current != null) {
                        ((LightEffectConfig)config).setEffectList(current.supportTintAndHueFeature());
                    }
                }
                updateTab(config);

                ivColor.setImageDrawable(UiUtils.getConfigColorDrawable(config));
                String modeName = LightApplication.appContext.getString(LightMode.getResourceId(config.getTypeString()));
                tvMode.setText(modeName);
                // Intensity is a 0..1 fraction scaled to a percentage with one decimal: 0.75
                // becomes "75.0%".
                tvIntensity.setText(String.format("%.1f%%",config.getIntensity()*100));
                tvValue.setText(config.getValueString());
        }
        void refreshonDataAvailable(){
            if (callback == null) {
                return;
            }
            LightModeConfig config = callback.getUiLightModeConfig();
            if (config == null) {
                return;
            }
            config=LightModeConfig.newInstanceFromJson(config.getJson());
            if (config instanceof  LightEffectConfig) {
                LightDevice current = LightManager.getInstance().getConnectedDevice();
                if (current != null) {
                    ((LightEffectConfig)config).setEffectList(current.supportTintAndHueFeature());
                }
            }
            ivColor.setImageDrawable(UiUtils.getConfigColorDrawable(config));
            String modeName = LightApplication.appContext.getString(LightMode.getResourceId(config.getTypeString()));
            tvMode.setText(modeName);
            tvIntensity.setText(String.format("%.1f%%",config.getIntensity()*100));
            tvValue.setText(config.getValueString());
        }

    }
}
