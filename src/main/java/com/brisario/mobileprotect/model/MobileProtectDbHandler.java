/*
 * Stores SDK events in one SQLite table for later reporting. Writers hand events to
 * insertSdkEvent, which queues the insert on a single background thread. A reader fetches a batch
 * with getAllSdkEvents and then removes the same rows with deleteMultipleSdkEvents by id. Every
 * operation opens the database, closes it when done, and runs while holding the handler's lock.
 */
package com.brisario.mobileprotect.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import static com.brisario.mobileprotect.MobileProtectConstants.MOBILEPROTECT_DB_NAME;
import static com.brisario.mobileprotect.MobileProtectConstants.MOBILEPROTECT_LOG;

public class MobileProtectDbHandler extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = MOBILEPROTECT_DB_NAME;
    private static final String TABLE_SDK_EVENT = "sdk_event";
    private static final String KEY_EVENT_ID = "eventId";
    private static final String KEY_EVENT_TIMESTAMP = "event_timestamp";
    private static final String KEY_EVENT_TYPE = "event_type";
    private static final String KEY_EVENT_CONTEXT = "event_context";

    private static MobileProtectDbHandler mpDbHandlerInstance = null;
    private final ExecutorService databaseWriteExecutor = Executors.newSingleThreadExecutor();


    /**
     * Uses the application context, so the single instance does not keep an activity alive.
     */
    public synchronized static MobileProtectDbHandler getInstance(Context context) {
        if(mpDbHandlerInstance == null) {
            mpDbHandlerInstance = new MobileProtectDbHandler(context.getApplicationContext());
        }
        return mpDbHandlerInstance;
    }

    private MobileProtectDbHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * eventId is the primary key, so inserting an id that already exists fails.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_SDK_EVENT_TABLE = "CREATE TABLE " + TABLE_SDK_EVENT + "("
                + KEY_EVENT_ID + " TEXT PRIMARY KEY," + KEY_EVENT_TIMESTAMP + " TEXT,"
                + KEY_EVENT_TYPE + " TEXT,"+ KEY_EVENT_CONTEXT + " TEXT" + ")";
        db.execSQL(CREATE_SDK_EVENT_TABLE);
    }

    /**
     * Drops the table on any version change, so events that are still stored are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SDK_EVENT);
        onCreate(db);
    }

    /**
     * Returns as soon as the task is queued. The single-thread executor performs inserts one at a
     * time, in the order they were submitted.
     */
    synchronized void insertSdkEvent(SdkEvent sdkEvent) {
        databaseWriteExecutor.execute(() -> {
            // Each call closes the one shared database, so the write holds the handler's lock
            // like the reads and deletes do.
            synchronized (this) {
                SQLiteDatabase db = null;
                try {
                    db = getWritableDatabase();

                    ContentValues values = new ContentValues();
                    values.put(KEY_EVENT_ID, sdkEvent.getEventId());
                    values.put(KEY_EVENT_TIMESTAMP, sdkEvent.getEventTimeStamp());
                    values.put(KEY_EVENT_TYPE, sdkEvent.getEventType());
                    values.put(KEY_EVENT_CONTEXT, sdkEvent.getEventContext().getEventContextJson().toString());

                    db.insert(TABLE_SDK_EVENT, null, values);
                } catch (Exception e) {
                    Log.d(MOBILEPROTECT_LOG, e.getMessage());
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
            }
        });
    }

    /**
     * Reads at most 200 rows with no ORDER BY. Any exception stops reading and returns the events
     * gathered so far, which may be none.
     */
    public synchronized List<SdkEvent> getAllSdkEvents() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<SdkEvent> sdkEventList = new ArrayList<>();
        int maxEventsPerReport = 200;
        try {
            String selectAllQuery = "SELECT  * FROM " + TABLE_SDK_EVENT + " LIMIT " + maxEventsPerReport;
            db = getWritableDatabase();
            cursor = db.rawQuery(selectAllQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    SdkEvent sdkEvent = new SdkEvent();
                    // Columns are read by position, which relies on SELECT * following the CREATE
                    // TABLE order: id, timestamp, type, context.
                    sdkEvent.setEventId(cursor.getString(0));
                    // The timestamp is stored as text and parsed back to a long.
                    sdkEvent.setEventTimeStamp(Long.parseLong(cursor.getString(1)));
                    sdkEvent.setEventType(cursor.getString(2));
                    sdkEvent.setEventContext(EventContext.getEventContextFromJson(new JSONObject(cursor.getString(3))));
                    sdkEventList.add(sdkEvent);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(MOBILEPROTECT_LOG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return sdkEventList;
    }

    /**
     * Deletes the rows whose ids are in the list. Batches from getAllSdkEvents hold at most 200
     * ids. For an empty list the placeholder builder gets a negative capacity; the exception is
     * caught and logged, and nothing is deleted.
     */
    public synchronized void deleteMultipleSdkEvents(List<SdkEvent> sdkEventList) {
        SQLiteDatabase db = null;
        try {
            int numEvents = sdkEventList.size();
            String[] eventIdArr = new String[numEvents];
            for(int i = 0; i < numEvents; i++) {
                eventIdArr[i] = sdkEventList.get(i).getEventId();
            }
            db = getWritableDatabase();
            String sql = "DELETE FROM " + TABLE_SDK_EVENT + " WHERE " + KEY_EVENT_ID + " IN (" + makePlaceholders(numEvents) + ")";
            db.execSQL(sql, eventIdArr);

        } catch (Exception e) {
            Log.d(MOBILEPROTECT_LOG, e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Gives one bound parameter per id, for example 3 → "?,?,?".
     */
    String makePlaceholders(int len) {
        StringBuilder sb = new StringBuilder(len * 2 - 1);
        sb.append("?");
        for (int i = 1; i < len; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

}
