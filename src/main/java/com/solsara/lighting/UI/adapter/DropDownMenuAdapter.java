package com.solsara.lighting.UI.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * ArrayAdapter over a String array with the given item layout. getView passes every call to
 * ArrayAdapter unchanged, so rows render each string as ArrayAdapter does.
 */
public class DropDownMenuAdapter extends ArrayAdapter<String> {



    public DropDownMenuAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return super.getView(position, convertView, parent);
    }
}
