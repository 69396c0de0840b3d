// Stand-in for Google Play services (the client only talks to the Play services app on a device).
// The device's Play Protect state lives in the plain fields below: Play Protect off and no harmful
// apps, until enableVerifyApps or a test's own call changes them.
package com.google.android.gms.safetynet;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * enableVerifyApps switches Play Protect on without the consent dialog that Play services shows
 * the user.
 */
public class SafetyNetClient {
    public static volatile boolean verifyAppsEnabled = false;
    public static final List<HarmfulAppsData> harmfulApps = new ArrayList<>();

    public Task<SafetyNetApi.VerifyAppsUserResponse> isVerifyAppsEnabled() {
        return new Task<>(new SafetyNetApi.VerifyAppsUserResponse(verifyAppsEnabled));
    }

    public Task<SafetyNetApi.VerifyAppsUserResponse> enableVerifyApps() {
        verifyAppsEnabled = true;
        return isVerifyAppsEnabled();
    }

    public Task<SafetyNetApi.HarmfulAppsResponse> listHarmfulApps() {
        return new Task<>(new SafetyNetApi.HarmfulAppsResponse(new ArrayList<>(harmfulApps)));
    }
}
