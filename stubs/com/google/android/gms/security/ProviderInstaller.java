// Stand-in for Google Play services (the client only talks to the Play services app on a device):
// the provider installs, unless a test's own call sets installErrorCode.
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;

/**
 * Calls the listener synchronously, unlike Play services, which reports later on the UI thread.
 */
public class ProviderInstaller {
    public static volatile int installErrorCode = 0;

    public interface ProviderInstallListener {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }

    public static void installIfNeededAsync(Context context, ProviderInstallListener listener) {
        if (installErrorCode == 0) {
            listener.onProviderInstalled();
        } else {
            listener.onProviderInstallFailed(installErrorCode, null);
        }
    }
}
