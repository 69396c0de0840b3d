/*
 * Periodically uploads stored SDK events to the telemetry server and removes them locally once the
 * server accepts them. Each run reads all events from MobileProtectDbHandler and builds the report
 * with JsonReportGenerator. It POSTs the report with the API key as a bearer token and deletes the
 * list it sent only when the status is below 400. scheduleExecution drives run on its own
 * single-thread scheduler. Failed uploads leave the events in the database, so a later run resends
 * them.
 */
package com.brisario.mobileprotect.network;

import android.content.Context;
import android.util.Log;

import com.brisario.mobileprotect.model.MobileProtectDbHandler;
import com.brisario.mobileprotect.model.SdkEvent;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import static com.brisario.mobileprotect.MobileProtectConstants.SDK_EVENTS_REPORTS_URL;

// A task to periodically submit reports to the telemetry server
public class TelemetryServerSynchronizer extends TimerTask {
    /**
     * Returned by sendEventListToServer whenever an exception prevents getResponseCode from
     * completing.
     */
    public final static int INVALID_STATUS_CODE = -1;

    private final Context context;
    private final String mobileProtectApiKey;

    public TelemetryServerSynchronizer(Context context, String mobileProtectApiKey) {
        this.context = context;
        this.mobileProtectApiKey = mobileProtectApiKey;
    }

    @Override
    public void run() {
        MobileProtectDbHandler db = MobileProtectDbHandler.getInstance(context);
        List<SdkEvent> sdkEventList = db.getAllSdkEvents();

        // With no stored events the run makes no network request.
        if (!sdkEventList.isEmpty()) {
            JSONObject eventsReportJson = JsonReportGenerator.getEventsReportJson(sdkEventList, this.context);
            int httpResponseCode = sendEventListToServer(eventsReportJson, SDK_EVENTS_REPORTS_URL, mobileProtectApiKey);
            // Both -1 and any 4xx/5xx code count as failure and keep the events. Codes below 400,
            // e.g. 200 or 204, delete the sent list.
            if (httpResponseCode == INVALID_STATUS_CODE || httpResponseCode >= 400) {
                Log.d("MP_ANDROID", "Status Code: " + httpResponseCode + ". Failed to submit SDK event data to server");
            } else {
                Log.d("MP_ANDROID", "Status Code: " + httpResponseCode + ". Successfully submitted SDK event data to server");
                db.deleteMultipleSdkEvents(sdkEventList);
            }
        }
    }

    /**
     * Streams the UTF-8 JSON body in chunked mode, where 0 selects the default chunk length, and
     * returns the HTTP status. The connection is disconnected in finally whenever it was opened.
     * Any failure, such as a malformed URL or an I/O error, is logged and leaves
     * INVALID_STATUS_CODE.
     */
    private static int sendEventListToServer(JSONObject sdkEventsJson, String sdkEventsReportsUrl, String mobileProtectApiKey) {
        int statusCode = INVALID_STATUS_CODE;
        HttpURLConnection urlConnection = null;
        OutputStream out;
        try {
            URL url = new URL(sdkEventsReportsUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Authorization", "Bearer " + mobileProtectApiKey);
            urlConnection.setRequestProperty("Content-Type","application/json");
            // Must be enabled before getOutputStream so the connection accepts a request body.
            urlConnection.setDoOutput(true);
            urlConnection.setChunkedStreamingMode(0);

            out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(sdkEventsJson.toString().getBytes(Charset.forName("UTF-8")));
            out.flush();

            // getResponseCode completes the request and waits for the reply. The body is flushed
            // first so all of it is sent.
            statusCode = urlConnection.getResponseCode();
        } catch (Exception exception) {
            Log.d("MP_ANDROID", exception.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return statusCode;
    }

    // Executes this task, initially after a 10 second delay, and then every 30 seconds
    public void scheduleExecution() {
        // Each call creates a new executor, so calling this twice starts two independent
        // schedules.
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // With a fixed delay, the 30 seconds count from the end of each run, so slow uploads never
        // overlap. An exception escaping run cancels later executions.
        executor.scheduleWithFixedDelay(this, 10, 30, TimeUnit.SECONDS);
    }
}
