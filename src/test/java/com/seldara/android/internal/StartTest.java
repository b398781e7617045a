/*
 * Runs the SDK's start-up under Robolectric against a local test server. The init provider alone
 * aims the SDK at the production endpoint. A resumed activity starts a session whose request
 * carries the host's and the player's parameters, and the answer sets orientation, offer wall
 * colour and polling. A failed or partial answer leaves earlier settings in place, and only API
 * requests get the common parameters. Tests read SDK internals through SdkHost.field and wait by
 * idling the main looper while worker threads post back.
 */
package com.seldara.android.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.graphics.Color;

import com.seldara.android.PlayerMetadata;
import com.seldara.android.SeldaRa;
import com.seldara.android.internal.data.Orientation;
import com.seldara.android.internal.offerwall.OfferWall;
import com.seldara.android.internal.transport.RetrofitService;
import com.seldara.android.internal.transport.Transport;
import com.seldara.example.ExampleActivity;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Stays null in the test that starts no server, and stop checks for that.
     */
    private ApiStandIn mStandIn;

    @After
    public void stop() throws Exception {
        if (mStandIn != null) {
            mStandIn.close();
        }
    }

    @Test
    public void theProviderStartsTheSdkOnTheProductionEndpoint() throws Exception {
        SdkHost.resetSingletons();
        // This test skips SdkHost.start, so the SDK keeps its production endpoint; the factory
        // gives no sink.
        SeldaRaTelemetry.setSinkFactoryForTesting(context -> null);
        // The manifest registers the provider under this authority, which is how Android would
        // find and create it.
        assertEquals(SeldaRaInitProvider.class.getName(), SdkHost.app().getPackageManager()
                .resolveContentProvider("com.seldara.example.seldara-init", 0).name);
        Robolectric.setupContentProvider(SeldaRaInitProvider.class);
        assertEquals(Constants.PRODUCTION_ENDPOINT, RealGem.get().getBaseUrl());
        assertEquals(SeldaRa.STATE_NEEDS_INITIALIZATION, SeldaRa.get().getInterstitialAdState());
    }

    @Test
    public void aSessionStartSendsTheHostsParametersAndAppliesTheSettings() throws Exception {
        mStandIn = SdkHost.start();
        mStandIn.answerJson("session", SdkHost.SESSION);
        // Resuming the example activity starts the session; the player values checked below are
        // the ones it sets.
        Robolectric.buildActivity(ExampleActivity.class).setup();

        String session = SdkHost.request(mStandIn, "GET /v1/session?");
        for (String parameter : new String[] {"appid=4242", "platform=Android", "sdk_version=3.3.24",
                "pkg_id=com.seldara.example", "display_w=", "display_h=", "timezone=",
                "ad_tracking_enabled=false", "seldara_uid=",
                "app_session_id=" + RealGem.get().getSessionId(),
                "playerid=player-7", "player_age=31", "player_level=12", "c1=blue", "c2=early"}) {
            assertTrue(parameter, session.contains(parameter));
        }
        // The answer is applied only after a worker thread posts back, so the test waits for the
        // orientation before reading the offer wall.
        SdkHost.await(() -> RealGem.get().getOrientation() == Orientation.LANDSCAPE);
        OfferWall wall = RealGem.get().getOfferWall();
        // The answer's "3366FF" becomes the colour #3366FF, and should_poll 1 turns polling on.
        assertEquals(Color.parseColor("#3366FF"), SdkHost.field(wall, "mBackground"));
        assertEquals(true, SdkHost.field(SdkHost.field(wall, "mOfferChecker"), "mPollingEnabled"));
    }

    @Test
    public void aFailedSessionKeepsTheSettingsAndAnUnreadableColourIsWhite() throws Exception {
        mStandIn = SdkHost.start();
        mStandIn.answerJson("session", SdkHost.SESSION);
        startSession(1);

        // A 500 whose body still says error and carries other settings; none of them may be
        // applied.
        mStandIn.answer("/v1/session", 500, "application/json", ("{\"status\":\"error\",\"data\":"
                + "{\"orientation\":\"portrait\",\"offerwall_color\":\"000000\",\"should_poll\":0}}")
                .getBytes(StandardCharsets.UTF_8));
        startSession(2);
        OfferWall wall = RealGem.get().getOfferWall();
        assertEquals(Orientation.LANDSCAPE, RealGem.get().getOrientation());
        assertEquals(Color.parseColor("#3366FF"), SdkHost.field(wall, "mBackground"));
        assertEquals(true, SdkHost.field(SdkHost.field(wall, "mOfferChecker"), "mPollingEnabled"));

        // A readable orientation but an unreadable colour, which falls back to white; should_poll
        // is absent, so polling keeps its earlier value.
        mStandIn.answerJson("session", "{\"status\":\"success\",\"data\":{\"orientation\":\"portrait\","
                + "\"offerwall_color\":\"not a colour\"}}");
        startSession(3);
        assertEquals(Orientation.PORTRAIT, RealGem.get().getOrientation());
        assertEquals(Color.WHITE, SdkHost.field(wall, "mBackground"));
        assertEquals(true, SdkHost.field(SdkHost.field(wall, "mOfferChecker"), "mPollingEnabled"));

        // An answer without data changes nothing, so the orientation stays portrait.
        mStandIn.answerJson("session", "{\"status\":\"success\"}");
        startSession(4);
        assertEquals(Orientation.PORTRAIT, RealGem.get().getOrientation());
    }

    @Test
    public void onlyApiRequestsCarryTheParametersAndTheIdStaysTheSame() throws Exception {
        mStandIn = SdkHost.start();
        SeldaRa.get().setPlayerMetaData(new PlayerMetadata.Builder().id("p1").build());
        RetrofitService service =
                ((Transport) SdkHost.field(RealGem.get(), "mTransport")).getRetrofitService();
        service.get(mStandIn.url("/v1/statuscheck")).execute();
        service.get(mStandIn.url("/v1/session")).execute();
        service.get(mStandIn.url("/elsewhere?x=1")).execute();

        List<String> requests = mStandIn.requests();
        // Takes the seldara_uid value, up to the next &, from the first request.
        String id = requests.get(0).replaceAll(".*seldara_uid=([^&]*).*", "$1");
        assertFalse(id.isEmpty());
        assertTrue(requests.get(0).contains("playerid=p1"));
        // The trailing & makes the whole id match, not just the start of a longer one.
        assertTrue(requests.get(1).contains("seldara_uid=" + id + "&"));
        // A path outside the API gets nothing appended to its query.
        assertEquals("GET /elsewhere?x=1", requests.get(2));
    }

    /** Ends the running session, if any, and resumes an activity; waits for the n-th answer. */
    private void startSession(int n) throws Exception {
        // Hiding the UI ends the session, so the next resumed activity starts a new one and the
        // session request count rises by one.
        SdkHost.app().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        Robolectric.buildActivity(Activity.class).setup();
        SdkHost.await(() -> SdkHost.count(mStandIn, "GET /v1/session") == n);
        SdkHost.await(() -> {
            try {
                // An empty in-flight list means the n-th answer has been handled before the caller
                // checks settings.
                return ((List<?>) SdkHost.field(RealGem.get(), "mInFlightNetworkCalls")).isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
