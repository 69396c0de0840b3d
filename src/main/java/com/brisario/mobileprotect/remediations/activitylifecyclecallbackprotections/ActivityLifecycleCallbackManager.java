/*
 * Registers one lifecycle callback on the host application. As each activity is created, the
 * callback applies screen-cast and tap-jacking protection, and checks the security provider while
 * a preference flag is still true. The flag sits in the SDK's private preferences file. It is
 * reset to true on every initialize call and read again for each activity, so only code that
 * clears it ends the provider checks for that launch.
 */
package com.brisario.mobileprotect.remediations.activitylifecyclecallbackprotections;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.remediations.SecurityProviderInstaller;

import static com.brisario.mobileprotect.MobileProtectConstants.MOBILEPROTECT_SHARED_PREFERENCES_FILE_NAME;

// Applies the activity protections to every activity the host app creates.
public class ActivityLifecycleCallbackManager {
    /**
     * Preference key. A true value means the provider check has yet to run in this launch.
     */
    private static final String IS_FIRST_RUN_OF_SEC_PROVIDER_UPDATE = "isFirstRunOfSecProviderUpdate";

    /**
     * Sets the provider flag on every launch; SecurityProviderInstaller clears it, so the provider
     * check runs only on the first activity created in each launch.
     */
    public static void initialize(@NonNull Application application, @NonNull final MobileProtectConfig MPConfig) {
        // Captured by the callback below, so each activity reads the current value, including a
        // change written to the same file by SecurityProviderInstaller.
        final SharedPreferences sharedPreferences =
                application.getSharedPreferences(MOBILEPROTECT_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // apply() updates the in-memory value at once and writes to disk later, so the first
        // activity created afterwards already sees true.
        sharedPreferences.edit().putBoolean(IS_FIRST_RUN_OF_SEC_PROVIDER_UPDATE, true).apply();

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
                // Nothing is filtered here: every created activity goes to both protections with
                // the full config, which carries the exception lists.
                ScreenCastProtection.initialize(activity, MPConfig);
                TapJackingProtection.initialize(activity, MPConfig);
                // Defaults to true, so the check would still run if the key were missing.
                if (sharedPreferences.getBoolean(IS_FIRST_RUN_OF_SEC_PROVIDER_UPDATE, true)) {
                    SecurityProviderInstaller.initialize(activity, MPConfig);
                }
            }

            // The remaining callbacks exist only because the interface requires them, and they do
            // nothing.
            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }
}
