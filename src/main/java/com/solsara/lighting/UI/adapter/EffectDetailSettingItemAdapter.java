/*
 * Turns the writable options of a LightEffectOptConfig into RecyclerView rows. Wide numeric ranges
 * become SeekBar rows, while option lists and ranges with few steps become ChipGroup rows with one
 * chip per choice. setConfig fills the row list and must run before rows are shown. User edits are
 * written back into the Opt's "cur" or "v" attribute and then passed to the OptChangeListener. Hue
 * and Saturation sliders depend on the Cross option: they are disabled while Cross's cur is 0 and
 * redrawn when that changes. Keys of the form "Color X" also get a label that opens a menu of
 * named colors.
 */
package com.solsara.lighting.UI.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.dataprovider.EffectOptDataProvider;
import com.solsara.lighting.UI.utils.UiUtils;
import com.solsara.lighting.UI.view.DialogUtils;
import com.solsara.lighting.data.config.LightEffectOptConfig;

import java.util.ArrayList;
import java.util.Arrays;

public class EffectDetailSettingItemAdapter extends RecyclerView.Adapter {
    /**
     * A range option with at most this many steps, counted as (m-n)/s, is shown as chips instead
     * of a slider; n=0, m=4, s=1 gives 4 steps, so it becomes chips.
     */
    static final int RANGE_TO_CHOICE_MIN = 4;
    private static final String TAG = "EffectDetailAdapter";
    CharSequence[] colorItems;
    LightEffectOptConfig config;
    LightEffectOptConfig.Opt crossOpt;
    /**
     * View types below ITEM_VIEW_TYPE_OPTIONS select the slider layout; types above it encode the
     * chip count as ITEM_VIEW_TYPE_OPTIONS plus the count, so 1003 means three chips.
     */
    static final int ITEM_VIEW_TYPE_SEEK = 0;
    static final int ITEM_VIEW_TYPE_OPTIONS = 1000;

    private final int CCT_STEP = 50;
    /**
     * Index in optsList of the Hue row, or -1 when there is none; set in setConfig together with
     * satPos.
     */
    int huePos;
    /**
     * Returns true when there is no Cross option or when its cur is nonzero; decides whether the
     * Hue and Saturation sliders accept input.
     */
    private boolean isHueSatEnabled() {
        if (crossOpt == null) {
            return true;
        }
        if (crossOpt.getOptAttrInt("cur") != 0) {
             return true;
         } else {
            return false;
        }
    }
    int satPos;
    OptChangeListener listener;
    ArrayList<LightEffectOptConfig.Opt> optsList = new ArrayList<>();
    public EffectDetailSettingItemAdapter() {

    }
    public void setOnOptChangeListener(OptChangeListener l) {
        listener = l;
    }
    /**
     * Rebuilds every piece of row state from scratch: optsList, crossOpt and the Hue and
     * Saturation indexes. A null config leaves zero rows.
     */
    public void setConfig(LightEffectOptConfig configuration) {
        config = configuration;
        optsList.clear();
        crossOpt = null;
        huePos = -1;
        satPos = -1;
        if (config != null) {
            // pos counts only the options that are kept, so it is read before being incremented
            // and matches the index the option gets in optsList.
            int pos= 0;
            for (LightEffectOptConfig.Opt opt: config.opts) {
                boolean ro = opt.getOptAttrBoolean("ro");
                if (ro) {
                    continue;
                }
                if(opt.getOptAttr("k").equalsIgnoreCase("Cross")) {
                    crossOpt = opt;
                }
                if(opt.getOptAttr("k").equalsIgnoreCase("Hue")) {
                    huePos = pos;
                }
                if(opt.getOptAttr("k").equalsIgnoreCase("Saturation")) {
                    satPos = pos;
                }
                pos++;
                optsList.add(opt);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Besides real range types, the position values and -1 returned by getItemViewType are
        // also below 1000, so those rows get the slider layout.
        if (viewType < ITEM_VIEW_TYPE_OPTIONS) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.effect_detail_setting_item_range, parent, false);
            return new SeekItemViewHolder(itemView);
        } else if (viewType > ITEM_VIEW_TYPE_OPTIONS) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chip_group, parent, false);
            ChipGroup group = itemView.findViewById(R.id.chipsPrograms);
            // The chips are inflated once per holder, with their count taken from the view type.
            // RecyclerView reuses a holder only for the same view type, so the number of chips
            // always equals the number of choices used in bind.
            createCategoryChips(viewType, group, viewType - ITEM_VIEW_TYPE_OPTIONS);
            return new ChipItemViewHolder(itemView, group);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Recomputes the view type so this branch matches the kind of holder created for the same
        // position.
        int viewType = getItemViewType(position);
        LightEffectOptConfig.Opt curOpt = optsList.get(position);
        if (viewType < ITEM_VIEW_TYPE_OPTIONS) {
            int n = curOpt.getOptAttrInt("n");
            int m = curOpt.getOptAttrInt("m");
            int s = curOpt.getOptAttrInt("s");
            int cur = curOpt.getOptAttrInt("cur");
            int b = curOpt.getOptAttrInt("b");
            String str = curOpt.getOptAttr("k");
            String v = curOpt.getOptAttr("v");
            SeekItemViewHolder seek = (SeekItemViewHolder) holder;
            seek.slider.setBackground(null);
            Drawable progress = EffectOptDataProvider.getSliderProgress(seek.slider.getContext(), config.effectId, str);
            // The replacement drawable takes the old drawable's bounds so it draws in the same
            // area without waiting for a new layout.
            if (progress != null) {
                Rect bounds =seek.slider.getProgressDrawable().getBounds();
                seek.slider.setProgressDrawable(progress);
                seek.slider.getProgressDrawable().setBounds(bounds);
            }
            // Slider progress counts steps from n. With n=0, m=100, s=5 the max is 20, and cur=35
            // gives progress 7. The shown value is cur/b as a float, so b=10 displays 3.5.
            int max_cur = (m - n)/s;
            seek.slider.setMax(max_cur);
            seek.slider.setProgress((cur - n)/s);
            String v_string = EffectOptDataProvider.getDisplayString(seek.slider.getContext(), config.effectId, str, (float)cur/b);
            seek.txtValue.setText(v_string);
            // Hue and Saturation are enabled and drawn fully opaque only while isHueSatEnabled
            // holds; otherwise they are disabled and dimmed to alpha 0x50.
            if (str.equalsIgnoreCase("Saturation") || str.equalsIgnoreCase("Hue")) {
                seek.slider.setEnabled(isHueSatEnabled());
                if (isHueSatEnabled()) {
                    seek.slider.getProgressDrawable().setAlpha(0xFF);
                } else {
                    seek.slider.getProgressDrawable().setAlpha(0x50);
                }
            } else {
                seek.slider.setEnabled(true);
            }

        } else {
            String str = curOpt.getOptAttr("k");
            String v = curOpt.getOptAttr("v");
            // For a short range, v is replaced by the integer cur/b so it can be compared with the
            // chip tags; cur=20, b=10 gives "2".
            if (optRangeToChoice(curOpt)) {
                //convert v to real text if necessary
                int cur = curOpt.getOptAttrInt("cur");
                int b = curOpt.getOptAttrInt("b");
                v = String.valueOf(cur/b);
            }
            String[] items =
                EffectOptDataProvider.getOptChoices(config.effectId, str);

            ChipItemViewHolder chipsView = (ChipItemViewHolder)holder;
            initColorItems(chipsView.lable.getContext());
            // For color keys, index is the position of v in Effect_COLOR_FADE_Strings. That same
            // index picks both the label text from colorItems and the chip to check, so the
            // choices, colorItems and Effect_COLOR_FADE_Strings correspond by position.
            if (isColorFadeKey(str)) {
                int index = Arrays.asList(EffectOptDataProvider.Effect_COLOR_FADE_Strings).indexOf(v);
                CharSequence cur_value = colorItems[index];
                chipsView.lable.setText(EffectOptDataProvider.getOptDisplayKey(chipsView.lable.getContext(), str) + ": " + cur_value.toString());
                chipsView.group.clearCheck();
                Log.i(TAG, "onBindViewHolder key is " + str + " value is " +  cur_value);
                for (int index_value =0; index_value < items.length; index_value ++) {
                    Chip item = (Chip) chipsView.group.getChildAt(index_value);
                    item.setText(colorItems[index_value]);
                    item.setTag(items[index_value]);
                    if (index_value == index) {
                        item.setChecked(true);
                    } else {
                        item.setChecked(false);
                    }
                }
            } else {
                chipsView.lable.setText(EffectOptDataProvider.getOptDisplayKey(chipsView.lable.getContext(), str));
                // Each chip shows the display text of its choice, while its tag keeps the raw
                // choice string that is later written back; the chip whose choice equals v,
                // ignoring case, is checked.
                for (int index =0; index < items.length; index ++) {
                    Chip item = (Chip) chipsView.group.getChildAt(index);
                    item.setText(EffectOptDataProvider.getOptDisplayValue(chipsView.lable.getContext(), items[index]));
                    item.setTag(items[index]);
                    if (items[index].equalsIgnoreCase(v)) {
                        item.setChecked(true);
                    } else {
                        item.setChecked(false);
                    }
                }
            }
        }
    }
    /**
     * Adds size chips to cg, each with 10dp horizontal padding. Each chip's width is a third of
     * the screen width minus 60dp when there are more than two chips and that third is at least
     * 20px, and half of it otherwise.
     */
    public void createCategoryChips(int viewType, ChipGroup cg, int size) {
        for (int index = 0; index < size; index ++) {
            Chip chip = (Chip) LayoutInflater.from(cg.getContext()).inflate(R.layout.chip_item, null, false);
            int paddingDp = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10, cg.getContext()
                            .getResources().getDisplayMetrics());
            //1. update padding
            chip.setPadding(paddingDp, 0,
                    paddingDp, 0);
            //2. update measure width
            int curWidth = 0;
            int totalWidth = cg.getContext().getResources().getDisplayMetrics().widthPixels - (int) UiUtils.pxFromDp(cg.getContext(), 60);
            // With a 1080px-wide screen at density 3, 60dp is 180px, leaving 900; four chips get
            // 300px each, while two chips get 450px each.
            if (totalWidth/3 >= 20 && size > 2) {
                curWidth = totalWidth/3;
            } else {
                curWidth = totalWidth/2;
            }
            cg.addView(chip);
            ViewGroup.LayoutParams cp = chip.getLayoutParams();
            cp.width = curWidth;
            chip.setLayoutParams(cp);
        }
    }
    @Override
    public int getItemCount() {
        return optsList.size();
    }

    /**
     * True only for keys that start with "Color" and split on spaces into exactly two parts:
     * "Color 1" passes, while "Color" and "Color A B" do not.
     */
    private boolean isColorFadeKey(String key) {
        if (key.startsWith("Color")) {
            String[] lables = key.split(" ");
            if (lables.length == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only "r" options qualify. n, m and s are parsed with Integer.parseInt, so a non-numeric
     * value throws NumberFormatException, and s of 0 throws ArithmeticException.
     */
    private boolean optRangeToChoice(LightEffectOptConfig.Opt curOpt) {
        String type = curOpt.getOptAttr("t");
        if ("r".equalsIgnoreCase(type)) {
            int n = Integer.parseInt(curOpt.getOptAttr("n"));
            int m = Integer.parseInt(curOpt.getOptAttr("m"));
            int s = Integer.parseInt(curOpt.getOptAttr("s"));
            if ((m-n)/s <= RANGE_TO_CHOICE_MIN) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills colorItems only once, on first use: twelve hue names, six color-temperature fade
     * names, then black. Dialog choices and Effect_COLOR_FADE_Strings indexes map onto these
     * entries by position. A null context leaves the array as it was.
     */
    private void initColorItems(Context ctx) {
        if (ctx == null) {
            Log.e(TAG, "initColorItems context null");
            return;
        }
        if (colorItems == null) {
            colorItems = new CharSequence[19];
            colorItems[0] = ctx.getString(R.string.hue_0);
            colorItems[1] = ctx.getString(R.string.hue_30);
            colorItems[2] = ctx.getString(R.string.hue_60);
            colorItems[3] = ctx.getString(R.string.hue_90);
            colorItems[4] = ctx.getString(R.string.hue_120);
            colorItems[5] = ctx.getString(R.string.hue_150);
            colorItems[6] = ctx.getString(R.string.hue_180);
            colorItems[7] = ctx.getString(R.string.hue_210);
            colorItems[8] = ctx.getString(R.string.hue_240);
            colorItems[9] = ctx.getString(R.string.hue_270);
            colorItems[10] = ctx.getString(R.string.hue_300);
            colorItems[11] = ctx.getString(R.string.hue_330);
            colorItems[12] = ctx.getString(R.string.fade_2000K);
            colorItems[13] = ctx.getString(R.string.fade_3200K);
            colorItems[14] = ctx.getString(R.string.fade_4000K);
            colorItems[15] = ctx.getString(R.string.fade_5600K);
            colorItems[16] = ctx.getString(R.string.fade_6500K);
            colorItems[17] = ctx.getString(R.string.fade_7500K);
            colorItems[18] = ctx.getString(R.string.fade_black);
        }
        return;
    }

    /**
     * Option and short-range rows return ITEM_VIEW_TYPE_OPTIONS plus their choice count. Longer
     * ranges return their own position, which gives each slider row its own view type below 1000
     * as long as there are fewer than 1000 rows. Any other type returns -1.
     */
    @Override
    public int getItemViewType(int position) {
        LightEffectOptConfig.Opt curOpt = optsList.get(position);
        String type = curOpt.getOptAttr("t");
        if ("r".equalsIgnoreCase(type)) {
            if (optRangeToChoice(curOpt)) {
                String k = curOpt.getOptAttr("k");
                String[] items =
                        EffectOptDataProvider.getOptChoices(config.effectId, k);
                return items.length + ITEM_VIEW_TYPE_OPTIONS;
            } else {
                return position;
            }
        } else if ("o".equalsIgnoreCase(type)) {
            String key = curOpt.getOptAttr("k");
            int choiceLen = EffectOptDataProvider.getOptChoices(config.effectId, key).length;
            return choiceLen + ITEM_VIEW_TYPE_OPTIONS;
        } else {
            return -1;
        }
    }


    public interface OptChangeListener {
        void onOptChange(LightEffectOptConfig.Opt opt);
    }


    class SeekItemViewHolder extends RecyclerView.ViewHolder {
        TextView txtValue;
        SeekBar slider;

        public SeekItemViewHolder(@NonNull View itemView) {
            super(itemView);
            txtValue = itemView.findViewById(R.id.txtSettingValue);
            slider = itemView.findViewById(R.id.slider);
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags made by the user are handled, so the setProgress call in
                    // onBindViewHolder does not write values back or fire the listener.
                    if (fromUser) {
                        int pos = getAdapterPosition();
                        // The enabled state is read before cur changes, so a Cross move across
                        // zero can be detected afterwards.
                        boolean preEnabled = isHueSatEnabled();
                        if (pos >=0 && pos < optsList.size()) {
                            LightEffectOptConfig.Opt curOpt = optsList.get(pos);
                            // Inverts the mapping used in bind: with s=5, n=0 and progress 7, cur
                            // becomes 35.
                            int cur = curOpt.getOptAttrInt("s") * progress + curOpt.getOptAttrInt("n");
                            curOpt.putOptAttrInt("cur", cur);
                            int b = curOpt.getOptAttrInt("b");
                            String str = curOpt.getOptAttr("k");
                            String v_string = EffectOptDataProvider.getDisplayString(txtValue.getContext(), config.effectId, str, (float)cur/b);
                            // Long value strings shrink the text: over 20 characters gives 9sp, 13
                            // to 20 characters gives 10sp, and anything shorter gives 12sp.
                            if (v_string.length() > 20) {
                                txtValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                            } else if (v_string.length() > 12) {
                                txtValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                            } else {
                                txtValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }
                            txtValue.setText(v_string);
                            if (listener != null) {
                                listener.onOptChange(curOpt);
                            }
                            // The Hue and Saturation rows are redrawn only when the Cross change
                            // actually flips isHueSatEnabled, and only for rows that exist.
                            if(str.equalsIgnoreCase("Cross")) {
                                boolean curEnabled = isHueSatEnabled();
                                if (preEnabled != curEnabled) {
                                    if (huePos != -1)
                                        notifyItemChanged(huePos);
                                    if (satPos != -1)
                                        notifyItemChanged(satPos);
                                }
                            }

                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
    }


    class ChipItemViewHolder extends RecyclerView.ViewHolder {
        ChipGroup group;
        TextView lable;

        /**
         * which indexes colorItems and the chips alike. The label and chip checks are always
         * updated, but only a choice at index 3 or above is written to v and reported. Every row
         * is then rebound from the stored values.
         */
        DialogInterface.OnClickListener colorClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int pos = getAdapterPosition();
                if (pos < 0) {
                    return;
                }
                String value = colorItems[which].toString();
                LightEffectOptConfig.Opt curOpt = optsList.get(pos);
                String show_text = EffectOptDataProvider.getOptDisplayKey(lable.getContext(), curOpt.getOptAttr("k"));
                lable.setText(show_text + ": " + value);
                String[] items = EffectOptDataProvider.getOptChoices(config.effectId, curOpt.getOptAttr("k"));
                for (int index =0; index < items.length; index ++) {
                    Chip item = (Chip) group.getChildAt(index);
                    if (index == which) {
                        item.setChecked(true);
                    } else {
                        item.setChecked(false);
                    }
                }
                if (which >= 3) {
                    group.clearCheck();
                    curOpt.putOptAttr("v", EffectOptDataProvider.Effect_COLOR_FADE_Strings[which]);
                    if (listener != null) {
                        listener.onOptChange(curOpt);
                    }
                }
                Log.i(TAG, "onClick change key " + show_text + " value " + value);
                notifyDataSetChanged();
            }
        };
        public ChipItemViewHolder(@NonNull View itemView, ChipGroup group) {
            super(itemView);
            this.group = group;
            lable = itemView.findViewById(R.id.chip_lable);
            // Tapping the label opens the color menu, but only for color keys.
            lable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    if (pos < 0) {
                        Log.e(TAG, "lable.onClick pos error " + pos);
                        return;
                    }
                    LightEffectOptConfig.Opt curOpt = optsList.get(pos);
                    String k = curOpt.getOptAttr("k");
                    if (isColorFadeKey(k)) {
                        DialogUtils.showMenuDialog(v.getContext(), colorItems, colorClick);
                    }
                }
            });
            group.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(@NonNull ChipGroup group, int checkedId) {
                    // NO_ID arrives when the selection is cleared, as clearCheck does during bind
                    // and in colorClick, and is ignored.
                    if (View.NO_ID == checkedId) {
                        return;
                    }
                    Log.i(TAG, "checked id " + checkedId);
                    Chip view = group.findViewById(checkedId);
                    String value = (String) view.getTag();
                    final int pos = getAdapterPosition();
                    if (pos < 0 || pos >= optsList.size()) {
                        return;
                    }
                    LightEffectOptConfig.Opt curOpt = optsList.get(pos);
                    String k = curOpt.getOptAttr("k");
                    String v = curOpt.getOptAttr("v");
                    if (optRangeToChoice(curOpt)) {
                        //convert v to real text if necessary
                        int cur = curOpt.getOptAttrInt("cur");
                        int b = curOpt.getOptAttrInt("b");
                        v = String.valueOf(cur/b);
                    }
                    Log.i(TAG, "onCheckedChanged change key " + k + " value " + v);
                    // Returns early when the checked chip already matches the stored value, so
                    // rebinding a row that checks its current chip does not write to the Opt or
                    // fire the listener.
                    if (v.equalsIgnoreCase(value)) {
                        return;
                    }
                    // Short ranges store the chip's integer tag times b in cur; option lists store
                    // the tag in v.
                    if (optRangeToChoice(curOpt)) {
                        // A chip tag of "2" with b=10 stores cur 20; a tag that is not an integer
                        // throws NumberFormatException.
                        curOpt.putOptAttrInt("cur", Integer.parseInt(value) * curOpt.getOptAttrInt("b"));
                    } else {
                        curOpt.putOptAttr("v", value);
                    }
                    // For color keys, the label is rebuilt from v as read before the write, and
                    // every row is rebound.
                    if (isColorFadeKey(k)) {
                        int index = Arrays.asList(EffectOptDataProvider.Effect_COLOR_FADE_Strings).indexOf(v);
                        String value_str = colorItems[index].toString();
                        String show_text = EffectOptDataProvider.getOptDisplayKey(lable.getContext(), curOpt.getOptAttr("k"));
                        lable.setText(show_text + ": " + value_str);
                        notifyDataSetChanged();
                    }
                    // The listener receives the Opt only after its attribute has been written.
                    if (listener != null) {
                        listener.onOptChange(curOpt);
                    }
                }
            });
        }

    }
}
