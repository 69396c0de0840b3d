/*
 * Boots the example app under Robolectric, then starts an in-process ingest server on the
 * configured port that expects the app's own API key. It opens the main activity and polls for up
 * to 60 s until a report arrives, then prints each report kept. Only the port is taken from the
 * URL.
 */
package com.brisario.mobileprotect.example;

import com.brisario.android.trustkit.TrustKit;
import com.brisario.mobileprotect.MobileProtect;
import com.brisario.telemetry.IngestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;

import static org.junit.Assert.assertFalse;

/**
 * Runs the example app on Robolectric: the ingest stand-in listens where the
 * mobileprotect.server_url property points, the app has started MobileProtect, MainActivity
 * opens, and the first sync (10 s after start) is awaited.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        // The mobileprotect.server_url property must be set: URI.create throws on null. The host
        // part is ignored because IngestServer always binds 127.0.0.1.
        int port = URI.create(System.getProperty("mobileprotect.server_url")).getPort();
        System.out.println("MobileProtect started; TrustKit pins " + TrustKit.getInstance().getPinsByDomain());
        // Reads the key the app parsed at start, so the server's bearer check accepts only this
        // app's posts.
        IngestServer server = new IngestServer(port, MobileProtect._config.getMobileProtectApiKey());
        Robolectric.buildActivity(MainActivity.class).setup();
        // At most 60 one-second waits, leaving as soon as one report is kept.
        for (int waited = 0; waited < 60 && server.getReports().isEmpty(); waited++) {
            Thread.sleep(1000);
        }
        server.stop();
        assertFalse("no report reached the ingest stand-in", server.getReports().isEmpty());
        for (JSONObject report : server.getReports()) {
            System.out.println("Report from " + report.getString("app_bundle_id") + " " + report.getString("app_version")
                    + " with " + report.getJSONArray("events").length() + " events");
        }
    }
}
