/*
 * Starts MobileProtect once per process, from the application's onCreate, handing it the SDK
 * config and the network security config as XML resource ids.
 */
package com.brisario.mobileprotect.example;

import android.app.Application;

import com.brisario.mobileprotect.MobileProtect;

public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MobileProtect.init(this, R.xml.mobileprotect_config, R.xml.network_security_config);
    }
}
