/*
 * Runs two device checks and logs one of two event types for each, so a call queues two events
 * unless a check throws. Root is judged from the build tags and from an su file in any PATH
 * directory. Debuggability is judged from the manifest flag or a debugger attached at that moment.
 * A failure is logged at debug level and drops only that check's event.
 */
package com.brisario.mobileprotect.statuschecks;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.brisario.mobileprotect.model.SdkEvent;

import java.io.File;

/**
 * Checks whether the device is rooted and whether the app can be debugged, and records each
 * outcome as an SDK event.
 */
public class IntegrityChecks {

    private static final String INSTALLED_ON_ROOTED_DEVICE = "INSTALLED_ON_ROOTED_DEVICE";
    private static final String INSTALLED_ON_NON_ROOTED_DEVICE = "INSTALLED_ON_NON_ROOTED_DEVICE";
    private static final String INSTALLED_AS_DEBUGGABLE_APP = "INSTALLED_AS_DEBUGGABLE_APP";
    private static final String INSTALLED_AS_NON_DEBUGGABLE_APP = "INSTALLED_AS_NON_DEBUGGABLE_APP";

    public static void initialize(Context context) {
        checkForRootedDevice(context);
        checkForDebuggableApp(context);
    }

    // A build signed with test keys, or an su binary on the PATH, counts as rooted.
    private static void checkForRootedDevice(Context context) {
        try {
            // Starts from the tag test and ORs in each directory. Once it is true, || skips the
            // remaining File checks. For example, with PATH "/sbin:/system/bin" and su in /sbin,
            // /system/bin is never probed.
            boolean isRooted = Build.TAGS.contains("test-keys");
            // If PATH is unset, getenv returns null, so split throws and no root event is logged.
            for (String directory : System.getenv("PATH").split(File.pathSeparator)) {
                isRooted = isRooted || new File(directory, "su").exists();
            }
            SdkEvent.logNewEvent(isRooted ? INSTALLED_ON_ROOTED_DEVICE : INSTALLED_ON_NON_ROOTED_DEVICE, null, context);
        } catch (Exception exception) {
            Log.d("MP_ANDROID", exception.getMessage());
        }
    }

    private static void checkForDebuggableApp(Context context) {
        try {
            // The flag reflects the manifest's debuggable attribute. A connected debugger also
            // counts, even for a release build.
            boolean isDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    || Debug.isDebuggerConnected();
            SdkEvent.logNewEvent(isDebuggable ? INSTALLED_AS_DEBUGGABLE_APP : INSTALLED_AS_NON_DEBUGGABLE_APP, null, context);
        } catch (Exception exception) {
            Log.d("MP_ANDROID", exception.getMessage());
        }
    }
}
