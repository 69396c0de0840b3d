/*
 * Drives TelemetryServerSynchronizer directly against an in-process ingest server on the report
 * URL's port. It checks three things. A sync posts the whole queue as one report, tagged with the
 * vendor id and package name, and then empties the queue. A refused key or an absent server leaves
 * the events queued. A queue read hands out at most 200 events, and a delete removes only those
 * passed in.
 */
package com.brisario.mobileprotect.network;

import android.app.Application;

import com.brisario.android.trustkit.utils.VendorIdentifier;
import com.brisario.mobileprotect.SdkTestSupport;
import com.brisario.mobileprotect.model.MobileProtectDbHandler;
import com.brisario.mobileprotect.model.SdkEvent;
import com.brisario.telemetry.IngestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static com.brisario.mobileprotect.MobileProtectConstants.SDK_EVENTS_REPORTS_URL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// A plain application, so no MobileProtect start adds events or a scheduled sync of its own.
@Config(application = Application.class)
public class TelemetryServerSynchronizerTest extends SdkTestSupport {
    /**
     * Both sides get this key. The server answers 401 to any other bearer token.
     */
    private static final String API_KEY = "telemetry-test-key";
    /**
     * Only the port of the fixed report URL is used, because the server binds 127.0.0.1.
     */
    private final int port = URI.create(SDK_EVENTS_REPORTS_URL).getPort();

    @Test
    public void queuedEventsArePostedAsOneReportAndDeletedAfterThe200() throws Exception {
        SdkEvent.logNewEvent("FIRST", null, app);
        SdkEvent.logNewEvent("SECOND", null, app);
        // Waits until both inserts have landed. The marker that queuedEvents adds is queued too,
        // so it is expected in the post.
        List<String> queued = queuedEvents();
        IngestServer server = new IngestServer(port, API_KEY);
        try {
            // run() is called on this thread. The finally block stops the server even if run()
            // throws, which frees the port for the next test.
            new TelemetryServerSynchronizer(app, API_KEY).run();
        } finally {
            server.stop();
        }
        assertEquals(1, server.getReports().size());
        JSONObject report = server.getReports().get(0);
        JSONArray events = report.getJSONArray("events");
        List<String> posted = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            posted.add(events.getJSONObject(i).getString("event_type"));
        }
        // Posted in queue order, oldest first, marker included.
        assertEquals(queued, posted);
        // The same id as the one stored on first use, because getOrCreate returns the saved
        // preference.
        assertEquals(VendorIdentifier.getOrCreate(app), report.getString("vendor_id"));
        assertEquals(app.getPackageName(), report.getString("app_bundle_id"));
        assertTrue(MobileProtectDbHandler.getInstance(app).getAllSdkEvents().isEmpty());
    }

    @Test
    public void eventsStayQueuedWhenTheKeyIsRefusedOrNoServerAnswers() throws Exception {
        SdkEvent.logNewEvent("KEPT", null, app);
        List<String> queued = queuedEvents();
        IngestServer server = new IngestServer(port, API_KEY);
        try {
            // The wrong bearer token gets a 401, and the server keeps no report.
            new TelemetryServerSynchronizer(app, "wrong-key").run();
        } finally {
            server.stop();
        }
        assertTrue(server.getReports().isEmpty());
        // No server listens after stop, so this run cannot reach the report URL.
        new TelemetryServerSynchronizer(app, API_KEY).run();
        // Neither failed run removed anything, so the queue is unchanged, marker included.
        assertEquals(queued, types(MobileProtectDbHandler.getInstance(app).getAllSdkEvents()));
    }

    @Test
    public void queueHandsOutAtMost200AndDeletesOnlyThoseGiven() throws Exception {
        // Queues 201 events, one more than a single read hands out.
        for (int i = 0; i < 201; i++) {
            SdkEvent.logNewEvent("BULK", null, app);
        }
        // Matches once a read returns 200 events.
        List<SdkEvent> firstRead = awaitQueue(queued -> queued.size() == 200);
        MobileProtectDbHandler.getInstance(app).deleteMultipleSdkEvents(firstRead);
        List<SdkEvent> rest = awaitQueue(queued -> queued.size() == 1);
        List<String> deletedIds = firstRead.stream().map(SdkEvent::getEventId).collect(Collectors.toList());
        // The event left after the delete must not be one of those handed out and deleted.
        assertFalse(deletedIds.contains(rest.get(0).getEventId()));
    }
}
