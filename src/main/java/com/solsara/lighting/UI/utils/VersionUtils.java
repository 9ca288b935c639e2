/*
 * Decides whether a dotted firmware version is older than the stored release or release-candidate
 * version.
 */
package com.solsara.lighting.UI.utils;

public class VersionUtils {
    public static final String lastSwVer = "0.9.12";
    public static final String RClastSwVer = "0.9.15";

    static public boolean needUpgrade(String currentVersion, boolean isRC) {
        boolean retVal = false;

        if (currentVersion == null)
            return retVal;

        int result = 0;
        String[] lastSw;
        if (isRC) {
            lastSw = RClastSwVer.split("\\.");
        } else {
            lastSw = lastSwVer.split("\\.");
        }
        String[] curSw = currentVersion.split("\\.");

        // Segments are compared as numbers without parsing them: the longer digit string wins, and
        // equal lengths compare lexically. "0.9.9" against "0.9.12" gives 1, so an upgrade is
        // needed. A null version returns false.
        int minLen = Math.min(lastSw.length, curSw.length);
        for (int i = 0; i < minLen; i++) {

            result = lastSw[i].length() - curSw[i].length();
            if (result != 0)
                break;

            result = lastSw[i].compareTo(curSw[i]);
            if (result != 0)
                break;
        }

        if (result == 0) {
            result = lastSw.length - curSw.length;
        }

        if (result > 0)
            retVal = true;

        return retVal;
    }

}
