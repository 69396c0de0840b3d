// Stand-in for Google Play services (the client only talks to the Play services app on a device).
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {
    public static SafetyNetClient getClient(Context context) {
        // The context is ignored, and each call returns a new client.
        return new SafetyNetClient();
    }
}
