/*
 * Holds tables indexed by effect ID, 0 through 25, that give each effect a fixed name, a string
 * resource and a drawable resource. It also turns a LightEffectConfig's effect list into the items
 * of a grid that has only one list. initInstance creates the shared instance, and getInstance
 * returns it; getInstance gives null until initInstance has run. reloadConfig rebuilds the item
 * list and the ID-to-position map, and getGridData and mapEffectIdtoPos answer from those two, so
 * they find nothing until reloadConfig runs. Each image is decoded from resources on every request
 * and is padded before being wrapped as a drawable.
 */
package com.solsara.lighting.UI.dataprovider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.solsara.lighting.R;
import com.solsara.lighting.UI.utils.UiUtils;
import com.solsara.lighting.data.config.LightEffectConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class EffectDataProvider extends GridDataProvider {
    private static final String TAG = "EffectDataProvider";

    public static final int EFFECT_ID_NONE = 0;
    public static final int EFFECT_ID_CANDLE = 1;
    public static final int EFFECT_ID_CLOUD_PASSING = 2;
    public static final int EFFECT_ID_CLUB_LIGHT = 3;
    public static final int EFFECT_ID_COP_CAR = 4;
    public static final int EFFECT_ID_EXPLOSION = 5;
    public static final int EFFECT_ID_FIRE = 6;
    public static final int EFFECT_ID_FIREWORKS = 7;
    public static final int EFFECT_ID_FLUORESCENT = 8;
    public static final int EFFECT_ID_LIGHTNING = 9;
    public static final int EFFECT_ID_PAPARAZZI = 10;
    public static final int EFFECT_ID_PARTY = 11;
    public static final int EFFECT_ID_PULSING = 12;
    public static final int EFFECT_ID_STROBE = 13;
    public static final int EFFECT_ID_TELEVISION = 14;
    public static final int EFFECT_ID_WELDING = 15;
    public static final int EFFECT_ID_PROCESS = 16;
    public static final int EFFECT_ID_FADE_IN_OUT = 17;
    public static final int EFFECT_ID_ZONE_RANDOM = 18;
    public static final int EFFECT_ID_ROLLING = 19;
    public static final int EFFECT_ID_COLOR_CHASE = 20;
    public static final int EFFECT_ID_COLOR_FADE = 21;
    public static final int EFFECT_ID_COLOR_CYCLE = 22;
    public static final int EFFECT_ID_COLOR_GRADIENT = 23;
    public static final int EFFECT_ID_COLOR_ROLLING = 24;
    public static final int EFFECT_ID_PIXEL_DEMO = 25;

    /**
     * One past the highest ID, 25, and equal to the length of each ID-indexed table in this class.
     */
    public static final int EFFECT_ID_MAX = 26;

    /**
     * Slot 0 of Effect_ID_Strings holds this null, so looking up EFFECT_ID_NONE there gives null
     * rather than a name.
     */
    public static final String EFFECT_STRING_NONE = null;
    public static final String EFFECT_STRING_CANDLE = "Candle";
    public static final String EFFECT_STRING_CLOUD_PASSING = "Cloud Passing";
    public static final String EFFECT_STRING_CLUB_LIGHTS = "Club Light";
    public static final String EFFECT_STRING_COP_CAR = "Cop Car";
    public static final String EFFECT_STRING_EXPLOSION = "Explosion";
    public static final String EFFECT_STRING_FIRE = "Fire";
    public static final String EFFECT_STRING_FIREWORKS = "Fireworks";
    public static final String EFFECT_STRING_FLUORESCENT_FLICKER = "Fluorescent Flicker";
    public static final String EFFECT_STRING_LIGHTNING = "Lightning";
    public static final String EFFECT_STRING_PARTY_EFFECT = "Party";
    public static final String EFFECT_STRING_PAPARAZZI = "Paparazzi";
    public static final String EFFECT_STRING_PULSING = "Pulsing";
    public static final String EFFECT_STRING_STROBE = "Strobe";
    public static final String EFFECT_STRING_TELEVISION = "Television";
    public static final String EFFECT_STRING_WELDING = "Welding";
    public static final String EFFECT_STRING_PROCESS = "Process";
    public static final String EFFECT_STRING_FADEINOUT = "Fade In/Out";
    public static final String EFFECT_STRING_COLOR_RANDOM  = "Color Random";
    public static final String EFFECT_STRING_ROLLING = "Rolling";
    public static final String EFFECT_STRING_COLOR_CHASE = "Color Chase";
    public static final String EFFECT_STRING_COLOR_FADE = "Color Fade";
    public static final String EFFECT_STRING_COLOR_CYCLE = "Color Cycle";
    public static final String EFFECT_STRING_COLOR_GRADIENT = "Color Gradient";
    public static final String EFFECT_STRING_BICOLOR_ROLLING = "Bicolor Rolling";
    public static final String EFFECT_STRING_PIXEL_DEMO = "Pixel Demo";
    //must sorted
    public static String[] Effect_ID_Strings = {
            EFFECT_STRING_NONE,
            EFFECT_STRING_CANDLE,
            EFFECT_STRING_CLOUD_PASSING,
            EFFECT_STRING_CLUB_LIGHTS,
            EFFECT_STRING_COP_CAR,
            EFFECT_STRING_EXPLOSION,
            EFFECT_STRING_FIRE,
            EFFECT_STRING_FIREWORKS,
            EFFECT_STRING_FLUORESCENT_FLICKER,
            EFFECT_STRING_LIGHTNING,
            EFFECT_STRING_PAPARAZZI,
            EFFECT_STRING_PARTY_EFFECT,
            EFFECT_STRING_PULSING,
            EFFECT_STRING_STROBE,
            EFFECT_STRING_TELEVISION,
            EFFECT_STRING_WELDING,
            EFFECT_STRING_PROCESS,
            EFFECT_STRING_FADEINOUT,
            EFFECT_STRING_COLOR_RANDOM,
            EFFECT_STRING_ROLLING,
            EFFECT_STRING_COLOR_CHASE,
            EFFECT_STRING_COLOR_FADE,
            EFFECT_STRING_COLOR_CYCLE,
            EFFECT_STRING_COLOR_GRADIENT,
            EFFECT_STRING_BICOLOR_ROLLING,
            EFFECT_STRING_PIXEL_DEMO
    };
    /**
     * String resource for each effect, indexed by effect ID. The order must match the EFFECT_ID
     * constants, because reloadConfig, getName and getGridData index this table directly with an
     * ID. An ID outside 0..25 throws ArrayIndexOutOfBoundsException.
     */
    static int[] EffectString = {
            R.string.Effect_None,
            R.string.Effect_Candle,
            R.string.Effect_Cloud_Passing,
            R.string.Effect_Club_Light,
            R.string.Effect_Cop_Car,
            R.string.Effect_Explosion,
            R.string.Effect_Fire,
            R.string.Effect_Fireworks,
            R.string.Effect_Fluorescent_Flicker,
            R.string.Effect_Lightning,
            R.string.Effect_Paparazzi,
            R.string.Effect_Party,
            R.string.Effect_Pulsing,
            R.string.Effect_Strobe,
            R.string.Effect_Television,
            R.string.Effect_Welding,
            R.string.Effect_Process,
            R.string.Effect_Fadeinout,
            R.string.Effect_Color_Random,
            R.string.Effect_Rolling,
            R.string.Effect_Color_Chase,
            R.string.Effect_Color_Fade,
            R.string.Effect_Color_Cycle,
            R.string.Effect_Color_Gradient,
            R.string.Effect_Color_Rolling,
            R.string.Effect_Pixel_Demo
    };

    /**
     * The shared instance, which is replaced on every initInstance call.
     */
    static EffectDataProvider provider;

    /**
     * One grid item: the effect ID, its localized name (resolved when the config is loaded) and
     * its drawable resource ID.
     */
    class EffectData {
        int effect;
        String name;
        int drawable;
        EffectData(int effect, String name, int drawable) {
            this.effect = effect;
            this.name = name;
            this.drawable = drawable;
        }
    }
    /**
     * Items in the order the config lists them; an item's index in this list is its grid position.
     */
    ArrayList<EffectData> effectData;

    /**
     * Drawable resource for each effect, indexed by effect ID in the same order as EffectString.
     */
    int EffectImg[] = {
            R.drawable.effect_none,
            R.drawable.effect_candle,
            R.drawable.effect_cloud_passing,
            R.drawable.effect_club_light,
            R.drawable.effect_cop_car,
            R.drawable.effect_explosion,
            R.drawable.effect_fire,
            R.drawable.effect_fireworks,
            R.drawable.effect_fluorescent_flicke,
            R.drawable.effect_lightning,
            R.drawable.effect_paparazzi,
            R.drawable.effect_party,
            R.drawable.effect_pulsing,
            R.drawable.effect_strobe,
            R.drawable.effect_television,
            R.drawable.effect_welding,
            R.drawable.effect_process,
            R.drawable.effect_fade_inout,
            R.drawable.effect_color_random,
            R.drawable.effect_rolling,
            R.drawable.effect_color_chase,
            R.drawable.effect_color_fade,
            R.drawable.effect_color_cycle,
            R.drawable.effect_color_gradient,
            R.drawable.effect_color_rolling,
            R.drawable.effect_color_random
    };

    /**
     * Maps an effect ID to its grid position; reloadConfig clears and refills it together with
     * effectData, so the two stay in step.
     */
    HashMap<Integer, Integer> effectToPositionMap = new HashMap<>();
    Context context;
    private EffectDataProvider(Context context) {
        Log.i(TAG, "EffectDataProvider");
        this.context = context;
        effectData = new ArrayList<>();
    }

    static public EffectDataProvider getInstance() {
        return provider;
    }

    /**
     * Creates a new instance on every call, so whatever an earlier instance had loaded is dropped.
     */
    static public void initInstance(Context context) {
        provider = new EffectDataProvider(context);
    }

    /**
     * Both collections are cleared before the null check, so a config with no effect list leaves
     * an empty grid. Example: pairs with IDs 6, 1 and 13 give positions 0, 1 and 2, and the map
     * 6->0, 1->1, 13->2. A repeated ID adds a second item, and the map keeps that ID's last
     * position.
     */
    public void reloadConfig(LightEffectConfig effectConfig) {
        LightEffectConfig.EffectPair[] pairs = effectConfig.getEffectList();
        effectData.clear();
        effectToPositionMap.clear();
        if(pairs == null) return;
        int i =0;
        for(LightEffectConfig.EffectPair p: pairs) {
            String Name = context.getString(EffectString[p.id]);
            effectData.add(new EffectData(p.id, Name, EffectImg[p.id]));
            effectToPositionMap.put(p.id, i);
            i++;
        }
    }

    /**
     * Returns -1 for an ID that is not in the loaded config: after the example load in
     * reloadConfig, 9 gives -1 and 13 gives 2.
     */
    public int mapEffectIdtoPos(int effect) {
        if(effectToPositionMap.containsKey(effect)) {
            return effectToPositionMap.get(effect);
        }

        return -1;
    }

    /**
     * Reports zero sections; getNumberOfDataInSection and getGridData ignore the section position,
     * so the items form one list.
     */
    @Override
    public int getNumberOfSections() {
        return 0;
    }

    @Override
    public String getSectionName(int sectionPosition) {
        return null;
    }

    @Override
    public int getNumberOfDataInSection(int sectionPosition) {
        //as if only one list
        return effectData.size();
    }

    @Override
    public GridData getGridData(int sectionPos, int pos) {
        // A position outside the loaded list gives null instead of throwing.
        if(pos < 0 || pos >= effectData.size()) return null;
        EffectData data = effectData.get(pos);
        // A new bitmap is decoded on every call, and nothing is cached between calls.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), data.drawable);
        bitmap = UiUtils.newBitmapWithPadding(bitmap  ,1.5f);
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        // The item carries the localized name, the padded drawable and the effect ID; its second
        // argument is null.
        return new GridData(data.name, null, drawable, data.effect);
    }

    /**
     * Resolves the name directly by ID, so it works for any ID from 0 to 25, whether or not the
     * loaded config contains it.
     */
    public String getName(int effectId) {
        return context.getString(EffectString[effectId]);
    }

    /**
     * Applies the same decoding and 1.5f padding as getGridData, but looks the image up by effect
     * ID, not by grid position, so the loaded config plays no part.
     */
    public Drawable getDrawable(int effectId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), EffectImg[effectId]);
        bitmap = UiUtils.newBitmapWithPadding(bitmap  ,1.5f);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * True only for candle, club light and cop car; every other ID gives false.
     */
    public static boolean isRichFeature(int effectId) {
        if(effectId == EffectDataProvider.EFFECT_ID_CANDLE ||
            effectId == EffectDataProvider.EFFECT_ID_CLUB_LIGHT ||
            effectId == EffectDataProvider.EFFECT_ID_COP_CAR ||
            effectId == EFFECT_ID_CANDLE
        ) {
            return true;
        }
        return false;
    }
}
