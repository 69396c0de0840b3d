// Stand-in for Google Play services (the client only talks to the Play services app on a device).
package com.google.android.gms.safetynet;

import java.util.List;

public interface SafetyNetApi {
    class VerifyAppsUserResponse {
        private final boolean verifyAppsEnabled;

        public VerifyAppsUserResponse(boolean verifyAppsEnabled) {
            this.verifyAppsEnabled = verifyAppsEnabled;
        }

        public boolean isVerifyAppsEnabled() {
            return verifyAppsEnabled;
        }
    }

    class HarmfulAppsResponse {
        private final List<HarmfulAppsData> harmfulAppsList;

        /**
         * Built straight from the caller's list; Play services fills it from a device scan and
         * also reports scan times.
         */
        public HarmfulAppsResponse(List<HarmfulAppsData> harmfulAppsList) {
            this.harmfulAppsList = harmfulAppsList;
        }

        public List<HarmfulAppsData> getHarmfulAppsList() {
            return harmfulAppsList;
        }
    }
}
