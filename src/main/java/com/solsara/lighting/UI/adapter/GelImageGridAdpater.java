/*
 * Shows a single-section image grid in a RecyclerView, with one header cell at adapter position 0
 * and the items of section 0 at positions 1 to n. Adapter positions and item indexes differ by
 * one, so setSelectedPos adds one, getSelectedSource subtracts one, and binding and clicks
 * subtract one before going to the GridDataProvider. A click stores the clicked position as the
 * selection, redraws every cell so only the matching cell shows as selected, then passes section 0
 * and the item index to ItemClickInterface.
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

import java.util.ArrayList;

public class GelImageGridAdpater extends RecyclerView.Adapter {
    private static final String TAG = "GelImageGridAdpater";
    int totalNum;
    /**
     * Selection in adapter coordinates; the default 0 is the header, so no item cell is
     * highlighted until a click or setSelectedPos.
     */
    int selectedPos = 0;
    ArrayList<Integer> headerPos = new ArrayList<>();
    GridDataProvider dataSource;
    ItemClickInterface itemClickListener;

    public int getSelectedPos() {
        return selectedPos;
    }

    /**
     * Converts the stored adapter position back to an item index, e.g. selectedPos 3 gives item 2;
     * returns -1 while the header position 0 is selected.
     */
    public int getSelectedSource(){
        return selectedPos - 1;
    }

    /**
     * Takes an item index, e.g. 2 is stored as 3, the adapter position that binds item 2, and then
     * rebinds every cell so the highlight moves.
     */
    public void setSelectedPos(int selectedPos) {
        // + 1 , to match the Grid, as the Grid has a header
        this.selectedPos = selectedPos + 1;
        notifyDataSetChanged();
    }

    /**
     * The context argument is not kept; views are inflated from the parent's context in
     * onCreateViewHolder.
     */
    public GelImageGridAdpater(Context context , GridDataProvider dataSource, ItemClickInterface cb){
        this.dataSource = dataSource;
        this.itemClickListener = cb;
    }


    public static final int ITEM_VIEW_TYPE_HEADER = 0;
    public static final int ITEM_VIEW_TYPE_ITEM = 1;


    public class HeaderViewHolder extends RecyclerView.ViewHolder  {
        public TextView text;

        public HeaderViewHolder(View v) {
            super(v);
            text = v.findViewById(R.id.textView);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView attr;
        public ImageView image;
        public View grid;
        public ItemViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.lableName);
            attr = v.findViewById(R.id.lableAttr);
            image = v.findViewById(R.id.iconImg);
            grid = v.findViewById(R.id.grid_item);
            // 设置点击的监听事件
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // Stores the adapter position; the callback gets the item index, one
                        // below it because of the header.
                        selectedPos = getAdapterPosition();
                        notifyDataSetChanged();
                        // The section is always 0 because this grid shows only one section.
                        itemClickListener.onItemClick(0,selectedPos - 1);
                    }
                }
            });

        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_section_header, parent, false);
            return new HeaderViewHolder(view);
        }
        // Create new views (invoked by the layout manager)
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_item, parent, false);
        // Each item cell is at least a quarter of the parent's measured height, e.g. 800 px gives
        // 200 px.
        view.setMinimumHeight(parent.getMeasuredHeight()/4);
        return new ItemViewHolder(view);
    }

    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            if (holder instanceof  HeaderViewHolder) {
                // Shows only the first character of section 0's name, so that name needs at least
                // one character for substring.
                String name = dataSource.getSectionName(0).substring(0,1);
                ((HeaderViewHolder) holder).text.setText(name);
            }else{
                Log.i(TAG,"Error not header view but in header position");
            }
        }else{
            // Item; data index is position - 1 because of the header
            if (holder instanceof ItemViewHolder) {
                GridDataProvider.GridData data = dataSource.getGridData(0, position - 1);
                if (data != null) {
                    // A missing description or name uses GONE, so the label takes no space in the
                    // cell.
                    if (data.des != null) {
                        ((ItemViewHolder) holder).attr.setVisibility(View.VISIBLE);
                        ((ItemViewHolder) holder).attr.setText(data.des);
                    }else{
                        ((ItemViewHolder) holder).attr.setVisibility(View.GONE);
                    }
                    if (data.name != null) {
                        ((ItemViewHolder) holder).name.setVisibility(View.VISIBLE);
                        ((ItemViewHolder) holder).name.setText(data.name);
                    }else{
                        ((ItemViewHolder) holder).name.setVisibility(View.GONE);
                    }
                    ImageView view = ((ItemViewHolder) holder).image;

                    view.setImageDrawable(data.image);
                    // Clips the image to the view's outline; afterwards the cell is marked
                    // selected only when its adapter position equals selectedPos.
                    view.setClipToOutline(true);

                    ((ItemViewHolder) holder).grid.setSelected(selectedPos == ( position) ? true : false);

                } else {
                    Log.e(TAG, "error data null ");
                }
            } else{
                Log.e(TAG,"Error not item view but in imet position");
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra cell for the header, so an empty section still shows the header alone.
        return dataSource.getNumberOfDataInSection(0) + 1;
    }

    public int getItemViewType(int position){
        // Only position 0 is a header; headerPos is not consulted here.
        if (position == 0)
            return ITEM_VIEW_TYPE_HEADER;
        return ITEM_VIEW_TYPE_ITEM;
    }

    // return the callback of the item click

    public interface ItemClickInterface {
        /**
         * Receives the section (always 0 here) and the item index, already corrected for the
         * header.
         */
        void onItemClick(int section, int item);

    }
}
