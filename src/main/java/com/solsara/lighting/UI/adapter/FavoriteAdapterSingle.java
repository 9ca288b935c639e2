/*
 * Lists the favorites of one section, chosen by setTag, as plain rows with no headers. Each row is
 * read straight from FavoriteDataProvider's list for that tag, at both count and bind time.
 * onBindViewHolder builds a two-line summary whose wording depends on the config's concrete class.
 * Tapping a row stores clickPosition and checks the favorite against the connected device with
 * validateForCurrentDevice. It then either passes the config to the callback from setUiCallback or
 * shows an alert. The menu button stores delPosition and opens a dialog; its listener removes that
 * favorite and shifts clickPosition so the highlight stays on the same favorite.
 */
package com.solsara.lighting.UI.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.dataprovider.FavoriteDataProvider;
import com.solsara.lighting.UI.dataprovider.SourceMatchingDataProvider;
import com.solsara.lighting.UI.utils.UiUtils;
import com.solsara.lighting.UI.view.DialogUtils;
import com.solsara.lighting.data.LightMode;
import com.solsara.lighting.data.config.LightCCTConfig;
import com.solsara.lighting.data.config.LightEffectConfig;
import com.solsara.lighting.data.config.LightEffectOptConfig;
import com.solsara.lighting.data.config.LightGELConfig;
import com.solsara.lighting.data.config.LightHSIConfig;
import com.solsara.lighting.data.config.LightModeConfig;
import com.solsara.lighting.data.config.LightRGBWConfig;
import com.solsara.lighting.data.config.LightSourceMatchingConfig;
import com.solsara.lighting.data.config.LightXYYConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoriteAdapterSingle extends RecyclerView.Adapter {

    private static final String TAG = "FavoriteAdapterSingle";

    Context context;

    /**
     * Section key passed to getDataArray for every count, bind and lookup. It stays null until
     * setTag is first called.
     */
    private String tag;

    public final static int ITEM_VIEW_TYPE_ITEM = 1;

    HashMap<Integer, FavoriteDataProvider.FavoriteData> posValueHashmap;

    int clickPosition = -1;  //已经应用中的收藏

    int delPosition = -1; // 将要被删除的收藏,和点击位置不一定相等

    LightModeUiSettingInterface lightModeUiSettingInterface = null;

    HashMap<FavoriteDataProvider.FavoriteData, Integer> valuePosHashmap;

    /**
     * Tags are compared without regard to case, so a change in letter case alone keeps the stored
     * tag and does not refresh. On the first call the stored tag is null, equalsIgnoreCase returns
     * false, and the tag is set and the list redrawn.
     */
    public void setTag(String sectionTag) {
        if (!sectionTag.equalsIgnoreCase(this.tag)) {  //sectionTag is modified.
            this.tag = sectionTag;
            notifyDataSetChanged();
        }
    }

    public void setUiCallback(LightModeUiSettingInterface lightModeUiSettingInterface) {
        this.lightModeUiSettingInterface = lightModeUiSettingInterface;
    }

    FavoriteDataProvider dataSource;

    public FavoriteAdapterSingle(Context context) {
        this.context = context;
        dataSource = FavoriteDataProvider.getInstance(context);
        // Registers this adapter with the shared provider instance.
        dataSource.setAdapter(this);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_item2, parent, false);
        return new ViewHolderItem(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolderItem viewHolder = (ViewHolderItem) holder;
        // The position indexes the provider's list for the current tag directly, so the list must
        // not have shrunk since the last refresh.
        FavoriteDataProvider.FavoriteData favoriteData = FavoriteDataProvider.getInstance(context).getDataArray(tag).get(position);
        LightModeConfig configData = favoriteData.config;
        viewHolder.ivColor.setImageDrawable(UiUtils.getConfigColorDrawable(configData));
        int strId = LightMode.getResourceId(configData.getTypeString());

        // Intensity is a fraction shown as a percentage with one decimal. For example, 0.5 becomes
        // "50.0%".
        viewHolder.tvIntensity.setText(String.format("%.1f%%", configData.getIntensity() * 100));

        // Each config class gets its own two-line summary. A config matching none of these classes
        // leaves tvMode and tvValue untouched, so a recycled holder keeps the text of the row it
        // showed before.
        if (configData instanceof LightCCTConfig) {
            LightCCTConfig cctConfig = (LightCCTConfig) configData;

            // The colour temperature is shown with a K suffix. For example, 5600 becomes "5600K".
            viewHolder.tvMode.setText(cctConfig.getCct() + "K");
            viewHolder.tvValue.setText(String.format(context.getString(R.string.fav_gm), cctConfig.getMg()));
        } else if (configData instanceof LightHSIConfig) {
            LightHSIConfig hsiConfig = (LightHSIConfig) configData;
            viewHolder.tvMode.setText(String.format(context.getString(R.string.fav_h), hsiConfig.getH()));
            // Saturation is stored as a fraction and passed to the fav_s format scaled to a
            // percentage.
            viewHolder.tvValue.setText(String.format(context.getString(R.string.fav_s), hsiConfig.getS() * 100));
        } else if (configData instanceof LightXYYConfig) {
            LightXYYConfig xyyConfig = (LightXYYConfig) configData;
            // Shown to three decimals. For example, 0.3127 becomes "x: 0.313".
            viewHolder.tvMode.setText(String.format("x: %.3f", xyyConfig.getX()));
            viewHolder.tvValue.setText(String.format("y: %.3f", xyyConfig.getY()));
        } else if (configData instanceof LightGELConfig) {
            LightGELConfig gelConfig = (LightGELConfig) configData;
            // A brand value of 0 shows "R", and any other value shows "L". Below, a cct of 0 shows
            // "3200K", any other value "5600K", and a true clear flag shows "No Gel".
            String brand = gelConfig.getBrand() == 0 ? "R" : "L";
            viewHolder.tvMode.setText(brand + "  ID: " + gelConfig.getGel());

            String clearText = gelConfig.getClear() ? "No Gel" : "Gel";
            String kvalue = gelConfig.getCct() == 0 ? "3200K" : "5600K";
            viewHolder.tvValue.setText(String.format(" %s , %s ", kvalue, clearText));
        } else if (configData instanceof LightSourceMatchingConfig) {
            LightSourceMatchingConfig config = (LightSourceMatchingConfig) configData;
            viewHolder.tvMode.setText(SourceMatchingDataProvider.getInstance().getSectionName(config.getCategory()));
            viewHolder.tvValue.setText(config.getValueString());
        } else if (configData instanceof LightRGBWConfig) {
            LightRGBWConfig config = (LightRGBWConfig) configData;
            // Each channel fraction is multiplied by 100. For example, R 0.5 and G 0.25 become "R:
            // 50.0%,  G: 25.0%".
            viewHolder.tvMode.setText(String.format("R: %2.1f%%,  G: %2.1f%%", config.getR() * 100.0f, config.getG() * 100.0f));
            viewHolder.tvValue.setText(String.format("B: %2.1f%%,  W: %2.1f%%", config.getB() * 100.0f, config.getW() * 100.0f));

        } else if(configData instanceof LightEffectConfig){
            LightEffectConfig effectConfig = (LightEffectConfig) configData;
            viewHolder.tvMode.setText(effectConfig.getValueString());
            LightEffectOptConfig optConfig = effectConfig.getOptions();
            if (optConfig != null){
                StringBuilder sb = new StringBuilder();
                // Joins the option strings with ", ". A null string is skipped but its separator
                // is kept, so ["1.00", null, "2.00"] becomes "1.00, , 2.00".
                for (int i = 0; i < optConfig.opts.size() ; i++) {
                    String str = optConfig.opts.get(i).getDisplayString();
                    if (str != null) {
                        // A negative value that rounds to zero formats as "-0.00". It is shown as
                        // "0.00" instead.
                        if (str.equalsIgnoreCase("-0.00")) {
                            str = "0.00";
                        }
                        sb.append(str);
                    }
                    if (i != (optConfig.opts.size() - 1)) {
                        sb.append(", ");
                    }
                }
                viewHolder.tvValue.setText(sb.toString());
            } else {
                // Sets a blank so a recycled holder does not keep the previous row's options.
                viewHolder.tvValue.setText(" ");
            }
        }

        // Only the row matching clickPosition is selected. Every other bound row is cleared, so a
        // recycled view does not keep an old highlight.
        viewHolder.item.setSelected(clickPosition == position ? true : false);
    }


    @Override
    public int getItemCount() {
        // A null list for the tag counts as an empty section.
        ArrayList<FavoriteDataProvider.FavoriteData> list = FavoriteDataProvider.getInstance(context).getDataArray(tag);
        if (list != null) {
            return list.size();
        } else {
            return 0;
        }
    }

    public int getValuePosition(FavoriteDataProvider.FavoriteData data) {
        return valuePosHashmap.get(data);
    }

    @Override
    public int getItemViewType(int position) {
            // There are no header rows here, so every position uses the single item layout.
            return ITEM_VIEW_TYPE_ITEM;
        }


    class ViewHolderItem extends RecyclerView.ViewHolder
                                            implements View.OnClickListener {

        ImageView ivColor;
        TextView tvMode;
        TextView tvIntensity;
        TextView tvValue;

        AppCompatImageButton ivMenu;
        View item;

        private ViewHolderItem(View itemView) {
            super(itemView);
            item = itemView;
            ivColor = itemView.findViewById(R.id.favorite_header_color);
            tvMode = itemView.findViewById(R.id.favorite_header_mode_name);
            tvIntensity = itemView.findViewById(R.id.favorite_header_intensity);
            tvValue = itemView.findViewById(R.id.favorite_header_value);

            ivMenu = itemView.findViewById(R.id.favorite_item_menu);
            ivMenu.setOnClickListener(this);
            item.setOnClickListener(this);
        }


        /**
         * Decides whether a favorite can be applied to the connected device. With no device it
         * returns false. A CCT config must fit the current mode's temperature range. An effect
         * config must match the device's tint and hue support. Every other config type passes.
         */
        boolean validateForCurrentDevice(LightModeConfig configData) {
            boolean ret = false;
            LightDevice currDev = LightManager.getInstance().getConnectedDevice();

            if (currDev != null) {
                LightMode currMode = currDev.getCurrentMode();
                boolean isRGBW = true;
                // A current mode whose Kmax is 5600 is treated as not RGBW. A missing mode keeps
                // the RGBW default.
                if (currMode != null && currMode.getKmax() == 5600) { //ToDo: Replace with a checker function
                    isRGBW = false;
                }

                if (configData instanceof LightCCTConfig){
                    if ( currDev != null){
                        LightCCTConfig cctConfig = (LightCCTConfig) configData;
                        // On a device that is not RGBW, any nonzero getMg value rejects the
                        // favorite before the range is checked.
                        if (!isRGBW && cctConfig.getMg() != 0){
                            return false;
                        }

                        // With no current mode there is no range to check against.
                        if (currMode == null || cctConfig.getCct() > currMode.getKmax() ||
                                cctConfig.getCct() < currMode.getKmin()) {
                            // The bounds are inclusive. With kmin 2700 and kmax 5600, a cct of
                            // 5600 passes and 6500 ends up here.
                            ret = false;
                        } else {
                            ret = true;
                        }
                    }
                } else if (configData instanceof LightEffectConfig) {
                    LightEffectConfig effConfig = (LightEffectConfig) configData;
                    // An effect favorite without an effect list is rejected outright.
                    if (effConfig.getEffectList() == null) {
                        Log.e(TAG, "EffectList is null.");
                        return false;
                    }
                    // The two tint-and-hue flags must be equal. Both true or both false passes; a
                    // mismatch in either direction fails.
                    if (currDev.supportTintAndHueFeature() ==
                            effConfig.supportTintAndHueFeature()) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                } else {
                    ret = true;
                }
            }
            // Still false when no device is connected, because no branch above ran.
            return ret;
        }

        @Override
        public void onClick(View v) {
            if (v == ivMenu){ //被点击到Menu菜单的收藏
                // A menu tap only records which favorite to delete. clickPosition and the
                // highlight stay as they were.
                delPosition = getAdapterPosition();
                String[] array = {context.getString(R.string.delete)};
                DialogUtils.showMenuDialog(context, array, menuClick);
                return;
            }

            int previousPosition = clickPosition;
            // clickPosition moves before validation, so the tapped row is highlighted even when
            // the alert is shown instead.
            clickPosition = getAdapterPosition();
            Log.i(TAG, "click poistion " + clickPosition + " previousPosition " + previousPosition );
            if (v == item) {
                FavoriteDataProvider.FavoriteData data = null;
                // Checked against the current list, which the provider empties while the device
                // has no current mode, even though the row is still shown.
                if (clickPosition >= 0 && clickPosition < getItemCount()) {
                    data = FavoriteDataProvider.getInstance(context).getDataArray(tag).get(clickPosition);
                }
                if (data != null &&  validateForCurrentDevice(data.config)){
                    // setUiCallback must have been called before any row tap. Otherwise this call
                    // throws NullPointerException.
                    lightModeUiSettingInterface.applyFavoriteSetting(data.config);
                } else {
                    MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context);
                    alertDialogBuilder.setMessage(R.string.invalid_fav_data_matching);
                    alertDialogBuilder.show();
                }
            }
            // Redraws the old and new rows so the selected state moves from one to the other.
            if (previousPosition != -1) {
                notifyItemChanged(previousPosition);
            }
            notifyItemChanged(clickPosition);
        }

    }


    DialogInterface.OnClickListener menuClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            FavoriteDataProvider.FavoriteData data = null;
            // Bounds are checked against the current list. A stale or out-of-range delPosition
            // ignores the choice.
            if (delPosition >= 0 && delPosition < getItemCount()) {
                data = FavoriteDataProvider.getInstance(context).getDataArray(tag).get(delPosition);
            }
            if (data == null) {
                return;
            }
            // The dialog offers only the delete entry, so which is not checked.
            if (delPosition == clickPosition) {  //deleted one is current applying favorite objet.
                clickPosition = -1;
            } else if (delPosition < clickPosition){
                // Deleting an earlier row shifts the applied favorite up by one. For example,
                // clickPosition 3 becomes 2 after deleting row 1, while deleting a later row
                // leaves it unchanged.
                clickPosition -= 1;
            }
            // The removal comes last, after clickPosition already fits the list without the
            // deleted favorite.
            dataSource.removeData(data);
        }
    };


    public interface LightModeUiSettingInterface {
        LightModeConfig getUiLightModeConfig();

        void applyFavoriteSetting(LightModeConfig config);
    }
}
