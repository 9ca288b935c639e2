/*
 * Keeps app settings in the default SharedPreferences: a history of device IP addresses, a JSON
 * record of workspaces, and the chosen connection priority. The IP history is stored as one string
 * joined with SPLIT. getHistoryIpAddress checks it against LightManager so that only addresses
 * with no matching device come back. getPreferConnectType turns the stored priority text into one
 * of the LightDevice control constants.
 */
package com.solsara.lighting;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.solsara.lighting.UI.fragment.SettingFragment;
import com.solsara.lighting.data.workspace.BtWorkspace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightManagerStorage {

    Context context;

    LightManagerStorage(Context context) {
        this.context = context;
    }

    private static final String ATTR_SPLITTER = "######";
    private static final String DEVICE_SPLITTER = ":::::";
    static final String HISTORY_IP_LIST = "history_ips";
    static final String SPLIT = ";;;;";
    final String WorkSpacesKey = "WorkSpaces";
    private final String SAVED_GROUP_COUNT = "saved_group_count";

    public String[] getHistoryIpAddress() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String savedIps = preferences.getString(HISTORY_IP_LIST,"");

        String[] ips = null;
        // An empty or missing entry leaves ips null, so the method returns null rather than an
        // empty array.
        if(savedIps!=null && savedIps.length()>0){
            ips =  savedIps.split(SPLIT);
        }

        if(ips == null) return null;
        ArrayList<String> missedIps = new ArrayList<>();
        for(String s:ips){
            // Addresses that LightManager already maps to a device are left out, so callers only
            // get IPs that still need a device.
            if(LightManager.getInstance().getDeviceByIp(s) == null){
                missedIps.add(s);
            }
        }
        return missedIps.toArray(new String[missedIps.size()]);
    }

    void updateHistoryIpAddress(ArrayList<String> ip) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String savedIps = preferences.getString(HISTORY_IP_LIST,"");
        String[] historyIps = savedIps.split(SPLIT);
        // Merging through a HashSet removes duplicates between the new and stored addresses, but
        // it also drops their order.
        Set<String> allIpAddress = new HashSet<>();
        allIpAddress.addAll(ip);
        allIpAddress.addAll(Arrays.asList(historyIps));
        int i = 0;

        String[]  outIp = allIpAddress.toArray(new String[allIpAddress.size()]);
        StringBuilder sb = new StringBuilder();
        for (String o: outIp){
            sb.append(o);
            sb.append(SPLIT);
            // i is incremented after each append, so the loop breaks after the 31st entry and at
            // most 31 addresses are stored, each followed by SPLIT.
            if(++i>30) break;
        }
        // The trailing SPLIT is harmless because String.split drops trailing empty strings when
        // the history is read back.
        preferences.edit().putString(HISTORY_IP_LIST, sb.toString()).commit();
    }

    public void saveWorkSpaces(ArrayList<BtWorkspace> workspaces) {
        // A null or empty list returns before any write, so the previously stored value is kept.
        if (workspaces==null || workspaces.size() == 0) return;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        JSONObject  rootJson = new JSONObject();
        JSONArray spaceJsonArray = new JSONArray();
        try{
            rootJson.put("spaces",spaceJsonArray);
            String rtStr = rootJson.toString();
            preferences.edit().putString(WorkSpacesKey,rtStr).commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public ArrayList<BtWorkspace> loadWorkSpaces() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String savedSpaces=  preferences.getString(WorkSpacesKey,"");
        // With nothing stored the method returns null, not an empty list.
        if(savedSpaces.length() ==0) return null;

        ArrayList<BtWorkspace> spaces = new ArrayList<>();

        int count = 0;
        try {
            JSONObject o = new JSONObject(savedSpaces);
            JSONArray a = o.getJSONArray("spaces");
            count  = a.length();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // A stored but empty "spaces" array is also reported as null.
        if(count == 0)
            return null;

        return spaces;
    }

    // 0 = auto, 1 = Wi-Fi first, 2 = Bluetooth first
    public int getPreferConnectType(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored value is display text, so it is compared with the current localized strings;
        // an unset value ("") or any unmatched text falls through to auto.
        String connectPriority = preferences.getString(SettingFragment.KEY_CONNECT_PRIORITY,"");

        if(connectPriority.equals(context.getString(R.string.connect_auto))){
            return  LightDevice.LIGHT_CONTROL_AUTO;
        }else if(connectPriority.equals(context.getString(R.string.connect_wifi_first))){
            return  LightDevice.LIGHT_CONTROL_HTTP;

        }else if(connectPriority.equals(context.getString(R.string.connect_bt_first))){
            return  LightDevice.LIGHT_CONTROL_BT;
        }else{
            return LightDevice.LIGHT_CONTROL_AUTO;
        }
    }
}
