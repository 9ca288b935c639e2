/*
 * Serves a four-section grid of light-source presets from fixed tables of string and drawable
 * resource ids, one section per category. initInstance builds the provider and keeps the Context
 * used to resolve labels and images; getInstance returns null until then. The constructor puts the
 * four label/image array pairs into sectionInfos in category order. A section number therefore
 * indexes both sectionInfos and SouceMatching_Category, and a position indexes both arrays of a
 * pair. The enums record the same orders and sizes as the arrays.
 */
package com.solsara.lighting.UI.dataprovider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.solsara.lighting.R;
import com.solsara.lighting.data.config.LightSourceMatchingConfig;

import java.util.ArrayList;

public class SourceMatchingDataProvider extends GridDataProvider {

    /**
     * Same order and values as the int constants below.
     */
    enum SourceMatchCategory {
        SouceMatching_Category_Incandescent,
        SouceMatching_Category_Fluorescent,
        SouceMatching_Category_Discharge,
        SouceMatching_Category_Other,
        SouceMatching_Category_count,
    }

    /**
     * Indexes into SouceMatching_Category and sectionInfos. SouceMatching_Category_count is 4, which is
     * the length of both.
     */
    static final int SouceMatching_Category_Incandescent=0;
    static final int SouceMatching_Category_Fluorescent=1;
    static final int SouceMatching_Category_Discharge=2;
    static final int SouceMatching_Category_Other=3;
    static final int SouceMatching_Category_count=4;

    /**
     * Order matches StringSourceMatchingIncan and ImgSourceMatchingIncan, and the Count ordinal, 9,
     * is their length.
     */
    enum SouceMatching_Incand {
        /**
         * Ordinal 0 matches index 0 of both incandescent arrays.
         */
        SouceMatching_Incand_Tungsten_Bulb,
        SouceMatching_Incand_Incandescent,
        SouceMatching_Incand_Halogen,
        SouceMatching_Incand_Antique_Bulb,
        SouceMatching_Incand_Warm_Antique_Bulb,
        SouceMatching_Incand_Christmas_Light,
        SouceMatching_Incand_Night_Light,
        SouceMatching_Incand_Infrared_Heat_Lamp,
        SouceMatching_Incand_Grow_Light,
        SouceMatching_Incand_Count,
    }
    /**
     * The Count ordinal, 9, is the length of StringSourceMatchingFluo and ImgSourceMatchingFluo,
     * whose entries follow this order.
     */
    enum SourceMatching_Fluo {
        SourceMatching_Fluo_CFL_Soft_White,
        SourceMatching_Fluo_CFL_Bright_White,
        SourceMatching_Fluo_CFL_Cool_White,
        SourceMatching_Fluo_CFL_Daylight,
        SourceMatching_Fluo_Cool_White_1,
        SourceMatching_Fluo_Cool_White_2,
        SourceMatching_Fluo_Cool_White_3,
        SourceMatching_Fluo_Warm_White,
        SourceMatching_Fluo_CFL_Blacklight,
        SourceMatching_Fluo_Count,
    }
    /**
     * The Count ordinal, 8, is the length of the discharge string and image arrays, which follow
     * this order.
     */
    enum SourceMatching_Discharge {
        SourceMatching_Discharge_HMI,
        SourceMatching_Discharge_High_Pressure_Sodium,
        SourceMatching_Discharge_Low_Pressure_Sodium,
        SourceMatching_Discharge_Mercury_Vapor,
        SourceMatching_Discharge_Metal_Halide,
        SourceMatching_Discharge_Ceramic,
        SourceMatching_Discharge_Carbon_Arc,
        SourceMatching_Discharge_Xenon,
        SourceMatching_Discharge_Count,
    }

    /**
     * The Count ordinal, 20, is the length of the other-category string and image arrays, which
     * follow this order.
     */
    enum SourceMatching_Other {
        SourceMatching_Other_Candle,
        SourceMatching_Other_Gas_Fire,
        SourceMatching_Other_Sun_Direct,
        SourceMatching_Other_Sun_Overcast,
        SourceMatching_Other_Sun_Blue_Hour,
        SourceMatching_Other_Mobile_Phone,
        SourceMatching_Other_Computer_Monitor,
        SourceMatching_Other_Electroluminescence,
        SourceMatching_Other_Blow_Torch,
        SourceMatching_Other_Road_Flare,
        SourceMatching_Other_Amber_Caution,
        SourceMatching_Other_Green_Traffic_Light,
        SourceMatching_Other_Yellow_Traffic_Light,
        SourceMatching_Other_Red_Traffic_Light,
        SourceMatching_Other_Blue_Glow_Stick,
        SourceMatching_Other_Green_Glow_Stick,
        SourceMatching_Other_Red_Glow_Stick,
        SourceMatching_Other_Yellow_Glow_Stick,
        SourceMatching_Other_Pink_Glow_Stick,
        SourceMatching_Other_Violet_Glow_Stick,
        SourceMatching_Other_Count,
    }

    private static final String TAG = "SourceMatchingDataUtils";

    /**
     * Set by initInstance; each call replaces the previous provider.
     */
    static SourceMatchingDataProvider provider;
    /**
     * Label ids indexed by section number; getNumberOfSections reports their count.
     */
    static int [] SouceMatching_Category = new int[]{
            R.string.SourceMatching_Category_Incandescent,
            R.string.SourceMatching_Category_Fluorescent,
            R.string.SourceMatching_Category_Discharge,
            R.string.SourceMatching_Category_Other,
    };

    /**
     * Labels for section 0; entry i names the source whose picture is entry i of
     * ImgSourceMatchingIncan, since getGridData reads both at the same position.
     */
    static int [] StringSourceMatchingIncan = new int [] {
            R.string.SouceMatching_Incand_Tungsten_Bulb,
            R.string.SouceMatching_Incand_Incandescent,
            R.string.SouceMatching_Incand_Halogen,
            R.string.SouceMatching_Incand_Antique_Bulb,
            R.string.SouceMatching_Incand_Warm_Antique_Bulb,
            R.string.SouceMatching_Incand_Christmas_Light,
            R.string.SouceMatching_Incand_Night_Light,
            R.string.SouceMatching_Incand_Infrared_Heat_Lamp,
            R.string.SouceMatching_Incand_Grow_Light,
    };
    /**
     * An instance field, assigned by the field initializers before the constructor body puts it
     * into sectionInfos.
     */
    int [] ImgSourceMatchingIncan = new int[] {
            R.drawable.incand_tungsten_bulb,
            R.drawable.incand_incandescent,
            R.drawable.incand_halogen,
            R.drawable.incand_antique_bulb,
            R.drawable.incand_warm_antique_bulb,
            R.drawable.incand_christmas_light,
            R.drawable.incand_night_light,
            R.drawable.incand_infrared_heat_lamp,
            R.drawable.incand_grow_light,
    };


    /**
     * Labels for section 1, paired by position with ImgSourceMatchingFluo.
     */
    static int [] StringSourceMatchingFluo = new int [] {
            R.string.SourceMatching_Fluo_CFL_Soft_White,
            R.string.SourceMatching_Fluo_CFL_Bright_White,
            R.string.SourceMatching_Fluo_CFL_Cool_White,
            R.string.SourceMatching_Fluo_CFL_Daylight,
            R.string.SourceMatching_Fluo_Cool_White_1,
            R.string.SourceMatching_Fluo_Cool_White_2,
            R.string.SourceMatching_Fluo_Cool_White_3,
            R.string.SourceMatching_Fluo_Warm_White,
            R.string.SourceMatching_Fluo_CFL_Blacklight,
    };
    /**
     * Like the incandescent images, this is an instance field. It must keep the labels' length,
     * because getNumberOfDataInSection counts labels only and getGridData indexes this array with
     * the same position.
     */
    int [] ImgSourceMatchingFluo = new int[] {
            R.drawable.source_matching_fluo_cfl_s_white,
            R.drawable.source_matching_fluo_cfl_bright_white,
            R.drawable.source_matching_fluo_cfl_cool_white,
            R.drawable.source_matching_fluo_cfl_daylight,
            R.drawable.source_matching_fluo_white_1,
            R.drawable.source_matching_fluo_white_2,
            R.drawable.source_matching_fluo_white3,
            R.drawable.source_matching_fluo_warm_white,
            R.drawable.source_matching_fuo_cfl_blacklight,
    };

    /**
     * Labels for section 2, paired by position with ImgSourceMatchingDischarge.
     */
    static int [] StringSourceMatchingDischarge = new int [] {
            R.string.SourceMatching_Discharge_HMI,
            R.string.SourceMatching_Discharge_High_Pressure_Sodium,
            R.string.SourceMatching_Discharge_Low_Pressure_Sodium,
            R.string.SourceMatching_Discharge_Mercury_Vapor,
            R.string.SourceMatching_Discharge_Metal_Halide,
            R.string.SourceMatching_Discharge_Ceramic,
            R.string.SourceMatching_Discharge_Carbon_Arc,
            R.string.SourceMatching_Discharge_Xenon,
    };

    /**
     * Eight pictures in the order of the discharge labels.
     */
    int [] ImgSourceMatchingDischarge = new int[] {
            R.drawable.source_matching_discharge_hmi,
            R.drawable.source_matching_discharge_high_pressure_sodium,
            R.drawable.source_matching_discharge_low_pressure_sodium,
            R.drawable.source_matching_discharge_mercury_vapor,
            R.drawable.source_matching_discharge_metal_halide,
            R.drawable.source_matching_discharge_ceramic,
            R.drawable.source_matching_discharge_carbonarc,
            R.drawable.source_matching_discharge_xenon,

    };

    /**
     * Labels for section 3, the largest section at 20 entries, paired by position with
     * ImgSourceMatchingOther.
     */
    static int [] StringSourceMatchingOther = new int [] {
            R.string.SourceMatching_Other_Candle,
            R.string.SourceMatching_Other_Gas_Fire,
            R.string.SourceMatching_Other_Sun_Direct,
            R.string.SourceMatching_Other_Sun_Overcast,
            R.string.SourceMatching_Other_Sun_Blue_Hour,
            R.string.SourceMatching_Other_Mobile_Phone,
            R.string.SourceMatching_Other_Computer_Monitor,
            R.string.SourceMatching_Other_Electroluminescence,
            R.string.SourceMatching_Other_Blow_Torch,
            R.string.SourceMatching_Other_Road_Flare,
            R.string.SourceMatching_Other_Amber_Caution,
            R.string.SourceMatching_Other_Green_Traffic_Light,
            R.string.SourceMatching_Other_Yellow_Traffic_Light,
            R.string.SourceMatching_Other_Red_Traffic_Light,
            R.string.SourceMatching_Other_Blue_Glow_Stick,
            R.string.SourceMatching_Other_Green_Glow_Stick,
            R.string.SourceMatching_Other_Red_Glow_Stick,
            R.string.SourceMatching_Other_Yellow_Glow_Stick,
            R.string.SourceMatching_Other_Pink_Glow_Stick,
            R.string.SourceMatching_Other_Violet_Glow_Stick,
    };

    /**
     * Twenty pictures in the order of the other-category labels.
     */
    int [] ImgSourceMatchingOther = new int[] {
            R.drawable.source_matching_other_candle,
            R.drawable.source_matching_other_gas_fire,
            R.drawable.source_matching_other_sun_direct,
            R.drawable.source_matching_other_sun_overcast,
            R.drawable.source_matching_other_sun_blue_hour,
            R.drawable.source_matching_other_mobile_phone,
            R.drawable.source_matching_other_computer_monitor,
            R.drawable.source_matching_other_electroluminescence,
            R.drawable.source_matching_other_blow_torch,
            R.drawable.source_matching_other_road_flare,
            R.drawable.source_matching_other_amber_caution,
            R.drawable.source_matching_other_green_traffic_light,
            R.drawable.source_matching_other_yellow_traffic_light,
            R.drawable.source_matching_other_red_traffic_light,
            R.drawable.source_matching_other_blue_glow_stick,
            R.drawable.source_matching_other_green_glow_stick,
            R.drawable.source_matching_other_red_glow_stick,
            R.drawable.source_matching_other_yellow_glow_stick,
            R.drawable.source_matching_other_pink_glow_stick,
            R.drawable.source_matching_other_violet_glow_stick,

    };

    /**
     * Null until initInstance has run.
     */
    public static SourceMatchingDataProvider getInstance() {
        return provider;
    }

    /**
     * The Context is kept for every later getString and getDrawable call.
     */
    public static void initInstance(Context context) {
        provider = new SourceMatchingDataProvider(context);
    }

    Context context;

    /**
     * Holds one section's label ids and picture ids, aligned by index; stringRes alone sets the
     * section's size.
     */
    static class SectionInfo{
        int [] stringRes;
        int [] drawableRes;

        SectionInfo( int [] stringRes , int [] drawableRes ){
            this.stringRes = stringRes;
            this.drawableRes = drawableRes;
        }

    }

    /**
     * Index 0 is incandescent, 1 fluorescent, 2 discharge and 3 other, the same order as
     * SouceMatching_Category.
     */
    ArrayList<SectionInfo> sectionInfos ;

    private SourceMatchingDataProvider(Context context) {
        Log.i(TAG, "SourceMatchingDataUtils");
        this.context = context;
        // The order of these adds fixes the section numbers; reordering them would pair sections
        // with the wrong names from SouceMatching_Category.
        sectionInfos = new ArrayList<SectionInfo>();
        sectionInfos.add( new SectionInfo(StringSourceMatchingIncan, ImgSourceMatchingIncan));
        sectionInfos.add( new SectionInfo(StringSourceMatchingFluo, ImgSourceMatchingFluo));
        sectionInfos.add( new SectionInfo(StringSourceMatchingDischarge, ImgSourceMatchingDischarge));
        sectionInfos.add( new SectionInfo(StringSourceMatchingOther, ImgSourceMatchingOther));
    }

    /**
     * Four category names give 4.
     */
    @Override
    public int getNumberOfSections() {
        // Counted from the category names, so sectionInfos must have the same number of entries.
        return SouceMatching_Category.length;
    }

    /**
     * Counts labels, so section 0 gives 9, 1 gives 9, 2 gives 8 and 3 gives 20; a section outside
     * 0 to 3 throws IndexOutOfBoundsException.
     */
    @Override
    public int getNumberOfDataInSection( int section ) {
        return sectionInfos.get(section).stringRes.length;
    }

    @Override
    public String getSectionName( int section) {
        // Resolves the category label through the stored Context, so it follows the current
        // locale.
        return context.getString( SouceMatching_Category[section]);
    }

    /**
     * Returns no name and no image: the label goes in des, and the picture's resource id, boxed as
     * an Integer, goes in data. Section 1, position 3 gives the CFL_Daylight label with its
     * picture id.
     */
    @Override
    public GridData getGridData( int section, int pos ) {
        String des = context.getString( sectionInfos.get(section).stringRes[pos]);
        return new GridData(null, des, null, sectionInfos.get(section).drawableRes[pos]);
    }

    /**
     * Uses the config's category as the section and its source index as the position, then unboxes
     * the resource id from data and loads that picture. The result is the source's image, not a
     * computed color.
     */
    public Drawable getColor(LightSourceMatchingConfig srcmatch){
        GridData data = getGridData( srcmatch.getCategory(), srcmatch.getSrc() );
        return context.getDrawable((int)data.data);
    }

    /**
     * Same label lookup as getGridData, without building a GridData.
     */
    public String getName( int category, int srcidx){
        return context.getString( sectionInfos.get(category).stringRes[srcidx]);
    }

}
