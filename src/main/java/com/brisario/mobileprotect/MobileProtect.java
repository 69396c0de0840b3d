/*
 * Starts the protection library once per process and keeps one shared instance. The first init
 * call parses the XML configuration, stores the host application and config in public static
 * fields, and starts telemetry syncing and activity lifecycle callbacks. The verify-apps and
 * integrity checks run only on the first launch, which is tracked by a boolean in private shared
 * preferences. If configuration parsing fails, the error is logged and null is returned, so a
 * later init call tries again.
 */
package com.brisario.mobileprotect;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.brisario.mobileprotect.network.TelemetryServerSynchronizer;
import com.brisario.mobileprotect.remediations.activitylifecyclecallbackprotections.ActivityLifecycleCallbackManager;
import com.brisario.mobileprotect.statuschecks.IntegrityChecks;
import com.brisario.mobileprotect.statuschecks.VerifyAppsCheck;

import static com.brisario.mobileprotect.MobileProtectConstants.MOBILEPROTECT_LOG;
import static com.brisario.mobileprotect.MobileProtectConstants.MOBILEPROTECT_SHARED_PREFERENCES_FILE_NAME;

public class MobileProtect {
    public static final String IS_FIRST_RUN = "isFirstRun";
    public static Application _hostApplication;
    public static MobileProtectConfig _config;
    private static MobileProtect mobileProtectInstance = null;

    /**
     * Passes -1 as the TrustKit resource id, so the config sees no network security file and skips
     * TrustKit setup.
     */
    public synchronized static MobileProtect init(@NonNull Application hostApplication, int mobileProtectXmlConfigResId) {
        if (mobileProtectInstance == null) {
            mobileProtectInstance = MobileProtect.init(hostApplication, mobileProtectXmlConfigResId, -1);
            return mobileProtectInstance;
        } else {
            return mobileProtectInstance;
        }
    }


    /**
     * Returns the existing instance without rereading either resource once construction has
     * succeeded. Any exception from parsing or construction is logged, and it leaves the instance
     * null.
     */
    public synchronized static MobileProtect init(@NonNull Application hostApplication, int mobileProtectXmlConfigResId, int trustkitXmlConfigResId) {
        if(mobileProtectInstance == null) {
            try {
                MobileProtectConfig mobileProtectConfig = new MobileProtectConfig(hostApplication, mobileProtectXmlConfigResId, trustkitXmlConfigResId);
                mobileProtectInstance = new MobileProtect(hostApplication, mobileProtectConfig.getMobileProtectApiKey(), mobileProtectConfig);
                return mobileProtectInstance;
            } catch (Exception e) {
                Log.e(MOBILEPROTECT_LOG, "Error in mobileprotect configuration file: " + e.getMessage());
            }
        }
        return mobileProtectInstance;
    }


    /**
     * The static fields are set before anything else runs, so other code that reads them sees this
     * application and config.
     */
    private MobileProtect(@NonNull Application hostApplication, @NonNull String mobileProtectApiKey, @NonNull MobileProtectConfig config) {
        _hostApplication = hostApplication;
        _config = config;

        SharedPreferences sharedPref =
                hostApplication.getSharedPreferences(MOBILEPROTECT_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        // A missing key counts as a first run, so a fresh install or cleared app data runs the
        // one-time checks again.
        boolean isFirstRun = sharedPref.getBoolean(IS_FIRST_RUN, true);


        // Telemetry syncing and lifecycle callbacks start on every construction. Only the block
        // below is limited to the first run.
        startTelemetryServerSyncThread(hostApplication, mobileProtectApiKey);
        ActivityLifecycleCallbackManager.initialize(hostApplication, config);
        if(isFirstRun) {
            VerifyAppsCheck.initialize(hostApplication, config);
            IntegrityChecks.initialize(hostApplication);
            // The flag is stored only after both checks have been started. apply writes
            // asynchronously, so the call does not block.
            sharedPref.edit().putBoolean(IS_FIRST_RUN, false).apply();
        }
    }

    /**
     * A failure while building or scheduling the synchronizer is logged at debug level and does
     * not stop initialization.
     */
    private synchronized static void startTelemetryServerSyncThread(Application hostApplication, String mobileProtectApiKey) {
        try {
            TelemetryServerSynchronizer telemetryServerSynchronizer =
                    new TelemetryServerSynchronizer(hostApplication, mobileProtectApiKey);
            telemetryServerSynchronizer.scheduleExecution();
        } catch (Exception exception) {
            Log.d(MOBILEPROTECT_LOG, exception.getMessage());
        }
    }

}
