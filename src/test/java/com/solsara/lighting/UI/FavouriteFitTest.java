package com.solsara.lighting.UI;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.solsara.host.Phone;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.Ui;
import com.solsara.standin.LightState;
import com.solsara.standin.WifiLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavouriteFitTest {

    @Test
    public void aLightWithoutTintOffersOnlyTheCctFavouritesInsideItsRange() throws Exception {
        Ui.phoneAfterFirstRun();
        LightState wide = Ui.wifiLight("0000181", "127.0.3.8").getState();
        WifiLight t30 = new WifiLight(new LightState("ZL-T30S-0000182-S", "t30s", "0000182", "0.9.10", "1"), "127.0.3.9");
        t30.start();
        // The T30 starts at 3200 K, which connect later waits to see in the kelvin readout.
        t30.getState().writeMode(cct(3200));
        ControlDrawerActivity activity = Ui.mainScreenWithDeviceList();
        connect(activity, "SPWY-0000181", "ZL-SPWY-0000181");

        // favourites of 5600 K and 8000 K saved on the light with the 2000-20000 K range
        View drawer = Ui.openFavourites(activity);
        Ui.waitFor("the 5600 K header", () -> Ui.text(drawer, R.id.favorite_header_value).startsWith("5600K"), 20000);
        Ui.click(drawer.findViewById(R.id.favorite_save));
        wide.writeMode(cct(8000));
        Ui.waitFor("the 8000 K header", () -> Ui.text(drawer, R.id.favorite_header_value).startsWith("8000K"), 20000);
        Ui.click(drawer.findViewById(R.id.favorite_save));
        Ui.waitFor("both listed", () -> Ui.favouriteTexts(drawer).equals(List.of("5600K", "8000K")), 15000);

        // the T30 (3200-5600 K, no tint) is offered the 5600 K favourite alone, which it takes
        ((Toolbar) activity.findViewById(R.id.toolBar)).getMenu().performIdentifierAction(R.id.action_device_list, 0);
        Phone.runFor(1000);
        connect(activity, "T30S-0000182", "ZL-T30S-0000182");
        View drawer2 = Ui.openFavourites(activity);
        Ui.waitFor("the 5600 K favourite alone", () -> Ui.favouriteTexts(drawer2).equals(List.of("5600K")), 20000);
        Ui.click(Ui.favouriteRows(drawer2).get(0));
        // The kelvin value sits big-endian at payload offsets 3 and 4, the same place cct() writes
        // it.
        Ui.waitFor("the T30 at 5600 K", () -> u16(t30.getState().getPayload(LightState.CCT), 3) == 5600, 15000);
    }

    /**
     * Builds a CCT mode payload with the kelvin value big-endian at bytes 3 and 4; for 5600 =
     * 0x15E0 these are 0x15 and 0xE0, and the other bytes are fixed.
     */
    private static byte[] cct(int kelvin) {
        return new byte[]{LightState.CCT, (byte) 0x80, 0, (byte) (kelvin >> 8), (byte) kelvin, 0x7F, (byte) 0xFF};
    }

    /**
     * Needs both lights listed, taps every row whose name equals the row text, and waits until the
     * named device is connected with a known mode. The T30 is expected at 3200 K and any other
     * light at 5600 K.
     */
    private static void connect(ControlDrawerActivity activity, String row, String device) {
        Ui.waitFor("the rows", () -> Ui.deviceRows(activity).size() == 2, 20000);
        for (View view : Ui.deviceRows(activity)) {
            if (Ui.text(view, R.id.device_name).equals(row)) {
                Ui.click(view);
            }
        }
        Ui.waitFor(device + " connected", () -> {
            LightDevice d = LightManager.getInstance().getConnectedDevice();
            return d != null && d.getDeviceName().equals(device) && d.getDeviceConnectState() == 2 && d.getCurrentMode() != null;
        }, 15000);
        Ui.waitFor("the CCT tab shown", () -> Ui.text(activity.findViewById(R.id.detail_fragment_container), R.id.edit_kelvin)
                .contains(device.startsWith("ZL-T30") ? "3200" : "5600"), 20000);
    }

    /**
     * Reads an unsigned 16-bit big-endian value; masking with 0xFF stops sign extension, so 0x15,
     * 0xE0 gives (0x15 << 8) | 0xE0 = 5600 rather than a negative value.
     */
    private static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF);
    }
}
