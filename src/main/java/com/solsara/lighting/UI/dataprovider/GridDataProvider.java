/*
 * Contract for grid data: sections, each with a name and a cell count, and one GridData per
 * section and index.
 */
package com.solsara.lighting.UI.dataprovider;

import android.graphics.drawable.Drawable;

public abstract class GridDataProvider {

    public static class GridData {
        public String name;
        public String des;
        public Drawable image;
        /**
         * Holds the gel number in GelGridDataProvider and a drawable resource id in
         * SourceMatchingDataProvider.
         */
        public Object data;

        public GridData(String name, String des, Drawable image, Object data) {
            this.name = name;
            this.des = des;
            this.image = image;
            this.data = data;
        }
    }

    public abstract int getNumberOfSections();
    public abstract int getNumberOfDataInSection( int section );
    public abstract String getSectionName( int sections);
    public abstract  GridData getGridData( int section, int index );
}
