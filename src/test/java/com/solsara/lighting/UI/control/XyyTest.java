package com.solsara.lighting.UI.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.solsara.lighting.R;
import com.solsara.lighting.UI.ControlDrawerActivity;
import com.solsara.lighting.UI.fragment.TabxyYFragment;
import com.solsara.lighting.UI.utils.MathUtils;
import com.solsara.lighting.UI.utils.MathUtils.POINT;
import com.solsara.lighting.Ui;
import com.solsara.standin.LightState;
import com.solsara.standin.WifiLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Locale;

/** The chart's touches sample its pixels, so this needs native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XyyTest {
    /**
     * Corner chromaticities of each gamut triangle, used only by the inside check.
     */
    private static final POINT[] REC709 = {new POINT(0.64f, 0.33f), new POINT(0.30f, 0.60f), new POINT(0.15f, 0.06f)};
    private static final POINT[] REC2020 = {new POINT(0.708f, 0.292f), new POINT(0.170f, 0.797f), new POINT(0.131f, 0.046f)};

    private WifiLight light;
    private View page;

    @Test
    public void touchedAndTypedPointsAreSentPulledIntoEachGamutAndTheBlackBodyCurveIsDrawn() throws Exception {
        Ui.phoneAfterFirstRun();
        light = Ui.wifiLight("0000701", "127.0.2.3");
        ControlDrawerActivity activity = Ui.controlScreen();
        page = Ui.modeTab(activity, "xyY");
        View chart = page.findViewById(R.id.bgxycoordinates);

        // full gamut: a touch is sent as shown; a typed point off the chart is pulled onto it
        touch(chart, 0.45f, 0.40f);
        // Returns only once the light's point matches the fields, so each check reads a settled
        // value.
        float[] p = sent();
        assertEquals(0.45f, p[0], 0.005f);
        assertEquals(0.40f, p[1], 0.005f);
        type(R.id.edit_x, "0.72");
        type(R.id.edit_y, "0.6");
        p = sent();
        assertEquals(0.6f, p[1], 0.001f);
        // 0.72 + 0.6 lies past x + y = 1, so a sum below 1 shows that x was moved in while y
        // stayed at 0.6.
        assertTrue("pulled in: " + p[0], p[0] + p[1] < 1);

        // Rec 709 and Rec 2020: touched and typed points outside the triangle are pulled onto it
        Ui.tapTab(page.findViewById(R.id.tabcolorspace), "Rec 709");
        touch(chart, 0.2f, 0.6f);
        p = sent();
        assertEquals(0.2f, p[0], 0.005f);
        assertTrue(inside(p, REC709));
        type(R.id.edit_x, "0.5");
        type(R.id.edit_y, "0.75");
        p = sent();
        assertEquals(0.5f, p[0], 0.005f);
        assertTrue(inside(p, REC709) && p[1] < 0.75f);

        Ui.tapTab(page.findViewById(R.id.tabcolorspace), "Rec 2020");
        touch(chart, 0.5f, 0.6f);
        p = sent();
        assertEquals(0.5f, p[0], 0.005f);
        assertTrue(inside(p, REC2020) && p[1] < 0.6f);
        type(R.id.edit_x, "0.3");
        type(R.id.edit_y, "0.05");
        p = sent();
        assertEquals(0.3f, p[0], 0.005f);
        assertTrue(inside(p, REC2020) && p[1] > 0.05f);

        // a phone set to a comma decimal mark: a touched point is still sent
        Locale.setDefault(Locale.GERMANY);
        touch(chart, 0.3f, 0.3f);
        assertEquals(0.3f, sent()[0], 0.005f);

        // the switch draws the black-body curve over the chart
        int x = (int) (TabxyYFragment.rxToX(0.38044f) * chart.getWidth());
        // ryToY counts up from the bottom while bitmap rows count down, hence 1 minus the
        // fraction.
        int y = (int) ((1 - TabxyYFragment.ryToY(0.37675f)) * chart.getHeight());
        // The pixel is not black before the switch and black after it, so the curve is drawn only
        // while the switch is on.
        assertNotEquals(Color.BLACK, pixel(chart, x, y));
        Ui.click(page.findViewById(R.id.xy_cct_switch));
        assertEquals(Color.BLACK, pixel(chart, x, y));

        // at another size the curve is drawn at that size alone
        chart.layout(chart.getLeft(), chart.getTop(), chart.getLeft() + chart.getWidth() * 2, chart.getTop() + chart.getHeight() * 2);
        assertEquals(Color.BLACK, pixel(chart, (int) (TabxyYFragment.rxToX(0.38044f) * chart.getWidth()),
                (int) ((1 - TabxyYFragment.ryToY(0.37675f)) * chart.getHeight())));
        // The old pixel is no longer black, so the curve was drawn for the new size rather than
        // kept from the old one.
        assertNotEquals(Color.BLACK, pixel(chart, x, y));
    }

    private void touch(View chart, float x, float y) {
        Ui.tap(chart, TabxyYFragment.rxToX(x) * chart.getWidth(), (1 - TabxyYFragment.ryToY(y)) * chart.getHeight());
    }

    private void type(int field, String value) {
        Ui.click(page.findViewById(field));
        Ui.typeInLatestDialog(value);
    }

    /** The point the light holds once it holds the one shown. */
    private float[] sent() {
        float[] p = new float[2];
        Ui.waitFor("the shown point on the light", () -> {
            byte[] b = light.getState().getPayload(LightState.XYY);
            // Bytes 3–4 and 5–6 hold x and y as u16 fractions of 65535.
            p[0] = Ui.u16(b, 3) / 65535f;
            p[1] = Ui.u16(b, 5) / 65535f;
            // Float.parseFloat accepts only a dot, so under the German locale this check also
            // needs the fields to show a dot.
            return light.getState().getMode() == LightState.XYY
                    && Math.abs(p[0] - Float.parseFloat(Ui.text(page, R.id.edit_x))) < 0.0005f
                    && Math.abs(p[1] - Float.parseFloat(Ui.text(page, R.id.edit_y))) < 0.0005f;
        }, 20000);
        return p;
    }

    /** Inside the triangle or on its edge (nudged 2% toward its centre). */
    private static boolean inside(float[] p, POINT[] t) {
        float cx = (t[0].x + t[1].x + t[2].x) / 3;
        float cy = (t[0].y + t[1].y + t[2].y) / 3;
        // Each point moves 2% toward the centroid, so a point rounded just past an edge still
        // counts as inside. For (0.2, 0.6) under Rec 709 the centroid is (0.3633, 0.33), and the
        // tested point is (0.2033, 0.5946).
        return MathUtils.isInTriangle(new POINT(p[0] + (cx - p[0]) * 0.02f, p[1] + (cy - p[1]) * 0.02f), t[0], t[1], t[2]);
    }

    private static int pixel(View view, int x, int y) {
        // Draws the whole view into a new bitmap on every call, so the sample reflects the view's
        // current size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }
}
