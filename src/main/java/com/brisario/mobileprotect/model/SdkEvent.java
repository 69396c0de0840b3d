/*
 * Represents one SDK event and records new ones. logNewEvent gives each event a random UUID and a
 * timestamp in whole seconds, then hands it to the shared database handler, which inserts it on a
 * background thread. The public no-argument constructor and setters let the handler rebuild events
 * from stored rows.
 */
package com.brisario.mobileprotect.model;

import android.content.Context;
import android.util.Log;

import java.util.Date;
import java.util.UUID;

import static com.brisario.mobileprotect.MobileProtectConstants.MOBILEPROTECT_LOG;

public class SdkEvent {
    private String eventId;
    private long eventTimeStamp;
    private String eventType;
    private EventContext eventContext;

    /**
     * Returns before the event is written, because the insert is queued.
     */
    public static void logNewEvent(String eventType, EventContext eventContext, Context context) {

        Log.d(MOBILEPROTECT_LOG, eventType);
        SdkEvent sdkEvent = new SdkEvent(eventType, eventContext);
        insertEventIntoDb(sdkEvent, context);
    }

    /**
     * Leaves every field unset; callers fill them with the setters.
     */
    public SdkEvent() {
    }

    private SdkEvent(String eventType, EventContext eventContext) {
        this.eventId = UUID.randomUUID().toString();
        this.eventType = eventType;
        this.eventContext = eventContext == null ? new EventContext(null) : eventContext;
        // Milliseconds divided by 1000 and truncated, so 12345678 ms becomes 12345.
        this.eventTimeStamp = new Date().getTime()/1000;
    }

    private synchronized static void insertEventIntoDb(SdkEvent sdkEvent, Context context) {
        MobileProtectDbHandler db = MobileProtectDbHandler.getInstance(context);
        db.insertSdkEvent(sdkEvent);
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public long getEventTimeStamp() {
        return eventTimeStamp;
    }

    public void setEventTimeStamp(long eventTimeStamp) {
        this.eventTimeStamp = eventTimeStamp;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public EventContext getEventContext() {
        return eventContext;
    }

    public void setEventContext(EventContext eventContext) {
        this.eventContext = eventContext;
    }
}
