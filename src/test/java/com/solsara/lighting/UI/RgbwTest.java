/*
 * Checks that each way of setting an RGBW colour reaches the light: dragging the red slider,
 * typing a green percentage in both decimal styles, and touching the colour field. The light is
 * first given a calibrated RGBW mode so the field is offered. For the field, the test draws the
 * view into a bitmap and samples the pixel under the intended touch. It expects the light's red,
 * green and blue to match that pixel, and its white to follow the touch height.
 */
package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.fragment.TabRGBWFragment;
import com.solsara.lighting.Ui;
import com.solsara.standin.LightState;
import com.solsara.standin.WifiLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Locale;

/** Native graphics: the colour field samples the touched pixel from the view's drawing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RgbwTest {

    @Test
    public void channelSlidersTypedValuesAndTheTouchedColourOfTheColourFieldReachTheLight() throws Exception {
        Ui.phoneAfterFirstRun();
        WifiLight light = Ui.wifiLight("0000505", "127.0.1.6");
        LightState state = light.getState();
        // A calibrated light in RGBW (byte 13 cali), which offers the colour field.
        byte[] calibrated = new byte[14];
        // The array has 14 bytes so index 13 exists; byte 0 names the mode and bytes not set stay
        // zero.
        calibrated[0] = LightState.RGBW;
        calibrated[1] = (byte) 0x80;
        calibrated[13] = 1;
        // Written before the control screen opens, so the screen starts in this mode with the
        // colour-field tab available.
        state.writeMode(calibrated);
        ControlDrawerActivity activity = Ui.controlScreen();
        View page = Ui.modeTab(activity, TabRGBWFragment.class).requireView();

        Ui.drag(page.findViewById(R.id.seekBarR), 600);
        Ui.waitFor("the light's red at 60 %", () -> Math.abs(channel(state, 0) - 0.6f) < 0.001f, 10000);
        Ui.click(page.findViewById(R.id.rgbw_text_g_percentage));
        Ui.typeInLatestDialog("25");
        Ui.waitFor("the light's green at 25 %", () -> Math.abs(channel(state, 1) - 0.25f) < 0.001f, 10000);
        // A phone set to a comma decimal mark: the offered value, its last digit changed, is taken.
        Locale.setDefault(Locale.GERMANY);
        Ui.click(page.findViewById(R.id.rgbw_text_g_percentage));
        String offered = Ui.offeredInLatestDialog();
        // The wait below expects 25.5, so the offered 25, ending in its tenths digit, becomes 25.5
        // once that digit is swapped for 5.
        Ui.typeInLatestDialog(offered.substring(0, offered.length() - 1) + "5");
        Ui.waitFor("the light's green at 25.5 %", () -> Math.abs(channel(state, 1) - 0.255f) < 0.001f, 10000);

        // Tab 1 of the RGBW page's own tabs shows the colour field; its size is only known after
        // layout, hence the wait.
        Ui.click(((TabLayout) page.findViewById(R.id.tabrgbw)).getTabAt(1).view);
        View field = page.findViewById(R.id.bgrgbw);
        Ui.waitFor("the colour field shown", () -> field.isShown() && field.getWidth() > 0, 5000);
        Bitmap drawn = Bitmap.createBitmap(field.getWidth(), field.getHeight(), Bitmap.Config.ARGB_8888);
        field.draw(new Canvas(drawn));
        // The point sits 15/24 across and three quarters down; on a 240 by 160 field that is x 150
        // and y 120, with integer division rounding down.
        int x = field.getWidth() * 15 / 24;
        int y = field.getHeight() * 3 / 4;
        int touched = drawn.getPixel(x, y);
        // The finger down alone sends the touched colour, white from its height.
        Ui.touch(field, MotionEvent.ACTION_DOWN, x, y);
        // Three quarters down gives white 0.25, one minus the height fraction.
        Ui.waitFor("the light's white at 25 %", () -> Math.abs(channel(state, 3) - 0.25f) < 0.002f, 10000);
        // Each channel should equal the sampled pixel's component over 255, so a red of 204 means
        // 0.8.
        assertEquals(Color.red(touched) / 255f, channel(state, 0), 0.001f);
        assertEquals(Color.green(touched) / 255f, channel(state, 1), 0.001f);
        assertEquals(Color.blue(touched) / 255f, channel(state, 2), 0.001f);
        // Releases the touch that was pressed above.
        Ui.touch(field, MotionEvent.ACTION_UP, x, y);
    }

    /** Channel 0..3 (r, g, b, w) of the light's RGBW payload. */
    private static float channel(LightState state, int index) {
        // Channels sit two bytes apart from offset 3, so r, g, b and w read offsets 3, 5, 7 and 9.
        return Ui.fraction(state.getPayload(LightState.RGBW), 3 + 2 * index);
    }
}
