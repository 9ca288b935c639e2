/*
 * Shows the effects from EffectDataProvider as a three-column image grid and reports the tapped
 * effect's id to a listener, without sending any device command itself. The current effect is
 * marked through updateFragmentByConfig, which always remembers the id so a recreated view marks
 * it again.
 */
package com.solsara.lighting.UI.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsara.lighting.R;
import com.solsara.lighting.UI.adapter.EffectImageGridAdpater;
import com.solsara.lighting.UI.dataprovider.EffectDataProvider;
import com.solsara.lighting.UI.view.GridSpacingItemDecoration;

public class EffectListFragment extends Fragment implements EffectImageGridAdpater.ItemClickInterface {
    RecyclerView recyclerView;
    EffectImageGridAdpater adapter;
    TextView txtTitle;
    EffectDataProvider effectDataProvider;
    GridLayoutManager gridLayoutManager;
    final int numberOfColumns = 3;
    int setId = -1;

    public interface EffectSelectListener {
        void onEffectSelect(int effectId);
    }

    EffectSelectListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_popup_settings_list, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        txtTitle = view.findViewById(R.id.textTitle);
        adapter = new EffectImageGridAdpater(getContext(), EffectDataProvider.getInstance(),
                this);

        gridLayoutManager = new GridLayoutManager(getContext(), numberOfColumns);
        recyclerView.addItemDecoration(
                new GridSpacingItemDecoration(15, true));
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);

        // Re-marks the last effect passed to updateFragmentByConfig whenever the view is rebuilt.
        if(setId != -1) {
            int pos = EffectDataProvider.getInstance().mapEffectIdtoPos(setId);
            adapter.setSelectedPos(pos);
        }

        return view;
    }

    public void updateFragmentByConfig(int effectId) {
        int pos = EffectDataProvider.getInstance().mapEffectIdtoPos(effectId);
        if(adapter != null) {
            adapter.setSelectedPos(pos); 
        }

        //mark next update   
        setId = effectId;
    }
 
 
    @Override
    public void onItemClick(int i, int j) {
        // A position of -1 from the adapter is logged and ignored, and the listener is not called.
        if(j == -1) {
            Log.e("EffectListFragment", "position -1");
            return;
        }


        if(listener != null) {
            // Defaults to 0 when the provider has no cell at column j, and the listener is still
            // called with 0 in that case.
            int data = 0;
            if(EffectDataProvider.getInstance().getGridData(0, j) != null) {
                data = (int) EffectDataProvider.getInstance().getGridData(0, j).data;
            } else {
                Log.e("EffectListFragment", "getGridData is null, position is " + j);
            }

            listener.onEffectSelect(data);
        }
    }

    public void setEffectChangeListener(EffectSelectListener listener) {
        this.listener = listener;
    }


}
