/*
 * Keeps the user's favorites, one list for each section named in DATA_SECTION, and stores each
 * list as a JSON array in a private SharedPreferences file named by TAG. The constructor of the
 * single instance starts a background HandlerThread and posts the load to it. Both save methods
 * post to that same thread, so saves run after the load and in the order they were requested. The
 * section lists are shared with the main thread; the JSON load and save, getDataArray, addData and
 * removeData lock them with synchronized. getDataArray filters a section down to what the
 * connected device can show.
 */
package com.solsara.lighting.UI.dataprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.UI.adapter.FavoriteAdapterSingle;
import com.solsara.lighting.data.config.LightCCTConfig;
import com.solsara.lighting.data.config.LightEffectConfig;
import com.solsara.lighting.data.config.LightModeConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class FavoriteDataProvider {
    private final String TAG = "FavoriteData";
    private static FavoriteDataProvider instance;
    Context context;
    /**
     * Maps a section name to its favorites. The constructor gives every DATA_SECTION name a list,
     * and a config's getTypeString is used as the key.
     */
    Map<String, ArrayList<FavoriteData>> dataMap;

    /**
     * The section names also serve as preference keys: "<name>" holds the entry count and
     * "<name>.json" holds the JSON array.
     */
    public static final String[] DATA_SECTION = {"CCT", "HSI", "xyY", "Gel", "Source Matching", "RGBW", "Effect"};
    private final String KEY_SIZE_CCT = "key_size_cct";
    private final String KEY_SIZE_XY = "key_size_xy";
    private final String KEY_SIZE_SOURCE = "key_size_source";
    private final String KEY_SIZE_GEL = "key_size_gel";
    private final String KEY_SIZE_HSI = "key_size_hsi";

    /**
     * Separates the name from the config text in the per-index format used by loadFromPreference
     * and saveDataArrayToPreference.
     */
    private final String DATA_SECTION_SPLITTER = "!######!";


    private HandlerThread ioThread;
    private Handler ioHandler;
    private Handler mainHandler;


    public static class FavoriteData {
        public String name;
        public LightModeConfig config;

        public FavoriteData(String name, LightModeConfig config) {
            this.name = name;
            this.config = config;
        }
    }

    /**
     * use for display, filtered for the connected device
     */
    ArrayList<FavoriteData> displayArray;

    ArrayList<FavoriteData> dataCctArray;

    /**
     * Set through setAdapter. Loads post a refresh to it only when it is set, but addData and
     * removeData call it directly.
     */
    FavoriteAdapterSingle adapter;

    private FavoriteDataProvider(Context context) {
        displayArray = new ArrayList<>();
        this.context = context;
        dataMap = new HashMap<String, ArrayList<FavoriteData>>();
        for (int i = 0; i < DATA_SECTION.length; i++) {
            ArrayList<FavoriteData> a = new ArrayList<>();
            dataMap.put(DATA_SECTION[i], a);
        }

        //read from disk
        ioThread = new HandlerThread("Favorit data io thread");
        // ioHandler queues every load and save on this one thread, so they never overlap.
        ioThread.start();
        ioHandler = new Handler(ioThread.getLooper());
        // Loading is asynchronous, so the section lists lack the stored entries until this
        // runnable has put each section's entries in on the io thread.
        ioHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < DATA_SECTION.length; i++) {
                    loadFromPreferenceJson(dataMap.get(DATA_SECTION[i]), DATA_SECTION[i]);
                }
            }
        });
        // A Handler built with no Looper argument binds to the calling thread's Looper. The first
        // getInstance call must therefore come from a thread that has a Looper, normally the main
        // thread, where adapter refreshes must run.
        mainHandler = new Handler();


    }

    /**
     * Creates the single instance lazily; the context passed on the first call is the one kept.
     */
    public static FavoriteDataProvider getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteDataProvider(context);
        }
        return instance;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        // The cast throws ClassCastException for any adapter that is not a FavoriteAdapterSingle.
        this.adapter = (FavoriteAdapterSingle) adapter;
    }

    /**
     * Queues one JSON save per section, in DATA_SECTION order, and returns before anything is
     * written.
     */
    public void savingAlldata() {
        for (int i = 0; i < DATA_SECTION.length; i++) {
            saveDataArrayToPreferenceJson(DATA_SECTION[i]);
        }
    }

    /**
     * Reads the per-index format: the count under "<type>", then entry i under "<type>i" (for
     * example "CCT0"), which is split into the name and the config text. Unlike the JSON loader,
     * it clears the list first and takes no lock. Entries whose config cannot be parsed are
     * skipped, and empty entries are logged.
     */
    private void loadFromPreference(ArrayList<FavoriteData> favoriteDataArray, String type) {
        SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        int size = 0;
        size = preferences.getInt(type, 0);
        Log.i(TAG, "load " + type + " size " + size);
        favoriteDataArray.clear();
        for (int i = 0; i < size; i++) {
            String data = preferences.getString(type + String.valueOf(i), "");
            if (data.length() > 0) {
                String[] out = data.split(DATA_SECTION_SPLITTER);
                LightModeConfig config = LightModeConfig.newInstanceFromString(out[1]);
                if (config != null) {
                    favoriteDataArray.add(new FavoriteData(out[0], config));
                }
            } else {
                Log.e(TAG, "read out data error");
            }
        }
        if (adapter != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Reads "<type>.json". An empty or malformed string makes JSONArray throw; that is caught, and
     * the list keeps whatever was read before the failure. Each entry's name is read from its
     * "name" key, and an entry without one gets an empty name. The entries are read into a list
     * of their own and put in front of the section's list at the end, so favorites added on the
     * main thread meanwhile are kept.
     */
    private void loadFromPreferenceJson(ArrayList<FavoriteData> favoriteDataArray, String type) {
        SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        ArrayList<FavoriteData> loaded = new ArrayList<>();
        String fileInJson = preferences.getString(type + ".json", "");
        JSONArray array = null;
        try {
            array = new JSONArray(fileInJson);
            for (int i = 0; i < array.length(); i++) {
                LightModeConfig config = LightModeConfig.newInstanceFromJson(array.getJSONObject(i));
                if (config != null) {
                    loaded.add(new FavoriteData(array.getJSONObject(i).optString("name"), config));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The lock is needed because the main thread may add to or read this list while the load
        // runs on the io thread.
        synchronized (favoriteDataArray) {
            favoriteDataArray.addAll(0, loaded);
        }

        if (adapter != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }


    /**
     * Writes the section as one JSON array under "<type>.json", with each config's JSON given an
     * added "name" key, and writes the count under "<type>". Example: two CCT favorites give "CCT"
     * = 2 and a two-element array under "CCT.json".
     */
    public void saveDataArrayToPreferenceJson(final String type) {
        ioHandler.post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                ArrayList<FavoriteData> a = dataMap.get(type);
                JSONArray array = new JSONArray();
                // The list is locked only while its entries are copied into the JSON array; the
                // commit happens after the lock is released.
                synchronized (a) {
                    editor.putInt(type, a.size());
                    for (int i = 0; i < a.size(); i++) {
                        try {
                            array.put(i, a.get(i).config.getJson());
                            // The name is added only when the stored value is a JSON object. An
                            // entry whose put throws is logged, and the loop goes on to the next
                            // entry.
                            if (array.optJSONObject(i) != null) {
                                array.getJSONObject(i).put("name", a.get(i).name);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                editor.putString(type + ".json", array.toString());
                // commit writes synchronously on the io thread and returns false on failure, which
                // is only logged.
                if (!editor.commit()) {
                    Log.e(TAG, "save favourte data wrong ");
                }

            }
        });
    }

    /**
     * Writes the per-index format: entry i goes under "<type>i" as the name, then
     * DATA_SECTION_SPLITTER, then the config's JSON text. The count goes under "<type>".
     */
    public void saveDataArrayToPreference(final String type) {
        ioHandler.post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                ArrayList<FavoriteData> a = dataMap.get(type);
                synchronized (a) {
                    editor.putInt(type, a.size());
                    for (int i = 0; i < a.size(); i++) {
                        editor.putString(type + String.valueOf(i), a.get(i).name + DATA_SECTION_SPLITTER + a.get(i).config.getJsonString());
                    }
                }
                if (!editor.commit()) {
                    Log.e(TAG, "save favourte data wrong ");
                }
            }
        });
    }

    /**
     * A favorite is shown only while a connected device has a current mode. A CCT favorite is
     * hidden when the device lacks tint/hue support and getMg is not zero. It is also hidden when
     * its CCT lies outside the device's getkMin..getkMax range; for example, 7000 is hidden when
     * the range is 2700 to 6500. An effect favorite needs an effect list and the same tint/hue
     * support as the device. Other config types pass.
     */
    private boolean validateForCurrentDevice(FavoriteData data) {
        boolean isValidate = true;
        if (data == null) {
            return false;
        }
        LightModeConfig config = data.config;
        LightDevice light = LightManager.getInstance().getConnectedDevice();
        if (light == null || light.getCurrentMode() == null)
            return false;
        boolean isSupportTintAndHue = light.supportTintAndHueFeature();
        if (config instanceof LightCCTConfig) {
            if (light != null) {
                LightCCTConfig c = (LightCCTConfig) config;
                //tint/hue feature not support
                if (!isSupportTintAndHue && c.getMg() != 0.0f) {
                    isValidate = false;
                } else if (c.getCct() > light.getkMax() ||
                        c.getCct() < light.getkMin()) {
                    isValidate = false;
                }
            }
        } else if (config instanceof LightEffectConfig) {
            LightEffectConfig c = (LightEffectConfig) config;
            if (c.getEffectList() == null) {
                Log.e(TAG, "EffectList is null.");
                isValidate = false;
            } else {
                if (light.supportTintAndHueFeature() != c.supportTintAndHueFeature()) {
                    isValidate = false;
                }
            }
        }
        return isValidate;
    }

    /**
     * Refills and returns the one shared displayArray, so a list returned earlier changes on the
     * next call. An unknown section name returns it empty.
     */
    public ArrayList<FavoriteData> getDataArray(String type) {
        displayArray.clear();
        ArrayList<FavoriteData> array = dataMap.get(type);
        if(array == null) {
            return displayArray;
        }

        synchronized (array) {
            for(FavoriteData data: array) {
                if(validateForCurrentDevice(data)) {
                    displayArray.add(data);
                }
            }
        }
        return displayArray;
    }

    /**
     * The section comes from the config's getTypeString and must be a DATA_SECTION name; otherwise
     * locking the null list throws NullPointerException. The adapter is used without a null check,
     * so setAdapter must have run first. The change stays in memory until a save is queued.
     * Returns the section's full size, including entries that the filter would hide.
     */
    public int addData(FavoriteData data) {
        Log.i(TAG, "Save light data to favorite :" + data.name + " :" + data.config.getJsonString());
        ArrayList<FavoriteData> array = dataMap.get(data.config.getTypeString());
        synchronized (array) {
            array.add(data);
        }
        adapter.notifyDataSetChanged();
        return array.size();
    }

    /**
     * ArrayList.remove uses equals, which FavoriteData does not override, so only this exact
     * object is removed. Nothing is saved here.
     */
    public void removeData(FavoriteData data) {
        ArrayList<FavoriteData> array = dataMap.get(data.config.getTypeString());
        synchronized (array) {
            array.remove(data);
        }
        adapter.notifyDataSetChanged();
    }

    public void updateData(FavoriteData data) {
        ArrayList<FavoriteData> array = dataMap.get(data.config.getTypeString());
    }

}
