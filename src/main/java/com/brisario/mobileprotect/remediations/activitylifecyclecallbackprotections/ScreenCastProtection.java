/*
 * Sets FLAG_SECURE on an activity's window according to the ScreenCastingProtection config and
 * logs what it found or did as SDK events. Each successful call logs ACTIVITY_INITIALIZED and then
 * one outcome. The outcome is that the window already had the flag, that the flag was added, or
 * that the activity stays unprotected because the config is off or lists it as an exception.
 */
package com.brisario.mobileprotect.remediations.activitylifecyclecallbackprotections;

import android.app.Activity;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.brisario.mobileprotect.IndividualConfig;
import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.model.SdkEvent;

import java.util.List;

// Protection against screenshots of sensitive activities and from being displayed by screen-mirroring and screen-casting apps, using the (FLAG_SECURE layout parameter)
public class ScreenCastProtection {
    private static final String ACTIVITY_INITIALIZED = "ACTIVITY_INITIALIZED";
    private static final String ACTIVITY_WITHOUT_APP_SCREEN_PROTECTION = "ACTIVITY_WITHOUT_APP_SCREEN_PROTECTION";
    private static final String ACTIVITY_WITH_APP_SCREEN_PROTECTION = "ACTIVITY_WITH_APP_SCREEN_PROTECTION";
    private static final String ACTIVITY_WITH_APP_SCREEN_PROTECTION_ADDED_BY_MP = "ACTIVITY_WITH_APP_SCREEN_PROTECTION_ADDED_BY_MP";

    /**
     * Any failure, such as a missing ScreenCastingProtection entry, is caught and only logged. The
     * window then keeps its flags unless setFlags had already run.
     */
    public static void initialize(@NonNull Activity activity, @NonNull MobileProtectConfig MPConfig) {
        try {
            final IndividualConfig screenCastProtectionConfig = MPConfig.getIndividualConfigMap().get("ScreenCastingProtection");
            boolean isScreenCastProtectionConfigEnabled = screenCastProtectionConfig.isEnabled();

            // Check if the current activity is specified in the exception list
            List<String> exceptionList = screenCastProtectionConfig.getExceptionList();
            // Exception-list entries must match the canonical name, e.g.
            // com.example.LoginActivity, not a simple name. Anonymous and local classes have a
            // null canonical name and never match.
            String activityClassName = activity.getClass().getCanonicalName();
            if (exceptionList.contains(activityClassName)) {
                isScreenCastProtectionConfigEnabled = false;
            }

            // Logging new activity event
            SdkEvent.logNewEvent(ACTIVITY_INITIALIZED, null, activity);

            // Bitwise test of the window's current flags. A flag set by the app is reported and
            // left as is, even when the activity is on the exception list.
            boolean isActivityAlreadyProtected = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;

            // Logging already existing remediations
            if (isActivityAlreadyProtected) {
                SdkEvent.logNewEvent(ACTIVITY_WITH_APP_SCREEN_PROTECTION, null, activity);

                return;
            }

            // Passing FLAG_SECURE as both value and mask below sets only that bit and leaves the
            // other window flags unchanged.
            if (isScreenCastProtectionConfigEnabled) {
                // Add FLAG_SECURE protection
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

                SdkEvent.logNewEvent(ACTIVITY_WITH_APP_SCREEN_PROTECTION_ADDED_BY_MP, null, activity);
            } else {
                SdkEvent.logNewEvent(ACTIVITY_WITHOUT_APP_SCREEN_PROTECTION, null, activity);
            }
        } catch (Exception e) {
            Log.d("MP_ANDROID", e.getMessage());
        }
    }
}
