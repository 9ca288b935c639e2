/*
 * Models a light's operating mode and moves it between three forms: the JSON object read from and
 * written to the HTTP path /light/mode, a BLE byte array whose first byte packs control source,
 * mode index, blackout and identify flags through DataUtils, and the in-app fields. A
 * LightModeConfig holding mode-specific settings travels with it; getJson and exportToBLeArray
 * start from the config's output and then write the mode part over it. containsMode reads the
 * modes list, which only correctModesandKmax, setModes and the JSON factory fill (the copy
 * constructor shares whatever the source has), so one of them must run first.
 */
package com.solsara.lighting.data;

import android.util.Log;

import com.solsara.lighting.R;
import com.solsara.lighting.data.config.LightCCTConfig;
import com.solsara.lighting.data.config.LightEffectConfig;
import com.solsara.lighting.data.config.LightEffectOptConfig;
import com.solsara.lighting.data.config.LightModeConfig;
import com.solsara.lighting.utils.DataUtils;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightMode extends LightBaseData{

    public static final String LIGHT_MODE_CCT = "CCT";
    public static final String LIGHT_MODE_HSI = "HSI";
    public static final String LIGHT_MODE_GEL = "Gel";
    public static final String LIGHT_MODE_XYY = "xyY";
    public static final String LIGHT_MODE_SOURCE_MATCHING = "Source Matching";
    public static final String LIGHT_MODE_EFFECT = "Effect";
    public static final String LIGHT_MODE_Settings = "Settings";
    public static final String LIGHT_MODE_RGBW = "RGBW";
    public static final String LIGHT_MODE_INDIVIDUAL = "Individual";
    public static final String LIGHT_CTRL_STRING_UI = "UI";
    public static final String LIGHT_CTRL_STRING_ARTNET = "ArtNet";
    public static final String LIGHT_CTRL_STRING_SACN = "sACN";
    public static final String LIGHT_CTRL_STRING_DMX = "DMX";
    /**
     * These values equal the positions of the matching names in CTRL_STRINGS, which is how setCtrl
     * and newInstance(byte[]) turn a control-source number into its name.
     */
    private static final int CTRL_SOURCE_UI = 0x00;
    private static final int CTRL_SOURCE_ARTNET = 0x01;
    private static final int CTRL_SOURCE_SACN = 0x02;
    private static final int CTRL_SOURCE_DMXIO = 0x03;
    /**
     * The seven selectable modes in this order; it differs from MODE_STRINGS, whose order is the
     * wire index, so a position in one is not a position in the other.
     */
    public static final String[] MODES_ALL_TAG = {
            LIGHT_MODE_CCT,
            LIGHT_MODE_HSI,
            LIGHT_MODE_XYY,
            LIGHT_MODE_GEL,
            LIGHT_MODE_SOURCE_MATCHING,
            LIGHT_MODE_RGBW,
            LIGHT_MODE_EFFECT,
    };
    private static final String TAG = "LightMode";
    /**
     * Maps a mode tag to its string resource for display; only the seven tags put in the static
     * block below have an entry.
     */
    static HashMap<String,Integer> hashMapModeTagToResourceId = new HashMap<>();

    static {
        hashMapModeTagToResourceId.put(LIGHT_MODE_CCT,R.string.cct);
        hashMapModeTagToResourceId.put(LIGHT_MODE_HSI,R.string.HSI);
        hashMapModeTagToResourceId.put(LIGHT_MODE_XYY,R.string.xyY);
        hashMapModeTagToResourceId.put(LIGHT_MODE_GEL,R.string.Gel);
        hashMapModeTagToResourceId.put(LIGHT_MODE_SOURCE_MATCHING,R.string.SourceSimulation);
        hashMapModeTagToResourceId.put(LIGHT_MODE_RGBW,R.string.RGBW);
        hashMapModeTagToResourceId.put(LIGHT_MODE_EFFECT,R.string.Effect);
    }
    public static int getResourceId(String lightModeTag){
        // The map value is unboxed to int, so the tag must be one of the seven mapped ones;
        // Individual and the empty tag have no entry.
        return hashMapModeTagToResourceId.get(lightModeTag);
    }


    private String mode;
    private String ctrl;
    private String[] modes;
    private String sw;
    /**
     * Both stay 0 until correctModesandKmax or the JSON factory sets them; the JSON factory uses a
     * nonzero k_min to decide whether to push the range into a CCT config.
     */
    private int k_min = 0;
    private int k_max = 0;
    /**
     * Blackout starts true, so a mode built by a constructor, or parsed from JSON without a bo
     * key, reports blackout on.
     */
    private boolean bo = true;
    private boolean iden = false;
    private LightModeConfig lightModeConfig;

    public final static String[] CTRL_STRINGS = {LIGHT_CTRL_STRING_UI,LIGHT_CTRL_STRING_ARTNET,LIGHT_CTRL_STRING_SACN,LIGHT_CTRL_STRING_DMX};

    /**
     * The index into this array is the mode number carried in the BLE byte, e.g. 2 is Gel and 8 is
     * Individual; slot 7 is an empty string, which getJson and exportToBLeArray treat as no mode
     * and answer with null.
     */
    public final static String[] MODE_STRINGS = {
            LIGHT_MODE_CCT,
            LIGHT_MODE_HSI,
            LIGHT_MODE_GEL,
            LIGHT_MODE_XYY,
            LIGHT_MODE_SOURCE_MATCHING,
            LIGHT_MODE_EFFECT,
            LIGHT_MODE_RGBW,
            "",
            LIGHT_MODE_INDIVIDUAL
    };


    public void setsw(String sw){
        this.sw = sw;
    }

    public LightMode() {
        super();
    }
    //copy from obj
    public LightMode(LightMode lightMode){
        this.k_max = lightMode.k_max;
        this.k_min = lightMode.k_min;
        this.modes = lightMode.getModes();
    }
    public LightMode(LightModeConfig lightModeConfig) {
        super();
        this.lightModeConfig = lightModeConfig;
        this.mode = lightModeConfig.getTypeString();
    }
    public LightMode(String mode) {
        super();
        this.mode = mode;
    }

    /**
     * Valid indices are 0 to 8; 7 yields the empty tag described above.
     */
    public void setMode(int mode) {
        this.mode = MODE_STRINGS[mode];
    }

    /**
     * Valid indices are 0 to 3, giving UI, ArtNet, sACN or DMX.
     */
    public void setCtrl(int ctrl) {
        this.ctrl = CTRL_STRINGS[ctrl];
    }

    public String getSw(){ return sw;}
    public void attachConfig(LightModeConfig config) {
        lightModeConfig = config;
    }

    /**
     * Switches to Effect mode by wrapping the options in a new LightEffectConfig and copying their
     * blackout and identity flags into bo and iden, which exportToBLeArray packs into the first
     * byte. On null it logs and returns false with every field left as it was.
     */
    public boolean attachEffectOptConfig(LightEffectOptConfig effectOptConfig)
    {
        if(effectOptConfig!=null)
        {
            this.mode = LIGHT_MODE_EFFECT;
            LightEffectConfig lightEffectConfig = new LightEffectConfig(effectOptConfig);
            setBo(effectOptConfig.blackOut);
            setIden(effectOptConfig.identity);
            attachConfig(lightEffectConfig);
            return true;
        }
        else {
            Log.e(TAG, "error ,opt null when attach");
            return false;
        }

    }

    /**
     * With supportHue, all seven modes are allowed at 2000–20000 K. Without it, only CCT and
     * Effect at 3200–5600 K. The range then goes to an attached CCT config, or an effect config
     * picks its list by k_max == 20000, which follows supportHue.
     */
    public void correctModesandKmax(boolean supportHue)
    {
        if(supportHue)
        {
            this.modes = new String[]{LIGHT_MODE_CCT, LIGHT_MODE_HSI, LIGHT_MODE_XYY, LIGHT_MODE_GEL, LIGHT_MODE_SOURCE_MATCHING,LIGHT_MODE_RGBW,LIGHT_MODE_EFFECT};
            this.k_min = 2000;
            this.k_max = 20000;
        }
        else {
            this.modes = new String[]{LIGHT_MODE_CCT,LIGHT_MODE_EFFECT};
            this.k_min = 3200;
            this.k_max = 5600;
        }

        // With no config attached only the fields above change; a config attached later does not
        // get this range pushed into it.
        if(this.lightModeConfig!=null)
        {
            if(this.lightModeConfig instanceof LightCCTConfig)
            {
                ((LightCCTConfig) this.lightModeConfig).setKmax(this.k_max);
                ((LightCCTConfig) this.lightModeConfig).setKmin(this.k_min);
            }
            else if (this.lightModeConfig instanceof LightEffectConfig)
            {
                ((LightEffectConfig)this.lightModeConfig).setEffectList(this.k_max == 20000);
            }
        }
    }
    public int getKmin(){ return this.k_min; }
    public int getKmax(){ return this.k_max; }

    @Override
    public LightMode clone()
    {
        // The config is deep-copied by its clone so the copy can be edited on its own. The modes
        // array is still shared.
        LightMode mode = new LightMode(this);
        mode.mode = this.mode;
        mode.ctrl = this.ctrl;
        mode.bo = this.bo;
        mode.iden = this.iden;
        mode.sw = this.sw;
        if(this.lightModeConfig != null)
        {
            mode.lightModeConfig = this.lightModeConfig.clone();
        }
        return  mode;
    }
    public void setConfig( LightModeConfig config)
    {
        this.lightModeConfig = config;
    }
    public void setBo(boolean bo)
    {
        this.bo = bo;
    }
    public boolean getBo() { return this.bo; }
    public boolean getIden(){ return this.iden; }
    public void setIden(boolean iden){ this.iden = iden;}

    public boolean containsMode(String mode)
    {
        // Comparison ignores case, so "cct" matches "CCT"; modes must be non-null, since the loop
        // reads its length.
        for(int i=0;i<this.modes.length;i++)
        {
            if(this.modes[i].equalsIgnoreCase(mode))
            {
                return true;
            }
        }
        return false;
    }

    public String getMode() {
        return mode;
    }

    public String getCtrl() {
        return ctrl;
    }

    public String[] getModes() { return modes; }
    public void setModes(String[] m) {
         modes = m;
    }
    public void setMode(String m) {
       mode = m;
    }

    /**
     * Builds a log line such as "modes: CCT,Effect, kmax 5600, kmin 3200" after
     * correctModesandKmax(false); every mode gets a trailing comma, and a null list is logged and
     * prints no modes.
     */
    public String getDeviceModeString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("modes: ");
        if(modes == null) Log.i("LightMode","modes is null");
        else for(int i=0;i<modes.length;i++)
        {
            sb.append(modes[i]);
            sb.append(",");

        }
        return sb.append(" kmax "+this.k_max).append(", kmin "+this.k_min).toString();
    }

    public LightModeConfig getLightModeConfig() {
        return lightModeConfig;
    }

    public JSONObject getJson() {

        JSONObject jsonObject = null;

        // The config's JSON is the base object and mode plus bo are written into it, so a config
        // key with either name is overwritten; ctrl, iden, modes and the kelvin range are not
        // written.
        if (lightModeConfig != null) {
            jsonObject = lightModeConfig.getJson();
        }

        // Without a mode tag the result is null even when the config produced JSON, so a mode must
        // be set before this gives anything.
        if (mode != null && mode.length() != 0) {
            if (jsonObject == null) jsonObject = new JSONObject();

            try {
                jsonObject.put("mode", mode);
                jsonObject.put("bo", bo);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }

        return null;
    }

    @Override
    public String getJsonString() {

        JSONObject jsonObject = getJson();
        if (jsonObject != null) {
            return jsonObject.toString();
        }

        // An empty string, not null, stands for no JSON.
        return "";
    }

    public byte[] exportToBLeArray() {
        byte[] buffer = null;
        if (mode == null || mode.length() == 0) return null;

        // With a config, the config's bytes are kept but the first one is replaced by a byte built
        // from zero with the mode index, bo and iden.
        if (lightModeConfig != null) {
            buffer = lightModeConfig.exportToBLeArray();
            if (mode != null && mode.length() != 0 && buffer != null) {
                // indexOf matches case exactly, unlike the loop in the branch without a config,
                // which ignores case.
                buffer[0] = DataUtils.setDataMode((byte) 0, Arrays.asList(MODE_STRINGS).indexOf(mode), bo, iden);
            }
            return buffer;
        } else {

            // Without a config the packet is the single mode byte; a tag not found in MODE_STRINGS
            // falls through to null.
            buffer = new byte[1];
            for (int i = 0; i < MODE_STRINGS.length; i++)
            {
                if (mode.equalsIgnoreCase(MODE_STRINGS[i])) {
                    buffer[0] = DataUtils.setDataMode(buffer[0], i, bo, iden);
                    return buffer;
                }
            }
        }

        return null;
    }

    @Override
    public int getCommandType() {
        if (mode == null || mode.length() == 0) return 1;

        return -65536;
    }

    public boolean getControlable()
    {
        // True only when ctrl is "UI" in any letter case; a null ctrl, as left by the String or
        // config constructors, gives false.
        return LIGHT_CTRL_STRING_UI.equalsIgnoreCase(ctrl);
    }

    public static LightMode newInstance(byte[] data) {
        if(data == null || data.length == 0) return null;

        LightMode lightMode = new LightMode();
        // All four header values come from the first byte; the whole array, header byte included,
        // is then passed to the config factory.
        lightMode.ctrl = CTRL_STRINGS[DataUtils.getDataCtrl(data[0])];
        lightMode.mode = MODE_STRINGS[DataUtils.getDataMode(data[0])];
        lightMode.bo = DataUtils.getDataBlackOut(data[0]);
        lightMode.iden = DataUtils.getDataIdentify(data[0]);
        lightMode.lightModeConfig = LightModeConfig.newInstanceFromBleByte(data);
        return lightMode;
    }

    public static LightMode newInstance(JSONObject jsonObject)
    {
        try
        {
            // mode, ctrl and modes are required: a missing key throws, is caught below and null is
            // returned; the other keys are optional and leave the field defaults (bo true, iden
            // false, range 0) when absent.
            String mode = jsonObject.get("mode").toString();
            String ctrl = jsonObject.get("ctrl").toString();
            LightMode mo = new LightMode(mode);
            mo.ctrl = ctrl;
            JSONArray array = jsonObject.getJSONArray("modes");
            int len = array.length();
            mo.modes = new String[len];
            for(int i=0;i<len;i++)
            {
                mo.modes[i] = array.get(i).toString();
            }
            if(jsonObject.has("sw"))
            {
                mo.sw = jsonObject.getString("sw");
            }
            if(jsonObject.has("bo"))
            {
                mo.bo = jsonObject.getBoolean("bo");
            }
            if(jsonObject.has("iden"))
            {
                mo.iden = jsonObject.getBoolean("iden");
            }
            if(jsonObject.has("k_min"))
            {
                mo.k_min = jsonObject.getInt("k_min");
            }
            if(jsonObject.has("k_max"))
            {
                mo.k_max = jsonObject.getInt("k_max");
            }
            if(jsonObject.has("cfg"))
            {
                // The factory receives the whole object rather than the cfg value.
                mo.lightModeConfig = LightModeConfig.newInstanceFromJson(jsonObject);
                // copy k_min k_max from light mode
                if(mo.lightModeConfig instanceof LightCCTConfig)
                {
                    LightCCTConfig cctConfig = (LightCCTConfig) mo.lightModeConfig;
                    // A k_min of 0, whether absent or sent as 0, leaves the CCT config's own
                    // range; otherwise both ends are copied, so k_min 3200 with no k_max gives the
                    // config 3200 and 0.
                    if(mo.k_min != 0)
                    {
                        cctConfig.setKmin(mo.k_min);
                        cctConfig.setKmax(mo.k_max);
                    }
                }

            }

            return mo;
        }catch (Exception e)
        {
            // Any exception, not just JSONException, lands here, so a malformed reply yields null
            // instead of propagating.
            Log.i(TAG,e.toString());
        }

        return null;
    }

    @Override
    public String getReadHttpPath()
    {
        return "/light/mode";
    }
}
