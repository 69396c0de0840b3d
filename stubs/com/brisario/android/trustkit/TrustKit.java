// Stand-in for the maker's TrustKit library, which no registry serves: it reads the pinned domains
// of a network security config and keeps them, and pins no connection itself.
package com.brisario.android.trustkit;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrustKit {
    private static TrustKit trustKitInstance;
    private final String apiKey;
    // Each domain of a domain-config, mapped to the pins of that domain-config's pin-set.
    private final Map<String, List<String>> pinsByDomain = new LinkedHashMap<>();

    private TrustKit(String apiKey) {
        this.apiKey = apiKey;
    }

    public static synchronized TrustKit initializeWithNetworkSecurityConfiguration(Context context, String apiKey, int configurationResourceId) {
        TrustKit trustKit = new TrustKit(apiKey);
        try (XmlResourceParser parser = context.getResources().getXml(configurationResourceId)) {
            List<String> domains = new ArrayList<>();
            List<String> pins = new ArrayList<>();
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("domain")) {
                    domains.add(parser.nextText().trim());
                } else if (eventType == XmlPullParser.START_TAG && parser.getName().equals("pin")) {
                    pins.add(parser.nextText().trim());
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("domain-config")) {
                    for (String domain : domains) {
                        trustKit.pinsByDomain.put(domain, new ArrayList<>(pins));
                    }
                    domains.clear();
                    pins.clear();
                }
            }
        } catch (Exception exception) {
            throw new IllegalArgumentException("Cannot read the network security config", exception);
        }
        Log.i("TrustKit", "Pinned " + trustKit.pinsByDomain.size() + " domain(s)");
        trustKitInstance = trustKit;
        return trustKit;
    }

    public static synchronized TrustKit getInstance() {
        return trustKitInstance;
    }

    public String getApiKey() {
        return apiKey;
    }

    public Map<String, List<String>> getPinsByDomain() {
        return pinsByDomain;
    }
}
