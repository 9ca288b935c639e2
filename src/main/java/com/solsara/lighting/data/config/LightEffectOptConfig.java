/*
 * Holds one light-effect setting (effect id, intensity, status, black-out and identify flags) plus
 * an ordered list of Opt parameter entries. It converts the setting both ways between JSON and a
 * Bluetooth byte packet, which is a 5-byte header followed by an effect-specific body.
 * newInstanceFromByteArray decodes each effect's body into Opt entries carrying cur, base, min,
 * max and display text. exportToBLeArray reads those entries back by list position, so both sides
 * must keep the same option order for each effect. Each numeric field is read with a scale and
 * written with that same value as divisor.
 */
package com.solsara.lighting.data.config;

import android.util.Log;

import com.solsara.lighting.R;
import com.solsara.lighting.UI.dataprovider.EffectDataProvider;
import com.solsara.lighting.UI.dataprovider.EffectOptDataProvider;
import com.solsara.lighting.data.LightBaseData;
import com.solsara.lighting.data.LightMode;
import com.solsara.lighting.utils.DataUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An effectId of -1 means no effect is set: getJsonObject and exportToBLeArray then return null,
 * getJsonString returns an empty string and getCommandType picks its other code.
 */
public class LightEffectOptConfig extends LightBaseData
{
    /**
     * Length of the header that exportToBLeArray writes before any option body: mode byte, two
     * intensity bytes, effect id and status.
     */
    private final int     DEFAULT_OPT_HEADER_LEN = 5;

    private static final String TAG = "LightEffectOptConfig";

    /**
     * Named values for the status field, which is copied to and from header byte 4 as is; the byte
     * parser does not check it against these three.
     */
    public static final int STATUS_START = 0;
    public static final int STATUS_PAUSE = 1;
    public static final int STATUS_STOP = 2;
    /**
     * Starts with an empty option list and effectId -1, the marker the export methods check before
     * producing any output.
     */
    public LightEffectOptConfig()
    {
        opts = new ArrayList<>();
        effectId = -1;
    }

    /**
     * When true, exportToBLeArray adds the G/M, Cross, Hue and Saturation fields after each CCT
     * value, and sends the extra choice byte for Fire, Fireworks and Television; the flag is also
     * written to and read from JSON.
     */
    public boolean supportTintAndHue  = false;
    public void setSupportTintAndHue(boolean support)
    {
        this.supportTintAndHue = support;
    }

    /**
     * -1 means unset; ids accepted from bytes lie in 0..26, and the same number goes out as header
     * byte 3.
     */
    public int effectId;
    /**
     * Written through FLOAT_TO_DATA16 into header bytes 1-2 without scaling and read back with
     * scale 1.0.
     */
    public float intensity;
    public int   status;
    public boolean blackOut;
    public boolean identity;
    /**
     * Effect name: the byte parser takes it from Effect_ID_Strings by effect id, and JSON carries
     * it as cfg.opt.id.
     */
    public String effectString;
    /**
     * Order matters: exportToBLeArray reads entries by index, so the list must follow the order
     * newInstanceFromByteArray adds them in for the same effect.
     */
    public ArrayList<Opt>  opts;
    /**
     * ctrl and deviceModel are filled only by the byte parser from byte 0 and are written to
     * neither JSON nor bytes.
     */
    public String ctrl;
    public String deviceModel;
    /**
     * Raw byte 0 as received; exportToBLeArray builds byte 0 afresh and does not reuse it.
     */
    byte personality;
    /**
     * Finds the first stored entry whose key matches opt's key ignoring case, and copies a single
     * attribute: cur if opt carries cur, otherwise value. The put helpers only overwrite
     * attributes the target already has, so copying cur leaves the target's display text as it
     * was. A null opt, or a key with no match, changes nothing.
     */
    public void setOpt(Opt opt)
    {
        if(opt==null) return;
        for(int i=0;i<opts.size();i++)
        {
            // Every stored entry must carry a key, because its getOptAttr result is dereferenced
            // here.
            if(opts.get(i).getOptAttr(Opt.KEY).equalsIgnoreCase(opt.getOptAttr(Opt.KEY)))
            {
                // Range entries built by setDefaultOption hold cur, but choice entries from
                // setSelectionOption do not. This test therefore chooses between a numeric update
                // and a text update.
                if(opt.values.containsKey(Opt.CUR))
                {
                    opts.get(i).putOptAttrInt(Opt.CUR,opt.getOptAttrInt(Opt.CUR));
                }
                else {
                    opts.get(i).putOptAttr(Opt.VALUE, opt.getOptAttr(Opt.VALUE));
                }
                return;
            }
        }
    }
    /**
     * Builds {"cfg": {...}} with the scalar fields and a nested "opt" object that holds
     * effectString as "id" and each Opt's attribute map in list order; newInstance reads these
     * same keys back. A JSONException is only printed, so the caller can get a partly filled
     * object rather than null.
     */
    public  JSONObject getJsonObject()
    {
        // No effect selected: callers get null, which getJsonString turns into an empty string.
        if(this.effectId==-1)
            return null;
        JSONObject jsonObject = new JSONObject();
        JSONObject cfg = new JSONObject();
        try {
            cfg.put("Int",intensity);
            cfg.put("effect",effectId);
            cfg.put("status",status);
            cfg.put("bo",blackOut);
            cfg.put("iden",identity);
            cfg.put("supportTintAndHue",supportTintAndHue);
            JSONArray jOpts = new JSONArray();
            for(int i=0;i<opts.size();i++)
            {
                JSONObject optJs = opts.get(i).getJsonObject();
                jOpts.put(optJs);
            }
            JSONObject js = new JSONObject();
            js.put("id", effectString);
            js.put("opt", jOpts);
            cfg.put("opt", js);
            jsonObject.put("cfg", cfg);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Returns an empty string, not null, when no effect is set.
     */
    @Override
    public String getJsonString()
    {
        JSONObject jsonObject = getJsonObject();
        if(jsonObject==null) return "";
        return jsonObject.toString();
    }

    /**
     * Picks one of two fixed command codes, depending only on whether an effect is set.
     */
    @Override
    public int getCommandType()
    {
        if(this.effectId==-1)
            return 3;
        return -327680;
    }

    /**
     * One effect parameter, stored as a map from short attribute codes to string values; numeric
     * attributes are kept as decimal text and parsed each time they are read.
     */
    public static class Opt
    {
        public static final float RANGE_1 = 1;
        public static final float RANGE_2 = 2;
        public static final float RANGE_6 = 6;
        public static final float RANGE_24 = 24;
        public static final float RANGE_25 = 25;
        public static final float RANGE_30 = 30;
        public static final float RANGE_4 = 4;
        public static final float RANGE_10 = 10;
        public static final float RANGE_14 = 14;
        public static final float RANGE_60 = 60;
        public static final float RANGE_90 = 90;
        public static final float RANGE_120 = 120;
        public static final float RANGE_180 = 180;
        public static final float RANGE_250 = 250;
        public static final float RANGE_300 = 300;
        public static final float RANGE_360 = 360;
        public static final float RANGE_5600 = 5600;
        public static final float RANGE_20000 = 20000;
        public static final float RANGE_100 = 100;
        public static final float RANGE_7500 = 7500;
        /**
         * Attribute keys for the values map: t type, k key name, v display text, n min, m max, s
         * step, b base, q, and cur the integer position.
         */
        public static final String TYPE = "t";
        public static final String KEY = "k";
        public static final String VALUE = "v";
        public static final String MIN = "n";
        public static final String MAX = "m";
        public static final String STEP = "s";
        /**
         * Ready-made attribute strings passed to setDefaultOption as min, max, step and base.
         */
        public static final String VALUE_3200 = "3200";
        public static final String VALUE_5600 = "5600";
        public static final String VALUE_1 = "1";
        public static final String VALUE_0 = "0";
        public static final String VALUE_10 = "10";
        public static final String VALUE_100 = "100";
        public static final String VALUE_1000 = "1000";
        public static final String VALUE_25 = "25";

        /**
         * The text "true", stored under q for every range option built below.
         */
        public static final String VALUE_TRUE = Boolean.toString(true);
        public static final String BASE = "b";
        public static final String READONLY = "ro";
        public static final String Range = "r";
        /**
         * Type values: "r" marks a numeric range option, and "o" marks a choice among a fixed list
         * of strings.
         */
        public static final String VALUE_R = "r";
        public static final String VALUE_OPTIONAL = "o";
        public static final String VALUE__100 ="-100";
        public static final String VALUE_2000 ="2000";
        public static final String VALUE_20000 ="20000";
        /**
         * Integer position of a range option. Dividing it by base gives the real value, so cur 305
         * with base 10 is 30.5.
         */
        public static final String CUR="cur";
        public  static final String Q = "q";
        public static final String VALUE_3600 = "3600";
        public static final String VALUE_60 ="60";
        public static final String VALUE_240 ="240";
        public static final String VALUE_750 ="750";
        public static final String VALUE_250 ="250";
        public static final String VALUE_30 ="30";
        public static final String VALUE_14 ="14";
        public static final String VALUE_3 ="3";
        public static final String VALUE_2 ="2";
        public static final String VALUE_4 ="4";
        public static final String VALUE_20 ="20";
        public static final String VALUE_5 ="5";
        public static final String VALUE_900 ="900";
        public static final String VALUE_400 ="400";
        public static final String VALUE_3000 ="3000";
        public static final String VALUE_600 ="600";
        public static final String VALUE_1800 ="1800";
        public static final String VALUE_1200 ="1200";
        public static final String VALUE_50 ="50";
        /**
         * Package-private so the outer class can fill attributes directly, which new options need
         * because the put helpers refuse keys that are not already present.
         */
        HashMap<String,String> values;
        public Opt()
        {
            values = new HashMap<>();
        }
        /**
         * Returns null for an absent attribute rather than throwing.
         */
        public String getOptAttr(String key)
        {
            if(values.containsKey(key))
            {
                return values.get(key);
            }
            return null;
        }
        /**
         * A missing attribute, or any text other than "true" in any case, reads as false.
         */
        public boolean getOptAttrBoolean(String key)
        {
            if(values.containsKey(key))
            {
                return "true".equalsIgnoreCase(values.get(key));
            }
            return false;
        }
        /**
         * Returns -1 when absent; text that is present but is not a decimal integer makes
         * Integer.valueOf throw NumberFormatException.
         */
        public int getOptAttrInt(String key)
        {
            if(values.containsKey(key))
            {
                return Integer.valueOf(values.get(key));
            }
            return -1;
        }
        /**
         * Only overwrites an attribute that already exists; a key not yet present is silently
         * ignored.
         */
        public void putOptAttrInt(String key,int val)
        {
            if(values.containsKey(key))
                values.put(key,String.valueOf(val));
        }
        /**
         * Same rule as putOptAttrInt: no new attributes are added through this method.
         */
        public void putOptAttr(String key,String val)
        {
            if(values.containsKey(key))
            values.put(key,val);
        }

        /**
         * Every attribute becomes a string property, in the HashMap's iteration order; newInstance
         * rebuilds the map from these properties.
         */
        public JSONObject getJsonObject()
        {
            JSONObject jObject = new JSONObject();
            for(String key:values.keySet())
            {
                try {
                    jObject.put(key,values.get(key));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jObject;
        }

        /**
         * Returns the formatted value text, such as "30.5changes/m", or null when no v attribute
         * is set.
         */
        public String getDisplayString()
        {
            return getOptAttr(VALUE);
        }
    }

    /**
     * Reports whether config differs from this setting. It checks the scalar fields and option
     * count first, then each option by position. Range options differ when cur or value text
     * differ, and choice options compare only value text, ignoring case. Options are paired by
     * index, not by key, so the same options in another order count as changed. config must be
     * non-null.
     */
    public boolean isChanged(LightEffectOptConfig config)
    {
        if(!(this.effectId==config.effectId
        &&this.opts.size()==config.opts.size()
        &&this.intensity==config.intensity
        &&this.status==config.status
        &&this.blackOut==config.blackOut
        &&this.identity==config.identity
        &&this.supportTintAndHue==config.supportTintAndHue))
        {
            Log.i(TAG,"this.effectId "+effectId+" config.effectId "+config.effectId+"or other changed!");
            return true;
        }

        // This local shadows the field: below, opts is config's list and this.opts is this
        // setting's list. The size check above keeps both indexes valid.
        ArrayList<Opt> opts = config.opts;

        for(int k=0;k<this.opts.size();k++)
        {
            // Whether this side has cur decides the test; a missing cur on the other side reads as
            // -1 and so compares as different.
            if(this.opts.get(k).values.containsKey(Opt.CUR))
            {
                if(
                        this.opts.get(k).getOptAttrInt(Opt.CUR)!=opts.get(k).getOptAttrInt(Opt.CUR)
                ||!this.opts.get(k).getOptAttr(Opt.VALUE).equalsIgnoreCase(opts.get(k).getOptAttr(Opt.VALUE)))
                {
                    Log.i(TAG,"cur diff return true ");
                    return true;
                }
            }
            else if(!this.opts.get(k).getOptAttr(Opt.VALUE).equalsIgnoreCase(opts.get(k).getOptAttr(Opt.VALUE)))
            {
                Log.i(TAG,"VALUE diff return true ");
                return true;
            }
        }
        return false;
    }
    /**
     * Maps option key names to Android string resource ids used as labels.
     */
    static HashMap<String,Integer> displayStringMap = new HashMap<>();
    static {
        displayStringMap.put(LightEffectOptConfig.SPEED,R.string.Speed);
        displayStringMap.put(LightEffectOptConfig.CCT,R.string.cct);
        displayStringMap.put(LightEffectOptConfig.OFFSET,R.string.Offset);
        displayStringMap.put(LightEffectOptConfig.COLOR,R.string.Color);
        displayStringMap.put(LightEffectOptConfig.PATTERN,R.string.Pattern);
        displayStringMap.put(LightEffectOptConfig.DECAY,R.string.Decay);
        displayStringMap.put(LightEffectOptConfig.GM,R.string.gm);
        displayStringMap.put(LightEffectOptConfig.CROSS,R.string.Cross);
        displayStringMap.put(LightEffectOptConfig.HUE,R.string.hue);
        displayStringMap.put(LightEffectOptConfig.SATURATION,R.string.Saturation);
        displayStringMap.put(LightEffectOptConfig.FREQUENCY,R.string.Frequency);
        displayStringMap.put(LightEffectOptConfig.FLASHTYPE,R.string.FLASHTYPE);
        displayStringMap.put(LightEffectOptConfig.DURATION,R.string.DURATION);
        displayStringMap.put(LightEffectOptConfig.MININTENSITY,R.string.MININTENSITY);
        displayStringMap.put(LightEffectOptConfig.DIRECTION,R.string.Direction);
        displayStringMap.put(LightEffectOptConfig.FADEININTENSITY,R.string.FADEININTENSITY);
        displayStringMap.put(LightEffectOptConfig.FADEINDURATION,R.string.FADEINDURATION);
        displayStringMap.put(LightEffectOptConfig.HOLDDURATION,R.string.HOLDDURATION);
        displayStringMap.put(LightEffectOptConfig.FADEOUTINTENSITY,R.string.FADEOUTINTENSITY);
        displayStringMap.put(LightEffectOptConfig.FADEOUTDURATION,R.string.FADEOUTDURATION);

    }

    /**
     * key must be one of the names put into displayStringMap above; for any other key, get returns
     * null and intValue throws NullPointerException.
     */
    public static int getDisplayStringResId(String key)
    {
        return displayStringMap.get(key).intValue();
    }

    /**
     * Option key names, stored under the k attribute and matched by setOpt ignoring case; numbered
     * colour keys append " 1" to " 8" to COLOR.
     */
    public static final String SPEED ="Speed";
    public static final String CCT ="CCT";
    public static final String OFFSET ="Offset";
    public static final String COLOR ="Color";
    public static final String PATTERN ="Pattern";
    public static final String DECAY ="Decay";
    public static final String GM ="G/M";
    public static final String CROSS ="Cross";
    public static final String HUE ="Hue";
    public static final String SATURATION ="Saturation";
    public static final String FREQUENCY ="Frequency";
    public static final String FLASHTYPE ="Flash Type";
    public static final String DURATION ="Duration";
    public static final String BACKINTENSITY ="Back Intensity";

    public static final String MININTENSITY ="Min Intensity";
    public static final String DIRECTION ="Direction";
    public static final String FADEININTENSITY ="In Intensity";
    public static final String FADEINDURATION ="In Duration";
    public static final String HOLDDURATION ="Hold Duration";
    public static final String FADEOUTINTENSITY ="Out Intensity";
    public static final String FADEOUTDURATION ="Out Duration";
    public static final String GROUPTOTAL ="Group Total";
    public static final String SIZE ="Size";
    public static final String BINNING ="Binning";
    /**
     * Fixed resource path for reading this setting.
     */
    @Override
    public String getReadHttpPath()
    {
        return "/light/effect";
    }

    /**
     * Parses the JSON shape produced by getJsonObject. cfg.effect and cfg.Int are required, while
     * status, bo, iden and supportTintAndHue are optional and keep their defaults (0 or false)
     * when absent. Every property of each option object is stored as its toString text, so numbers
     * come back as decimal strings. Any JSONException gives null.
     */
    public static LightBaseData newInstance(JSONObject jsonObject)
    {
        try {
            LightEffectOptConfig optConfig = new LightEffectOptConfig();
            JSONObject cfg = (JSONObject)jsonObject.get("cfg");

            // Reading through toString accepts both a number and its quoted form, for example 3 or
            // "3".
            optConfig.effectId = Integer.parseInt(cfg.get("effect").toString());
            optConfig.intensity = Float.parseFloat(cfg.get("Int").toString());
            if(cfg.has("status"))
            {
                optConfig.status = cfg.getInt("status");
            }
            if(cfg.has("bo"))
            {
                optConfig.blackOut = cfg.getBoolean("bo");
            }
            if(cfg.has("iden"))
            {
                optConfig.identity = cfg.getBoolean("iden");
            }
            if(cfg.has("supportTintAndHue"))
            {
                optConfig.supportTintAndHue = cfg.getBoolean("supportTintAndHue");
            }
            // Without cfg.opt the result has no options and effectString stays null.
            if(cfg.has("opt")) {
                JSONObject optJson = (JSONObject) cfg.get("opt");
                optConfig.effectString = optJson.get("id").toString();
                if (optJson.has("opt")) {
                    JSONArray jsonArray = optJson.getJSONArray("opt");
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        Opt opt = new Opt();
                        // Each property is copied straight into values, because putOptAttr would
                        // skip keys that the new Opt does not have yet.
                        JSONObject temp = (JSONObject) jsonArray.get(i);
                        Iterator<String> iterator = temp.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String val = temp.get(key).toString();
                            opt.values.put(key, val);
                        }

                        optConfig.opts.add(opt);
                    }
                }
            }
            return optConfig;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Start of the option body inside a received packet, right after the 5-byte header.
     */
    private static final int DEFAULT_OPT_DATA_OFFSET = 5;
    /**
     * Fills a range option from positional strings: key, type, then min, max and step in cur
     * units, then base, q, cur and display text. For candle speed the call passes min 10, max
     * 1200, step 1 and base 10, so cur 305 means 30.5.
     */
    private static void setDefaultOption(HashMap<String,String> values,String key, String type, String min, String max, String step, String base, String q, String cur, String v)
    {
        values.put(Opt.KEY,key);
        values.put(Opt.TYPE,type);
        values.put(Opt.MIN,min);
        values.put(Opt.MAX,max);
        values.put(Opt.STEP,step);
        values.put(Opt.BASE,base);
        values.put(Opt.Q,q);
        values.put(Opt.CUR,cur);
        values.put(Opt.VALUE,v);
    }

    /**
     * Fills a choice option with only key, type and value text. It has no cur or base, so
     * getIntValue and getFloatValue must not be used on it.
     */
    private static void setSelectionOption(HashMap<String,String> values,String key, String type,String v)
    {
        values.put(Opt.KEY,key);
        values.put(Opt.TYPE,type);
        values.put(Opt.VALUE,v);
    }

    /**
     * Indexes out of range are logged and fall back to the first string, so a bad device byte
     * still yields a listed choice. This includes negative signed bytes, such as 0xFF read as -1.
     * strings must be non-empty.
     */
    private static String getOptString(String[] strings, int index)
    {
        if(index>=0&&index<strings.length)
        {
            return strings[index];
        }
        Log.e(TAG,"Effect option index error "+index);
        return strings[0];
    }

    /**
     * Minimum body length, in bytes after the header, that newInstanceFromByteArray requires
     * before decoding each effect; ids not listed need 0. For example Rolling needs 17, so 22
     * bytes is the shortest packet accepted, and its case reads up to body byte 16.
     */
    private static int getRequiredOptDataLength(int effectId)
    {
        switch (effectId)
        {
            case EffectDataProvider.EFFECT_ID_COP_CAR:
            case EffectDataProvider.EFFECT_ID_EXPLOSION:
            case EffectDataProvider.EFFECT_ID_FIRE:
            case EffectDataProvider.EFFECT_ID_FIREWORKS:
            case EffectDataProvider.EFFECT_ID_STROBE:
            case EffectDataProvider.EFFECT_ID_TELEVISION:
            case EffectDataProvider.EFFECT_ID_ZONE_RANDOM:
            case EffectDataProvider.EFFECT_ID_PIXEL_DEMO:
                return 2;
            case EffectDataProvider.EFFECT_ID_CANDLE:
            case EffectDataProvider.EFFECT_ID_CLOUD_PASSING:
            case EffectDataProvider.EFFECT_ID_CLUB_LIGHT:
            case EffectDataProvider.EFFECT_ID_PAPARAZZI:
                return 3;
            case EffectDataProvider.EFFECT_ID_FLUORESCENT:
            case EffectDataProvider.EFFECT_ID_LIGHTNING:
            case EffectDataProvider.EFFECT_ID_PARTY:
            case EffectDataProvider.EFFECT_ID_PULSING:
            case EffectDataProvider.EFFECT_ID_WELDING:
            case EffectDataProvider.EFFECT_ID_COLOR_CHASE:
                return 4;
            case EffectDataProvider.EFFECT_ID_PROCESS:
                return 5;
            case EffectDataProvider.EFFECT_ID_COLOR_ROLLING:
                return 7;
            case EffectDataProvider.EFFECT_ID_FADE_IN_OUT:
                return 10;
            case EffectDataProvider.EFFECT_ID_COLOR_FADE:
            case EffectDataProvider.EFFECT_ID_COLOR_CYCLE:
            case EffectDataProvider.EFFECT_ID_COLOR_GRADIENT:
                return 12;
            case EffectDataProvider.EFFECT_ID_ROLLING:
                return 17;
            default:
                return 0;
        }
    }

   /**
    * Appends the CCT-related options whose bytes start at body offset offset. A tail of 2 or 3
    * bytes gives one CCT option limited to 3200-5600 K. A tail of 10 or more bytes gives CCT
    * (2000-20000 K), G/M, Cross, Hue and Saturation in the order addCCTtoBuffer writes them back.
    * Any other tail length only logs and adds nothing.
    */
   private static void addCCToption(LightEffectOptConfig optConfig,byte btArray[],int offset)
   {
       Opt opt;
       // For Explosion (offset 2): a 9- or 10-byte packet takes this branch, 17 or more takes the
       // full branch, and 11 to 16 bytes only logs.
       if(btArray.length>=DEFAULT_OPT_DATA_OFFSET+offset+2&&btArray.length<DEFAULT_OPT_DATA_OFFSET+offset+4)
       {
           opt = new Opt();
           // CCT is read as a 16-bit integer and stored with base 1, so cur equals the kelvin
           // value shown.
           short ncct = DataUtils.DATA16_TO_SHORT(btArray, DEFAULT_OPT_DATA_OFFSET+offset);
           setDefaultOption(opt.values,LightEffectOptConfig.CCT,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_3200,
                   LightEffectOptConfig.Opt.VALUE_5600,
                   Opt.VALUE_50,
                   Opt.VALUE_1,
                   Opt.VALUE_TRUE,
                   Integer.toString(ncct),
                   Integer.toString(ncct)+"K"
           );
           optConfig.opts.add(opt);
       }
       else if(btArray.length>=DEFAULT_OPT_DATA_OFFSET+offset+10)
       {
           opt = new Opt();
           short ncct = DataUtils.DATA16_TO_SHORT(btArray, DEFAULT_OPT_DATA_OFFSET+offset);
           setDefaultOption(opt.values,LightEffectOptConfig.CCT,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_2000,
                   LightEffectOptConfig.Opt.VALUE_20000,
                   Opt.VALUE_50,
                   Opt.VALUE_1,
                   Opt.VALUE_TRUE,
                   Integer.toString(ncct),
                   Integer.toString(ncct)+"K"
           );
           optConfig.opts.add(opt);
           opt = new Opt();
           // Read with scale 2 and shifted down by 1, so that min -100 and max 100 in cur units
           // cover -1..1. addCCTtoBuffer undoes this with (1+g)/2: g = 0.25 becomes cur 25 with
           // base 100, and export writes 0.625.
           float gm = DataUtils.DATA16_TO_FLOAT(btArray, DEFAULT_OPT_DATA_OFFSET+offset+2,2.0f);
           gm-=1.0;
           int range = 100;
           setDefaultOption(opt.values,LightEffectOptConfig.GM,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE__100,
                   LightEffectOptConfig.Opt.VALUE_100,
                   LightEffectOptConfig.Opt.VALUE_1,
                    Integer.toString(range),
                   Opt.VALUE_TRUE,
                   Integer.toString(Math.round(gm*range)),
                   String.format("%.2f",gm)
           );
           optConfig.opts.add(opt);
           opt = new Opt();
           // Cross is scaled to a percent and kept with base 1; export divides it by 100 again.
           float cross = DataUtils.DATA16_TO_FLOAT(btArray, DEFAULT_OPT_DATA_OFFSET+offset+4,100.0f);
           setDefaultOption(opt.values,LightEffectOptConfig.CROSS,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_0,
                   LightEffectOptConfig.Opt.VALUE_100,
                   LightEffectOptConfig.Opt.VALUE_1,
                   Opt.VALUE_1,
                   Opt.VALUE_TRUE,
                   Integer.toString(Math.round(cross)),
                   Integer.toString(Math.round(cross))+"%"
           );
           optConfig.opts.add(opt);
           opt = new Opt();
           // Base 10 keeps one decimal place for hue and saturation: hue 123.4 becomes cur 1234,
           // and export sends 123.4/360.
           range = 10;
           float hue = DataUtils.DATA16_TO_FLOAT(btArray, DEFAULT_OPT_DATA_OFFSET+offset+6,360.0f);
           setDefaultOption(opt.values,LightEffectOptConfig.HUE,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_0,
                   LightEffectOptConfig.Opt.VALUE_3600,
                   LightEffectOptConfig.Opt.VALUE_1,
                   Integer.toString(range),
                   Opt.VALUE_TRUE,
                   Integer.toString(Math.round(hue*range)),
                   String.format("%.1f",hue)+"°"
           );
           optConfig.opts.add(opt);
           opt = new Opt();
           // Saturation reuses range 10 as its base, so 45.5% becomes cur 455 within max 1000.
           float sat = DataUtils.DATA16_TO_FLOAT(btArray, DEFAULT_OPT_DATA_OFFSET+offset+8,100.0f);
           setDefaultOption(opt.values,LightEffectOptConfig.SATURATION,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_0,
                   LightEffectOptConfig.Opt.VALUE_1000,
                   LightEffectOptConfig.Opt.VALUE_1,
                   Integer.toString(range),
                   Opt.VALUE_TRUE,
                   Integer.toString(Math.round(sat*range)),
                   String.format("%.1f",sat)+"%"
           );
           optConfig.opts.add(opt);
       }
       else
       {
           Log.e(TAG,"addCCToption input length error "+btArray.length+" offset "+offset);
       }
   }



    /**
     * Decodes a received effect packet. Byte 0 holds mode, black-out and identify bits, bytes 1-2
     * intensity, byte 3 the effect id and byte 4 the status, and an effect-specific body follows.
     * Each case turns body fields into Opt entries in a fixed order that exportToBLeArray relies
     * on. Returns null for null or short input, an id outside 0..26, a header-only packet for any
     * effect but none, or a body shorter than getRequiredOptDataLength allows.
     */
    public static LightBaseData newInstanceFromByteArray(byte[] btArray)
    {
        if(btArray==null||btArray.length<DEFAULT_OPT_DATA_OFFSET)  return null;
        LightEffectOptConfig optConfig = new LightEffectOptConfig();
        optConfig.personality = btArray[0];
        // Both lookups are indexed by fields DataUtils extracts from byte 0, so the arrays must
        // cover every index those getters can return.
        optConfig.ctrl = LightMode.CTRL_STRINGS[DataUtils.getDataCtrl(btArray[0])];
        optConfig.deviceModel = LightMode.MODE_STRINGS[DataUtils.getDataMode(btArray[0])];
        optConfig.blackOut = DataUtils.getDataBlackOut(btArray[0]);
        optConfig.identity = DataUtils.getDataIdentify(btArray[0]);
        // Scale 1.0 matches exportToBLeArray, which writes intensity through FLOAT_TO_DATA16
        // without dividing.
        optConfig.intensity = DataUtils.DATA16_TO_FLOAT(btArray,1,1.0f);
        // btArray[3] is a signed byte, so ids above 127 arrive negative and fail the range check
        // below.
        optConfig.effectId = btArray[3];
        optConfig.status = btArray[4];
        if(!(optConfig.effectId>=0&&optConfig.effectId<=26))
        {
            Log.e(TAG,"into newInstanceFromByteArray error effect id "+optConfig.effectId);
            return null;
        }
        // A header-only packet is valid only for the none effect, which then has no options and no
        // effectString.
        if(btArray.length == 5)
        {
            if(optConfig.effectId==EffectDataProvider.EFFECT_ID_NONE)
            {
                return optConfig;
            }
            return null;
        }

        Opt opt;
        // Ids 0..26 have passed the check above, so Effect_ID_Strings must hold at least 27 names.
        optConfig.effectString = EffectDataProvider.Effect_ID_Strings[optConfig.effectId];
        Log.w(TAG,"into newInstanceFromByteArray  effect id "+optConfig.effectId);
        // Example: Candle needs 3 body bytes, so an 8-byte packet is the shortest accepted for it.
        if(btArray.length<DEFAULT_OPT_DATA_OFFSET+getRequiredOptDataLength(optConfig.effectId))
        {
            Log.e(TAG,"into newInstanceFromByteArray input length error "+btArray.length+" effect id "+optConfig.effectId);
            return null;
        }
        // Each case passes range as the scale to DATA16_TO_FLOAT, and exportToBLeArray divides by
        // the same number. A field read here with 120 must therefore be written with 120.
        float range;
        switch (optConfig.effectId)
        {
            // Candle: speed at body 0-1 stored with base 10 (30.5 changes/m becomes cur 305), then
            // a CCT choice indexed by body byte 2.
            case EffectDataProvider.EFFECT_ID_CANDLE:
                opt = new Opt();
                range = 120;
                float speed = DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET,range);
                setDefaultOption(opt.values,LightEffectOptConfig.SPEED,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_10,
                        LightEffectOptConfig.Opt.VALUE_1200,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_10,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round((speed*10))),
                        String.format("%.1f",speed)+"changes/m"
                );
                optConfig.opts.add(opt);
                opt = new Opt();
                setSelectionOption(opt.values,LightEffectOptConfig.CCT,Opt.VALUE_OPTIONAL,
                        getOptString(EffectOptDataProvider.Effect_Cct_Strings,btArray[DEFAULT_OPT_DATA_OFFSET+2])
                );
                optConfig.opts.add(opt);
                break;
            // Cloud passing: speed at body 0-1 as a percent with one decimal, then body byte 2
            // used directly as the offset with base 1.
            case EffectDataProvider.EFFECT_ID_CLOUD_PASSING:
                opt = new Opt();
                range = 100;
                float fSpeed = DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET,range);
                setDefaultOption(opt.values,LightEffectOptConfig.SPEED,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_0,
                        LightEffectOptConfig.Opt.VALUE_1000,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_10,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fSpeed*10)),
                        String.format("%.1f",fSpeed)+"%"
                );
                optConfig.opts.add(opt);
                opt = new Opt();
                setDefaultOption(opt.values,LightEffectOptConfig.OFFSET,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_0,
                                 Opt.VALUE_50,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_1,
                        Opt.VALUE_TRUE,
                        Integer.toString(btArray[DEFAULT_OPT_DATA_OFFSET+2]),
                        Integer.toString(btArray[DEFAULT_OPT_DATA_OFFSET+2])
                );
                optConfig.opts.add(opt);
                break;
            // Club light: speed with scale 120 as for Candle, and body byte 2 indexes the club
            // colour names.
            case EffectDataProvider.EFFECT_ID_CLUB_LIGHT:
                opt = new Opt();
                range = 120;
                float fClubSpeed = DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET,range);
                setDefaultOption(opt.values,LightEffectOptConfig.SPEED,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_10,
                        LightEffectOptConfig.Opt.VALUE_1200,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_10,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fClubSpeed*10)),
                        String.format("%.1f",fClubSpeed)+"changes/m"
                );
                optConfig.opts.add(opt);
                opt = new Opt();
                setSelectionOption(opt.values,LightEffectOptConfig.COLOR,Opt.VALUE_OPTIONAL,
                        getOptString(EffectOptDataProvider.Effect_Club_Color_Strings,btArray[DEFAULT_OPT_DATA_OFFSET+2])
                );
                optConfig.opts.add(opt);
                break;
            // Cop car has no numeric fields: body bytes 0 and 1 index the colour and pattern
            // names, giving two choice options.
            case EffectDataProvider.EFFECT_ID_COP_CAR:
                opt = new Opt();
                setSelectionOption(opt.values,LightEffectOptConfig.COLOR,Opt.VALUE_OPTIONAL,
                        getOptString(EffectOptDataProvider.Effect_CopCar_Color_Strings,btArray[DEFAULT_OPT_DATA_OFFSET])
                );
                optConfig.opts.add(opt);
                opt = new Opt();
                setSelectionOption(opt.values,LightEffectOptConfig.PATTERN,Opt.VALUE_OPTIONAL,
                        getOptString(EffectOptDataProvider.Effect_CopCar_Pattern_Strings,btArray[DEFAULT_OPT_DATA_OFFSET+1])
                );
                optConfig.opts.add(opt);
                break;
            // Explosion: decay at body 0-1 with base 100, so 1.25 s becomes cur 125 within
            // 50..400; the CCT fields follow from body byte 2.
            case EffectDataProvider.EFFECT_ID_EXPLOSION:
                opt = new Opt();
                range = 4;
                float fDecay = DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET,range);
                setDefaultOption(opt.values,LightEffectOptConfig.DECAY,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_50,
                        LightEffectOptConfig.Opt.VALUE_400,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_100,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fDecay*100)),
                        String.format("%.2f",fDecay)+"s"
                );
                optConfig.opts.add(opt);
                addCCToption(optConfig,btArray,2);
                break;
            // Fire: speed at body 0-1 with scale 180. Only two body bytes are required, so the CCT
            // choice from body byte 2 is added only when that byte exists.
            case EffectDataProvider.EFFECT_ID_FIRE:
                opt = new Opt();
                range = 180;
                float fFire =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET,range);
                setDefaultOption(opt.values,LightEffectOptConfig.SPEED,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_10,
                        LightEffectOptConfig.Opt.VALUE_1800,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_10,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fFire*10)),
                        String.format("%.1f",fFire)+"changes/m"
                );
                optConfig.opts.add(opt);
                // A length above 7 means body byte 2 is present.
                if(btArray.length>DEFAULT_OPT_DATA_OFFSET+2)
                {
                    opt = new Opt();
                    setSelectionOption(opt.values,LightEffectOptConfig.CCT,Opt.VALUE_OPTIONAL,
                            getOptString(EffectOptDataProvider.Effect_Cct_Strings,btArray[DEFAULT_OPT_DATA_OFFSET+2])
                    );
                    optConfig.opts.add(opt);
                }

                break;
            // Fireworks: value at body 0-1 with scale 10 and base 10, shown in seconds; a colour
            // choice follows only when body byte 2 exists.
            case EffectDataProvider.EFFECT_ID_FIREWORKS:
                opt = new Opt();
                range = 10;
                float fFireWorks =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET,range);
                setDefaultOption(opt.values,LightEffectOptConfig.SPEED,Opt.VALUE_R,Opt.VALUE_5,
                        LightEffectOptConfig.Opt.VALUE_100,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_10,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fFireWorks*10)),
                        String.format("%.1f",fFireWorks)+"s"
                );
                optConfig.opts.add(opt);
                if(btArray.length>DEFAULT_OPT_DATA_OFFSET+2)
                {
                    opt = new Opt();
                    setSelectionOption(opt.values,LightEffectOptConfig.COLOR,Opt.VALUE_OPTIONAL,
                            getOptString(EffectOptDataProvider.Effect_FireWorks_Color_Strings,btArray[DEFAULT_OPT_DATA_OFFSET+2])
                    );
                    optConfig.opts.add(opt);
                }

                break;
            // Fluorescent: speed (scale 6, base 10), then flicker frequency at body 2-3 (scale 10,
            // rounded to a whole number with base 1), then CCT fields from body byte 4.
            case EffectDataProvider.EFFECT_ID_FLUORESCENT:
                opt = new Opt();
                range = 6;
                float fFluorescent =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET,range);
                setDefaultOption(opt.values,LightEffectOptConfig.SPEED,Opt.VALUE_R,Opt.VALUE_20,
                        LightEffectOptConfig.Opt.VALUE_60,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_10,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fFluorescent*10)),
                        String.format("%.1f",fFluorescent)+"s"
                );
                optConfig.opts.add(opt);
                opt = new Opt();
                range = 10;
                float fFluorescentFreq =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET+2,range);
                setDefaultOption(opt.values,LightEffectOptConfig.FREQUENCY,Opt.VALUE_R,Opt.VALUE_3,
                        Opt.VALUE_10,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_1,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fFluorescentFreq)),
                        Integer.toString(Math.round(fFluorescentFreq))+"flickers/s"
                );
                optConfig.opts.add(opt);
                addCCToption(optConfig,btArray,4);
                break;
            // Lightning: speed (scale 10) and frequency (scale 14) are both rounded to whole
            // numbers with base 1; CCT fields follow from body byte 4.
            case EffectDataProvider.EFFECT_ID_LIGHTNING:
                opt = new Opt();
                range = 10;
                float fLightning =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET,range);
                setDefaultOption(opt.values,LightEffectOptConfig.SPEED,Opt.VALUE_R,Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_10,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_1,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fLightning)),
                        Integer.toString(Math.round(fLightning))+"s"
                );
                optConfig.opts.add(opt);
                opt = new Opt();
                range = 14;
                float fLightningFreq =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET+2,range);
                setDefaultOption(opt.values,LightEffectOptConfig.FREQUENCY,Opt.VALUE_R,Opt.VALUE_2,
                        LightEffectOptConfig.Opt.VALUE_14,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_1,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fLightningFreq)),
                        Integer.toString(Math.round(fLightningFreq))
                );
                optConfig.opts.add(opt);
                addCCToption(optConfig,btArray,4);
                break;
            // Paparazzi puts the flash-type byte at body 0 and the frequency at body 1-2, but adds
            // frequency to opts first. exportToBLeArray mirrors this by writing opt 1 into body
            // byte 0. CCT fields start at body byte 3.
            case EffectDataProvider.EFFECT_ID_PAPARAZZI:
                opt = new Opt();
                range = 120;
                float fPaparazzi =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET+1,range);
                setDefaultOption(opt.values,LightEffectOptConfig.FREQUENCY,Opt.VALUE_R,Opt.VALUE_60,
                        LightEffectOptConfig.Opt.VALUE_1200,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_10,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fPaparazzi*10)),
                        String.format("%.1f",fPaparazzi)+"flashs/m"
                );
                optConfig.opts.add(opt);

                opt = new Opt();
                // fall back to the first flash type when the received index is out of range
                int flashType = 0;
                byte type = btArray[DEFAULT_OPT_DATA_OFFSET];
                // Same as type < length; negative bytes fail the first test and take the fallback.
                if(type>=0&&type+1<=EffectOptDataProvider.EFFECT_FLASH_TYPE_Strings.length)
                {
                    flashType = type;
                }
                else
                {
                    Log.e(TAG,"Effect FlashType error"+type);
                }
                setSelectionOption(opt.values,LightEffectOptConfig.FLASHTYPE,Opt.VALUE_OPTIONAL,
                        EffectOptDataProvider.EFFECT_FLASH_TYPE_Strings[flashType]
                );
                optConfig.opts.add(opt);
                addCCToption(optConfig,btArray,3);
                break;
            // Party: speed (scale 60) and saturation (scale 100), both with base 10 and no CCT
            // fields.
            case EffectDataProvider.EFFECT_ID_PARTY:
                opt = new Opt();
                range = 60;
                float fParty =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET,range);
                setDefaultOption(opt.values,LightEffectOptConfig.SPEED,Opt.VALUE_R,
                        LightEffectOptConfig.Opt.VALUE_10,
                        LightEffectOptConfig.Opt.VALUE_600,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_10,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fParty*10)),
                        String.format("%.1f",fParty)+"s"
                );
                optConfig.opts.add(opt);
                opt = new Opt();
                range = 100;
                float fPartySat =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET+2,range);
                setDefaultOption(opt.values,LightEffectOptConfig.SATURATION,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_0,
                        LightEffectOptConfig.Opt.VALUE_1000,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_10,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fPartySat*10)),
                        String.format("%.1f",fPartySat)+"%"
                );
                optConfig.opts.add(opt);
                break;
            // Pulsing: pulse rate (scale 90, base 10) and pulse duration (scale 4, base 100, so
            // 0.35 s is cur 35), then CCT fields from body byte 4.
            case EffectDataProvider.EFFECT_ID_PULSING:
                opt = new Opt();
                range = 90;
                float fPulsing =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET,range);
                setDefaultOption(opt.values,LightEffectOptConfig.FREQUENCY,Opt.VALUE_R,Opt.VALUE_50,
                        LightEffectOptConfig.Opt.VALUE_900,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_10,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fPulsing*10)),
                        String.format("%.1f",fPulsing)+"pulses/m"
                );
                optConfig.opts.add(opt);
                opt = new Opt();
                range = 4;
                float fDuration =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET+2,range);
                setDefaultOption(opt.values,LightEffectOptConfig.DURATION,Opt.VALUE_R,Opt.VALUE_25,
                        LightEffectOptConfig.Opt.VALUE_400,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_100,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fDuration*100)),
                        String.format("%.2f",fDuration)+"s"
                );
                optConfig.opts.add(opt);

                addCCToption(optConfig,btArray,4);
                break;
            // Strobe: flash rate with scale 25, rounded to whole flashes per second, then CCT
            // fields from body byte 2.
            case EffectDataProvider.EFFECT_ID_STROBE:
                opt = new Opt();
                range = 25;
                float fStrobe =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET,range);
                setDefaultOption(opt.values,LightEffectOptConfig.SPEED,Opt.VALUE_R,Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_25,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_1,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fStrobe)),
                        Integer.toString(Math.round(fStrobe))+"flashs/s"
                );
                optConfig.opts.add(opt);
                addCCToption(optConfig,btArray,2);
                break;
            // Television: speed with scale 25 and base 10, plus a CCT choice only when body byte 2
            // exists.
            case EffectDataProvider.EFFECT_ID_TELEVISION:
                opt = new Opt();
                range = 25;
                float fTelevision =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET,range);
                setDefaultOption(opt.values,LightEffectOptConfig.SPEED,Opt.VALUE_R,
                        "40",
                        LightEffectOptConfig.Opt.VALUE_240,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_10,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fTelevision*10)),
                        String.format("%.1f",fTelevision)+"changes/m"
                );
                optConfig.opts.add(opt);

                if(btArray.length>DEFAULT_OPT_DATA_OFFSET+2)
                {
                    opt = new Opt();
                    setSelectionOption(opt.values,LightEffectOptConfig.CCT,Opt.VALUE_OPTIONAL,
                            getOptString(EffectOptDataProvider.Effect_Cct_Strings,btArray[DEFAULT_OPT_DATA_OFFSET+2])
                    );
                    optConfig.opts.add(opt);
                }

                break;
            // Welding: two percent fields with scale 100 and base 10, speed then minimum
            // intensity, followed by CCT fields from body byte 4.
            case EffectDataProvider.EFFECT_ID_WELDING:
                opt = new Opt();
                range = 100;
                float fWelding =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET,range);
                setDefaultOption(opt.values,LightEffectOptConfig.SPEED,Opt.VALUE_R,
                        LightEffectOptConfig.Opt.VALUE_0,
                        LightEffectOptConfig.Opt.VALUE_1000,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_10,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fWelding*10)),
                        String.format("%.1f",fWelding)+"%"
                );
                optConfig.opts.add(opt);
                opt = new Opt();
                range = 100;
                float fIntensity =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET+2,range);
                setDefaultOption(opt.values,LightEffectOptConfig.MININTENSITY,Opt.VALUE_R,
                            LightEffectOptConfig.Opt.VALUE_0,
                            LightEffectOptConfig.Opt.VALUE_750,
                            LightEffectOptConfig.Opt.VALUE_1,
                            LightEffectOptConfig.Opt.VALUE_10,
                            Opt.VALUE_TRUE,
                            Integer.toString(Math.round(fIntensity*10)),
                            String.format("%.1f",fIntensity)+"%"
                    );
                optConfig.opts.add(opt);
                addCCToption(optConfig,btArray,4);
                break;
            // Process: body byte 0 is a direction index, speed is at body 1-2 and minimum
            // intensity at 3-4. The opts are added as speed, intensity, direction, then CCT from
            // body byte 5, and export reads direction from opt 2 to match.
            case EffectDataProvider.EFFECT_ID_PROCESS:
                opt = new Opt();
                range = 10;
                float fFadeUp =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET+1,range);
                setDefaultOption(opt.values,LightEffectOptConfig.SPEED,Opt.VALUE_R,
                         LightEffectOptConfig.Opt.VALUE_10,
                        LightEffectOptConfig.Opt.VALUE_100,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_10,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fFadeUp*10)),
                        String.format("%.1f",fFadeUp)+"s"
                );
                optConfig.opts.add(opt);
                opt = new Opt();
                range = 100;
                float fIntensity1 =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET+3,range);
                setDefaultOption(opt.values,LightEffectOptConfig.MININTENSITY,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_0,
                        LightEffectOptConfig.Opt.VALUE_1000,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_10,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fIntensity1*10)),
                        String.format("%.1f",fIntensity1)+"%"
                );
                optConfig.opts.add(opt);
                opt = new Opt();
                setSelectionOption(opt.values,LightEffectOptConfig.DIRECTION,Opt.VALUE_OPTIONAL,
                        getOptString(EffectOptDataProvider.EFFECT_DIRECTION_Strings,btArray[DEFAULT_OPT_DATA_OFFSET])
                );
                optConfig.opts.add(opt);
                addCCToption(optConfig,btArray,5);
                break;
            // Fade in/out: five 16-bit fields at body 0, 2, 4, 6 and 8, each with base 10, then
            // CCT fields from body byte 10. The fields are in-intensity, in-duration, hold,
            // out-intensity and out-duration.
            case EffectDataProvider.EFFECT_ID_FADE_IN_OUT:
                opt = new Opt();
                range = 100;
                float fIntensity2 = DataUtils.DATA16_TO_FLOAT(btArray, DEFAULT_OPT_DATA_OFFSET, range);
                setDefaultOption(opt.values,LightEffectOptConfig.FADEININTENSITY,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_0,
                        LightEffectOptConfig.Opt.VALUE_1000,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_10,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fIntensity2*10)),
                        String.format("%.1f",fIntensity2)+"%"
                );
                optConfig.opts.add(opt);

                opt = new Opt();
                range = 60;
                float fFadeIn =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET+2,range);
                setDefaultOption(opt.values,LightEffectOptConfig.FADEINDURATION,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_0,
                        LightEffectOptConfig.Opt.VALUE_600,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_10,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fFadeIn*10)),
                        String.format("%.1f",fFadeIn)+"s"
                );
                optConfig.opts.add(opt);
                opt = new Opt();
                // Scale 300 with base 10 gives hold times up to 300.0 s, which is cur 3000.
                range = 300;
                float fHoldDuration =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET+4,range);
                setDefaultOption(opt.values,LightEffectOptConfig.HOLDDURATION,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_0,
                        LightEffectOptConfig.Opt.VALUE_3000,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_10,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fHoldDuration*10)),
                        String.format("%.1f",fHoldDuration)+"s"
                );
                optConfig.opts.add(opt);
                range = 100;
                opt = new Opt();
                float fIntensity3 =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET+6,range);
                setDefaultOption(opt.values,LightEffectOptConfig.FADEOUTINTENSITY,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_0,
                        LightEffectOptConfig.Opt.VALUE_1000,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_10,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fIntensity3*10)),
                        String.format("%.1f",fIntensity3)+"%"
                );
                optConfig.opts.add(opt);
                range = 60;
                opt = new Opt();
                float fOutDuration =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET+8,range);
                setDefaultOption(opt.values,LightEffectOptConfig.FADEOUTDURATION,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_0,
                        LightEffectOptConfig.Opt.VALUE_600,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_10,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fOutDuration*10)),
                        String.format("%.1f",fOutDuration)+"s"
                );
                optConfig.opts.add(opt);
                addCCToption(optConfig,btArray,10);
                break;
            // Zone random: one whole-number speed 1..30 with base 1; export adds a small offset
            // before writing it back.
            case EffectDataProvider.EFFECT_ID_ZONE_RANDOM:
                opt = new Opt();
                range = 30;
                float fZoneRandom =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET,range);
                int iVal = Math.round(fZoneRandom);
                setDefaultOption(opt.values,LightEffectOptConfig.SPEED,Opt.VALUE_R,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_30,
                        LightEffectOptConfig.Opt.VALUE_1,
                        Opt.VALUE_1,
                        Opt.VALUE_TRUE,
                        String.format("%d",iVal),
                        String.format("%d",iVal)
                );
                optConfig.opts.add(opt);
                break;
            // Rolling: direction byte at body 0, speed at 1-2 (scale 30, whole numbers), back
            // intensity at 3-4, CCT fields from body 5, then group total and size at 15 and 16.
            // Given the 22-byte minimum, the full CCT branch always runs, giving the 10 options
            // exportToBLeArray requires.
            case EffectDataProvider.EFFECT_ID_ROLLING:
                opt = new Opt();
                range = 30;
                float fRolling =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET+1,range);
                // iVal reuses the variable declared in the zone random case; all cases of one
                // switch share a single block scope.
                iVal = Math.round(fRolling);
                setDefaultOption(opt.values,LightEffectOptConfig.SPEED,Opt.VALUE_R,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_30,
                        LightEffectOptConfig.Opt.VALUE_1,
                        Opt.VALUE_1,
                        Opt.VALUE_TRUE,
                        String.format("%d",iVal),
                        String.format("%d",iVal)
                );
                optConfig.opts.add(opt);

                opt = new Opt();
                range = 100;
                float fBackIntensity =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET+3,range);
                setDefaultOption(opt.values,LightEffectOptConfig.BACKINTENSITY,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_0,
                        LightEffectOptConfig.Opt.VALUE_1000,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_10,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fBackIntensity*10)),
                        String.format("%.1f",fBackIntensity)+"%"
                );
                optConfig.opts.add(opt);
                opt = new Opt();
                setSelectionOption(opt.values,LightEffectOptConfig.DIRECTION,Opt.VALUE_OPTIONAL,
                        getOptString(EffectOptDataProvider.EFFECT_DIRECTION_Strings,btArray[DEFAULT_OPT_DATA_OFFSET])
                );
                optConfig.opts.add(opt);
                addCCToption(optConfig,btArray,5);
                opt = new Opt();
                // Masking with 0xFF reads the byte as unsigned 0..255, so values above 127 do not
                // turn negative.
                int iiVal = btArray[DEFAULT_OPT_DATA_OFFSET+15];
                iiVal&= 0xFF;
                setDefaultOption(opt.values,LightEffectOptConfig.GROUPTOTAL,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_250,
                        LightEffectOptConfig.Opt.VALUE_1,
                        Opt.VALUE_1,
                        Opt.VALUE_TRUE,
                        Integer.toString(iiVal),
                        Integer.toString(iiVal)
                );
                optConfig.opts.add(opt);
                opt = new Opt();
                iiVal = btArray[DEFAULT_OPT_DATA_OFFSET+16];
                iiVal&= 0xFF;
                setDefaultOption(opt.values,LightEffectOptConfig.SIZE,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_3,
                        LightEffectOptConfig.Opt.VALUE_1,
                        Opt.VALUE_1,
                        Opt.VALUE_TRUE,
                        Integer.toString(iiVal),
                        Integer.toString(iiVal)
                );
                optConfig.opts.add(opt);
                break;
            // Colour chase: speed (scale 60) and saturation (scale 100), both base 10, with no CCT
            // fields.
            case EffectDataProvider.EFFECT_ID_COLOR_CHASE:
                opt = new Opt();
                range = 60;
                float fColorChase =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET,range);

                setDefaultOption(opt.values,LightEffectOptConfig.SPEED,Opt.VALUE_R,
                        LightEffectOptConfig.Opt.VALUE_10,
                        LightEffectOptConfig.Opt.VALUE_600,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_10,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fColorChase*10)),
                        String.format("%.1f",fColorChase)+"s"
                );
                optConfig.opts.add(opt);

                opt = new Opt();
                range = 100;
                float fColorChaseSat =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET+2,range);
                setDefaultOption(opt.values,LightEffectOptConfig.SATURATION,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_0,
                        LightEffectOptConfig.Opt.VALUE_1000,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_10,
                        Opt.VALUE_TRUE,
                        Integer.toString(Math.round(fColorChaseSat*10)),
                        String.format("%.1f",fColorChaseSat)+"%"
                );
                optConfig.opts.add(opt);
                break;
            // Colour fade, cycle and gradient share one layout: speed at body 0-1, direction at 2,
            // binning at 3 and eight colour indexes at 4-11. The opts are speed, binning,
            // direction, then Color 1 to Color 8, eleven in all. exportToBLeArray writes opt 2 to
            // byte 2 and opt 1 to byte 3 to match.
            case EffectDataProvider.EFFECT_ID_COLOR_FADE:
            case EffectDataProvider.EFFECT_ID_COLOR_CYCLE:
            case EffectDataProvider.EFFECT_ID_COLOR_GRADIENT:
                opt = new Opt();
                range = 30;
                float fColorSpeed =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET,range);

                setDefaultOption(opt.values,LightEffectOptConfig.SPEED,Opt.VALUE_R,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_30,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_1,
                        Opt.VALUE_TRUE,
                        String.format("%d",Math.round(fColorSpeed)),
                        String.format("%d",Math.round(fColorSpeed))
                );
                optConfig.opts.add(opt);

                opt = new Opt();
                int binVal = btArray[3+DEFAULT_OPT_DATA_OFFSET];
                binVal &=0xFF;
                setDefaultOption(opt.values,LightEffectOptConfig.BINNING,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_0,
                        LightEffectOptConfig.Opt.VALUE_2,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_1,
                        Opt.VALUE_TRUE,
                        Integer.toString(binVal),
                        String.format("%d",binVal)
                );
                optConfig.opts.add(opt);
                opt = new Opt();
                int directionVal = btArray[2+DEFAULT_OPT_DATA_OFFSET];
                directionVal &=0xFF;
                setDefaultOption(opt.values,LightEffectOptConfig.DIRECTION,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_0,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_1,
                        Opt.VALUE_TRUE,
                        Integer.toString(directionVal),
                        String.format("%d",directionVal)
                );
                optConfig.opts.add(opt);
                // i runs 1..8, so keys read "Color 1" to "Color 8" and bytes come from body 4..11
                // (i+3).
                for (int i=1;i<9;i++)
                {
                    opt = new Opt();
                    int color = btArray[i+3+DEFAULT_OPT_DATA_OFFSET];
                    color &=0xFF;
                    setSelectionOption(opt.values,LightEffectOptConfig.COLOR+String.format(" %d",i),Opt.VALUE_OPTIONAL,
                            getOptString(EffectOptDataProvider.Effect_COLOR_FADE_Strings,color)
                    );
                    optConfig.opts.add(opt);

                }

                break;

            // Colour rolling: speed at body 0-1, direction index at 2, size at 3, two colour
            // indexes at 4-5 and group total at 6, giving six options in body order.
            case EffectDataProvider.EFFECT_ID_COLOR_ROLLING:
                opt = new Opt();
                range = 30;
                float fColorRolling =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET,range);

                setDefaultOption(opt.values,LightEffectOptConfig.SPEED,Opt.VALUE_R,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_30,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_1,
                        Opt.VALUE_TRUE,
                        String.format("%d",Math.round(fColorRolling)),
                        String.format("%d",Math.round(fColorRolling))
                );
                optConfig.opts.add(opt);
                opt = new Opt();
                setSelectionOption(opt.values,LightEffectOptConfig.DIRECTION,Opt.VALUE_OPTIONAL,
                        getOptString(EffectOptDataProvider.EFFECT_DIRECTION_Strings,btArray[DEFAULT_OPT_DATA_OFFSET+2])
                );
                optConfig.opts.add(opt);

                opt = new Opt();
                // iiVal reuses the variable declared in the Rolling case, which the shared switch
                // scope allows.
                iiVal = btArray[DEFAULT_OPT_DATA_OFFSET+3];
                iiVal&= 0xFF;
                setDefaultOption(opt.values,LightEffectOptConfig.SIZE,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_250,
                        LightEffectOptConfig.Opt.VALUE_1,
                        Opt.VALUE_1,
                        Opt.VALUE_TRUE,
                        Integer.toString(iiVal),
                        Integer.toString(iiVal)
                );
                optConfig.opts.add(opt);
                for (int i=0;i<2;i++)
                {
                    opt = new Opt();
                    int color = btArray[i+4+DEFAULT_OPT_DATA_OFFSET];
                    color &=0xFF;
                    setSelectionOption(opt.values,LightEffectOptConfig.COLOR+String.format(" %d",i+1),Opt.VALUE_OPTIONAL,
                            getOptString(EffectOptDataProvider.Effect_COLOR_FADE_Strings,color)
                    );
                    optConfig.opts.add(opt);

                }
                opt = new Opt();
                iiVal = btArray[6+DEFAULT_OPT_DATA_OFFSET];
                iiVal&= 0xFF;
                setDefaultOption(opt.values,LightEffectOptConfig.GROUPTOTAL,Opt.VALUE_R,LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_250,
                        LightEffectOptConfig.Opt.VALUE_1,
                        Opt.VALUE_1,
                        Opt.VALUE_TRUE,
                        Integer.toString(iiVal),
                        Integer.toString(iiVal)
                );
                optConfig.opts.add(opt);
                break;
            // Pixel demo: one whole-number speed with scale 30.
            case EffectDataProvider.EFFECT_ID_PIXEL_DEMO:
                opt = new Opt();
                range = 30;
                float fPixelDemo =DataUtils.DATA16_TO_FLOAT(btArray,DEFAULT_OPT_DATA_OFFSET,range);

                setDefaultOption(opt.values,LightEffectOptConfig.SPEED,Opt.VALUE_R,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_30,
                        LightEffectOptConfig.Opt.VALUE_1,
                        LightEffectOptConfig.Opt.VALUE_1,
                        Opt.VALUE_TRUE,
                        String.format("%d",Math.round(fPixelDemo)),
                        String.format("%d",Math.round(fPixelDemo))
                );
                optConfig.opts.add(opt);
                break;
            // An accepted id with no case here, such as none with a longer packet, returns with
            // effectString set and no options.
            default:
                break;
        }
        return optConfig;
    }
    /**
     * Value text of the option at pos, or null for an entry without v.
     */
    private String getStringValue(int pos)
    {

        return opts.get(pos).values.get(Opt.VALUE);
    }
    /**
     * Integer division cur/base, so cur 305 with base 10 gives 30. pos must name a range option,
     * because a missing cur or base makes Integer.valueOf throw.
     */
    private int getIntValue(int pos)
    {
        return Integer.valueOf(opts.get(pos).values.get(Opt.CUR))/Integer.valueOf(opts.get(pos).values.get(Opt.BASE));
    }
    /**
     * Float division: cur 305 with base 10 gives 30.5. Callers divide this by the same range the
     * parser used as scale.
     */
    private float getFloatValue(int pos)
    {
        return Integer.valueOf(opts.get(pos).values.get(Opt.CUR)).floatValue()/Integer.valueOf(opts.get(pos).values.get(Opt.BASE)).floatValue();
    }
    /**
     * Writes the CCT group that starts at opt index offset into buffer at byte pos. CCT goes first
     * as a 16-bit integer. Only when tint and hue are supported and all five options exist, G/M,
     * Cross, Hue and Saturation follow through FLOAT_TO_DATA16 in the next 8 bytes. If support is
     * on but only the short CCT option exists, those 8 bytes stay zero.
     */
    private void addCCTtoBuffer(byte[] buffer,int offset,int pos)
    {
        byte[]  temp;

        temp = DataUtils.SHORT_TO_DATA16((short) (getIntValue(offset)));
        System.arraycopy(temp,0,buffer,pos,2);
        if(!supportTintAndHue)
        {
            return;
        }
        // opts.size() > offset+4 means entries offset+1..offset+4 exist; Explosion with offset 1
        // needs at least 6 options.
        if(opts.size()<=offset+4)
        {
            return;
        }
        float val;
        // Reverses the parser's shift: g in -1..1 maps to 0..1, so 0.25 becomes 0.625.
        val=(1.0f+getFloatValue(offset+1))/2.0f;
        temp = DataUtils.FLOAT_TO_DATA16(val);
        System.arraycopy(temp,0,buffer,pos+2,2);
        val=getFloatValue(offset+2)/100.0f;
        temp = DataUtils.FLOAT_TO_DATA16(val);
        System.arraycopy(temp,0,buffer,pos+4,2);
        // Hue is kept in degrees with base 10, so 180.0 is sent as 0.5.
        val=getFloatValue(offset+3)/360.0f;
        temp = DataUtils.FLOAT_TO_DATA16(val);
        System.arraycopy(temp,0,buffer,pos+6,2);
        val=getFloatValue(offset+4)/100.0f;
        temp = DataUtils.FLOAT_TO_DATA16(val);
        System.arraycopy(temp,0,buffer,pos+8,2);

    }

    /**
     * Adds 8 bytes, four 2-byte fields for G/M, Cross, Hue and Saturation, when supported;
     * Explosion's 4 bytes become 12.
     */
    private int getOptBodySize(int sizeNotSupportCctAndHue)
    {
        return supportTintAndHue?sizeNotSupportCctAndHue+4*2:sizeNotSupportCctAndHue;
    }

    /**
     * Encodes this setting in the layout newInstanceFromByteArray reads: a 5-byte header, then a
     * body built from opts by index. Each case checks the option count and leaves body null if it
     * does not fit. Numeric fields are getFloatValue divided by the parser's scale. Choice fields
     * are the index of the value text in the parser's string array, so text not in the array is
     * sent as -1 (byte 0xFF). Returns null when no effect is set.
     */
    public byte[] exportToBLeArray()
    {
        if(this.effectId==-1) return null;
        int size = 0;
        boolean tintAndHueSupported = this.supportTintAndHue;

        byte[] header = new byte[DEFAULT_OPT_HEADER_LEN];
        // Byte 0 is rebuilt from the effect personality and the current black-out and identify
        // flags, not copied from the received byte.
        header[0] = DataUtils.setDataMode(0,LightModeConfig.BLE_PERSONALITY_EFFECT,blackOut,identity);
        byte[] temp = DataUtils.FLOAT_TO_DATA16(intensity);
        System.arraycopy(temp,0,header,1,2);
        // Narrowing casts keep the low 8 bits, so effect ids 0..26 from the parser pass unchanged.
        header[3] = (byte)(this.effectId);
        header[4] = (byte)(this.status);
        byte[] body = null;
        float range;
        float value;
        String v;
        int iv;
        Log.e(TAG,"set effect intensity "+intensity+" effectid "+this.effectId+" status "+this.status+" header:"+header[0]);
        // With no options, for example for the none effect, only the 5-byte header is sent.
        if(opts.size()==0)
        {
            return header;
        }
        // an option count that does not fit the effect leaves the body empty and only the header is sent
        switch (effectId)
        {
            // Candle: 3 bytes, speed then the CCT choice index. For example cur 305 with base 10
            // gives 30.5, and 30.5/120 is about 0.254.
            case EffectDataProvider.EFFECT_ID_CANDLE:
                if(opts.size()!=2) break;
                size = 3;
                body = new byte[size];
                range = 120;
                value = getFloatValue(0)/range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp,0,body,0,2);
                v = getStringValue(1);
                // indexOf gives -1 for text not in the list, and the cast sends that as 0xFF.
                int pos = Arrays.asList(EffectOptDataProvider.Effect_Cct_Strings).indexOf(v);
                body[2] = (byte)pos;
                break;

            // Cloud passing: the speed percent divided by 100, then the offset as a raw byte.
            case EffectDataProvider.EFFECT_ID_CLOUD_PASSING:
                if(opts.size()!=2) break;
                size = 3;
                body = new byte[size];
                range = 100;
                value = getFloatValue(0)/range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp,0,body,0,2);
                iv = getIntValue(1);
                body[2] = (byte) iv;
                Log.e(TAG,"set EFFECT_ID_CLOUD_PASSING speed "+intensity+" offset "+iv);
                break;
            // Club light: speed over 120; a null colour text leaves body byte 2 at 0.
            case EffectDataProvider.EFFECT_ID_CLUB_LIGHT:
                if(opts.size()!=2) break;
                size = 3;
                body = new byte[size];
                range = 120;
                value = getFloatValue(0)/range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp,0,body,0,2);
                v = getStringValue(1);
                if (v!=null)
                {
                    body[2] = (byte)Arrays.asList(EffectOptDataProvider.Effect_Club_Color_Strings).indexOf(v);
                }

                break;
            // Cop car: only the two choice indexes, matching the parser's body bytes 0 and 1.
            case EffectDataProvider.EFFECT_ID_COP_CAR:
                if(opts.size()!=2) break;
                size = 2;
                body = new byte[size];

                v = getStringValue(0);
                if (v!=null)
                {
                    body[0] = (byte)Arrays.asList(EffectOptDataProvider.Effect_CopCar_Color_Strings).indexOf(v);
                }
                v = getStringValue(1);
                if (v!=null)
                {
                    body[1] = (byte)Arrays.asList(EffectOptDataProvider.Effect_CopCar_Pattern_Strings).indexOf(v);
                }

                break;

            // Explosion: decay over 4 at bytes 0-1 and the CCT group from opt 1 at byte 2, making
            // 4 bytes, or 12 with tint and hue.
            case EffectDataProvider.EFFECT_ID_EXPLOSION:
                if(opts.size()<2) break;
                size = getOptBodySize(2*2);
                body = new byte[size];

                range = 4;
                value = getFloatValue(0)/range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp,0,body,0,2);
                addCCTtoBuffer(body,1,2);
                break;
            // Fire: the CCT choice byte is sent only when tint and hue are supported, and opt 1
            // must then exist; otherwise only the 2-byte speed is sent.
            case EffectDataProvider.EFFECT_ID_FIRE:
                if(opts.size()<1) break;
                if(!tintAndHueSupported)
                    size = 1*2;
                else
                    size = 1*2+1;
                body = new byte[size];

                range = 180;
                value = getFloatValue(0)/range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp,0,body,0,2);
                if(tintAndHueSupported)
                {
                    v = opts.get(1).values.get(Opt.VALUE);
                    body[2] = (byte)Arrays.asList(EffectOptDataProvider.Effect_Cct_Strings).indexOf(v);
                }
                break;
            // Fireworks: like Fire, but byte 2 is the colour index, gated by the same flag.
            case EffectDataProvider.EFFECT_ID_FIREWORKS:
                if(opts.size()<1) break;
                if(!tintAndHueSupported)
                    size = 1*2;
                else
                    size = 1*2+1;
                body = new byte[size];

                range = 10;
                value = getFloatValue(0)/range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp,0,body,0,2);
                if(tintAndHueSupported)
                {
                    v = opts.get(1).values.get(Opt.VALUE);
                    body[2] = (byte)Arrays.asList(EffectOptDataProvider.Effect_FireWorks_Color_Strings).indexOf(v);
                }
                Log.e(TAG,"set effect EFFECT_ID_FIREWORKS "+value);
                break;

            // Fluorescent: speed over 6 and frequency over 10, then the CCT group from opt 2 at
            // byte 4, making 6 or 14 bytes.
            case EffectDataProvider.EFFECT_ID_FLUORESCENT:
                if(opts.size()<3) break;
                size = getOptBodySize(3*2);
                body = new byte[size];

                range = 6;
                value = getFloatValue(0)/range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp,0,body,0,2);

                range = 10;
                value = getFloatValue(1)/range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp,0,body,2,2);
                addCCTtoBuffer(body,2,4);
                break;
            // Lightning: same layout as Fluorescent with scales 10 and 14.
            case EffectDataProvider.EFFECT_ID_LIGHTNING:
                if(opts.size()<3) break;
                size = getOptBodySize(3*2);
                body = new byte[size];

                range = 10;
                value = getFloatValue(0)/range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp,0,body,0,2);

                range = 14;
                value = getFloatValue(1)/range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp,0,body,2,2);
                addCCTtoBuffer(body,2,4);
                break;
            // Paparazzi: flash-type index from opt 1 at byte 0, frequency over 120 from opt 0 at
            // bytes 1-2, and the CCT group from opt 2 at byte 3, making 5 or 13 bytes.
            case EffectDataProvider.EFFECT_ID_PAPARAZZI:
                if(opts.size()<3) break;
                size = getOptBodySize(1+2*2);
                body = new byte[size];
                v = getStringValue(1);
                if (v!=null)
                {
                    body[0] = (byte)Arrays.asList(EffectOptDataProvider.EFFECT_FLASH_TYPE_Strings).indexOf(v);
                }
                range = 120;
                value = getFloatValue(0)/range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp,0,body,1,2);
                addCCTtoBuffer(body,2,3);
                break;
                // Party: exactly two options, so size is 4: speed over 60 and saturation over 100.
                case EffectDataProvider.EFFECT_ID_PARTY:
                    if(opts.size()!=2) break;
                    size = opts.size()*2;
                    body = new byte[size];
                    range = 60;
                    value = getFloatValue(0)/range;
                    temp = DataUtils.FLOAT_TO_DATA16(value);
                    System.arraycopy(temp,0,body,0,2);

                    range = 100;
                    value = getFloatValue(1)/range;
                    temp = DataUtils.FLOAT_TO_DATA16(value);
                    System.arraycopy(temp,0,body,2,2);
                    break;
                // Pulsing: rate over 90 and duration over 4, then the CCT group from opt 2 at byte
                // 4. For duration, cur 35 with base 100 gives 0.35, and 0.35/4 = 0.0875.
                case EffectDataProvider.EFFECT_ID_PULSING:
                    if(opts.size()<3) break;
                    size = getOptBodySize(3*2);
                    body = new byte[size];

                    range = 90;
                    value = getFloatValue(0)/range;
                    temp = DataUtils.FLOAT_TO_DATA16(value);
                    System.arraycopy(temp,0,body,0,2);

                    range = 4;
                    value = getFloatValue(1)/range;
                    temp = DataUtils.FLOAT_TO_DATA16(value);
                    System.arraycopy(temp,0,body,2,2);
                    addCCTtoBuffer(body,2,4);
                    break;

            // Strobe: rate over 25, then the CCT group from opt 1 at byte 2.
            case EffectDataProvider.EFFECT_ID_STROBE:
                if(opts.size()<2) break;
                size = getOptBodySize(2*2);
                body = new byte[size];

                range = 25;
                value = getFloatValue(0)/range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp,0,body,0,2);

                addCCTtoBuffer(body,1,2);
                break;

            // Television: same gating as Fire, with speed divided by 25.
            case EffectDataProvider.EFFECT_ID_TELEVISION:
                if (this.opts.size()<1)
                    break;
                if(!tintAndHueSupported)
                    size = 1*2;
                else
                    size = 1*2+1;
                body = new byte[size];

                range = 25;
                value = getFloatValue(0) / range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp, 0, body, 0, 2);
                if(tintAndHueSupported)
                {
                    v = opts.get(1).values.get(Opt.VALUE);
                    body[2] = (byte)Arrays.asList(EffectOptDataProvider.Effect_Cct_Strings).indexOf(v);
                }
                break;

            // Welding: speed and minimum intensity both over 100, then the CCT group from opt 2 at
            // byte 4.
            case EffectDataProvider.EFFECT_ID_WELDING:
                if (this.opts.size()< 3)
                    break;
                size = getOptBodySize(3*2);
                body = new byte[size];
                range = 100;
                value = getFloatValue(0) / range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp, 0, body, 0, 2);

                value = getFloatValue(1) / range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp, 0, body, 2, 2);
                addCCTtoBuffer(body,2,4);

                break;

            // Process: direction index from opt 2 at byte 0, speed over 10 at bytes 1-2, minimum
            // intensity over 100 at 3-4, and the CCT group from opt 3 at byte 5, making 7 or 15
            // bytes.
            case EffectDataProvider.EFFECT_ID_PROCESS:
                if (this.opts.size()< 4)
                    break;
                size = getOptBodySize(7);
                body = new byte[size];
                v = opts.get(2).values.get(Opt.VALUE);
                if (v!=null)
                {
                    body[0] = (byte)Arrays.asList(EffectOptDataProvider.EFFECT_DIRECTION_Strings).indexOf(v);
                }
                range = 10;
                value = getFloatValue(0) / range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp, 0, body, 1, 2);

                range = 100;
                value = getFloatValue(1) / range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp, 0, body, 3, 2);
                addCCTtoBuffer(body,3,5);
                break;

            // Fade in/out: five fields over 100, 60, 300, 100 and 60 at bytes 0-9, then the CCT
            // group from opt 5 at byte 10, making 12 or 20 bytes.
            case EffectDataProvider.EFFECT_ID_FADE_IN_OUT:
                if (this.opts.size()< 6)
                    break;
                size = getOptBodySize(6*2);
                body = new byte[size];
                range = 100;
                value = getFloatValue(0) / range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp, 0, body, 0, 2);

                range = 60;
                value = getFloatValue(1) / range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp, 0, body, 2, 2);

                range = 300;
                value = getFloatValue(2) / range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp, 0, body, 4, 2);

                range = 100;
                value = getFloatValue(3) / range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp, 0, body, 6, 2);

                range = 60;
                value = getFloatValue(4) / range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp, 0, body, 8, 2);
                addCCTtoBuffer(body,5,10);
                break;

            // Zone random: exactly one option and a 2-byte body.
            case EffectDataProvider.EFFECT_ID_ZONE_RANDOM:
                if (this.opts.size() != 1)
                    break;
                size = 2;
                body = new byte[size];
                range = 30;
                // shift the value up by 0.4/30 and keep it below 1.0
                value = (float) (getFloatValue(0) / range + 0.013333333333333334);
                // Example: speed 15 gives 0.5 + 0.0133 = 0.5133, while speed 30 gives about 1.0133
                // and is capped at 0.9999.
                if (value >= 1.0f)
                {
                    value = 0.9999f;
                }
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp, 0, body, 0, 2);
                Log.i(TAG,"write to ble "+value+" "+Integer.toHexString(body[0]&0xff)+"  "+Integer.toHexString(body[0]&0xff));
                break;
            // Rolling: a fixed 17 bytes matching the parser. Direction from opt 2 goes to byte 0,
            // speed over 30 to 1-2, back intensity over 100 to 3-4 and the CCT group from opt 3 to
            // byte 5. Group total (opt 8) and size (opt 9) go to bytes 15 and 16. With ten options
            // the full CCT group exists, so bytes 7-14 are filled when tint and hue are on and
            // stay zero otherwise.
            case EffectDataProvider.EFFECT_ID_ROLLING:
                if (this.opts.size() != 10)
                    break;
                size = 17;
                body = new byte[size];
                v = opts.get(2).values.get(Opt.VALUE);
                if (v!=null)
                {
                    body[0] = (byte)Arrays.asList(EffectOptDataProvider.EFFECT_DIRECTION_Strings).indexOf(v);
                }
                range = 30;
                value = getFloatValue(0) / range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp, 0, body, 1, 2);
                range = 100;
                value = getFloatValue(1) / range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp, 0, body, 3, 2);
                addCCTtoBuffer(body,3,5);
                body[15]=(byte)getIntValue(8);
                body[16]=(byte)getIntValue(9);
                break;

            // Colour chase: exactly 4 bytes, speed over 60 then saturation over 100.
            case EffectDataProvider.EFFECT_ID_COLOR_CHASE:
                if (this.opts.size() != 2)
                    break;
                size = 4;
                body = new byte[size];
                range = 60;
                value = getFloatValue(0) / range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp, 0, body, 0, 2);
                range = 100;
                value = getFloatValue(1) / range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp, 0, body, 2, 2);
                break;

            // Colour fade, cycle and gradient: speed over 30, direction (opt 2) at byte 2, binning
            // (opt 1) at byte 3, and the eight colour indexes from opts 3..10 at bytes 4..11.
            case EffectDataProvider.EFFECT_ID_COLOR_FADE:
            case EffectDataProvider.EFFECT_ID_COLOR_CYCLE:
            case EffectDataProvider.EFFECT_ID_COLOR_GRADIENT:
                if (this.opts.size() != 11)
                    break;
                size = 12;
                body = new byte[size];
                range = 30;
                value = getFloatValue(0) / range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp, 0, body, 0, 2);
                body[2]=(byte)getIntValue(2);
                body[3]=(byte)getIntValue(1);

                for (int i=0;i<8;i++)
                {
                    v = opts.get(i+3).values.get(Opt.VALUE);
                    if (v!=null)
                    {
                        body[i+4] = (byte)Arrays.asList(EffectOptDataProvider.Effect_COLOR_FADE_Strings).indexOf(v);
                    }
                }
                break;
            // Colour rolling: speed, direction index, size, two colour indexes and group total at
            // body bytes 0-6, read from opts 0..5.
            case EffectDataProvider.EFFECT_ID_COLOR_ROLLING:
                if (this.opts.size() != 6)
                    break;
                size = 7;
                body = new byte[size];
                range = 30;
                value = getFloatValue(0) / range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp, 0, body, 0, 2);
                v = opts.get(1).values.get(Opt.VALUE);
                if (v!=null)
                {
                    body[2]=(byte)Arrays.asList(EffectOptDataProvider.EFFECT_DIRECTION_Strings).indexOf(v);
                }
                body[3]=(byte)getIntValue(2);
                for (int i=0;i<2;i++)
                {
                    v = opts.get(i+3).values.get(Opt.VALUE);
                    if (v!=null)
                    {
                        body[i+4] = (byte)Arrays.asList(EffectOptDataProvider.Effect_COLOR_FADE_Strings).indexOf(v);
                    }
                }
                body[6]=(byte)getIntValue(5);
                break;
            // Pixel demo: a single speed field over 30.
            case EffectDataProvider.EFFECT_ID_PIXEL_DEMO:
                if (this.opts.size() != 1)
                    break;
                size = 2;
                body = new byte[size];
                range = 30;
                value = getFloatValue(0) / range;
                temp = DataUtils.FLOAT_TO_DATA16(value);
                System.arraycopy(temp, 0, body, 0, 2);
                break;
            // Effects without a case here send only the header, even when they have options.
            default:
                body = null;
                break;
        }

        // Example: Candle's 3-byte body makes an 8-byte packet; a null body leaves 5 bytes.
        size = (body==null?0:body.length)+DEFAULT_OPT_HEADER_LEN;
        byte[] buffer = new byte[size];
        System.arraycopy(header,0,buffer,0,DEFAULT_OPT_HEADER_LEN);
        if(body!=null)
        {
            System.arraycopy(body,0,buffer,DEFAULT_OPT_HEADER_LEN,body.length);
        }
        return buffer;
    }
}
