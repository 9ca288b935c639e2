/*
 * Drives the gel tab: a three-column grid of gel swatches from the shared GelGridDataProvider,
 * filtered by a brand tab row and a colour-temperature tab row, plus an intensity slider and a
 * switch for the clear option. User changes to the tabs, the grid or the switch call
 * notifyUiValueChange. getCurrentValue builds a fresh LightGELConfig from the selected tabs and
 * swatch. updateValueToUI works the other way, applying a received config to the widgets while
 * their listeners are detached so the update does not come back as a user change. The received
 * config is kept in a static field and reapplied when the view is recreated.
 */
package com.solsara.lighting.UI.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.adapter.GelImageGridAdpater;
import com.solsara.lighting.UI.dataprovider.GelGridDataProvider;
import com.solsara.lighting.UI.dataprovider.GridDataProvider;
import com.solsara.lighting.UI.utils.UiUtils;
import com.solsara.lighting.UI.view.GridSpacingItemDecoration;
import com.solsara.lighting.data.config.LightGELConfig;
import com.solsara.lighting.data.config.LightModeConfig;

public class TabGelFragment extends BaseControlFragment implements GelImageGridAdpater.ItemClickInterface {

    private static final String TAG = "TabGelFragment";
    RecyclerView gelGrids;
    GridLayoutManager gridLayoutManager;
    TabLayout tabColorTemp, tabProduct;
    GelGridDataProvider gelGridData;
    GelImageGridAdpater gelAdapter;
    SwitchMaterial switchColor;
    TextView txtColor;

    /**
     * A change is reported only once a swatch is selected, but the label flips either way; checked
     * means no colour.
     */
    CompoundButton.OnCheckedChangeListener switchChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (gelAdapter.getSelectedSource() != -1) {
                notifyUiValueChange();
            }

            if (isChecked) {
                txtColor.setText(R.string.no_color);
            } else {
                txtColor.setText(R.string.with_color);
            }
        }
    };

    TabLayout.OnTabSelectedListener colorTabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The tab position is the temperature mode: 0 for 3200K and 1 for 5600K, in the order
            // the tabs are added in onCreateView.
            gelGridData.setTempMode(tabColorTemp.getSelectedTabPosition());
            gelAdapter.notifyDataSetChanged();
            notifyUiValueChange();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };
    Handler mainHandler = new Handler();
    TabLayout.OnTabSelectedListener productTabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Switching brand refilters the grid, resets the selection to the first item and
            // scrolls it into view 20 px from the top.
            int position = tabProduct.getSelectedTabPosition();

            gelGridData.setFilterMode(position);

            gelAdapter.setSelectedPos(0);
            gelAdapter.notifyDataSetChanged();

            Log.i(TAG, "brand select " + position);

            notifyUiValueChange();
            gridLayoutManager.scrollToPositionWithOffset(gelAdapter.getSelectedPos(), 20);

        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };


    public TabGelFragment() {
    }


    /**
     * Static, so the last received gel config survives view recreation and is reapplied in
     * onCreateView.
     */
    static LightGELConfig currentConfig;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_tab_gel, container, false);
        //显示3列的GRID GEL图片，标题项占满一行
        gelGrids = view.findViewById(R.id.gelGrid);
        gridLayoutManager = new GridLayoutManager(getContext(), 3);
        // Items of view type 0 span all 3 columns and other items span 1; for example, a type-0
        // item followed by 4 swatches gives one full row, then a row of 3 and a row of 1. The
        // lookup reads gelAdapter, which is only assigned below, but it runs during layout, after
        // that assignment.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int normalSize = 1;
                int i = gelAdapter.getItemViewType(position);
                if (i == 0) {
                    normalSize = 3;
                }
                return normalSize;
            }
        });
        gelGridData = GelGridDataProvider.getInstance();
        gelAdapter = new GelImageGridAdpater(getContext(), gelGridData, this);
        gelGrids.setAdapter(gelAdapter);
        gelGrids.addItemDecoration(new GridSpacingItemDecoration(15, true));
        gelGrids.setLayoutManager(gridLayoutManager);

        tabColorTemp = view.findViewById(R.id.tab_gel_colortemp);
        // The tabs are added before the listeners are attached, so the automatic selection of the
        // first tab does not trigger notifyUiValueChange.
        tabColorTemp.addTab(tabColorTemp.newTab().setText("3200K"));
        tabColorTemp.addTab(tabColorTemp.newTab().setText("5600K"));
        UiUtils.disableLongClick(tabColorTemp);

        tabProduct = view.findViewById(R.id.tab_gel_product);
        // Brand tab positions 0 and 1 are the values stored as the config's brand.
        tabProduct.addTab(tabProduct.newTab().setText(R.string.rosco));
        tabProduct.addTab(tabProduct.newTab().setText(R.string.lee));
        UiUtils.disableLongClick(tabProduct);
        tabColorTemp.addOnTabSelectedListener(colorTabListener);
        tabProduct.addOnTabSelectedListener(productTabListener);


        setUpIntensitySlider(view);

        switchColor = view.findViewById(R.id.switch_gel_color);
        switchColor.setOnCheckedChangeListener(switchChangeListener);

        txtColor = view.findViewById(R.id.txt_color);

        Log.i(TAG, "onCreateView Complete");
        if (currentConfig != null) updateValueToUI(currentConfig);
        return view;
    }


    @Override
    public void onItemClick(int pos, int source) {
        //通知单位更新值
        notifyUiValueChange();
    }


    @Override
    void closeDrawer() {
        //无处理
    }

    @Override
    void updateValueToUI(LightModeConfig config) {

        // The config is stored even before the view exists; the widgets are updated only once
        // tabColorTemp is set by onCreateView.
        if (config instanceof LightGELConfig) {
            currentConfig = (LightGELConfig) config;
            if (tabColorTemp != null) {
                gelGridData.setFilterMode(currentConfig.getBrand());
                // Listeners are removed around each programmatic tab selection so that applying a
                // received config does not send it back as a change.
                tabProduct.removeOnTabSelectedListener(productTabListener);
                tabProduct.selectTab(tabProduct.getTabAt(currentConfig.getBrand()));
                tabProduct.addOnTabSelectedListener(productTabListener);

                tabColorTemp.removeOnTabSelectedListener(colorTabListener);
                tabColorTemp.selectTab(tabColorTemp.getTabAt(currentConfig.getCct()));
                gelGridData.setTempMode(tabColorTemp.getSelectedTabPosition());
                tabColorTemp.addOnTabSelectedListener(colorTabListener);

                //比较之前的参数
                LightGELConfig curConfig = (LightGELConfig) getCurrentValue();
                // The swatch is reselected only when nothing is selected yet or the gel, clear
                // flag or temperature differ from what the widgets currently produce, and the grid
                // scrolls only if that swatch is outside the visible range.
                if (curConfig == null || curConfig.getGel() != currentConfig.getGel() || curConfig.getClear() != currentConfig.getClear() || curConfig.getCct() != currentConfig.getCct()) {
                    GelGridDataProvider.GelPosition pos = gelGridData.getPosition(currentConfig.getGel());
                    gelAdapter.setSelectedPos(pos.position);


                    if (pos.position < gridLayoutManager.findFirstVisibleItemPosition() || pos.position > gridLayoutManager.findLastVisibleItemPosition()) {
                        gridLayoutManager.scrollToPositionWithOffset(gelAdapter.getSelectedPos(), 20);
                    }
                }
                gelAdapter.notifyDataSetChanged();
                // The switch listener is detached in the same way, so setting the clear flag does
                // not call notifyUiValueChange.
                switchColor.setOnCheckedChangeListener(null);
                switchColor.setChecked(currentConfig.getClear());
                if (currentConfig.getClear()) {
                    txtColor.setText(R.string.no_color);
                } else {
                    txtColor.setText(R.string.with_color);
                }
                switchColor.setOnCheckedChangeListener(switchChangeListener);
            }


        }
    }

    @Override
    LightModeConfig getCurrentValue() {
        // The positions of the two tab rows are stored directly as temperature mode and brand.
        int cctMode = tabColorTemp.getSelectedTabPosition();
        int brand = tabProduct.getSelectedTabPosition();
        float intensity = getIntensity();
        int selectedSource = gelAdapter.getSelectedSource();
        // Returns null while no swatch is selected or the grid has no entry for it; the entry's
        // data field holds the gel source number.
        if (selectedSource >= 0) {
            GridDataProvider.GridData gridData = gelGridData.getGridData(0, selectedSource);
            if (gridData == null) return null;
            int source = (int) gridData.data;
            boolean clear = switchColor.isChecked();
            LightGELConfig config = new LightGELConfig(intensity, cctMode, source, clear, brand);
            return config;
        } else return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (gelAdapter.getSelectedPos() != -1)
            gridLayoutManager.scrollToPositionWithOffset(gelAdapter.getSelectedPos(), 20);
        Log.i(TAG, "onResume");

    }

}
