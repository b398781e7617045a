/*
 * Checks that Config.get builds the SDK's settings from the host application's manifest meta-data:
 * the example app's values all come through, and with the meta-data entry removed each checked
 * flag is off and the application id is 0.
 */
package com.seldara.android.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void readsTheHostsConfigurationFromItsManifestMetaData() throws Exception {
        // Config keeps its instance in a static reference that outlives a test in one sandbox;
        // clearing it makes get read the manifest again.
        SdkHost.resetSingletons();
        Config config = Config.get(SdkHost.app());
        assertEquals(4242, config.applicationId);
        assertTrue(config.interstitialAdsEnabled);
        assertTrue(config.rewardedAdsEnabled);
        assertTrue(config.offerWallEnabled);
        assertTrue(config.lockOrientation);
        assertTrue(config.debuggable);
    }

    @Test
    public void missingMetaDataGivesTheAllOffConfig() throws Exception {
        SdkHost.resetSingletons();
        // Removed before get, so the new instance finds no entry.
        shadowOf(SdkHost.app().getPackageManager())
                .getInternalMutablePackageInfo(SdkHost.app().getPackageName())
                .applicationInfo.metaData.remove("com.seldara.Config");
        Config config = Config.get(SdkHost.app());
        assertEquals(0, config.applicationId);
        assertFalse(config.interstitialAdsEnabled);
        assertFalse(config.offerWallEnabled);
        assertFalse(config.debuggable);
    }
}
