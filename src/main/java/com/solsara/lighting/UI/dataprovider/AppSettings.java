/*
 * Stores string settings by key in the private SharedPreferences file named "AppSettings", through
 * one lazily created instance shared by the app.
 */
package com.solsara.lighting.UI.dataprovider;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSettings {
    static AppSettings instance;
    Context context;
    private final String TAG = "AppSettings";


    private AppSettings(Context context) {
        // The application context is kept so that the static instance does not hold the caller's
        // context.
        this.context = context.getApplicationContext();
    }

    public static AppSettings Instance(Context context) {
        if(instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    String getSettings(String key) {
        SharedPreferences sp = context.getSharedPreferences(TAG,Context.MODE_PRIVATE);
        // A key that was never written reads back as the empty string.
        return sp.getString(key, "");
    }

    void  putSettings(String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

}
