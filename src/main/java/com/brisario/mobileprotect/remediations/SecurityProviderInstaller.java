/*
 * Asks Google Play services to update the device's security provider asynchronously and records
 * the outcome as an SDK event. A shared-preferences flag remembers whether the Play services
 * update dialog has been shown. The first resolvable failure, when the TLSProviderSecurity prompt
 * is enabled, shows the dialog and sets the flag. Later failures, unresolvable errors and a
 * cancelled dialog log SECURITY_PROVIDER_OUTDATED. A success after the dialog was shown logs
 * SECURITY_PROVIDER_UPDATED_BY_MP and clears the flag; any other success logs
 * SECURITY_PROVIDER_UP_TO_DATE.
 */
package com.brisario.mobileprotect.remediations;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.model.SdkEvent;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

// Verify that the TLS Provider is up to date.
public class SecurityProviderInstaller {

    private static final String SECURITY_PROVIDER_UPDATED_BY_MP = "SECURITY_PROVIDER_UPDATED_BY_MP";
    private static final String SECURITY_PROVIDER_UP_TO_DATE = "SECURITY_PROVIDER_UP_TO_DATE";
    private static final String SECURITY_PROVIDER_OUTDATED = "SECURITY_PROVIDER_OUTDATED";

    /**
     * Request code handed to showErrorDialogFragment for the resolution activity it may start.
     */
    final private static int ERROR_DIALOG_REQUEST_CODE = 1;

    /**
     * Takes an Activity because the error dialog is shown on it. The config map needs a
     * TLSProviderSecurity entry for the enabled check to succeed.
     */
    public static void initialize(final Activity activity, MobileProtectConfig MPConfig) {
        final boolean isSecurityProviderPromptEnabled = MPConfig.getIndividualConfigMap().get("TLSProviderSecurity").isEnabled();

        final SharedPreferences sharedPreferences = activity.getSharedPreferences("mp_values", Context.MODE_PRIVATE);

        // Clear the first-run flag and read whether the update prompt was already shown
        sharedPreferences.edit().putBoolean("isFirstRunOfSecProviderUpdate", false).apply();
        // Read once and captured by the listener. Every callback sees the value as of this call,
        // even after promptUserToUpdatePlayServices writes true.
        final boolean updateSecProviderPromptShownOnce = sharedPreferences.getBoolean("updateSecProviderPromptShownOnce", false);


        // installIfNeededAsync is meant to be called on the UI thread and reports its result
        // through the listener below.
        ProviderInstaller.installIfNeededAsync(activity, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
                // True means a dialog shown on an earlier call preceded this success. The update
                // is therefore credited to the SDK, and the flag is reset so later successes count
                // as already up to date.
                if (updateSecProviderPromptShownOnce) {
                    SdkEvent.logNewEvent(SECURITY_PROVIDER_UPDATED_BY_MP, null, activity);
                    sharedPreferences.edit().putBoolean("updateSecProviderPromptShownOnce", false).apply();
                } else {
                    SdkEvent.logNewEvent(SECURITY_PROVIDER_UP_TO_DATE, null, activity);
                }
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
                final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

                if (googleApiAvailability.isUserResolvableError(errorCode)) {
                    // If the error is resolvable the user should be prompted to update their
                    // Google Play services to support the latest version of ProviderInstaller to update the security provider.
                    if (!updateSecProviderPromptShownOnce && isSecurityProviderPromptEnabled) {
                        promptUserToUpdatePlayServices(errorCode, googleApiAvailability);
                    } else {
                        // The prompt was already shown once or is disabled.
                        onProviderInstallerNotAvailable();
                    }
                } else {
                    // The error is unrecoverable
                    onProviderInstallerNotAvailable();
                }
            }

            private void promptUserToUpdatePlayServices(int errorCode, GoogleApiAvailability googleApiAvailability) {
                // The flag is stored before the dialog appears, so later initialize calls never
                // prompt again whether the user updates, cancels or leaves. This listener still
                // holds the old false value.
                sharedPreferences.edit().putBoolean("updateSecProviderPromptShownOnce", true).apply();

                // Only cancellation is handled here. If the user goes on to update, no event is
                // logged until a later initialize call reaches onProviderInstalled.
                googleApiAvailability.showErrorDialogFragment(
                        activity,
                        errorCode,
                        ERROR_DIALOG_REQUEST_CODE,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // The user has cancelled updating their Google Play services.
                                onProviderInstallerNotAvailable();
                            }
                        }
                );
            }

            // Common end for every path that leaves the provider un-updated: an unresolvable
            // error, a prompt that is disabled or already shown, and a cancelled dialog.
            final void onProviderInstallerNotAvailable() {
                SdkEvent.logNewEvent(SECURITY_PROVIDER_OUTDATED, null, activity);
            }
        });
    }
}
