// Stand-in for the maker's TrustKit library, which no registry serves: one random identifier per
// install, kept in SharedPreferences.
package com.brisario.android.trustkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class VendorIdentifier {
    private static final String PREFERENCES_FILE_NAME = "trustkit_vendor";
    private static final String VENDOR_ID_KEY = "vendor_id";

    public static synchronized String getOrCreate(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        String vendorId = preferences.getString(VENDOR_ID_KEY, null);
        if (vendorId == null) {
            vendorId = UUID.randomUUID().toString();
            preferences.edit().putString(VENDOR_ID_KEY, vendorId).apply();
        }
        return vendorId;
    }
}
