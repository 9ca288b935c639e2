package com.solsara.lighting;

import android.app.Application;
import android.content.Context;

/**
 * Application class named in the manifest. Holds the application context for code that has no
 * context of its own.
 */
public class LightApplication extends Application {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
