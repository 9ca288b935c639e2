/*
 * Lists which options each lighting effect offers and turns option keys, choice values and numeric
 * slider values into localized text and slider drawables. A static initializer fills
 * effectOptionsMap, an array indexed by effect id, with per-effect maps from option key to a fixed
 * array of choice strings, and getOptChoices reads it back. getOptDisplayKey and
 * getOptDisplayValue translate those same key and choice strings into string resources, returning
 * the input unchanged when nothing matches. getDisplayString formats a "label : value unit" text
 * whose precision and unit depend on both the key and the effect id. getSliderBg and
 * getSliderProgress choose the track and progress drawables for an option's slider, mostly through
 * UiUtils. All state is static and is built when the class is initialized, and the choice arrays
 * are shared by reference between effects.
 */
package com.solsara.lighting.UI.dataprovider;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.solsara.lighting.R;
import com.solsara.lighting.UI.utils.UiUtils;

import java.util.HashMap;

/**
 * Has only static members, so callers use it without an instance; every method is a lookup keyed
 * by the option-key constants and the EffectDataProvider ids.
 */
public class EffectOptDataProvider {

	/**
	 * Unit suffixes as plain text; getDisplayString below takes its units from string resources
	 * through ctx.getString rather than from these constants.
	 */
	public static final String VALUE_K_SUFFIX = "K";
	public static final String VALUE_S_SUFFIX = "s";
	public static final String VALUE_PERCENT_SUFFIX = "%";
	public static final String VALUE_ANGLE_SUFFIX = "7";
	public static final String VALUE_FREQ_SUFFIX = "flickers/s";
	public static final String VALUE_FREQ_PULSES_SUFFIX = "pulses/m";
	public static final String VALUE_SPEED_SUFFIX = "changes/m";
	public static final String VALUE_SPEED_FLASHS_SUFFIX = "flashs/s";
	public static final String VALUE_SPEED_FLASHS_M_SUFFIX = "flashs/m";

	/**
	 * Option keys shared by the choice map, the display-name lookups and the slider pickers; the
	 * methods compare them with equalsIgnoreCase, so "cct" matches KEY_CCT, except the
	 * numbered-colour test in getOptDisplayKey, which uses case-sensitive startsWith("Color").
	 */
	public static final String KEY_GM = "G/M";
	public static final String KEY_CCT = "CCT";
	public static final String KEY_COLOR = "Color";
	public static final String KEY_SPEED = "Speed";
	public static final String KEY_GROUP_TOTAL = "Group Total";
	public static final String KEY_PATTERN = "Pattern";
	public static final String KEY_FREQ = "Frequency";
	public static final String KEY_DURATION = "Duration";
	public static final String KEY_FADE_OUT_DURATION = "Out Duration";
	public static final String KEY_FADE_OUT_INTENSITY = "Out Intensity";
	public static final String KEY_FADE_IN_DURATION = "In Duration";
	public static final String KEY_FADE_IN_INTENSITY = "In Intensity";
	public static final String KEY_FADE_HOLD_DURATION = "Hold Duration";
	public static final String KEY_BACK_INTENSITY = "Back Intensity";
	public static final String KEY_CROSS = "Cross";
	public static final String KEY_MIN_INTENSITY = "Min Intensity";
	public static final String KEY_DECAY = "Decay";
	public static final String KEY_HUE = "Hue";
	public static final String KEY_SATURATION = "Saturation";
	public static final String KEY_OFFSET = "Offset";
	public static final String KEY_FLASH_TYPE = "Flash Type";
	public static final String KEY_SIZE = "Size";
	public static final String KEY_DIRECTION = "Direction";
	public static final String KEY_BINNING = "Binning";

	/**
	 * Choice values for the club light colour option; getOptDisplayValue matches them
	 * case-insensitively to localized labels such as R.string.effect_3_colors.
	 */
	public static final String EFFECT_CLUB_3_COLORS = "3 Colors";
	public static final String EFFECT_CLUB_6_COLORS = "6 Colors";
	public static final String EFFECT_CLUB_9_COLORS = "9 Colors";
	public static final String EFFECT_CLUB_12_COLORS = "12 Colors";
	public static final String EFFECT_CLUB_15_COLORS = "15 Colors";
	public static final String EFFECT_CLUB_18_COLORS = "18 Colors";
	public static final String EFFECT_CLUB_21_COLORS = "21 Colors";
	public static final String EFFECT_CLUB_24_COLORS = "24 Colors";

	/**
	 * Colour-temperature presets offered through KEY_CCT to candle, fire and television.
	 */
	public static final String EFFECT_CCT_WARM_WHITE = "Warm White";
	public static final String EFFECT_CCT_Neutral_WHITE = "Neutral White";
	public static final String EFFECT_CCT_COOL_WHITE = "Cool White";

	public static final String EFFECT_CLUB_COLOR = "color";

	/**
	 * Cop car colour choices; the choice list shown to users follows the order of
	 * Effect_CopCar_Color_Strings, not the order of these declarations.
	 */
	public static final String EFFECT_COPCAR_COLOR_BLUE = "Blue";
	public static final String EFFECT_COPCAR_COLOR_BLUE_AMBER = "Blue Amber";
	public static final String EFFECT_COPCAR_COLOR_BLUE_RED = "Blue Red";
	public static final String EFFECT_COPCAR_COLOR_BLUE_RED_AMBER = "Blue Red Amber";
	public static final String EFFECT_COPCAR_COLOR_BLUE_WHITE = "Blue White";
	public static final String EFFECT_COPCAR_COLOR_BLUE_RED_WHITE = "Blue Red White";
	public static final String EFFECT_COPCAR_COLOR_RED_AMBER = "Red Amber";
	public static final String EFFECT_COPCAR_COLOR_AMBER = "Amber";
	public static final String EFFECT_COPCAR_RED = "Red";

	public static final String EFFECT_COPCAR_PATTERN_SINGLE_FLASH = "Single Flash";
	public static final String EFFECT_COPCAR_PATTERN_DOUBLE_FLASH = "Double Flash";
	public static final String EFFECT_COPCAR_PATTERN_QUINT_ALL_FLASH = "Quint All Flash";
	public static final String EFFECT_COPCAR_PATTERN_QUINT_FLASH = "Quint Flash";
	public static final String EFFECT_COPCAR_PATTERN_QUAD_FLASH = "Quad Flash";
	public static final String EFFECT_COPCAR_PATTERN_CYCLE_FLASH = "Cycle Flash";

	public static final String EFFECT_FIREWORKS_COLOR_COLORS = "Colors";
	public static final String EFFECT_FIREWORKS_COLOR_Neutral_White = "Neutral White";
	public static final String EFFECT_FIREWORKS_COLOR_COLORS_WHITE = "Colors and White";
	public static final String EFFECT_FIREWORKS_COLOR_WARM_COLORS = "Warm Colors";
	public static final String EFFECT_FIREWORKS_COLOR_COLD_COLORS = "Cold Colors";

	public static final String EFFECT_FLASH_TYPE_BULB = "Bulb";
	public static final String EFFECT_FLASH_TYPE_MODERN = "Modern";

	public static final String EFFECT_DIRECTION_INCREASE = "Increase";
	public static final String EFFECT_DIRECTION_DECREASE = "Decrease";
	public static final String EFFECT_DIRECTION_LOOP = "Loop";

	public static final String EFFECT_COLOR_FADE_HUE_0 = "Hue 0\u00B0";
	public static final String EFFECT_COLOR_FADE_HUE_30 = "Hue 30\u00B0";
	public static final String EFFECT_COLOR_FADE_HUE_60 = "Hue 60\u00B0";
	public static final String EFFECT_COLOR_FADE_HUE_90 = "Hue 90\u00B0";
	public static final String EFFECT_COLOR_FADE_HUE_120 = "Hue 120\u00B0";
	public static final String EFFECT_COLOR_FADE_HUE_150 = "Hue 150\u00B0";
	public static final String EFFECT_COLOR_FADE_HUE_180 = "Hue 180\u00B0";
	public static final String EFFECT_COLOR_FADE_HUE_210 = "Hue 210\u00B0";
	public static final String EFFECT_COLOR_FADE_HUE_240 = "Hue 240\u00B0";
	public static final String EFFECT_COLOR_FADE_HUE_270 = "Hue 270\u00B0";
	public static final String EFFECT_COLOR_FADE_HUE_300 = "Hue 300\u00B0";
	public static final String EFFECT_COLOR_FADE_HUE_330 = "Hue 330\u00B0";

	public static final String EFFECT_COLOR_FADE_2000K = "2000K";
	public static final String EFFECT_COLOR_FADE_3200K = "3200K";
	public static final String EFFECT_COLOR_FADE_4000K = "4000K";
	public static final String EFFECT_COLOR_FADE_5600K = "5600K";
	public static final String EFFECT_COLOR_FADE_6500K = "6500K";
	public static final String EFFECT_COLOR_FADE_7500K = "7500K";
	public static final String EFFECT_COLOR_FADE_BLACK = "Black";

	/**
	 * Each choice array is put into effectOptionsMap by reference, so one array object can serve
	 * several effects, and changing one of its elements changes the choices of each of those
	 * effects.
	 */
	public static String[] Effect_Club_Color_Strings = { EFFECT_CLUB_3_COLORS,
			EFFECT_CLUB_6_COLORS, EFFECT_CLUB_9_COLORS,
			EFFECT_CLUB_12_COLORS, EFFECT_CLUB_15_COLORS,
			EFFECT_CLUB_18_COLORS, EFFECT_CLUB_21_COLORS,
			EFFECT_CLUB_24_COLORS, };

	/**
	 * This single array is stored for candle, fire and television alike.
	 */
	public static String[] Effect_Cct_Strings = { EFFECT_CCT_WARM_WHITE,
			EFFECT_CCT_Neutral_WHITE, EFFECT_CCT_COOL_WHITE, };

	public static String[] Effect_CopCar_Color_Strings = {
			EFFECT_COPCAR_COLOR_BLUE, EFFECT_COPCAR_COLOR_BLUE_RED,
			EFFECT_COPCAR_COLOR_BLUE_WHITE, EFFECT_COPCAR_COLOR_BLUE_RED_WHITE,
			EFFECT_COPCAR_COLOR_BLUE_AMBER, EFFECT_COPCAR_COLOR_BLUE_RED_AMBER,
			EFFECT_COPCAR_COLOR_RED_AMBER, EFFECT_COPCAR_COLOR_AMBER,
			EFFECT_COPCAR_RED, };

	/**
	 * Twelve hue steps 30 degrees apart, six colour temperatures and Black, 19 entries in all; the
	 * colour-fade and colour-rolling maps below use the three-entry
	 * Effect_COLOR_FADE_Strings_choices instead.
	 */
	public static String[] Effect_COLOR_FADE_Strings = {
			EFFECT_COLOR_FADE_HUE_0, EFFECT_COLOR_FADE_HUE_30,
			EFFECT_COLOR_FADE_HUE_60, EFFECT_COLOR_FADE_HUE_90,
			EFFECT_COLOR_FADE_HUE_120, EFFECT_COLOR_FADE_HUE_150,
			EFFECT_COLOR_FADE_HUE_180, EFFECT_COLOR_FADE_HUE_210,
			EFFECT_COLOR_FADE_HUE_240, EFFECT_COLOR_FADE_HUE_270,
			EFFECT_COLOR_FADE_HUE_300, EFFECT_COLOR_FADE_HUE_330,
			EFFECT_COLOR_FADE_2000K, EFFECT_COLOR_FADE_3200K,
			EFFECT_COLOR_FADE_4000K, EFFECT_COLOR_FADE_5600K,
			EFFECT_COLOR_FADE_6500K, EFFECT_COLOR_FADE_7500K,
			EFFECT_COLOR_FADE_BLACK, };
	
	/**
	 * Only the first three hue steps; each numbered Color key of colour rolling and of the three
	 * colour-fade ids gets this one array.
	 */
	public static String[] Effect_COLOR_FADE_Strings_choices = {
			EFFECT_COLOR_FADE_HUE_0, EFFECT_COLOR_FADE_HUE_30,
			EFFECT_COLOR_FADE_HUE_60, };
	/**
	 * Binning and direction choices are bare digit strings, which getOptDisplayValue returns
	 * unchanged because no branch matches them.
	 */
	public static String[] Effect_COLOR_FADE_Binning_choices = {
		"0", "1", "2" };
	public static String[] Effect_COLOR_FADE_Direction_choices = {
		"0", "1" };
	/**
	 * Size choices for the rolling effect, as digit strings from 1 to 3.
	 */
	public static String[] Effect_ROLLING_Size_choices = {
		"1", "2", "3" };
	public static String[] Effect_CopCar_Pattern_Strings = {
			EFFECT_COPCAR_PATTERN_SINGLE_FLASH,
			EFFECT_COPCAR_PATTERN_DOUBLE_FLASH,
			EFFECT_COPCAR_PATTERN_QUINT_ALL_FLASH,
			EFFECT_COPCAR_PATTERN_QUINT_FLASH,
			EFFECT_COPCAR_PATTERN_QUAD_FLASH,
			EFFECT_COPCAR_PATTERN_CYCLE_FLASH, };

	public static String[] Effect_FireWorks_Color_Strings = {
			EFFECT_FIREWORKS_COLOR_COLORS, EFFECT_FIREWORKS_COLOR_Neutral_White,
			EFFECT_FIREWORKS_COLOR_COLORS_WHITE,
			EFFECT_FIREWORKS_COLOR_WARM_COLORS,
			EFFECT_FIREWORKS_COLOR_COLD_COLORS, };

	public static String[] EFFECT_FLASH_TYPE_Strings = {
			EFFECT_FLASH_TYPE_BULB, EFFECT_FLASH_TYPE_MODERN, };
	/**
	 * Three-way direction including Loop, used by process and rolling.
	 */
	public static String[] EFFECT_DIRECTION_Strings = {
			EFFECT_DIRECTION_INCREASE, EFFECT_DIRECTION_DECREASE, EFFECT_DIRECTION_LOOP, };
	/**
	 * Two-way direction without Loop, used only by colour rolling.
	 */
	public static String[] EFFECT_DIRECTION_Strings2 = {
		EFFECT_DIRECTION_INCREASE, EFFECT_DIRECTION_DECREASE, };

	// indexed by effect id: option key -> selectable choices; effects without options stay null
	static HashMap<String, String[]>[] effectOptionsMap = new HashMap[EffectDataProvider.EFFECT_ID_MAX];
	static {
		// Every id written here must be below EFFECT_ID_MAX; otherwise class initialization fails
		// with an ArrayIndexOutOfBoundsException wrapped in ExceptionInInitializerError, and every
		// later use of the class fails as well.
		effectOptionsMap[EffectDataProvider.EFFECT_ID_CANDLE] = new HashMap<String, String[]>();
		effectOptionsMap[EffectDataProvider.EFFECT_ID_CANDLE].put(KEY_CCT, Effect_Cct_Strings);

		effectOptionsMap[EffectDataProvider.EFFECT_ID_CLUB_LIGHT] = new HashMap<String, String[]>();
		effectOptionsMap[EffectDataProvider.EFFECT_ID_CLUB_LIGHT].put(KEY_COLOR, Effect_Club_Color_Strings);

		effectOptionsMap[EffectDataProvider.EFFECT_ID_COP_CAR] = new HashMap<String, String[]>();
		// Cop car is the one effect here with two independent choice options, Color and Pattern,
		// in the same map.
		effectOptionsMap[EffectDataProvider.EFFECT_ID_COP_CAR].put(KEY_COLOR, Effect_CopCar_Color_Strings);
		effectOptionsMap[EffectDataProvider.EFFECT_ID_COP_CAR].put(KEY_PATTERN, Effect_CopCar_Pattern_Strings);

		effectOptionsMap[EffectDataProvider.EFFECT_ID_FIRE] = new HashMap<String, String[]>();
		effectOptionsMap[EffectDataProvider.EFFECT_ID_FIRE].put(KEY_CCT, Effect_Cct_Strings);

		effectOptionsMap[EffectDataProvider.EFFECT_ID_FIREWORKS] = new HashMap<String, String[]>();
		effectOptionsMap[EffectDataProvider.EFFECT_ID_FIREWORKS].put(KEY_COLOR, Effect_FireWorks_Color_Strings);

		effectOptionsMap[EffectDataProvider.EFFECT_ID_PAPARAZZI] = new HashMap<String, String[]>();
		effectOptionsMap[EffectDataProvider.EFFECT_ID_PAPARAZZI].put(KEY_FLASH_TYPE, EFFECT_FLASH_TYPE_Strings);

		effectOptionsMap[EffectDataProvider.EFFECT_ID_TELEVISION] = new HashMap<String, String[]>();
		effectOptionsMap[EffectDataProvider.EFFECT_ID_TELEVISION].put(KEY_CCT, Effect_Cct_Strings);

		effectOptionsMap[EffectDataProvider.EFFECT_ID_PROCESS] = new HashMap<String, String[]>();
		effectOptionsMap[EffectDataProvider.EFFECT_ID_PROCESS].put(KEY_DIRECTION, EFFECT_DIRECTION_Strings);

		effectOptionsMap[EffectDataProvider.EFFECT_ID_ROLLING] = new HashMap<String, String[]>();
		// Rolling gets the three-way direction list and a Size option, so a choice UI built from
		// this map shows two options for it.
		effectOptionsMap[EffectDataProvider.EFFECT_ID_ROLLING].put(KEY_DIRECTION, EFFECT_DIRECTION_Strings);
		effectOptionsMap[EffectDataProvider.EFFECT_ID_ROLLING].put(KEY_SIZE, Effect_ROLLING_Size_choices);

		effectOptionsMap[EffectDataProvider.EFFECT_ID_COLOR_ROLLING] = new HashMap<String, String[]>();
		// Colour rolling uses the two-way direction list, so Loop is never offered for it.
		effectOptionsMap[EffectDataProvider.EFFECT_ID_COLOR_ROLLING].put(KEY_DIRECTION, EFFECT_DIRECTION_Strings2);
		// Runs for i = 1 and 2, adding the keys "Color 1" and "Color 2"; the leading space from
		// String.format(" %d", i) is what getOptDisplayKey later splits on.
		for (int i = 1; i < 3; i++) {
			effectOptionsMap[EffectDataProvider.EFFECT_ID_COLOR_ROLLING].put(KEY_COLOR + String.format(" %d", i),
				Effect_COLOR_FADE_Strings_choices);
		}

		// Gives three consecutive ids, EFFECT_ID_COLOR_FADE, +1 and +2, identical but separate
		// maps; EFFECT_ID_COLOR_FADE + 2 must stay below EFFECT_ID_MAX, and because this loop runs
		// last it replaces any map assigned above to those ids.
		for (int i = 0; i < 3; i++) {
			effectOptionsMap[i + EffectDataProvider.EFFECT_ID_COLOR_FADE] = new HashMap<String, String[]>();
			// k runs from 1 to 8, producing "Color 1" through "Color 8"; all eight keys share the
			// same three-entry choice array.
			for (int k = 1; k < 9; k++) {
				effectOptionsMap[i + EffectDataProvider.EFFECT_ID_COLOR_FADE].put(KEY_COLOR + String.format(" %d", k),
					Effect_COLOR_FADE_Strings_choices);
			}
			effectOptionsMap[i + EffectDataProvider.EFFECT_ID_COLOR_FADE].put(KEY_BINNING,
				Effect_COLOR_FADE_Binning_choices);
			effectOptionsMap[i + EffectDataProvider.EFFECT_ID_COLOR_FADE].put(KEY_DIRECTION,
				Effect_COLOR_FADE_Direction_choices);
		}
	}

	/**
	 * Returns the stored array itself, so a caller that changes it alters the choices of every
	 * effect sharing it. Null comes back both when the effect has no map and when the key is
	 * absent, and an effId below 0 or at least EFFECT_ID_MAX throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final String[] getOptChoices(int effId, String optKey) {
		if (effectOptionsMap[effId] != null) {
			return effectOptionsMap[effId].get(optKey);
		}
		return null;
	}

	public static final int getIdForValue(int effId, String optKey,
			String value) {
		return 0;
	}

	public static final String getOptValueFormat(int effId, String optKey) {
		return "";
	}

	/**
	 * Translates an option key into its localized label and returns unknown keys unchanged; a null
	 * key throws NullPointerException at the first equalsIgnoreCase call.
	 */
	public static String getOptDisplayKey(Context ctx, String optKey) {
		String displayKey = optKey;
		if (optKey.equalsIgnoreCase(KEY_CCT)) {
			displayKey = ctx.getString(R.string.cct);
		} else if (optKey.equalsIgnoreCase(KEY_COLOR)) {
			displayKey = ctx.getString(R.string.color);
		} else if (optKey.equalsIgnoreCase(KEY_PATTERN)) {
			displayKey = ctx.getString(R.string.Pattern);
		} else if (optKey.equalsIgnoreCase(KEY_FLASH_TYPE)) {
			displayKey = ctx.getString(R.string.FLASHTYPE);
		} else if (optKey.equalsIgnoreCase(KEY_DIRECTION)) {
			displayKey = ctx.getString(R.string.Direction);
		} else if (optKey.startsWith("Color") && optKey.split(" ").length == 2) {
			displayKey = ctx.getString(R.string.color) + optKey.split(" ")[1];
		} else if (optKey.equalsIgnoreCase(KEY_BINNING)) {
			displayKey = ctx.getString(R.string.BINNING);
		} else if (optKey.equalsIgnoreCase(KEY_SIZE)) {
			displayKey = ctx.getString(R.string.Size);
		}
		
		return displayKey;
	}

	/**
	 * Scans the known choice strings in order, case-insensitively, and the first match wins.
	 * Unmatched values such as "Hue 30°", "2000K" or the digit choices come back unchanged, and a
	 * null value matches nothing because equalsIgnoreCase(null) is false, so null is returned.
	 */
	public static String getOptDisplayValue(Context ctx, String optValue) {
		String displayValue = optValue;

		if (EFFECT_CLUB_3_COLORS.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_3_colors);
		} else if (EFFECT_CLUB_6_COLORS.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_6_colors);
		} else if (EFFECT_CLUB_9_COLORS.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_9_colors);
		} else if (EFFECT_CLUB_12_COLORS.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_12_colors);
		} else if (EFFECT_CLUB_15_COLORS.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_15_colors);
		} else if (EFFECT_CLUB_18_COLORS.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_18_colors);
		} else if (EFFECT_CLUB_21_COLORS.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_21_colors);
		} else if (EFFECT_CLUB_24_COLORS.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_24_colors);
		} else if (EFFECT_CCT_WARM_WHITE.equalsIgnoreCase(optValue)) {
			// Warm White takes its label from R.string.SourceMatching_Fluo_Warm_White, so changing
			// the text of that resource changes this label too.
			displayValue = ctx.getString(R.string.SourceMatching_Fluo_Warm_White);
		} else if (EFFECT_CCT_Neutral_WHITE.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_neutral_white);
		} else if (EFFECT_CCT_COOL_WHITE.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_cool_white);
		} else if (EFFECT_COPCAR_COLOR_BLUE.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_color_blue);
		} else if (EFFECT_COPCAR_COLOR_BLUE_RED.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_color_blue_red);
		} else if (EFFECT_COPCAR_COLOR_BLUE_WHITE.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_color_blue_white);
		} else if (EFFECT_COPCAR_COLOR_BLUE_RED_WHITE.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_color_blue_red_white);
		} else if (EFFECT_COPCAR_COLOR_BLUE_AMBER.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_color_blue_amber);
		} else if (EFFECT_COPCAR_COLOR_BLUE_RED_AMBER.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_color_blue_red_amber);
		} else if (EFFECT_COPCAR_COLOR_RED_AMBER.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_color_red_amber);
		} else if (EFFECT_COPCAR_COLOR_AMBER.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_color_amber);
		} else if (EFFECT_COPCAR_RED.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_color_red);
		} else if (EFFECT_COPCAR_PATTERN_SINGLE_FLASH.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_single_flash);
		} else if (EFFECT_COPCAR_PATTERN_DOUBLE_FLASH.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_double_flash);
		} else if (EFFECT_COPCAR_PATTERN_QUINT_FLASH.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_quint_flash);
		} else if (EFFECT_COPCAR_PATTERN_QUINT_ALL_FLASH.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_quint_all_flash);
		} else if (EFFECT_COPCAR_PATTERN_QUAD_FLASH.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_quad_flash);
		} else if (EFFECT_COPCAR_PATTERN_CYCLE_FLASH.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_Cycle_flash);
		} else if (EFFECT_FIREWORKS_COLOR_COLORS.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_colors);
		} else if (EFFECT_FIREWORKS_COLOR_Neutral_White.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_neutral_white);
		} else if (EFFECT_FIREWORKS_COLOR_COLORS_WHITE.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_colors_and_white);
		} else if (EFFECT_FIREWORKS_COLOR_WARM_COLORS.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_warm_colors);
		} else if (EFFECT_FIREWORKS_COLOR_COLD_COLORS.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_cold_colors);
		} else if (EFFECT_FLASH_TYPE_BULB.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_bulb);
		} else if (EFFECT_FLASH_TYPE_MODERN.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_Modern);
		} else if (EFFECT_DIRECTION_INCREASE.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_increase);
		} else if (EFFECT_DIRECTION_DECREASE.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_decrease);
		} else if (EFFECT_DIRECTION_LOOP.equalsIgnoreCase(optValue)) {
			displayValue = ctx.getString(R.string.effect_loop);
		}

		return displayValue;
	}

	/**
	 * Builds "label : value unit" for a numeric slider value: the key picks the branch, and for
	 * Frequency, Speed, Size and Direction the effect id then picks the unit and precision.
	 * Integer forms truncate with an (int) cast, so 3200.9 gives 3200, while %.1f and %.2f round.
	 * String.format uses the default locale, so the decimal separator can be a comma.
	 */
	public static String getDisplayString(Context ctx, int effId,
			String optKey, float value) {
		if (KEY_CCT.equalsIgnoreCase(optKey)) {
			int iValue = (int) value;
			// Example: a value of 5600.0 produces the cct label followed by " : 5600K".
			return String.format("%s : %dK", ctx.getString(R.string.cct), iValue);
		} else if (KEY_FREQ.equalsIgnoreCase(optKey)) {
			String optDisp = ctx
					.getString(R.string.Frequency);
			// Lightning frequency prints a truncated integer with no unit: a value of 4.7 gives
			// the frequency label followed by " : 4".
			if (effId == EffectDataProvider.EFFECT_ID_LIGHTNING) {
				int iValue = (int) value;
				return String.format("%s : %d", optDisp, iValue);
			}
			// Fluorescent frequency is shown as an integer count of flickers per second, using the
			// flickers_s resource.
			if (effId == EffectDataProvider.EFFECT_ID_FLUORESCENT || effId == EffectDataProvider.EFFECT_ID_LIGHTNING) {
				String suffix = ctx.getString(R.string.flickers_s);
				int iValue = (int) value;
				return String.format("%s : %d %s", optDisp, iValue, suffix);
			} else {
				// Pulsing uses pulses per minute and every other effect flashes per minute, both
				// with one decimal, so 12.34 prints as 12.3.
				if (effId == EffectDataProvider.EFFECT_ID_PULSING) {
					String suffix = ctx.getString(R.string.pulses_m);
					return String.format("%s : %.1f %s", optDisp, value, suffix);
				}
				String suffix = ctx.getString(R.string.flashs_m);
				return String.format("%s : %.1f %s", optDisp, value, suffix);
			}
		} else if (KEY_CROSS.equalsIgnoreCase(optKey)) {
			// %% emits a literal percent sign, and the value is truncated first, so 45.8 shows as
			// 45%.
			return String.format("%s : %d%%", ctx.getString(R.string.Cross), (int) value);
		} else if (KEY_HUE.equalsIgnoreCase(optKey)) {
			// Hue keeps one decimal and appends a degree sign: 120.0 becomes "120.0°" after the
			// hue label.
			return String.format("%s : %.1f\u00B0", ctx.getString(R.string.hue), value);
		} else if (KEY_SATURATION.equalsIgnoreCase(optKey)) {
			return String.format("%s : %.1f%%", ctx.getString(R.string.saturation), value);
		} else if (KEY_SPEED.equalsIgnoreCase(optKey)) {
			String optDisp = ctx
					.getString(R.string.Speed);
			// The Speed unit is chosen by effect id: these four effects show changes per minute
			// with one decimal.
			if (effId == EffectDataProvider.EFFECT_ID_CANDLE || effId == EffectDataProvider.EFFECT_ID_CLUB_LIGHT || effId == EffectDataProvider.EFFECT_ID_FIRE || effId == EffectDataProvider.EFFECT_ID_TELEVISION) {
				String suffix = ctx
						.getString(R.string.changes_m);
				return String.format("%s : %.1f %s", optDisp, value, suffix);
			} else if (effId == EffectDataProvider.EFFECT_ID_FIREWORKS || effId == EffectDataProvider.EFFECT_ID_FLUORESCENT || effId == EffectDataProvider.EFFECT_ID_PARTY || effId == EffectDataProvider.EFFECT_ID_PROCESS || effId == EffectDataProvider.EFFECT_ID_COLOR_CHASE) {
				String suffix = ctx.getString(R.string.second);
				return String.format("%s : %.1f %s", optDisp, value, suffix);
			} else if (effId == EffectDataProvider.EFFECT_ID_CLOUD_PASSING || effId == EffectDataProvider.EFFECT_ID_WELDING) {
				return String.format("%s : %.1f%%", optDisp, value);
			} else if (effId == EffectDataProvider.EFFECT_ID_STROBE) {
				String suffix = ctx.getString(R.string.flashs_s);
				int iValue = (int) value;
				return String.format("%s : %d %s", optDisp, iValue, suffix);
			} else if (effId == EffectDataProvider.EFFECT_ID_LIGHTNING || effId == EffectDataProvider.EFFECT_ID_PULSING) {
				int iValue = (int) value;
				String suffix = ctx.getString(R.string.second);
				return String.format("%s : %d %s", optDisp, iValue, suffix);
			} else if (effId == EffectDataProvider.EFFECT_ID_ZONE_RANDOM || effId == EffectDataProvider.EFFECT_ID_ROLLING || effId == EffectDataProvider.EFFECT_ID_COLOR_FADE  || effId == EffectDataProvider.EFFECT_ID_COLOR_CYCLE || effId == EffectDataProvider.EFFECT_ID_COLOR_GRADIENT || effId == EffectDataProvider.EFFECT_ID_COLOR_ROLLING || effId == EffectDataProvider.EFFECT_ID_PIXEL_DEMO) {
				int iValue = (int) value;
				return String.format("%s : %d ", optDisp, iValue);
			} else {
				return String.format("%s : %.1f%%", optDisp, value);
			}
		} else if (KEY_MIN_INTENSITY.equalsIgnoreCase(optKey)) {
			return String.format("%s : %.1f%%", ctx.getString(R.string.MININTENSITY), value);
		} else if (KEY_DECAY.equalsIgnoreCase(optKey)) {
			String optDisp = ctx
					.getString(R.string.Decay);
			String suffix = ctx.getString(R.string.second);
			// Decay keeps two decimals, so 0.125 becomes 0.13 before the seconds unit.
			return String.format("%s : %.2f %s", optDisp, value, suffix);
		} else if (KEY_GM.equalsIgnoreCase(optKey)) {
			return String.format("%s : %.2f", ctx.getString(R.string.gm), value);
		} else if (KEY_DURATION.equalsIgnoreCase(optKey)) {
			String suffix = ctx.getString(R.string.second);
			// Duration also keeps two decimals and takes its unit from R.string.second.
			return String.format("%s : %.2f %s", ctx.getString(R.string.DURATION), value, suffix);
		} else if (KEY_OFFSET.equalsIgnoreCase(optKey)) {
			return String.format("%s : %d", ctx.getString(R.string.Offset),
					(int) value);
		} else if (KEY_FADE_OUT_DURATION.equalsIgnoreCase(optKey)) {
			String optDisp = ctx
					.getString(R.string.FADEOUTDURATION);
			String suffix = ctx.getString(R.string.second);
			return String.format("%s : %.1f %s", optDisp, value, suffix);
		} else if (KEY_FADE_IN_DURATION.equalsIgnoreCase(optKey)) {
			String optDisp = ctx
					.getString(R.string.FADEINDURATION);
			String suffix = ctx.getString(R.string.second);
			return String.format("%s : %.1f %s", optDisp, value, suffix);
		} else if (KEY_FADE_HOLD_DURATION.equalsIgnoreCase(optKey)) {
			String optDisp = ctx
					.getString(R.string.HOLDDURATION);
			String suffix = ctx.getString(R.string.second);
			return String.format("%s : %.1f %s", optDisp, value, suffix);
		} else if (KEY_FADE_OUT_INTENSITY.equalsIgnoreCase(optKey)) {
			return String.format("%s : %.1f%%", ctx.getString(R.string.FADEOUTINTENSITY),
					value);
		} else if (KEY_FADE_IN_INTENSITY.equalsIgnoreCase(optKey)) {
			return String.format("%s : %.1f%%", ctx.getString(R.string.FADEININTENSITY),
					value);
		} else if (KEY_BACK_INTENSITY.equalsIgnoreCase(optKey)) {
			return String.format("%s : %.1f%%", ctx.getString(R.string.BACKINTENSITY),
					value);
		} else if (KEY_GROUP_TOTAL.equalsIgnoreCase(optKey)) {
			return String.format("%s : %d", ctx.getString(R.string.GROUPTOTAL),
					(int) value);
		} else if (KEY_SIZE.equalsIgnoreCase(optKey) && effId == EffectDataProvider.EFFECT_ID_COLOR_ROLLING) {
			return String.format("%s : %d", ctx.getString(R.string.Size),
					(int) value);
		} else if (KEY_BINNING.equalsIgnoreCase(optKey)) {
			return String.format("%s : %d", ctx.getString(R.string.BINNING),
					(int) value);
		} else if (KEY_DIRECTION.equalsIgnoreCase(optKey)) {
			// Direction is an integer only for these three ids; for any other effect control
			// leaves this block and the fallback line formats it.
			if (effId == EffectDataProvider.EFFECT_ID_COLOR_FADE || effId == EffectDataProvider.EFFECT_ID_COLOR_CYCLE || effId == EffectDataProvider.EFFECT_ID_COLOR_GRADIENT) {
				return String.format("%s : %d", ctx.getString(R.string.Direction),
						(int) value);
			}
		}

		// Fallback for unlisted keys and unmatched effect cases: the raw key rather than a
		// localized label, one decimal and a trailing space, e.g. "Direction : 1.0 ".
		return String.format("%s : %.1f ", optKey, value);
	}

	/**
	 * Shared drawable that getSliderBg returns for Speed and Cross; whatever this static field
	 * holds at call time is returned, and every caller receives the same instance.
	 */
	static Drawable bgProgressEmptyDrawable;

	/**
	 * Checks run in order and the first hit wins: CCT, except for television, gets the CCT
	 * gradient, G/M gets the tint, Speed and Cross get the shared field, and everything else,
	 * television's CCT included, gets the black-white drawable.
	 */
	public static Drawable getSliderBg(Context ctx, int effId, String opt) {
		if (effId != EffectDataProvider.EFFECT_ID_TELEVISION && KEY_CCT.equalsIgnoreCase(opt)) {
			return UiUtils.getCctSliderBgDrawable(ctx);
		}
		if (KEY_GM.equalsIgnoreCase(opt)) {
			return UiUtils.getTintDrawable(ctx);
		}
		if (KEY_SPEED.equalsIgnoreCase(opt) || KEY_CROSS.equalsIgnoreCase(opt)) {
			return bgProgressEmptyDrawable;
		}
		
		return UiUtils.getBlackWhiteDrawable(ctx);
	}

	/**
	 * Uses the same first-match order as getSliderBg for CCT and G/M, so those sliders use one
	 * drawable for both track and progress. The remaining keys load their drawable from resources
	 * on each call, and unknown keys, as well as television's CCT, end at getIntensityDrawable(0,
	 * ctx).
	 */
	public static Drawable getSliderProgress(Context ctx, int effId,
			String opt) {
		if (effId != EffectDataProvider.EFFECT_ID_TELEVISION && KEY_CCT.equalsIgnoreCase(opt)) {
			return UiUtils.getCctSliderBgDrawable(ctx);
		}
		if (KEY_GM.equalsIgnoreCase(opt)) {
			return UiUtils.getTintDrawable(ctx);
		}
		if (KEY_SPEED.equalsIgnoreCase(opt)) {
			return ctx.getResources().getDrawable(R.drawable.progress_drawable);
		}
		if (KEY_CROSS.equalsIgnoreCase(opt)) {
			return ctx.getResources().getDrawable(
					R.drawable.progress_drawable_cross);
		}
		if (KEY_DECAY.equalsIgnoreCase(opt)) {
			return ctx.getResources().getDrawable(
					R.drawable.progress_drawable_decay);
		}
		if (KEY_SATURATION.equalsIgnoreCase(opt)) {
			// saturation falls through to the default intensity drawable
		}
		// Hue gets the hue gradient from UiUtils as its progress drawable.
		if (KEY_HUE.equalsIgnoreCase(opt)) {
			return UiUtils.getHueDrawable(ctx);
		}
		if (KEY_OFFSET.equalsIgnoreCase(opt)) {
			return ctx.getResources().getDrawable(R.drawable.progress_drawable_offset);
		}
		// Frequency has its own progress resource; it is checked last, after Offset, just before
		// the default.
		if (KEY_FREQ.equalsIgnoreCase(opt)) {
			return ctx.getResources().getDrawable(R.drawable.progress_drawable_freq);
		}
		return UiUtils.getIntensityDrawable(0, ctx);
	}

}
