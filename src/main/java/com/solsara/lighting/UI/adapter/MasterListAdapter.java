/*
 * Lists the master devices held by the LightManager singleton, one row each showing the device's
 * user-facing name. The count and every bind read the list afresh from LightManager, so the
 * adapter keeps no copy of the devices. A tap reports the row's adapter position to the
 * ItemClickListener set through setListener.
 */
package com.solsara.lighting.UI.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;

import java.util.ArrayList;

// This class displays the master device list
public class MasterListAdapter extends RecyclerView.Adapter {

    public interface ItemClickListener{
        void onItemClick(int pos);
    }

    ItemClickListener listener;

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.master_device_item, parent, false);

        return new ViewHolder(view);
    }



    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder)holder;
         // The list is fetched again for each bind rather than cached, so it reflects
         // LightManager's current state.
         ArrayList<LightDevice> devices = LightManager.getInstance().getMasterDeviceList();
         // If the list shrank since the count was taken, this skips binding and posts a full
         // refresh, which cannot be requested during layout, instead of indexing past the end.
         if (position >= devices.size()){
             Log.e("master device list", "devices position incorrect");
             holder.itemView.post(new Runnable() {
                 @Override
                 public void run() {
                     notifyDataSetChanged();
                 }
             });
         }else{
            // The row shows the user name that LightManager maps from the device name, not the
            // device name itself.
            viewHolder.name.setText(LightManager.getInstance().getDeviceUserName(devices.get(position).getDeviceName()));
         }
    }

    @Override
    public int getItemCount() {
        // Re-read on every call, so the count follows the current master list without a stored
        // size.
        return LightManager.getInstance().getMasterDeviceList().size();
    }


    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView icon;
        TextView name;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null){
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) if the row is
                // removed or pending layout, so the listener may receive -1.
                listener.onItemClick(getAdapterPosition());
            }
        }
    }
}
