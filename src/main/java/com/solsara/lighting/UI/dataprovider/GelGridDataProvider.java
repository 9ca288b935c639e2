/*
 * Groups the gel dicts parsed by GelXmlParser by their "manufacturer" value and serves one brand
 * at a time as a single-section color grid. initInstance must run before getInstance returns
 * anything, and the constructor builds the brand lists and lookup maps once. setFilterMode and
 * setTempMode change which brand and which color temperature getGridData uses. getPosition,
 * getColorInt and getColor find a gel by its number instead.
 */
package com.solsara.lighting.UI.dataprovider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;

import com.solsara.lighting.UI.utils.ColorUtils;
import com.solsara.lighting.data.config.LightGELConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class GelGridDataProvider extends GridDataProvider {

    static GelGridDataProvider instance;
    private static final String TAG = "GelGridDataUtils";

    GelXmlParser parser;

    /**
     * Maps a brand name to its entries in parse order; each entry is a dict with "name", "number",
     * "cct3200Color" and "cct5600Color".
     */
    HashMap<String, ArrayList<Object>> brandProductArray;
    /**
     * Maps a gel number to the entry's index in its brand list and to the brand name.
     */
    HashMap<Integer, GelPosition> gelMap ;
    /**
     * Brands in order of first appearance; filterProductMode and brandIdx index into it.
     */
    ArrayList<String> brandNames;
    /**
     * Maps a gel number to its entry; a repeated number keeps the last one.
     */
    HashMap<Integer, Object> gelDataMap = new HashMap<>();
    int filterProductMode = FILTER_PRODUCT_0;
    /**
     * Only COLOR_TEMP_3200K selects cct3200Color; any other value selects cct5600Color.
     */
    int filterColorTempMode = COLOR_TEMP_3200K;

    public static int FILTER_PRODUCT_0 = 0;
    public static int FILTER_PRODUCT_1 = 1;
    public static int COLOR_TEMP_3200K = 0;
    public static int COLOR_TEMP_5600K = 1;


    /**
     * brandIdx is set by getPosition, not by the constructor.
     */
    public class GelPosition{
        public int position;
        public int brandIdx;
        public String name;
        public GelPosition(int position, String name) {
            this.position = position;
            this.name = name;
        }
    }

    public static GelGridDataProvider getInstance() {
        return instance;
    }

    public static void initInstance(Context context) {
        instance = new GelGridDataProvider(context);
    }

    @Override
    public int getNumberOfSections() {
        // There is one section, the filtered brand, so section arguments are ignored here and
        // below.
        return 1;
    }

    @Override
    public int getNumberOfDataInSection(int section) {
        return  brandProductArray.get( brandNames.get(filterProductMode)).size();
    }

    @Override
    public String getSectionName(int section) {
        return  brandNames.get(filterProductMode);
    }

    @Override
    public GridData getGridData(int section, int pos) {

        ArrayList<Object> brand = brandProductArray.get(brandNames.get(filterProductMode));
        // Positions past the list end give null instead of throwing.
        if( pos>= brand.size()){
            return null;
        }

        HashMap<String, Object> product = (HashMap<String, Object>) brand.get(pos);
        String name = (String) product.get("name");
        // For a brand starting with R and number "7" the label is "R  007": the prefix already
        // ends in a space and the format adds another.
        String prefix = brandNames.get(filterProductMode).substring(0,1) + " ";
        String number = (String) product.get("number");
        int value = Integer.parseInt(number);
        String subname = String.format("%s %03d", prefix, value);

        HashMap<String, String> color;
        if( filterColorTempMode == COLOR_TEMP_3200K ){
            color = (HashMap<String, String>) product.get("cct3200Color");
        }else{
            color = (HashMap<String, String>) product.get("cct5600Color");
        }

        // Each channel is a fraction string scaled to 0..255 and truncated, so "0.5" gives 127.
        int col = ColorUtils.wrapColorInt( new int[]{
                (int) (255.0 * Float.valueOf(color.get("red"))),
                (int) (255.0 * Float.valueOf(color.get("green"))),
                (int) (255.0 * Float.valueOf(color.get("blue"))),
        });

        // Both gradient stops share one color, so the swatch is flat.
        GradientDrawable drawable =  new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {col,col});
        return new GridData(subname, name, drawable, value);
    }


    private GelGridDataProvider(Context context){
        parser = GelXmlParser.getInstance(context);
        initFromParserData();

        Log.i(TAG, "GelGridDataUtils");
    }

    void initFromParserData(){
        // Needs the parse to have succeeded; a null list makes the loop throw.
        ArrayList<Object> data = parser.getGelData();
        gelMap = new HashMap<>();
        brandProductArray = new HashMap<>();
        brandNames = new ArrayList<>();
        for( HashMap<String, Object> products : (ArrayList<HashMap<String, Object>>)(Object)data ){
            String brand = (String) products.get("manufacturer");
            // A brand's first entry creates its list and fixes its place in brandNames.
            if( !brandProductArray.containsKey(brand)){
                ArrayList<Object> list = new ArrayList<>();
                brandProductArray.put(brand, list);
                brandNames.add( brand );
            }

            // A non-numeric number throws NumberFormatException.
            Integer gelPosition = Integer.valueOf(((String)products.get("number")));
            ArrayList<Object> list = brandProductArray.get(brand);
            list.add(products);
            gelMap.put( gelPosition, new GelPosition(list.size() - 1, brand));
        }

        for( HashMap<String, Object> products : (ArrayList<HashMap<String, Object>>)(Object)data ){
            String snumber = (String) products.get("number");
            int number = Integer.parseInt(snumber);

            gelDataMap.put( number, products );
        }

    }

    public void setTempMode( int mode ){
        filterColorTempMode = mode;
    }

    public void setFilterMode( int mode ){
        filterProductMode = mode;
    }

    /**
     * Sets brandIdx on the stored GelPosition, 0 if its brand is the first in brandNames and
     * otherwise 1, and returns that same object; unknown numbers log and return null.
     */
    public GelPosition getPosition( int gel ){
        if( gelMap.containsKey(gel)){
            GelPosition position = gelMap.get( gel );

            if(position.name.equals(brandNames.get(0))){
                position.brandIdx = 0;
            }else{
                position.brandIdx = 1;
            }



            return position;
        }else{
            Log.e(TAG, "error gel " + gel + " not in definition!");
            return null;
        }
    }

    /**
     * Computes from the number alone: brand 0 subtracts 1 and any other brand subtracts 123, so
     * gel 5 of brand 0 gives 4 and gel 130 of brand 1 gives 7; the parsed maps are not consulted.
     */
    public int getPositionNew(LightGELConfig gelConfig){
        if(gelConfig.getBrand() == 0){
            return (gelConfig.getGel() - 1) ;
        }
        else{
            return (gelConfig.getGel() - 123) ;
        }
    }


    /**
     * The gel must be known to getPosition, whose result is used unchecked; a getCct() of 0 picks
     * cct3200Color and anything else picks cct5600Color, regardless of setTempMode.
     */
    public int getColorInt(LightGELConfig gelConfig){
        GelPosition positionInList = getPosition( gelConfig.getGel() );
        HashMap<String, Object> products = (HashMap<String, Object>) brandProductArray.get(brandNames.get(positionInList.brandIdx)).get(positionInList.position);
        HashMap<String, String> color;
        if( gelConfig.getCct() == 0 ){
            color = (HashMap<String, String>) products.get("cct3200Color");
        }else{
            color = (HashMap<String, String>) products.get("cct5600Color");
        }

        return ColorUtils.wrapColorInt( new int[]{
                (int) (255.0 * Float.valueOf(color.get("red"))),
                (int) (255.0 * Float.valueOf(color.get("green"))),
                (int) (255.0 * Float.valueOf(color.get("blue"))),
        });
    }
    /**
     * Same lookup as getColorInt, returned as the flat swatch that getGridData builds.
     */
    public Drawable getColor(LightGELConfig gelConfig){
        GelPosition positionInList = getPosition( gelConfig.getGel() );
        HashMap<String, Object> products = (HashMap<String, Object>) brandProductArray.get(brandNames.get(positionInList.brandIdx)).get(positionInList.position);
        HashMap<String, String> color;
        if( gelConfig.getCct() == 0 ){
            color = (HashMap<String, String>) products.get("cct3200Color");
        }else{
            color = (HashMap<String, String>) products.get("cct5600Color");
        }

        int col = ColorUtils.wrapColorInt( new int[]{
                (int) (255.0 * Float.valueOf(color.get("red"))),
                (int) (255.0 * Float.valueOf(color.get("green"))),
                (int) (255.0 * Float.valueOf(color.get("blue"))),
        });

        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {col,col});
    }
}
