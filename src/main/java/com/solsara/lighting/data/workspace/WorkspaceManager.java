/*
 * Holds the app's ordered list of workspaces, saves and restores it as one JSON string in the
 * default SharedPreferences under "workspaces", and tracks which workspace is active. The
 * constructor publishes itself as the static instance and reloads straight away. Wi-Fi workspaces
 * are registered with LightManager as device callbacks when created and unregistered when removed.
 * Switching the active workspace deactivates the old one before activating the new one.
 */
package com.solsara.lighting.data.workspace;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.solsara.lighting.LightManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkspaceManager {
    public static final int TYPE_BLUETOOTH = 0;
    public static final int TYPE_WIFI = 1;
    static WorkspaceManager instance;
    /**
     * Returns null until a WorkspaceManager has been constructed; the most recently constructed
     * one wins.
     */
    public static WorkspaceManager getInstance() {
        return instance;
    }

    ArrayList<AbstractWorkSpace> workspaces = new ArrayList<>();
    Context mContext;

    public WorkspaceManager(Context context) {
        mContext = context;
        instance = this;
        reloadWorkspaces();
    }

    public int getWorkspaceCount() {
        return workspaces.size();
    }

    /**
     * Returns null for a position at or past the end.
     */
    public AbstractWorkSpace getWorkspace(int pos) {
        if (pos < workspaces.size()) {
            return workspaces.get(pos);
        }
        return null;
    }

    /**
     * Any type other than TYPE_BLUETOOTH creates a Wi-Fi workspace; it is inserted at index 0,
     * which shifts the positions of all existing workspaces by one.
     */
    public void addNewWorkspace(String name, String location, int type) {
        AbstractWorkSpace workspace ;
        if (type == TYPE_BLUETOOTH) {
            workspace = new BtWorkspace(name, location);
        } else {
            workspace = new WifiWorkSpace(name, location);
            LightManager.getInstance().registerLightDeviceManagerCallback((WifiWorkSpace) workspace);
        }
        workspaces.add(0, workspace);
    }

    public void removeWorkspace(int pos) {
        AbstractWorkSpace workSpace = workspaces.get(pos);
        if (workSpace instanceof WifiWorkSpace) {
            LightManager.getInstance().unregisterLightDeviceManagerCallback((WifiWorkSpace)workSpace);
        }

        workspaces.remove(pos);
    }

    /**
     * The stored value must start with this prefix, or reloadWorkspaces ignores it.
     */
    static final String STARTER= "IMVT:::";
    static final String SPLITER = "!::!";
    /**
     * Saves at most 50 workspaces, each tagged with its type, and commits synchronously. If
     * building the JSON fails only the prefix is written, and the next reload then ends with an
     * empty list.
     */
    public void saveWorkspaces() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        StringBuilder result = new StringBuilder();
        result.append(STARTER);
        JSONArray workspaceSet = null;
        try {
            workspaceSet = new JSONArray();
            for (int i = 0; i < workspaces.size() && i < 50; i++) {
                AbstractWorkSpace workSpace = workspaces.get(i);
                JSONObject workspaceJson = workSpace.getJson();
                if (workSpace instanceof BtWorkspace) {
                    workspaceJson.put("type", TYPE_BLUETOOTH);
                } else {
                    workspaceJson.put("type", TYPE_WIFI);
                }
                workspaceSet.put(i, workspaceJson);
            }
            result.append(workspaceSet.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        preferences.edit().putString("workspaces", result.toString()).commit();

    }

    public void reloadWorkspaces() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String info = preferences.getString("workspaces", "");
        // A missing or unprefixed value leaves the current list unchanged.
        if (!info.startsWith(STARTER)) {
            return ;
        }
        try {
            // The list is replaced before parsing, so a parse error keeps only the workspaces read
            // before it; entries that fail to build are logged and skipped.
            workspaces = new ArrayList<>();
            String jsonInfo = info.substring(STARTER.length());
            JSONArray workspaceSet = new JSONArray(jsonInfo);
            for (int i = 0; i < workspaceSet.length(); i++) {
                AbstractWorkSpace workspace = AbstractWorkSpace.createFromJson(workspaceSet.getJSONObject(i));

                if (workspace != null) {

                    workspaces.add(workspace);
                } else {
                    Log.e("WorkspaceManager","reload workspace error "+i);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public int getWorkspaceIndex(AbstractWorkSpace workSpace){
        int i=0;
        for(Iterator<AbstractWorkSpace> iterator = workspaces.iterator(); iterator.hasNext();){
            AbstractWorkSpace ws = iterator.next();
            // Compares by identity, so an equal but separate workspace object is not found.
            if(ws == workSpace){
                return i;
            }
            i++;
        }
        return -1;
    }

    AbstractWorkSpace activeWorkspace;
    /**
     * -1 deactivates the current workspace. Out-of-range positions return false. Selecting the
     * already active workspace changes nothing.
     */
    public boolean setActiveWorkspace(int pos){
        if(pos == -1){
            if(activeWorkspace!=null){
                activeWorkspace.setActive(false);
                activeWorkspace = null;
            }
            return true;
        }
        if(pos>=workspaces.size() ) {
            return false;
        }
        AbstractWorkSpace workSpace = workspaces.get(pos);
        if(workSpace == null){
            return false;
        }
        if(workSpace!=activeWorkspace) {
            if(activeWorkspace!=null) {
                activeWorkspace.setActive(false);
            }
            workSpace.setActive(true);
            activeWorkspace = workSpace;
        }
        return true;
    }

    public AbstractWorkSpace getActiveWorkspace() {
        return activeWorkspace;
    }
}
