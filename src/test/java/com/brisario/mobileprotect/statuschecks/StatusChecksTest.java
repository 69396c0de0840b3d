/*
 * Checks the one-time status checks run by the example app's start. Play Protect is switched on
 * through the SafetyNet client, the integrity checks find a plain Robolectric device, and a
 * relaunch repeats none of them. Other tests rerun a single check by hand after changing the
 * client's static flags, the config or the build tags.
 */
package com.brisario.mobileprotect.statuschecks;

import android.content.pm.ApplicationInfo;

import com.brisario.mobileprotect.MobileProtect;
import com.brisario.mobileprotect.SdkTestSupport;
import com.google.android.gms.safetynet.HarmfulAppsData;
import com.google.android.gms.safetynet.SafetyNetClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

import static com.brisario.mobileprotect.MobileProtectConfig.VERIFY_APPS;
import static java.util.Collections.frequency;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StatusChecksTest extends SdkTestSupport {

    @Test
    public void firstLaunchSwitchesPlayProtectOnAndFindsAPlainDevice() throws Exception {
        List<String> events = queuedEvents();
        // True only because the start asked for it, since teardown leaves it false.
        assertTrue(SafetyNetClient.verifyAppsEnabled);
        assertTrue(events.containsAll(List.of("VERIFY_APPS_ENABLED_BY_MP",
                "INSTALLED_ON_NON_ROOTED_DEVICE", "INSTALLED_AS_NON_DEBUGGABLE_APP")));
        assertFalse(events.contains("INSTALLED_ON_DEVICE_WITH_HARMFUL_APPS"));
        assertFalse(events.contains("INSTALLED_ON_DEVICE_WITH_VERIFY_APPS_DISABLED"));
    }

    @Test
    public void laterLaunchRunsNoOneTimeCheck() throws Exception {
        queuedEvents();
        relaunch();
        List<String> events = queuedEvents();
        // One of each across both launches means the second start logged neither event again.
        assertEquals(1, frequency(events, "VERIFY_APPS_ENABLED_BY_MP"));
        assertEquals(1, frequency(events, "INSTALLED_ON_NON_ROOTED_DEVICE"));
    }

    @Test
    public void verifyAppsDisabledInTheConfigLeavesPlayProtectOff() throws Exception {
        queuedEvents();
        // Clears the record of the first start's enable and turns Play Protect off, so the check
        // below finds it off.
        setStatic(VerifyAppsCheck.class, "isVerifyAppsEnabledByMp", false);
        SafetyNetClient.verifyAppsEnabled = false;
        // Changes the live section through its setter, and the config passed below is that same
        // object.
        MobileProtect._config.getIndividualConfigMap().get(VERIFY_APPS).setEnabled(false);
        // Reruns the check with the changed state; the app start has already run it once.
        VerifyAppsCheck.initialize(app, MobileProtect._config);
        List<String> events = queuedEvents();
        assertFalse(SafetyNetClient.verifyAppsEnabled);
        assertTrue(events.contains("INSTALLED_ON_DEVICE_WITH_VERIFY_APPS_DISABLED"));
    }

    @Test
    public void harmfulAppOnTheDeviceIsReported() throws Exception {
        // Adds a harmful app for the client's harmful-apps query to return.
        SafetyNetClient.harmfulApps.add(new HarmfulAppsData("com.example.harmful"));
        VerifyAppsCheck.initialize(app, MobileProtect._config);
        assertTrue(queuedEvents().contains("INSTALLED_ON_DEVICE_WITH_HARMFUL_APPS"));
    }

    @Test
    public void testKeysAndADebuggableAppAreReported() throws Exception {
        // Robolectric resets ShadowBuild values after each test, so the tags don't leak.
        ShadowBuild.setTags("test-keys");
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Reruns only the integrity checks. The start-time events are still queued, so the test
        // checks containment rather than equality.
        IntegrityChecks.initialize(app);
        assertTrue(queuedEvents().containsAll(List.of("INSTALLED_ON_ROOTED_DEVICE", "INSTALLED_AS_DEBUGGABLE_APP")));
    }
}
