/*
 * Checks through the SafetyNet client whether app verification is on, turns it on when the
 * "VerifyApps" configuration entry is enabled and it is off, and scans for harmful apps, logging
 * an SDK event for each outcome. Two volatile static flags carry results from the completion
 * listeners to one shared logging runnable. The harmful-apps scan starts right after the status
 * query without waiting for it, so its event may be logged before or after the verification event.
 */
package com.brisario.mobileprotect.statuschecks;

import android.content.Context;
import android.util.Log;

import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.model.SdkEvent;
import com.google.android.gms.safetynet.HarmfulAppsData;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Task;

import java.util.List;

public class VerifyAppsCheck {

    private static final String INSTALLED_ON_DEVICE_WITH_VERIFY_APPS_ENABLED = "INSTALLED_ON_DEVICE_WITH_VERIFY_APPS_ENABLED";
    private static final String INSTALLED_ON_DEVICE_WITH_VERIFY_APPS_DISABLED = "INSTALLED_ON_DEVICE_WITH_VERIFY_APPS_DISABLED";
    private static final String INSTALLED_ON_DEVICE_WITH_HARMFUL_APPS = "INSTALLED_ON_DEVICE_WITH_HARMFUL_APPS";
    private static final String VERIFY_APPS_ENABLED_BY_MP = "VERIFY_APPS_ENABLED_BY_MP";
    /**
     * Written from task completion listeners and read when the event is logged, so volatile keeps
     * the latest value visible across threads.
     */
    private volatile static boolean isVerifyAppsEnabledOnDevice = false;
    /**
     * Set to true only when the enable request completes successfully, which makes the runnable
     * log the enabled-by-MP event instead of the device state.
     */
    private volatile static boolean isVerifyAppsEnabledByMp = false;

    public static void initialize(Context context, final MobileProtectConfig mpConfig) {
        try {
            // Read once before any task starts, so the enable decision inside the listener uses
            // this captured value.
            final boolean isVerifyAppsConfigEnabled = mpConfig.getIndividualConfigMap().get("VerifyApps").isEnabled();
            final SafetyNetClient safetyNetClient = SafetyNet.getClient(context);
            // The flags are set by the completion listeners, so the event is logged from the last
            // listener that runs.
            final Runnable logVerifyAppsEvent = () -> {
                if (isVerifyAppsEnabledByMp) {
                    SdkEvent.logNewEvent(VERIFY_APPS_ENABLED_BY_MP, null, context);
                } else {
                    SdkEvent.logNewEvent(isVerifyAppsEnabledOnDevice ? INSTALLED_ON_DEVICE_WITH_VERIFY_APPS_ENABLED : INSTALLED_ON_DEVICE_WITH_VERIFY_APPS_DISABLED, null, context);
                }
            };
            //Check if verify apps is enabled
            Task<SafetyNetApi.VerifyAppsUserResponse> checkPlayProtectStatusTask = safetyNetClient.isVerifyAppsEnabled();
            checkPlayProtectStatusTask.addOnCompleteListener(statusTask -> {
                // A failed query counts as disabled, and getResult is only reached on success;
                // with the config enabled, that failure leads to an enable request.
                isVerifyAppsEnabledOnDevice = statusTask.isSuccessful() && statusTask.getResult().isVerifyAppsEnabled();
                // If verify apps is disabled and verify apps is enabled from Config, enable verify apps from Mp SDK
                if (!isVerifyAppsEnabledOnDevice && isVerifyAppsConfigEnabled) {
                    //Enable PlayProtect
                    Task<SafetyNetApi.VerifyAppsUserResponse> enablePlayProtectTask = safetyNetClient.enableVerifyApps();
                    enablePlayProtectTask.addOnCompleteListener(enableTask -> {
                        isVerifyAppsEnabledOnDevice = enableTask.isSuccessful() && enableTask.getResult().isVerifyAppsEnabled();
                        // Uses only task success, not the returned state, so a successful request
                        // reporting verification still off logs the enabled-by-MP event.
                        isVerifyAppsEnabledByMp = enableTask.isSuccessful();
                        logVerifyAppsEvent.run();
                    });
                } else {
                    // Verification already on, or the config entry disabled: nothing to enable, so
                    // log the device state now.
                    logVerifyAppsEvent.run();
                }
            });
            // Runs even if the status query later fails, since the two tasks are independent.
            checkForHarmfulApps(context);
        } catch (Exception e) {
            Log.d("MP_ANDROID", e.getMessage());
        }
    }

    private static void checkForHarmfulApps(Context context) {
        try {
            SafetyNetClient safetyNetClient = SafetyNet.getClient(context);
            Task<SafetyNetApi.HarmfulAppsResponse> listHarmfulAppsTask = safetyNetClient.listHarmfulApps();
            listHarmfulAppsTask.addOnCompleteListener(scanTask -> {
                // A failed scan logs nothing; a non-empty list logs one event however many apps it
                // holds.
                if (scanTask.isSuccessful()) {
                    // Check and log if any harmful app is installed
                    List<HarmfulAppsData> harmfulAppsList = scanTask.getResult().getHarmfulAppsList();
                    if (!harmfulAppsList.isEmpty()) {
                        SdkEvent.logNewEvent(INSTALLED_ON_DEVICE_WITH_HARMFUL_APPS, null, context);
                    }
                }
            });
        } catch(Exception exception) {
            Log.d("MP_ANDROID", exception.getMessage());
        }
    }
}
