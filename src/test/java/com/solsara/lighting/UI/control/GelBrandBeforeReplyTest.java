package com.solsara.lighting.UI.control;

import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.ControlDrawerActivity;
import com.solsara.lighting.Ui;
import com.solsara.standin.LightState;
import com.solsara.standin.WifiLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Its own class, so the Gel page has shown no gel a light reported yet (the page keeps one for the app's life). */
@RunWith(RobolectricTestRunner.class)
public class GelBrandBeforeReplyTest {

    @Test
    public void aBrandTappedBeforeTheLightReportsItsGelIsSent() throws Exception {
        Ui.phoneAfterFirstRun();
        WifiLight light = Ui.wifiLight("0000802", "127.0.2.14");
        ControlDrawerActivity activity = Ui.controlScreen();
        View page = Ui.modeTab(activity, "Gel");

        // Lee tapped at once, before the light reports its gel; gel_colors lists Lee's 106 Primary Red first
        ((TabLayout) page.findViewById(R.id.tab_gel_product)).getTabAt(1).view.performClick();
        Ui.waitFor("Lee's first gel", () -> {
            byte[] gel = light.getState().getPayload(LightState.GEL);
            return gel[7] == 1 && Ui.u16(gel, 3) == 106;
        }, 20000);
    }
}
