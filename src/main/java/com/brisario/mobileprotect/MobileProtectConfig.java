/*
 * Builds the library's per-feature settings from an XML resource. A map is first filled with a
 * default IndividualConfig for every feature name in configKeys. A pull-parser loop then reads the
 * AUTH_TOKEN text as the API key, and replaces each feature's default with the entry parsed from
 * its element. When a TrustKit resource id other than -1 was passed, TrustKit is initialized at
 * the end with that key.
 */
package com.brisario.mobileprotect;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.brisario.android.trustkit.TrustKit;

import org.xmlpull.v1.XmlPullParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class MobileProtectConfig{
    private boolean hostAppHasNetworkSecConfigFile;
    private int trustkitXmlConfigResId;
    private String mobileProtectApiKey;
    /**
     * LinkedHashMap keeps entries in configKeys order. A parsed entry is put under the same key,
     * so it keeps the default's position.
     */
    private HashMap<String, IndividualConfig> individualConfigMap;
    public static final String CAMERA = "Camera";
    public static final String DATA_AT_REST_CHECK = "DataAtRestCheck";
    public static final String DEBUGGER_PROTECTION = "DebuggerDetection";
    public static final String DEVICE_IDENTIFIERS = "DeviceIdentifiers";
    public static final String DEVICE_LOCATION = "DeviceLocation";
    public static final String EXIF_LOCATION = "ExifLocation";
    public static final String ROOT_DETECTION = "RootDetection";
    public static final String TAPJACKING_PROTECTION = "TapJackingProtection";
    public static final String SCREENCAST_PROTECTION = "ScreenCastingProtection";
    public static final String VERIFY_APPS = "VerifyApps";
    public static final String PHOTO_ACCESS = "PhotoAccess";
    public static final String CONTACTS = "Contacts";
    public static final String WEBVIEWS = "Webviews";
    public static final String TLS_PROVIDER_SECURITY = "TLSProviderSecurity";

    /**
     * Element names that open a feature block. The parser matches them exactly and
     * case-sensitively.
     */
    public static String[] configKeys = { CAMERA, DATA_AT_REST_CHECK, DEBUGGER_PROTECTION, DEVICE_IDENTIFIERS, DEVICE_LOCATION,
    EXIF_LOCATION, ROOT_DETECTION, TAPJACKING_PROTECTION, SCREENCAST_PROTECTION, VERIFY_APPS, PHOTO_ACCESS, CONTACTS,
            WEBVIEWS, TLS_PROVIDER_SECURITY };


    public MobileProtectConfig(Context context, int mobileProtectXmlConfigResId, int trustkitXmlConfigResId) throws Exception{
        hostAppHasNetworkSecConfigFile = false;
        this.trustkitXmlConfigResId = trustkitXmlConfigResId;
        mobileProtectApiKey = "";
        individualConfigMap = new LinkedHashMap<>();

        // -1 is the marker used by the two-argument MobileProtect.init, so any other id counts as
        // a network security config.
        hostAppHasNetworkSecConfigFile = (trustkitXmlConfigResId != -1);

        individualConfigMap = getDefaultMobileProtectConfig();
        Resources resources = context.getResources();
        XmlResourceParser parser = resources.getXml(mobileProtectXmlConfigResId);
        int eventType = parser.getEventType();
        IndividualConfig individualConfig = null;

        // Enabled and Exception elements update whichever feature block was opened most recently.
        // The block is stored only when its closing tag is reached.
        while (eventType != XmlPullParser.END_DOCUMENT){
            switch (eventType){
                case XmlPullParser.START_TAG:
                    if(parser.getName().equals("AUTH_TOKEN")) {
                        // nextText moves the parser onto this element's end tag, and double quotes
                        // are stripped, so "abc" and abc give the same key.
                        mobileProtectApiKey = parser.nextText().replaceAll("\"", "");
                    }
                    else if(Arrays.asList(configKeys).contains(parser.getName())){
                        individualConfig = new IndividualConfig(parser.getName());
                    }
                    else if(parser.getName().equals("Enabled")){
                        individualConfig.setEnabled(getBooleanValFromStr(parser.nextText().replaceAll("\"", "")));
                    }
                    else if(parser.getName().equals("Exception") || parser.getName().equals("Exceptions")){
                        // Singular and plural tags both add one entry. Repeated tags inside a
                        // block add in document order.
                        individualConfig.getExceptionList().add(parser.nextText().replaceAll("\"", ""));
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if(Arrays.asList(configKeys).contains(parser.getName())){
                        // Replaces the default entry, so a feature that does not appear in the XML
                        // keeps its default settings.
                        individualConfigMap.put(individualConfig.getConfigName(), individualConfig);
                    }
                    break;
            }
            eventType = parser.next();
        }

        if(hostAppHasNetworkSecConfigFile) {
            TrustKit.initializeWithNetworkSecurityConfiguration(context, mobileProtectApiKey, trustkitXmlConfigResId);
        }
    }

    private HashMap<String, IndividualConfig> getDefaultMobileProtectConfig() {
        HashMap<String, IndividualConfig> defaultConfigMap = new LinkedHashMap<>();
        for(String configName : configKeys) {
            defaultConfigMap.put(configName, new IndividualConfig(configName));
        }
        return defaultConfigMap;
    }

    private boolean getBooleanValFromStr(String nextText) {
        // Only the exact strings true and True give true. For example, TRUE, yes or 1 all give
        // false.
        return nextText.equals("true") || nextText.equals("True");
    }


    public int getTrustkitXmlConfigResId(){
        return trustkitXmlConfigResId;
    }

    public String getMobileProtectApiKey() {
        return mobileProtectApiKey;
    }

    public HashMap<String, IndividualConfig> getIndividualConfigMap() {
        return individualConfigMap;
    }

}
