/*
 * Holds an event's string key/value details and converts them to and from JSON, which is how they
 * are stored in the database's text column.
 */
package com.brisario.mobileprotect.model;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.brisario.mobileprotect.MobileProtectConstants.MOBILEPROTECT_LOG;

public class EventContext {
    private Map<String,String> contextValuesMap;

    /**
     * A null map becomes an empty HashMap, so callers can always read and serialize it.
     */
    public EventContext(Map<String,String> contextValuesMap) {
        this.contextValuesMap = contextValuesMap == null ? new HashMap<>() : contextValuesMap;
    }

    /**
     * optString turns each value into its string form, so numbers or nested objects read back as
     * text.
     */
    public static EventContext getEventContextFromJson(JSONObject eventContextJsonObj) {
        Map<String, String> contextValuesMap = new HashMap<>();
        Iterator<String> iter = eventContextJsonObj.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = eventContextJsonObj.optString(key);
            contextValuesMap.put(key, value);
        }
        return new EventContext(contextValuesMap);
    }

    public JSONObject getEventContextJson() {
        JSONObject eventContextJsonObj = new JSONObject();
        // A key whose put fails is logged and left out; the remaining keys are still written.
        for(String key : contextValuesMap.keySet()) {
            try {
                eventContextJsonObj.put(key, contextValuesMap.get(key));
            } catch (JSONException e) {
                Log.d(MOBILEPROTECT_LOG, e.getMessage());
            }
        }
        return eventContextJsonObj;
    }

    public Map<String, String> getContextValuesMap() {
        return contextValuesMap;
    }
}
