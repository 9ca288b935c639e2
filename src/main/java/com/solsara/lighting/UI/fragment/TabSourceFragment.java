/*
 * Shows a grid of light sources under four category tabs and keeps the tab selection, the grid
 * scroll and the adapter's selected source in step. The grid is filled from the provider returned
 * by SourceMatchingDataProvider.getInstance(), and clicks come back through onItemClick. Choosing
 * a tab scrolls to that category's header position. A grid click or an incoming config selects the
 * matching tab without that jump and scrolls only when the chosen item is off screen. The last
 * applied config sits in a static field so a newly created view can restore it, and
 * getCurrentValue turns the slider intensity plus the adapter's selection into a
 * LightSourceMatchingConfig.
 */
package com.solsara.lighting.UI.fragment;

import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.adapter.ImageGridAdpater;
import com.solsara.lighting.UI.dataprovider.SourceMatchingDataProvider;
import com.solsara.lighting.UI.utils.UiUtils;
import com.solsara.lighting.UI.view.GridSpacingItemDecoration;
import com.solsara.lighting.data.config.LightModeConfig;
import com.solsara.lighting.data.config.LightSourceMatchingConfig;

public class TabSourceFragment extends BaseControlFragment implements ImageGridAdpater.ItemClickInterface {

    private final String TAG="TabSourceFragment";

    TabLayout tabLayout;
    RecyclerView sourceGrids;
    ImageGridAdpater sourceAdapter;
    SourceMatchingDataProvider data;
    GridLayoutManager gridLayoutManager;
    /**
     * Holds the config most recently built by getCurrentValue; each call that finds a selection
     * replaces it.
     */
    LightModeConfig clickConfig;


    /**
     * Static, so it outlives any one fragment view and is shared by all instances; it stays null
     * until updateValueToUI receives a LightSourceMatchingConfig.
     */
    static LightSourceMatchingConfig currentConfig;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View tabView = inflater.inflate(R.layout.fragment_tab_source, container, false);

        sourceGrids = tabView.findViewById(R.id.sourceGrid);
        data = SourceMatchingDataProvider.getInstance();
        sourceAdapter = new ImageGridAdpater(getContext(),data,this);
        sourceGrids.setAdapter(sourceAdapter);
        gridLayoutManager  = new GridLayoutManager(getContext(),3);

        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            // view type 0 spans the whole row (3 columns), every other item one column
            public int getSpanSize(int position) {
               int type = sourceAdapter.getItemViewType(position);
               return (type!=0) ? 1 :3;
            }
        });

        sourceGrids.addItemDecoration(new GridSpacingItemDecoration(15,true));
        sourceGrids.setLayoutManager(gridLayoutManager);

        setUpIntensitySlider(tabView);

        tabLayout = tabView.findViewById(R.id.tab_source_cagetory);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.SourceMatching_Category_Incandescent));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.SourceMatching_Category_Fluorescent));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.SourceMatching_Category_Discharge));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.SourceMatching_Category_Other));

        UiUtils.disableLongClick(tabLayout);

        tabLayout.addOnTabSelectedListener(cateSelectListener);


        Log.i(TAG, "onCreateView Complete");
        // Runs last because updateValueToUI needs the adapter, the layout manager and the tabs
        // with their listener already set up.
        if(currentConfig!=null) {
            updateValueToUI( currentConfig);
        }

        return tabView;
    }

    TabLayout.OnTabSelectedListener cateSelectListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {

            // Tab positions follow the addTab order above, so position 0 to 3 is used directly as
            // the adapter's section index.
            int category = tabLayout.getSelectedTabPosition();
            int headPosition = sourceAdapter.getHeaderPosForSection(category);
            // Puts the header 10 pixels below the top edge rather than hard against it.
            gridLayoutManager.scrollToPositionWithOffset(headPosition,10);

        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };


    @Override
    public void onItemClick(int category, int index) {

        Log.i(TAG, "On click "+category+" "+index);

        // Detach the listener while selecting the tab in code, so onTabSelected does not jump to
        // the category header instead of the visibility check below.
        tabLayout.removeOnTabSelectedListener(cateSelectListener);
        tabLayout.selectTab(tabLayout.getTabAt(category));
        tabLayout.addOnTabSelectedListener(cateSelectListener);
        notifyUiValueChange();

        // findFirst/LastVisibleItemPosition return -1 when nothing is laid out, so the range test
        // only passes in that case if selected is also -1. For example, with items 4 to 12 on
        // screen, selection 15 scrolls it to 20 pixels from the top.
        int selected = sourceAdapter.getSelectedPos();
        if(selected >=gridLayoutManager.findFirstVisibleItemPosition() && selected<=gridLayoutManager.findLastVisibleItemPosition()){
            //item already visible
        }
        else{
            gridLayoutManager.scrollToPositionWithOffset(sourceAdapter.getSelectedPos(),20);
        }

        // Redraws every cell so the old and new selection highlights both update.
        sourceAdapter.notifyDataSetChanged();
    }

    @Override
    void closeDrawer() {

    }
    @Override
    void updateValueToUI(LightModeConfig cfg) {

        if(cfg instanceof LightSourceMatchingConfig){

            LightSourceMatchingConfig lc = (LightSourceMatchingConfig) cfg;

            // Must be read before setSelectedSource below, because getCurrentValue builds its
            // result from the adapter's current selection. If it were read afterwards, old and new
            // would always match.
            LightSourceMatchingConfig oldCfg = (LightSourceMatchingConfig) getCurrentValue();

            currentConfig = lc;

            sourceAdapter.setSelectedSource(lc.getCategory(),lc.getSrc());

            // For example, an old config of category 1, source 3 and a new one of 1, 3 skips the
            // tab change and scroll and only redraws.
            if( (oldCfg==null) || lc.getCategory() != oldCfg.getCategory() ||  oldCfg.getSrc() != lc.getSrc()){

                tabLayout.removeOnTabSelectedListener(cateSelectListener);
                tabLayout.selectTab(tabLayout.getTabAt(lc.getCategory()));
                tabLayout.addOnTabSelectedListener(cateSelectListener);

                 int selected = sourceAdapter.getSelectedPos();
                if(selected >=gridLayoutManager.findFirstVisibleItemPosition() && selected<=gridLayoutManager.findLastVisibleItemPosition()){
                    //item already visible
                }
                else{
                    gridLayoutManager.scrollToPositionWithOffset(sourceAdapter.getSelectedPos(),20);
                }
            }
            sourceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    LightModeConfig getCurrentValue() {

        float intensity = getIntensity();

        // The adapter is only created in onCreateView, so calls made before the view exists return
        // null.
        if(sourceAdapter==null)
            return null;

        Pair<Integer,Integer> source = sourceAdapter.getSelectedSource();

        if(source!=null) {
            // Pair.first is the category and Pair.second the source, in the same order
            // setSelectedSource takes them.
            clickConfig = new LightSourceMatchingConfig(intensity, source.first, source.second);
            return clickConfig;
        }
        else{
            Log.e(TAG, " current null");
        }

        return  null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // -1 means nothing is selected; otherwise the selected item is brought back into view each
        // time the fragment resumes.
        if(sourceAdapter.getSelectedPos()!=-1){
            gridLayoutManager.scrollToPositionWithOffset(sourceAdapter.getSelectedPos(),20);
        }
        Log.i(TAG, "onResume");
    }
}
