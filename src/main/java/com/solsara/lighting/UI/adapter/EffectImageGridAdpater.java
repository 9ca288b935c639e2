/*
 * Shows a grid of effect items drawn from section 0 of a GridDataProvider, each with an image and
 * an optional name. It keeps a single selected position, highlights that cell, and redraws every
 * cell when the selection changes. A tap on a cell selects it and then reports section 0 and the
 * position to the ItemClickInterface.
 */
package com.solsara.lighting.UI.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solsara.lighting.R;
import com.solsara.lighting.UI.dataprovider.GridDataProvider;

public class EffectImageGridAdpater extends RecyclerView.Adapter  {
    private static final String TAG = "EffectImageGridAdpater";
    GridDataProvider dataSource;
    ItemClickInterface itemClickListener;
    public EffectImageGridAdpater(Context context, GridDataProvider dataProvider, ItemClickInterface itemListener) {
        dataSource = dataProvider;
        itemClickListener = itemListener;
    }

    /**
     * Returns -1 while nothing is selected.
     */
    public int getSelectedPos() {
        return selectedPos;
    }

    /**
     * Returns selectedPos, the same value as getSelectedPos.
     */
    public int getSelectedSource() {
        return selectedPos;
    }

    /**
     * Redraws every cell. The value is not range-checked, so a position outside the list
     * highlights no cell.
     */
    public void setSelectedPos(int selectedPos) {
        this.selectedPos = selectedPos;
        notifyDataSetChanged();
    }

    /**
     * -1 means no selection; it is changed by setSelectedPos and by taps.
     */
    int selectedPos = -1;

    public static final int ITEM_VIEW_TYPE_ITEM = 1;
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_effect, parent, false);
        // Each cell is at least a quarter of the parent's measured height, which is 0 if the
        // parent has not been measured yet.
        root.setMinimumHeight(parent.getMeasuredHeight()/4);
        return new ItemViewHolder(root);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ItemViewHolder){
            // Reads only section 0, matching getItemCount.
            GridDataProvider.GridData data = dataSource.getGridData(0, position);
            if (data != null) {
                // Visibility is set in both branches because reused holders may carry the previous
                // cell's state.
                if (data.name != null) {
                    ItemViewHolder itemHolder = (ItemViewHolder) holder;
                    itemHolder.name.setVisibility(View.VISIBLE);
                    itemHolder.name.setText(data.name);
                } else {
                    ((ItemViewHolder) holder).name.setVisibility(View.GONE);
                }
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                ImageView iconView = itemHolder.image;
                iconView.setImageDrawable(data.image);
                iconView.setClipToOutline(true);
                // The grid view's selected state drives the highlight and is reset on every bind
                // for the same reason.
                itemHolder.grid.setSelected((selectedPos == position));
            } else {
                Log.e(TAG, "error data null ");
            }
        } else {
            Log.e(TAG, "Error not item view but in imet position");
        }
    }

    @Override
    public int getItemCount() {
        return dataSource.getNumberOfDataInSection(0);
    }

    @Override
    public int getItemViewType(int position) {
        return ITEM_VIEW_TYPE_ITEM;
    }

    //MARK: View holder
    public class ItemViewHolder extends RecyclerView.ViewHolder{
        public TextView name;
        public TextView attr;
        public ImageView image;
        public View grid;
        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.lableName);
            image = itemView.findViewById(R.id.iconImg);
            grid = itemView.findViewById(R.id.grid_item);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns -1 while the position is unknown; in that case
                    // the selection is cleared and -1 is passed to the listener.
                    selectedPos = getAdapterPosition();
                    notifyDataSetChanged();
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(0, selectedPos);
                    }
                }
            });

        }

    }

    public interface ItemClickInterface {
        void onItemClick(int section, int pos);
    }
}
