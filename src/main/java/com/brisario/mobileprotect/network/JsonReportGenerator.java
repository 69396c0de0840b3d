/*
 * Builds the JSON request body for an events report. Each SdkEvent becomes an object holding its
 * id, type, timestamp and context JSON, and these are collected under "events". The top-level
 * object then adds vendor, app, platform and SDK metadata plus a fresh random id.
 * TelemetryServerSynchronizer passes in the events it read from the database and posts the result.
 */
package com.brisario.mobileprotect.network;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.brisario.android.trustkit.utils.VendorIdentifier;
import com.brisario.mobileprotect.model.SdkEvent;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

// Contains helper methods to generate various JSON reports
public class JsonReportGenerator {
    /**
     * Any exception, such as a failed package lookup in getPackageInfo, stops the build and is
     * only logged. The caller still gets the object with whatever keys were put before the
     * failure, so a failure inside the loop returns an empty object. An empty list yields an empty
     * events array.
     */
    public static JSONObject getEventsReportJson(List<SdkEvent> sdkEventList, Context context) {
        final JSONArray eventsJsonArray = new JSONArray();
        final JSONObject reqJsonObj = new JSONObject();

        try {
            for (final SdkEvent sdkEvent : sdkEventList) {
                final JSONObject sdkEventJsonObject = new JSONObject();
                sdkEventJsonObject.put("event_id", sdkEvent.getEventId());
                sdkEventJsonObject.put("event_type", sdkEvent.getEventType());
                sdkEventJsonObject.put("event_timestamp", sdkEvent.getEventTimeStamp());
                sdkEventJsonObject.put("event_context", sdkEvent.getEventContext().getEventContextJson());
                eventsJsonArray.put(sdkEventJsonObject);
            }

            reqJsonObj.put("events", eventsJsonArray);
            reqJsonObj.put("vendor_id", VendorIdentifier.getOrCreate(context));
            reqJsonObj.put("app_bundle_id", context.getPackageName());
            reqJsonObj.put("app_platform", "ANDROID");
            reqJsonObj.put("app_platform_version", Build.VERSION.RELEASE);
            reqJsonObj.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            // Integer division truncates, e.g. 12345 ms / 1000 = 12 s.
            reqJsonObj.put("timestamp", new Date().getTime() / 1000);  // UNIX time in seconds
            reqJsonObj.put("sdk_version", "1.0");
            // A new random UUID is made on every call, so an upload retried after a failed
            // submission carries a different id.
            reqJsonObj.put("id", UUID.randomUUID().toString());
        } catch(Exception e) {
            Log.d("MP_ANDROID", e.getMessage());
        }

        return reqJsonObj;
    }
}
