package com.solsara.lighting.UI;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;


import com.google.android.material.tabs.TabLayout;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.dataprovider.FavoriteDataProvider;
import com.solsara.lighting.Ui;
import com.solsara.standin.LightState;
import com.solsara.standin.WifiLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Test
    public void savedFavouritesListByModeApplyToTheLightDeleteAndSurviveARestart() throws Exception {
        Ui.phoneAfterFirstRun();
        WifiLight light = Ui.wifiLight("0000141", "127.0.3.2");
        LightState state = light.getState();
        // The activity is kept through its ActivityController so the test can later pause, stop
        // and destroy it like an app close.
        ActivityController<ControlDrawerActivity> app = Robolectric.buildActivity(ControlDrawerActivity.class).setup();
        ControlDrawerActivity activity = app.get();
        Ui.waitFor("the light connected", () -> connectedWithMode() && "CCT: 5600 K".equals(
                Ui.text(activity.findViewById(R.id.detail_fragment_container), R.id.edit_kelvin)), 40000);

        View drawer = Ui.openFavourites(activity);
        TabLayout tabs = drawer.findViewById(R.id.tab_fav);
        assertEquals(7, tabs.getTabCount());
        // The header text is compared exactly, including the G/M part, and is later the stored
        // favourite's name.
        Ui.waitFor("the header with the CCT setting", () -> "5600K,G/M 0.00".equals(Ui.text(drawer, R.id.favorite_header_value)), 15000);
        assertEquals("CCT", Ui.text(drawer, R.id.favorite_header_mode_name));
        assertEquals("50.0%", Ui.text(drawer, R.id.favorite_header_intensity));
        assertEquals("CCT", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        Ui.click(drawer.findViewById(R.id.favorite_save));
        Ui.waitFor("the CCT favourite listed", () -> Ui.favouriteTexts(drawer).equals(List.of("5600K")), 15000);

        // the light is set to Gel at the light itself; the header follows, Save lists it under Gel
        byte[] gel = state.getPayload(LightState.GEL);
        gel[0] = LightState.GEL;
        gel[1] = 0x33;
        state.writeMode(gel);
        Ui.waitFor("the header with the Gel setting", () -> "Gel".equals(Ui.text(drawer, R.id.favorite_header_mode_name)), 20000);
        assertEquals("R ID 2, 3200K, Gel ", Ui.text(drawer, R.id.favorite_header_value));
        Ui.click(drawer.findViewById(R.id.favorite_save));
        // Saving in Gel mode moves the selected tab to Gel at once, so the list waited on next is
        // the Gel list.
        assertEquals("Gel", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        Ui.waitFor("the Gel favourite listed", () -> Ui.favouriteTexts(drawer).equals(List.of("R  ID: 2")), 15000);
        assertEquals(" 3200K , Gel ", Ui.text(Ui.favouriteRows(drawer).get(0), R.id.favorite_header_value));

        // tapping the CCT favourite sets the light back to CCT 5600 K at 50 %
        tabs.getTabAt(0).select();
        Ui.waitFor("the CCT list", () -> Ui.favouriteTexts(drawer).equals(List.of("5600K")), 15000);
        Ui.click(Ui.favouriteRows(drawer).get(0));
        Ui.waitFor("the light in CCT", () -> state.getMode() == LightState.CCT, 15000);
        assertEquals(5600, u16(state.getPayload(LightState.CCT), 3));
        // Intensity is 16-bit, so 50 % is about 32767 of 65535, checked to within 0.01.
        assertEquals(0.5, state.getIntensity() / 65535.0, 0.01);

        // the row menu deletes the Gel favourite
        tabs.getTabAt(3).select();
        Ui.waitFor("the Gel list", () -> Ui.favouriteTexts(drawer).equals(List.of("R  ID: 2")), 15000);
        Ui.click(Ui.favouriteRows(drawer).get(0).findViewById(R.id.favorite_item_menu));
        // Choice 0 in the row menu's dialog deletes the row.
        Ui.chooseInLatestDialog(0);
        Ui.waitFor("the Gel list empty", () -> Ui.favouriteRows(drawer).isEmpty(), 15000);

        // the app closes and starts again: the lists come back from storage
        app.pause().stop().destroy();
        Context context = RuntimeEnvironment.getApplication();
        // The wait needs Gel.json stored as an empty JSON array before the singleton is cleared;
        // the "" default means a missing key never passes.
        Ui.waitFor("the favourites stored", () -> context.getSharedPreferences("FavoriteData", Context.MODE_PRIVATE)
                .getString("Gel.json", "").equals("[]"), 15000);
        // Setting the static instance field to null drops the provider held in memory, so the next
        // getInstance cannot return the old lists.
        Field instance = FavoriteDataProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ControlDrawerActivity restarted = Ui.launch(ControlDrawerActivity.class);
        Ui.waitFor("the light shown", () -> "CCT: 5600 K".equals(
                Ui.text(restarted.findViewById(R.id.detail_fragment_container), R.id.edit_kelvin)), 40000);
        View drawer2 = Ui.openFavourites(restarted);
        TabLayout tabs2 = drawer2.findViewById(R.id.tab_fav);
        tabs2.getTabAt(0).select();
        Ui.waitFor("the CCT favourite after the restart", () -> Ui.favouriteTexts(drawer2).equals(List.of("5600K")), 15000);
        // The stored favourite's name is the full header text from when it was saved, while the
        // row shows the shorter 5600K.
        assertEquals("5600K,G/M 0.00", FavoriteDataProvider.getInstance(context).getDataArray("CCT").get(0).name);
        tabs2.getTabAt(3).select();
        Ui.waitFor("no Gel favourite after the restart", () -> Ui.favouriteRows(drawer2).isEmpty(), 15000);

        // the light is switched off: with no mode of it known, its CCT favourite is refused
        tabs2.getTabAt(0).select();
        Ui.waitFor("the CCT list again", () -> Ui.favouriteTexts(drawer2).equals(List.of("5600K")), 15000);
        light.stop();
        Ui.waitFor("the light's mode gone", () -> LightManager.getInstance().getConnectedDevice() != null
                && LightManager.getInstance().getConnectedDevice().getCurrentMode() == null, 30000);
        Ui.click(Ui.favouriteRows(drawer2).get(0));
        assertEquals(Ui.string(R.string.invalid_fav_data_matching),
                ((TextView) Ui.latestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * True when the manager has a device whose connect state is 2 and whose current mode is known.
     */
    private static boolean connectedWithMode() {
        LightDevice device = LightManager.getInstance().getConnectedDevice();
        return device != null && device.getDeviceConnectState() == 2 && device.getCurrentMode() != null;
    }

    /**
     * Same unsigned big-endian read as the kelvin check: masking each byte with 0xFF keeps values
     * above 127 positive.
     */
    private static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF);
    }
}
