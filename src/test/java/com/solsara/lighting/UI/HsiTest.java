package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.fragment.TabHSIFragment;
import com.solsara.lighting.Ui;
import com.solsara.standin.LightState;
import com.solsara.standin.WifiLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HsiTest {

    @Test
    public void theColourWheelAndTypedHueAndSaturationSetTheLight() throws Exception {
        Ui.phoneAfterFirstRun();
        WifiLight light = Ui.wifiLight("0000504", "127.0.1.5");
        LightState state = light.getState();
        ControlDrawerActivity activity = Ui.controlScreen();
        Ui.click(((TabLayout) activity.findViewById(R.id.tablayout)).getTabAt(1).view);
        Ui.waitFor("the light in HSI", () -> state.getMode() == LightState.HSI, 10000);
        View page = Ui.modeTab(activity, TabHSIFragment.class).requireView();

        // Halfway up from the wheel's centre: hue 90, saturation 0.5.
        View wheel = page.findViewById(R.id.bgColorWheel);
        int size = wheel.getWidth();
        // With the wheel's radius half its width, size / 4 above the centre is half the radius, so
        // saturation 0.5; straight up is hue 90, stored as 90 / 360 = 0.25. The divisions are
        // integer.
        Ui.touch(wheel, MotionEvent.ACTION_DOWN, size / 2, wheel.getHeight() / 2 - size / 4);
        Ui.touch(wheel, MotionEvent.ACTION_UP, size / 2, wheel.getHeight() / 2 - size / 4);
        Ui.waitFor("the light at hue 90", () -> Math.abs(Ui.fraction(state.getPayload(LightState.HSI), 3) - 0.25f) < 0.001f, 10000);
        // Hue is read at payload offset 3 and saturation at offset 5.
        assertEquals(0.5f, Ui.fraction(state.getPayload(LightState.HSI), 5), 0.01f);
        assertEquals("90.0°", Ui.text(page, R.id.btn_h));

        Ui.click(page.findViewById(R.id.btn_h));
        Ui.typeInLatestDialog("200");
        Ui.waitFor("the light at hue 200", () -> Math.abs(Ui.fraction(state.getPayload(LightState.HSI), 3) - 200f / 360) < 0.001f, 10000);
        Ui.click(page.findViewById(R.id.btn_s));
        // Saturation is typed as a percentage, 30, and stored as the fraction 0.3.
        Ui.typeInLatestDialog("30");
        Ui.waitFor("the light at saturation 0.3", () -> Math.abs(Ui.fraction(state.getPayload(LightState.HSI), 5) - 0.3f) < 0.001f, 10000);
        // The hue is checked again to prove that setting saturation left it at 200 / 360, about
        // 0.556.
        assertEquals(200f / 360, Ui.fraction(state.getPayload(LightState.HSI), 3), 0.001f);

        // A phone set to a comma decimal mark: the wheel still sets the light.
        Locale.setDefault(Locale.GERMANY);
        Ui.touch(wheel, MotionEvent.ACTION_DOWN, size / 2, wheel.getHeight() / 2 - size / 4);
        Ui.touch(wheel, MotionEvent.ACTION_UP, size / 2, wheel.getHeight() / 2 - size / 4);
        Ui.waitFor("the light at hue 90 again", () -> Math.abs(Ui.fraction(state.getPayload(LightState.HSI), 3) - 0.25f) < 0.001f, 10000);
    }
}
