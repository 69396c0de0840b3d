// Stand-in for Google Play services (the client only talks to the Play services app on a device).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    // Play services missing (1), needing an update (2) or disabled (3): the user can fix these.
    public boolean isUserResolvableError(int errorCode) {
        return errorCode >= 1 && errorCode <= 3;
    }

    /**
     * This stub always shows a plain message dialog and returns true. Play services returns false
     * when it has no dialog for the code.
     */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(activity)
                .setMessage("Google Play services needs attention (error " + errorCode + ")")
                .setOnCancelListener(cancelListener)
                .show();
        return true;
    }
}
