/*
 * Shows favorites as one scrolling list split into sections: each non-empty section from
 * FavoriteDataProvider.DATA_SECTION gets a header row, followed by its entries.
 * generateTypePositionInfo turns the provider's data into three maps and a row count.
 * getItemCount, getItemViewType and onBindViewHolder answer only from those. Tapping a row stores
 * clickPosition, redraws the old and new rows so the selected state moves, and passes the
 * favorite's config to the callback set by setUiCallback. The menu button opens a dialog whose
 * choice removes that favorite through the provider.
 */
package com.solsara.lighting.UI.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import com.solsara.lighting.R;
import com.solsara.lighting.UI.dataprovider.FavoriteDataProvider;
import com.solsara.lighting.UI.utils.UiUtils;
import com.solsara.lighting.UI.view.DialogUtils;
import com.solsara.lighting.data.LightMode;
import com.solsara.lighting.data.config.LightModeConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoriteAdapter extends RecyclerView.Adapter {

    private static final String TAG = "FavoriteAdapter";
    Context context;

    /**
     * Maps a row index to a section title. A key here makes that row a header, and every other row
     * below item_size is a favorite.
     */
    HashMap<Integer, String> headerPosition;

    public final static int ITEM_VIEW_TYPE_HEADER = 0;

    public final static int ITEM_VIEW_TYPE_ITEM = 1;

    public final static int ITEM_VIEW_TYPE_CURRENT_SAVING = 2;

    /**
     * Maps a row index to its favorite. Header rows have no entry, so a lookup on a header gives
     * null.
     */
    HashMap<Integer, FavoriteDataProvider.FavoriteData> posValueHashmap;

    /**
     * Row last tapped, or -1 when none. It decides which row is drawn selected and which favorite
     * the menu dialog acts on.
     */
    int clickPosition = -1;

    LightModeUiSettingInterface lightModeUiSettingInterface = null;

    /**
     * Maps a favorite to its row index, the reverse of posValueHashmap. Both are rebuilt together,
     * so they always agree with headerPosition.
     */
    HashMap<FavoriteDataProvider.FavoriteData, Integer> valuePosHashmap;

    public void setUiCallback(LightModeUiSettingInterface lightModeUiSettingInterface) {
        this.lightModeUiSettingInterface = lightModeUiSettingInterface;
    }

    FavoriteDataProvider dataSource;

    public FavoriteAdapter(Context context) {
        this.context = context;
        dataSource = FavoriteDataProvider.getInstance(context);
        // Registers this adapter with the shared provider instance.
        dataSource.setAdapter(this);
        headerPosition = new HashMap<>();
        posValueHashmap = new HashMap<>();
        valuePosHashmap = new HashMap<>();
        // The three maps must exist before this call, because it starts by clearing them. It also
        // replaces the placeholder item_size.
        generateTypePositionInfo();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_section_header, parent, false);
            return new SectionHeaderViewHolder(v);
        } else if (viewType == ITEM_VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_item2, parent, false);
            return new ViewHolderItem(view);
        } else {
            //ITEM_VIEW_TYPE_CURRENT_SAVING is not supported
            return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            SectionHeaderViewHolder viewHolder = (SectionHeaderViewHolder) holder;
            viewHolder.text.setText(getSectionHeader(position));
        } else if (viewType == ITEM_VIEW_TYPE_ITEM) {
            ViewHolderItem viewHolder = (ViewHolderItem) holder;
            FavoriteDataProvider.FavoriteData favoriteData = getLightDataFromPosition(position);
            LightModeConfig configData = favoriteData.config;

            viewHolder.ivColor.setImageDrawable(UiUtils.getConfigColorDrawable(configData));
            int strId = LightMode.getResourceId(configData.getTypeString());
            String name = context.getString(strId);
            viewHolder.tvMode.setText(name);
            // Intensity is a fraction shown as a percentage with one decimal. For example, 0.756
            // becomes "75.6%".
            viewHolder.tvIntensity.setText(String.format("%.1f%%", configData.getIntensity() * 100));
            viewHolder.tvValue.setText(configData.getValueString());
            // Only the row matching clickPosition is selected. Every other bound row is cleared,
            // so a recycled view does not keep an old highlight.
            viewHolder.item.setSelected(clickPosition == position ? true : false);
        }
    }


    String getSectionHeader(int position) {
        return headerPosition.get(position);
    }

    public HashMap<Integer, String> getHeaderPosition() {
        return this.headerPosition;
    }


    int item_size = 1;

    /**
     * Rebuilds the row layout from the provider. For example, sections A with 2 entries, B empty
     * and C with 1 give: header A at 0, entries at 1 and 2, header C at 3, entry at 4, and
     * item_size 5. Call it after the provider's lists change, since counts and view types come
     * only from these maps.
     */
    public void generateTypePositionInfo() {
        headerPosition.clear();
        posValueHashmap.clear();
        valuePosHashmap.clear();

        int current_index = 0;
        for (String type : FavoriteDataProvider.DATA_SECTION) {
            ArrayList<FavoriteDataProvider.FavoriteData> list = dataSource.getDataArray(type);
            // Empty sections get no header row and use no positions.
            if (list.size() <= 0) {
                continue;
            }
            int strId = LightMode.getResourceId(type);
            String name = context.getString(strId);
            headerPosition.put(current_index, name);
            for (int i = 0; i < list.size(); ++i) {
                posValueHashmap.put(current_index + i + 1, list.get(i));
                valuePosHashmap.put(list.get(i), current_index + i + 1);
            }
            // Moves past this section's header and all its entries to the next free row.
            current_index += (list.size() + 1);

        }
        Log.d(TAG, " regenerate header pos " + headerPosition);
        this.item_size = current_index;
        // Redraws every row, because any position may have moved.
        notifyDataSetChanged();

    }

    private FavoriteDataProvider.FavoriteData getLightDataFromPosition(int position) {
        if (posValueHashmap.containsKey(position)) {
            return posValueHashmap.get(position);
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return item_size;
    }

    @Override
    public int getItemViewType(int position) {
        if (headerPosition.containsKey(position)) {
            return ITEM_VIEW_TYPE_HEADER;
        } else {
            return ITEM_VIEW_TYPE_ITEM;
        }
    }

    public int getValuePosition(FavoriteDataProvider.FavoriteData data) {
        // The favorite must be one mapped by the last rebuild. Otherwise get returns null, and
        // unboxing it to int throws NullPointerException.
        return valuePosHashmap.get(data);
    }


    public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView text;

        public SectionHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.textView);
        }
    }

    class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {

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

        @Override
        public void onClick(View v) {
            int previousPosition = clickPosition;
            // The new position is stored before the branch, so both the menu path and the row path
            // highlight the tapped row.
            clickPosition = getAdapterPosition();
            if (v == ivMenu) {
                String[] array = {context.getString(R.string.delete)};
                DialogUtils.showMenuDialog(context, array, menuClick);
                // The highlight follows clickPosition, so both rows are redrawn here as well.
                if (previousPosition != -1) {
                    notifyItemChanged(previousPosition);
                }
                notifyItemChanged(clickPosition);
                return;
            } else if (v == item) {
                // A header position has no favorite and gives null, so nothing is applied.
                FavoriteDataProvider.FavoriteData data = getLightDataFromPosition(clickPosition);
                if (data != null) {
                    // setUiCallback must have been called before any row tap. Otherwise this call
                    // throws NullPointerException.
                    lightModeUiSettingInterface.applyFavoriteSetting(data.config);
                }

            }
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
            // Row 0 is always the first header whenever any favorite exists, so only positions
            // from 1 up can hold a favorite.
            if (clickPosition > 0 && clickPosition < getItemCount()) {
                data = getLightDataFromPosition(clickPosition);
            }
            if (data == null) {
                return;
            }
            // The menu dialog offers only the delete entry, which arrives as index 0.
            if (which == 0) {
                dataSource.removeData(data);
            } else if (which == 1) {
                final FavoriteDataProvider.FavoriteData favData = data;
                DialogUtils.showInputDialog(context,context.getString(R.string.rename),data.name,InputType.TYPE_CLASS_TEXT,
                        new DialogUtils.onDialogResultCallback() {
                            @Override
                            public void onDialogResult(String value) {
                                favData.name = value;
                                dataSource.updateData(favData);
                                notifyItemChanged(clickPosition);
                            }
                        });
            }

        }
    };


    public interface LightModeUiSettingInterface {
        LightModeConfig getUiLightModeConfig();

        void applyFavoriteSetting(LightModeConfig config);
    }
}
