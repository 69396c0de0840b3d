/*
 * Checks MobileProtect's start against the example app's own config: the parsed API key, section
 * order, enable flags and exception lists, and the pins TrustKit read from the network security
 * config. Each test gets a freshly created example app whose onCreate has already called init, so
 * the state read is that launch's. The last test clears the singleton to show that a failed init
 * leaves nothing set and a later good init still returns an instance.
 */
package com.brisario.mobileprotect;

import com.brisario.android.trustkit.TrustKit;
import com.brisario.mobileprotect.example.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.brisario.mobileprotect.MobileProtectConfig.CAMERA;
import static com.brisario.mobileprotect.MobileProtectConfig.DEBUGGER_PROTECTION;
import static com.brisario.mobileprotect.MobileProtectConfig.SCREENCAST_PROTECTION;
import static com.brisario.mobileprotect.MobileProtectConfig.TAPJACKING_PROTECTION;
import static com.brisario.mobileprotect.MobileProtectConfig.VERIFY_APPS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MobileProtectTest extends SdkTestSupport {
    /**
     * The test-only PublicActivity's canonical name, which the config lists under both activity
     * protections.
     */
    private static final List<String> PUBLIC_ACTIVITY = List.of("com.brisario.mobileprotect.example.PublicActivity");

    @Test
    public void exampleAppStartParsesItsConfigAndSetsUpTrustKit() {
        assertSame(app, MobileProtect._hostApplication);
        assertEquals("example-api-key", MobileProtect._config.getMobileProtectApiKey());
        Map<String, IndividualConfig> sections = MobileProtect._config.getIndividualConfigMap();
        // Comparing as lists also checks order, so this passes only if the map's keys come out in
        // configKeys order.
        assertEquals(Arrays.asList(MobileProtectConfig.configKeys), new ArrayList<>(sections.keySet()));
        assertTrue(sections.get(SCREENCAST_PROTECTION).isEnabled());
        assertEquals(PUBLIC_ACTIVITY, sections.get(SCREENCAST_PROTECTION).getExceptionList());
        assertEquals(PUBLIC_ACTIVITY, sections.get(TAPJACKING_PROTECTION).getExceptionList());
        assertFalse(sections.get(CAMERA).isEnabled());
        assertTrue(sections.get(CAMERA).getExceptionList().isEmpty());

        TrustKit trustKit = TrustKit.getInstance();
        assertEquals("example-api-key", trustKit.getApiKey());
        // The example network security config gives this domain two pins, kept by domain in parse
        // order.
        assertEquals(2, trustKit.getPinsByDomain().get("api.telemetry.example").size());
    }

    @Test
    public void onlyTrueAndCapitalisedTrueEnableASection() {
        Map<String, IndividualConfig> sections = MobileProtect._config.getIndividualConfigMap();
        // The outcomes depend on values written in the example config, since nothing here sets
        // them.
        assertTrue(sections.get(VERIFY_APPS).isEnabled());
        assertTrue(sections.get(TAPJACKING_PROTECTION).isEnabled());
        assertFalse(sections.get(DEBUGGER_PROTECTION).isEnabled());
    }

    @Test
    public void unreadableConfigIsLoggedAndALaterGoodConfigStarts() throws Exception {
        // Drops the instance the app start created, so the next init starts over.
        setStatic(MobileProtect.class, "mobileProtectInstance", null);
        // Resource id 0 names no resource, so reading the config fails: init returns null and logs
        // under the MP_ANDROID tag.
        assertNull(MobileProtect.init(app, 0));
        assertTrue(ShadowLog.getLogsForTag("MP_ANDROID").stream()
                .anyMatch(log -> log.msg.startsWith("Error in mobileprotect configuration file")));
        // The failed attempt left nothing that blocks a retry with the real config.
        assertNotNull(MobileProtect.init(app, R.xml.mobileprotect_config));
    }
}
