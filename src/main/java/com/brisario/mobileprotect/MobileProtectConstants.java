package com.brisario.mobileprotect;

/**
 * Shared constants. Interface fields are implicitly public static final.
 */
public interface MobileProtectConstants {
    String MOBILEPROTECT_VERSION = "1.0";
    String OS_PLATFORM_NAME = "ANDROID";
    String MOBILEPROTECT_DB_NAME = "mobileprotect_db";
    String MOBILEPROTECT_LOG = "MP_ANDROID";
    String MOBILEPROTECT_SHARED_PREFERENCES_FILE_NAME = "mp_values";
    boolean BUILD_TYPE_IS_PROD = true;
    String SERVER_URL_PROD = "https://api.telemetry.example";
    String SERVER_URL_DEV = "https://dev.telemetry.example";
    /**
     * Chosen by BUILD_TYPE_IS_PROD, unless the system property mobileprotect.server_url replaces
     * it, for example to point a run at a server on this machine; read once, when this interface
     * is first used. The report URLs below are this base plus an endpoint path that already starts
     * with a slash.
     */
    String SERVER_URL = System.getProperty("mobileprotect.server_url", BUILD_TYPE_IS_PROD ? SERVER_URL_PROD : SERVER_URL_DEV);
    String SDK_EVENTS_REPORTS_ENDPOINT = "/ingest/v1/sdk_events_reports";
    String TRUSTKIT_REPORTS_ENDPOINT = "/ingest/v1/trustkit_reports";
    String TRUSTKIT_REPORTS_URL = SERVER_URL + TRUSTKIT_REPORTS_ENDPOINT;
    String SDK_EVENTS_REPORTS_URL = SERVER_URL + SDK_EVENTS_REPORTS_ENDPOINT;


}
