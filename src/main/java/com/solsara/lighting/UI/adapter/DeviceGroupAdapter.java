/*
 * Declares a RecyclerView adapter whose overridden methods report zero items, bind nothing and
 * return null from onCreateViewHolder. Its inner holder looks up the name, selection mark,
 * Bluetooth, Wi-Fi and progress views from a row layout by id. It routes taps on the row and on
 * the Bluetooth icon to one onClick method, which has an empty body.
 */
package com.solsara.lighting.UI.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.solsara.lighting.R;

public class DeviceGroupAdapter extends RecyclerView.Adapter {

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView tvName;
        TextView userName;
        ImageView ivCheckMark;
        ImageView ivBtConnected;
        ImageView ivWifiConnected;
        LinearProgressIndicator indicator;

        private ViewHolder(View view){
            super(view);
            tvName = view.findViewById(R.id.device_name);
            ivCheckMark = view.findViewById(R.id.select_mark);
            ivBtConnected = view.findViewById(R.id.device_bt);
            ivWifiConnected = view.findViewById(R.id.device_wifi);
            indicator = view.findViewById(R.id.item_device_connect_progress);

            // Both the row and the Bluetooth icon use this holder as their listener, so onClick
            // receives whichever view was tapped and can tell them apart by reference.
            view.setOnClickListener(this);
            ivBtConnected.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {

        }
    }
}
