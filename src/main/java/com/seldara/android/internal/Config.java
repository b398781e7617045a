/*
 * Holds the SDK settings and hands them out through get(), which forwards the given Context to a
 * LockFreeReference that calls create(). create() finds an XML resource id in the manifest
 * meta-data, and parse() reads the attributes of the root tag of that resource. Any attribute that
 * is absent falls back to 0 or false.
 */
package com.seldara.android.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Immutable SDK settings, read once from an XML resource named by the manifest meta-data
 * com.seldara.Config. Any failure yields the all-off config: id 0 and every feature false.
 */
public final class Config {

    private static final String CONFIG_XML_KEY = "com.seldara.Config";

    private static final LockFreeReference<Config, Context> INSTANCE
            = new LockFreeReference<>(Config::create);

    @NonNull
    public static Config get(Context context) {
        return INSTANCE.get(context);
    }

    /**
     * 0 when the attribute is absent, and also in the all-off config.
     */
    public final int applicationId;
    /**
     * Package-private flags, read by AdStore and SeldaRaActivity.
     */
    final boolean interstitialAdsEnabled;
    final boolean rewardedAdsEnabled;
    public final boolean offerWallEnabled;
    final boolean lockOrientation;
    public final boolean debuggable;

    private Config(int applicationId,
                   boolean interstitialAdsEnabled,
                   boolean rewardedAdsEnabled,
                   boolean offerWallEnabled,
                   boolean lockOrientation,
                   boolean debuggable) {
        this.applicationId = applicationId;
        this.interstitialAdsEnabled = interstitialAdsEnabled;
        this.rewardedAdsEnabled = rewardedAdsEnabled;
        this.offerWallEnabled = offerWallEnabled;
        this.lockOrientation = lockOrientation;
        this.debuggable = debuggable;
    }

    private static Config create(Context context) {
        try {
            final PackageManager manager = context.getPackageManager();
            final ApplicationInfo appInfo = manager
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle metaData = appInfo.metaData;

            // 0 stands for no resource; only a positive id is parsed below.
            int configResId = 0;

            if (metaData != null && metaData.containsKey(CONFIG_XML_KEY)) {
                final Object value = metaData.get(CONFIG_XML_KEY);
                // android:resource stores an Integer resource id. A meta-data given with
                // android:value instead arrives as some other type, lands in the else branch and
                // leaves configResId at 0.
                if (value instanceof Integer) {
                    configResId = (int) value;
                } else {
                    Log.e("SeldaRa", "Invalid SeldaRa config reference \"" + value + "\".");
                }
            } else {
                Log.e("SeldaRa", "SeldaRa SDK config was not found. Make sure it is specified "
                        + "in the AndroidManifest.xml by adding\n<meta-data "
                        + "android:name=\"com.seldara.Config\"\n           "
                        + "android:resource=\"@xml/seldara_config\"\n"
                        + "/>in the <application> tag.");
            }

            // A negative id is skipped just like 0.
            if (configResId > 0) {
                try {
                    // try-with-resources closes the parser even when parse() throws; a normal
                    // return leaves create() at once.
                    try (XmlResourceParser xml = context.getResources().getXml(configResId)) {
                        return parse(context, xml);
                    }
                } catch (IOException | XmlPullParserException e) {
                    Log.e("SeldaRa", "Could not configure SDK", e);
                    e.printStackTrace();
                }
            }
        } catch (PackageManager.NameNotFoundException nameNotFound) {
            Log.e("SeldaRa", "Could not configure SDK", nameNotFound);
        }

        return createUnknown();
    }

    private static Config createUnknown() {
        return new Config(0, false, false, false, false, false);
    }

    private static Config parse(Context context, XmlResourceParser xml)
            throws IOException, XmlPullParserException {
        // require() throws unless the events are START_DOCUMENT and then the seldara-configuration
        // start tag. A different root element therefore gives the all-off config.
        xml.next();
        xml.require(XmlPullParser.START_DOCUMENT, null, null);

        xml.next();
        xml.require(XmlPullParser.START_TAG, null, "seldara-configuration");

        // Absent attributes take the given defaults: a root tag with only
        // interstitialAdsEnabled="true" gives id 0 and only interstitials on.
        final int applicationId = xml.getAttributeIntValue(null, "applicationId", 0);

        final boolean interstitialVideoAdsEnabled = xml
                .getAttributeBooleanValue(null, "interstitialAdsEnabled", false);

        final boolean rewardedVideoAdsEnabled = xml
                .getAttributeBooleanValue(null, "rewardedAdsEnabled", false);

        final boolean offerWallEnabled = xml
                .getAttributeBooleanValue(null, "offerWallEnabled", false);

        final boolean lockOrientation = xml.getAttributeBooleanValue(null, "lockOrientation", false);

        final boolean debuggable = xml.getAttributeBooleanValue(null, "debuggable", false);

        return new Config(applicationId,
                interstitialVideoAdsEnabled,
                rewardedVideoAdsEnabled,
                offerWallEnabled,
                lockOrientation,
                debuggable);
    }
}
