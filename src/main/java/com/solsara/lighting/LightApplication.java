package com.solsara.lighting;

import android.app.Application;
import android.content.Context;

import com.solsara.lighting.UI.dataprovider.EffectDataProvider;
import com.solsara.lighting.UI.dataprovider.GelGridDataProvider;
import com.solsara.lighting.UI.dataprovider.SourceMatchingDataProvider;
import com.solsara.lighting.data.workspace.WorkspaceManager;
import com.solsara.lighting.server.FirmwareUpgradeServer;

/**
 * Application class named in the manifest. Holds the application context for code that has no
 * context of its own, and does the app's start-up work on the main thread.
 */
public class LightApplication extends Application {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        LightManager.getInstance().init(appContext);
        new WorkspaceManager(appContext);
        EffectDataProvider.initInstance(appContext);
        GelGridDataProvider.initInstance(appContext);
        SourceMatchingDataProvider.initInstance(appContext);
        FirmwareUpgradeServer.getServer().startServer(appContext);
    }
}
