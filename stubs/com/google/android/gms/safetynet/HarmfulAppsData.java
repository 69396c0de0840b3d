// Stand-in for Google Play services (the client only talks to the Play services app on a device).
package com.google.android.gms.safetynet;

public class HarmfulAppsData {
    /**
     * Only the package name is kept; Play services' class also carries the APK hash and category.
     */
    public final String apkPackageName;

    public HarmfulAppsData(String apkPackageName) {
        this.apkPackageName = apkPackageName;
    }
}
