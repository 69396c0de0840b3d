/*
 * Base for the SDK tests. Each subclass runs on Robolectric with the application it configures. It
 * gets helpers to reset static SDK and Play services state after each test, to simulate a relaunch
 * on the same install, and to wait for event inserts made off the test thread. queuedEvents drains
 * the main looper, logs a unique marker and waits for it, which yields everything logged before
 * the call.
 */
package com.brisario.mobileprotect;

import android.app.Application;
import android.os.Looper;

import com.brisario.mobileprotect.model.MobileProtectDbHandler;
import com.brisario.mobileprotect.model.SdkEvent;
import com.brisario.mobileprotect.statuschecks.VerifyAppsCheck;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.security.ProviderInstaller;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric creates the example app, which starts MobileProtect, before each test. The SDK's
 * singletons outlive a test, so they are reset after each one for the next app to start afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {
    /**
     * Taken when the test instance is built, after Robolectric has created this test's
     * application.
     */
    protected final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetProcessState() throws Exception {
        // Fields are found by name through reflection, so renaming one makes every test fail at
        // teardown with NoSuchFieldException.
        setStatic(MobileProtect.class, "mobileProtectInstance", null);
        setStatic(MobileProtectDbHandler.class, "mpDbHandlerInstance", null);
        setStatic(VerifyAppsCheck.class, "isVerifyAppsEnabledOnDevice", false);
        setStatic(VerifyAppsCheck.class, "isVerifyAppsEnabledByMp", false);
        // Play services client flags that tests change; cleared so Play Protect starts off and no
        // harmful app is listed.
        SafetyNetClient.verifyAppsEnabled = false;
        SafetyNetClient.harmfulApps.clear();
        // Resets the provider result that ActivityProtectionTest changes to 2 to reach the
        // outdated path.
        ProviderInstaller.installErrorCode = 0;
    }

    // The app's next launch on the same install: preferences and the event queue stay.
    protected void relaunch() throws Exception {
        // Unlike teardown, only the SDK singleton is dropped. The database handler, the
        // preferences and the queued events survive, as on a real relaunch.
        setStatic(MobileProtect.class, "mobileProtectInstance", null);
        // Calling onCreate again reruns the app's init, as a new launch would.
        app.onCreate();
    }

    protected static void setStatic(Class<?> type, String fieldName, Object value) throws Exception {
        // getDeclaredField sees only fields declared on this exact class, and set(null, value)
        // requires a static field.
        Field field = type.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }

    // Inserts run on a background thread: reads the queue until it matches, for up to 10 s.
    protected List<SdkEvent> awaitQueue(Predicate<List<SdkEvent>> condition) throws InterruptedException {
        List<SdkEvent> queued = null;
        // 200 tries with 50 ms sleeps give the 10 s limit. On timeout, the last read goes into the
        // failure message.
        for (int tries = 0; tries < 200; tries++) {
            queued = MobileProtectDbHandler.getInstance(app).getAllSdkEvents();
            if (condition.test(queued)) {
                return queued;
            }
            Thread.sleep(50);
        }
        // queued is non-null here because the loop always runs at least once.
        throw new AssertionError("queue never matched: " + types(queued));
    }

    // The types of all events logged so far, once the main thread's pending work (Play services'
    // listeners) has run: inserts run in order, so a marker logged last is awaited.
    protected List<String> queuedEvents() throws InterruptedException {
        // Runs the main-thread tasks already posted, so callbacks that log events do so before the
        // marker.
        shadowOf(Looper.getMainLooper()).idle();
        // The random suffix stops the marker from matching one logged earlier in the same
        // database.
        String marker = "MARKER_" + UUID.randomUUID();
        SdkEvent.logNewEvent(marker, null, app);
        // The result includes the marker, so tests compare by contains or frequency, or post the
        // marker too.
        return types(awaitQueue(queued -> types(queued).contains(marker)));
    }

    protected static List<String> types(List<SdkEvent> events) {
        return events.stream().map(SdkEvent::getEventType).collect(Collectors.toList());
    }
}
