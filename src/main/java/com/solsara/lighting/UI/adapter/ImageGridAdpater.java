/*
 * Shows a multi-section image grid in a RecyclerView, giving each section one header cell followed
 * by its items. reloadWithDataSource walks the GridDataProvider to record each header's adapter
 * position and to build maps from adapter position to (section, item) and back. Binding, clicks
 * and selection lookups all go through those structures, so the data source has to be reloaded
 * whenever its contents change. When the provider reports no sections, the maps stay empty and
 * positions map straight onto items of section 0 with no headers.
 */
package com.solsara.lighting.UI.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solsara.lighting.R;
import com.solsara.lighting.UI.dataprovider.GridDataProvider;
import com.solsara.lighting.UI.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageGridAdpater extends RecyclerView.Adapter {
    private static final String TAG = "ImageGridAdpater";
    int totalNum;
    /**
     * Selection is kept as an adapter position; with sections present the default 0 is the first
     * header, so no item is highlighted at first.
     */
    int selectedPos = 0;

    /**
     * Adapter position of each section's header, in section order; the first entry is always 0
     * when any section exists.
     */
    ArrayList<Integer> headerPos = new ArrayList<>();
    /**
     * Adapter position to (section, item) for item cells only; header positions are absent.
     */
    HashMap<Integer, Pair<Integer, Integer>> positionMap = new HashMap<>();
    /**
     * Inverse of positionMap, used to turn a (section, item) pair into the adapter position to
     * highlight.
     */
    HashMap<Pair<Integer,Integer> , Integer> reversePositionMap = new HashMap<>();
    GridDataProvider dataSource;
    ItemClickInterface itemClickListener;

    public int getSelectedPos() {
        return selectedPos;
    }
    /**
     * Throws from ArrayList.get if section is not below the number of sections found by the last
     * reload.
     */
    public int getHeaderPosForSection(int section) {
        return headerPos.get(section).intValue();
    }

    /**
     * With no sections the adapter position is the item index in section 0; otherwise the map is
     * used, which gives null when selectedPos is a header, e.g. the initial 0.
     */
    public Pair getSelectedSource(){
        if (positionMap.isEmpty()){
            return new Pair(0,selectedPos);
        }else{
            Pair pair = positionMap.get(selectedPos);
            if (pair != null) {
                Log.i(TAG, String.format(" getSelectedSource  %d :   ", selectedPos) + " pair " + pair.first + " " + pair.second);
            }else{
                Log.e(TAG, " get selected pos null");
            }
            return pair;
        }

    }

    /**
     * Takes a raw adapter position, not an item index, and redraws all cells so the highlight
     * follows.
     */
    public void setSelectedPos(int selectedPos) {

        this.selectedPos = selectedPos;
        notifyDataSetChanged();
    }

    public void setSelectedSource(int section , int source){
        // android.util.Pair compares its two members for equality and hashing, so a fresh pair
        // finds the stored key.
        Pair target_pair = new Pair<>(section,source);
        if (reversePositionMap.containsKey(target_pair)) {
            selectedPos = reversePositionMap.get(target_pair);
            notifyDataSetChanged();
        }else{
            // An unknown pair leaves the selection unchanged; with no sections the reverse map is
            // empty, so every pair ends here.
            Log.e(TAG, String.format("Data is not valid , not in dataset  %d %d ", section , source));
        }

    }
    

    public ImageGridAdpater(Context context , GridDataProvider dataSource, ItemClickInterface cb){
        this.dataSource = dataSource;
        this.itemClickListener = cb;
        // Builds the position maps before the RecyclerView first asks for the item count.
        reloadWithDataSource();
    }

    /**
     * For example, sections with 2 and 3 items give headers at 0 and 3, items (0,0),(0,1) at 1,2
     * and (1,0),(1,1),(1,2) at 4,5,6, and totalNum 7.
     */
    public void reloadWithDataSource(){
        int nsec = dataSource.getNumberOfSections();
        headerPos.clear();
        positionMap.clear();
        reversePositionMap.clear();
        int dataIndex = 0;
        for (int i = 0; i < nsec ; i++) {
            // The header takes the current slot, and dataIndex is advanced past it before its
            // items are placed.
            headerPos.add(dataIndex);
            int numberOfData = 0;
            dataIndex ++;
            // section
            numberOfData = dataSource.getNumberOfDataInSection(i);
            for (int j = 0; j < numberOfData ; j++) {
                Pair pair = new Pair<>(i,j);
                positionMap.put(dataIndex + j , pair);
                // pair ---> index in all list
                reversePositionMap.put(pair, dataIndex + j);
            }
            dataIndex += numberOfData;
            Log.i(TAG,  "sections i " + i + " data number " +  dataSource.getNumberOfDataInSection(i));
        }
        totalNum = dataIndex;
        // With no sections the loop adds nothing, so the count falls back to the number of items
        // in section 0, which is shown without a header.
        if (nsec == 0) {
            totalNum =  dataSource.getNumberOfDataInSection(0);
        }
        // Maps are replaced wholesale, so a full refresh is needed rather than item-level
        // notifications.
        notifyDataSetChanged();
        Log.i(TAG,  "number of sections " + nsec + " total number " +  totalNum);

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
                        // Read before notifyDataSetChanged so the position matches the cell that
                        // was tapped.
                        Pair pair = positionMap.get(getAdapterPosition());
                        selectedPos = getAdapterPosition();
                        notifyDataSetChanged();
                        if (pair == null) {
                            // No map entry means the grid has no sections, so the adapter position
                            // is the item index in section 0.
                            itemClickListener.onItemClick(0,selectedPos);
                        } else {
                            itemClickListener.onItemClick((int)pair.first,(int)pair.second);
                        }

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

    /**
     * Works from headerPos alone: it finds the first header beyond the position and uses the one
     * before it, e.g. with headers [0,3], position 2 gives (0,1) and position 5 gives (1,1).
     */
    public Pair<Integer, Integer> positionToSectionNumber(int position){
        if (headerPos.size() ==0){
            return new Pair<>(0,position);
        }
        // Handles -1 before the scan so it never meets the first header 0 and reaches
        // headerPos.get(-1).
        if (position == -1) {
            return new Pair<>(0,0);// special case
        }
        // Because headerPos[0] is 0 and position is at least 0 here, the match can only occur from
        // i = 1 on, so i-1 stays valid.
        for (int i = 0; i < headerPos.size(); i++) {
            if (headerPos.get(i) > position)
                return new Pair<>(i-1, position - headerPos.get(i-1) - 1);
        }
        int lastheaderpos = headerPos.get(headerPos.size() - 1 );
        return new Pair<>(headerPos.size() - 1, position - lastheaderpos - 1);
    }

    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        // For a header position the item part is -1, e.g. position 3 with headers [0,3] gives
        // (1,-1); only the section part is used for headers.
        Pair pair = positionToSectionNumber(position);
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            if (holder instanceof  HeaderViewHolder) {
                String name = dataSource.getSectionName((int)pair.first);
                ((HeaderViewHolder) holder).text.setText(name);
            }else{
                Log.i(TAG,"Error not header view but in header position");
            }
        }else{
            // Item
            if (holder instanceof ItemViewHolder) {
                GridDataProvider.GridData data = dataSource.getGridData((int)pair.first, (int)pair.second);
                if (data != null) {
                    // A missing description or name uses INVISIBLE, which keeps the label's space
                    // so cells stay aligned.
                    if (data.des != null) {
                        ((ItemViewHolder) holder).attr.setVisibility(View.VISIBLE);
                        ((ItemViewHolder) holder).attr.setText(data.des);
                    }else{
                        ((ItemViewHolder) holder).attr.setVisibility(View.INVISIBLE);
                    }
                    if (data.name != null) {
                        ((ItemViewHolder) holder).name.setVisibility(View.VISIBLE);
                        ((ItemViewHolder) holder).name.setText(data.name);
                    }else{
                        ((ItemViewHolder) holder).name.setVisibility(View.INVISIBLE);
                    }
                    ImageView view = ((ItemViewHolder) holder).image;
                    if (data.image != null) {
                        view.setImageDrawable(data.image);
                    }else{
                        // without a drawable, data holds the image resource id
                        int dataPos = (int)data.data;
                        // Decodes the resource into a bitmap and passes it through
                        // UiUtils.newBitmapWithPadding with 1.5f before display.
                        Bitmap bmp = BitmapFactory.decodeResource(view.getContext().getResources(),dataPos);
                        bmp = UiUtils.newBitmapWithPadding(bmp,1.5f);
                        // CENTER_INSIDE scales the image down to fit inside the view without
                        // cropping and keeps its aspect ratio.
                        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        view.setImageBitmap(bmp);
                    }
                    ((ItemViewHolder) holder).grid.setSelected(selectedPos ==  position ? true : false);

                } else {
                    Log.e(TAG, "error data null " + pair.first + " " + pair.second);
                }
            } else{
                Log.e(TAG,"Error not item view but in imet position");
            }
        }
    }

    @Override
    public int getItemCount() {
        // Holds the value computed by the last reloadWithDataSource, headers included.
        return totalNum;
    }

    public int getItemViewType(int position){
        // A linear scan of the header list; with no sections every position is an item.
        if (headerPos.contains(position))
            return ITEM_VIEW_TYPE_HEADER;
        return ITEM_VIEW_TYPE_ITEM;
    }

    // return the callback of the recyler item click

    public interface ItemClickInterface {
        void onItemClick(int section, int item);

    }
}
