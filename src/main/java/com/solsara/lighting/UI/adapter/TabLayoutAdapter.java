/*
 * Supplies the control-mode pages for a ViewPager. The pager's pages are chosen by the array of
 * mode names in currentModes. One fragment per mode is created up front and kept in a map keyed by
 * mode name. getItem looks a fragment up by the mode name at the requested position and attaches
 * the shared mode-change listener. setModes swaps the mode array, and because every item reports
 * POSITION_NONE the pager rebuilds its pages from the new order.
 */
package com.solsara.lighting.UI.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.solsara.lighting.UI.fragment.BaseControlFragment;
import com.solsara.lighting.UI.fragment.TabCCTFragment;
import com.solsara.lighting.UI.fragment.TabEffectFragment;
import com.solsara.lighting.UI.fragment.TabGelFragment;
import com.solsara.lighting.UI.fragment.TabHSIFragment;
import com.solsara.lighting.UI.fragment.TabHostFragment;
import com.solsara.lighting.UI.fragment.TabRGBWFragment;
import com.solsara.lighting.UI.fragment.TabSourceFragment;
import com.solsara.lighting.UI.fragment.TabxyYFragment;

import java.util.HashMap;

public class TabLayoutAdapter extends FragmentStatePagerAdapter {
    Context mContext;
    HashMap<String , Fragment> fragmentTagHashMap;;
    int mTotalTabs;
    BaseControlFragment.LightUiModeChangeListener listener;
    /**
     * Default tab order read from DEFAULT_TAB_MODES on a newly created TabHostFragment.
     */
    String[] currentModes = TabHostFragment.newInstance().DEFAULT_TAB_MODES;

    public TabLayoutAdapter(Context context, FragmentManager fm, int totalTabs , BaseControlFragment.LightUiModeChangeListener listener) {
        // With this behavior only the current page's fragment is resumed; the other pages are held
        // at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mContext = context;
        mTotalTabs = totalTabs;
        this.listener = listener;
        initFragments();

    }
    /**
     * Each key here is a mode name that may appear in currentModes, and each fragment instance is
     * reused for that mode.
     */
    public void initFragments(){
        fragmentTagHashMap  = new HashMap<>();
        fragmentTagHashMap.put("CCT",new TabCCTFragment());
        fragmentTagHashMap.put("Effect",new TabEffectFragment());
        fragmentTagHashMap.put("HSI",new TabHSIFragment());
        fragmentTagHashMap.put("xyY",new TabxyYFragment());
        fragmentTagHashMap.put("Gel",new TabGelFragment());
        fragmentTagHashMap.put("Source Matching",new TabSourceFragment());
        fragmentTagHashMap.put("RGBW",new TabRGBWFragment());
    }

    /**
     * Replaces the tab list and triggers a rebuild of all pages in the new order.
     */
    public void setModes(String[] modes){
        currentModes = modes;
        notifyDataSetChanged();
    }

    public String[] getCurrentModes(){
        return currentModes;
    }

    @Override
    public Fragment getItem(int position) {
        // make it safe
        if (position >= currentModes.length){
            position = 0;
        }
        // A position past the end falls back to the first mode; each mode string must match a key
        // above, and the stored fragment is cast to BaseControlFragment before the listener is
        // attached.
        BaseControlFragment fg = (BaseControlFragment) fragmentTagHashMap.get(currentModes[position]);
        fg.setUiLightModeChangeListener(listener);
        return fg;
    }

    @Override
    public int getCount() {
        // Count follows the current mode array, not the totalTabs constructor value.
        return currentModes.length;
    }

    public Fragment getFragmentByTag(String tag){
        return fragmentTagHashMap.get(tag);
    }

    // always report items as changed so pages are rebuilt on notifyDataSetChanged
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
