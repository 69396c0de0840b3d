/*
 * Opens activities of the example app under Robolectric and checks what the lifecycle callback did
 * to them. Listed exceptions get neither protection. An activity already secure is reported rather
 * than changed. The provider is checked once per launch, and an outdated provider shows a prompt
 * only on the first launch while every launch logs the outdated event.
 */
package com.brisario.mobileprotect.remediations;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.WindowManager;

import com.brisario.mobileprotect.SdkTestSupport;
import com.brisario.mobileprotect.example.MainActivity;
import com.brisario.mobileprotect.example.PublicActivity;
import com.google.android.gms.security.ProviderInstaller;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static java.util.Collections.frequency;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ActivityProtectionTest extends SdkTestSupport {

    /**
     * Sets FLAG_SECURE before super.onCreate, which dispatches onActivityCreated, so the flag is
     * present when the callback runs.
     */
    public static class SelfSecuredActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            super.onCreate(savedInstanceState);
        }
    }

    private static boolean isProtected(Activity activity) {
        // Fails the test unless FLAG_SECURE and touch filtering agree, since both protections are
        // expected together.
        boolean isSecure = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        boolean filtersTouches = activity.getWindow().getDecorView().getFilterTouchesWhenObscured();
        assertEquals(isSecure, filtersTouches);
        return isSecure;
    }

    @Test
    public void openedActivitiesAreProtectedUnlessListedAsExceptions() {
        // setup() runs create through resume, so the creation callback has already applied its
        // protections.
        assertTrue(isProtected(Robolectric.buildActivity(MainActivity.class).setup().get()));
        assertFalse(isProtected(Robolectric.buildActivity(PublicActivity.class).setup().get()));
    }

    @Test
    public void activityThatSecuredItselfIsReportedAndLeftAlone() throws Exception {
        // Because the activity secures itself, the SDK should report app-side protection and not
        // add its own.
        Robolectric.buildActivity(SelfSecuredActivity.class).setup();
        List<String> events = queuedEvents();
        assertTrue(events.contains("ACTIVITY_WITH_APP_SCREEN_PROTECTION"));
        assertFalse(events.contains("ACTIVITY_WITH_APP_SCREEN_PROTECTION_ADDED_BY_MP"));
    }

    @Test
    public void providerIsCheckedOnTheFirstActivityOfALaunchOnly() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // A second activity in the same launch must not trigger a second provider check.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, frequency(queuedEvents(), "SECURITY_PROVIDER_UP_TO_DATE"));
    }

    @Test
    public void outdatedProviderPromptsOnceAndCancellingReportsIt() throws Exception {
        // 2 is one of the codes GoogleApiAvailability treats as user-resolvable, so the check
        // shows a prompt.
        ProviderInstaller.installErrorCode = 2;
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Cancelling calls the dialog's cancel listener, which is expected to log the outdated
        // event.
        prompt.cancel();
        assertEquals(1, frequency(queuedEvents(), "SECURITY_PROVIDER_OUTDATED"));

        // The relaunch reruns init, which resets the first-run flag, so the next activity checks
        // the provider again.
        relaunch();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Still one dialog: the second launch logs the outdated provider without prompting again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(2, frequency(queuedEvents(), "SECURITY_PROVIDER_OUTDATED"));
    }
}
