/*
 * Shows the effects from EffectDataProvider as a three-column image grid inside a bottom sheet.
 * Tapping an effect sends a LightMode built from that effect's id to the connected device and
 * reports the id to the listener. A selection requested before the view exists is held in setId
 * and applied when the view is created.
 */
package com.solsara.lighting.UI.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.adapter.EffectImageGridAdpater;
import com.solsara.lighting.UI.dataprovider.EffectDataProvider;
import com.solsara.lighting.UI.view.GridSpacingItemDecoration;
import com.solsara.lighting.data.LightMode;
import com.solsara.lighting.data.config.LightEffectConfig;

public class EffectListDlialogFragment extends AppCompatDialogFragment implements EffectImageGridAdpater.ItemClickInterface {
    RecyclerView recyclerView;
    EffectImageGridAdpater adapter;
    TextView txtTitle;
    EffectDataProvider effectDataProvider;
    GridLayoutManager gridLayoutManager;
    final int numberOfColumns = 3;
    /**
     * -1 means no selection is waiting to be applied when the view is created.
     */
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

        // Applies a selection requested through updateFragmentByConfig before the adapter existed.
        if(setId != -1) {
            int pos = EffectDataProvider.getInstance().mapEffectIdtoPos(setId);
            adapter.setSelectedPos(pos);
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The sheet is not sized to its content, so its expanded top sits at 25% of the screen
        // height and its peek height is 75%. On a 2000 px screen, for example, the expanded top is
        // at 500 px and the peek height is 1500 px. It opens expanded, and skipCollapsed means
        // dragging it down hides it instead of stopping at the peek height.
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity(), getTheme());
        // get heigh
        double screenHeight = getActivity().getResources().getDisplayMetrics().heightPixels;

        BottomSheetBehavior behavior = dialog.getBehavior();
        behavior.setFitToContents(false);
        behavior.setExpandedOffset((int) (screenHeight*0.25));
        behavior.setPeekHeight((int) (screenHeight*0.75));

        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setSkipCollapsed(true);

        return dialog;
    }

    /**
     * The id is stored only while no adapter exists. Once views are built the selection is applied
     * directly, and setId keeps its older value.
     */
    public void updateFragmentByConfig(int effectId) {
        int pos = EffectDataProvider.getInstance().mapEffectIdtoPos(effectId);
        if(adapter != null) {
            adapter.setSelectedPos(pos); 
        } else {
            setId = effectId;
        }
    }
 
 
    /**
     * Only the column index j is read, always from row 0, and the cell's data is cast to the
     * effect id. With no listener set, nothing happens, not even the device command.
     */
    @Override
    public void onItemClick(int i, int j) {
        if(listener != null) {
            int data = (int) EffectDataProvider.getInstance().getGridData(0, j).data;

            LightDevice lightDevice = LightManager.getInstance().getConnectedDevice();

            LightEffectConfig effectConfig = new LightEffectConfig(data);
            // The command is sent only when a device is connected, but the listener is told about
            // the effect either way.
            if (lightDevice != null)
                lightDevice.sendCommand(new LightMode(effectConfig));

            listener.onEffectSelect(data);
        }
    }

    public void setEffectChangeListener(EffectSelectListener listener) {
        this.listener = listener;
    }


}
