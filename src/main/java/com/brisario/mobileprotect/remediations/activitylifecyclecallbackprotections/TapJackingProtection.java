/*
 * Enables filtering of touches received while obscured on an activity's root view, following the
 * TapJackingProtection config, and logs the outcome as SDK events. ACTIVITY_INITIALIZED is logged
 * first. An existing setting is then reported and kept; otherwise protection is added unless the
 * config is disabled or the activity's canonical name is in the exception list. Each activity gets
 * one outcome event.
 */
package com.brisario.mobileprotect.remediations.activitylifecyclecallbackprotections;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.brisario.mobileprotect.IndividualConfig;
import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.model.SdkEvent;

import java.util.List;

// Add Tap Jacking Protection
public class TapJackingProtection {

    private static final String ACTIVITY_INITIALIZED = "ACTIVITY_INITIALIZED";
    private static final String ACTIVITY_WITHOUT_TAP_JACKING_PROTECTION = "ACTIVITY_WITHOUT_TAP_JACKING_PROTECTION";
    private static final String ACTIVITY_WITH_APP_TAP_JACKING_PROTECTION = "ACTIVITY_WITH_APP_TAP_JACKING_PROTECTION";
    private static final String ACTIVITY_WITH_TAP_JACKING_PROTECTION_ADDED_BY_MP = "ACTIVITY_WITH_TAP_JACKING_PROTECTION_ADDED_BY_MP";

    /**
     * Any failure, such as a missing TapJackingProtection entry or a null exception list, is
     * caught and only logged, and the view is left as it was.
     */
    public static void initialize(@NonNull Activity activity, MobileProtectConfig MPConfig) {
        try {
            final IndividualConfig tapJackingConfig = MPConfig.getIndividualConfigMap().get("TapJackingProtection");
            boolean isTapJackingProtectionEnabled = tapJackingConfig.isEnabled();

            List<String> exceptionList = tapJackingConfig.getExceptionList();
            // Check if the current activity is specified in the exceptions list
            String activityClassName = activity.getClass().getCanonicalName();
            // Matching uses getCanonicalName, so entries need the fully qualified class name. A
            // class without a canonical name never matches.
            if (exceptionList.contains(activityClassName)) {
                isTapJackingProtectionEnabled = false;
            }

            // Logging new activity event
            SdkEvent.logNewEvent(ACTIVITY_INITIALIZED, null, activity);

            // Only the root view's own attribute is read. An app that sets it only on child views
            // counts as unprotected here, and protection is then added on the root.
            boolean isActivityAlreadyProtected = activity.getWindow().getDecorView().getRootView().getFilterTouchesWhenObscured();

            // Logging already existing remediations
            if (isActivityAlreadyProtected) {
                SdkEvent.logNewEvent(ACTIVITY_WITH_APP_TAP_JACKING_PROTECTION, null, activity);

                return;
            }

            // A disabled config or an exception-list match skips the change and logs the activity
            // as unprotected.
            if (isTapJackingProtectionEnabled) {
                // Add TAP_JACKING_PROTECTION
                activity.getWindow().getDecorView().getRootView().setFilterTouchesWhenObscured(true);

                SdkEvent.logNewEvent(ACTIVITY_WITH_TAP_JACKING_PROTECTION_ADDED_BY_MP, null, activity);
            } else {
                SdkEvent.logNewEvent(ACTIVITY_WITHOUT_TAP_JACKING_PROTECTION, null, activity);
            }
        } catch (Exception e) {
            Log.d("MP_ANDROID", e.getMessage());
        }
    }
}
