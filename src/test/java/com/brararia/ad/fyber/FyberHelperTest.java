/*
 * Robolectric tests of FyberHelper, the FairBid ad helper, run on a GameActivity. They cover setup
 * with an app id, registering ads from JSON params, caching and showing ads, and the calls the
 * helper makes into Engine. Each test resets Engine first, so Engine.calls holds only that test's
 * calls. After each action, idle() drains the main looper so that posted callbacks have run before
 * the assertions. Ads gain fills only after setup succeeds. A shown ad brackets its life with
 * setFullScreenAd(true) and setFullScreenAd(false).
 */
package com.brararia.ad.fyber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brararia.astwo.GameActivity;
import com.fyber.FairBid;
import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.rewarded.RewardedListener;

import java.lang.reflect.Field;
import java.util.List;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FyberHelperTest {

    /**
     * Params for a rewarded ad; registration refuses them when the currency is missing or the
     * amount is 0.
     */
    private static final String REWARDED = "{\"revardedVideo\": true, \"currency\": \"gold\", \"ammount\": 5}";

    private GameActivity m_activity;
    private FyberHelper m_ads;

    @Before
    public void setUp() {
        // Clears Engine's state from the previous test, so Engine.calls starts empty.
        Engine.reset();
        m_activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        m_ads = new FyberHelper(m_activity);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so callbacks posted by the helper or by
        // FairBid have happened before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setUpAds() {
        assertTrue(m_ads.setup("{\"app_id\": \"1234\"}"));
        idle();
    }

    @Test
    public void setupNeedsAnAppIdAndOpensTheTestSuite() {
        // Setup fails on JSON with no app_id and on text that is not JSON; until a setup succeeds,
        // showTestSuite starts no activity.
        assertFalse(m_ads.setup("{}"));
        assertFalse(m_ads.setup("not json"));
        m_ads.create("");
        idle();
        m_ads.showTestSuite();
        assertNull(shadowOf(m_activity).getNextStartedActivity());

        setUpAds();
        m_ads.showTestSuite();
        // Once setup has succeeded, the test suite is opened through an intent with FairBid's
        // test-suite action.
        assertEquals(FairBid.ACTION_TEST_SUITE, shadowOf(m_activity).getNextStartedActivity().getAction());
    }

    @Test
    public void registersAdsFromParams() {
        // An ad needs a non-empty id and parsable JSON params.
        assertTrue(m_ads.addAdvertisement("inter", "{}"));
        assertTrue(m_ads.addAdvertisement("reward", REWARDED));
        assertFalse(m_ads.addAdvertisement("", "{}"));
        assertFalse(m_ads.addAdvertisement("reward", "{\"revardedVideo\": true, \"ammount\": 5}"));
        assertFalse(m_ads.addAdvertisement("reward", "{\"revardedVideo\": true, \"currency\": \"gold\", \"ammount\": 0}"));
        assertFalse(m_ads.addAdvertisement("inter", "["));
    }

    @Test
    public void cachedAdsBecomeAvailableOnlyAfterSetup() {
        m_ads.addAdvertisement("inter", "{}");
        m_ads.cache("inter");
        m_ads.show("inter");
        idle();
        assertFalse(m_ads.contentAvailable("inter"));

        setUpAds();
        m_ads.cache("inter");
        m_ads.cache("unknown");
        // A request for an id that was never registered with the helper must neither reach Engine
        // nor make any ad available.
        Interstitial.request("unregistered");
        idle();
        assertTrue(m_ads.contentAvailable("inter"));
        assertFalse(m_ads.contentAvailable("unknown"));
        assertTrue(Engine.calls.isEmpty());
    }

    @Test
    public void aShownInterstitialSetsTheFullScreenFlagUntilHidden() {
        setUpAds();
        m_ads.addAdvertisement("inter", "{}");
        m_ads.cache("inter");
        idle();
        m_ads.show("inter");
        idle();
        // The single fill is used by the show, so Engine sees the ad open and close once.
        assertEquals(List.of("setFullScreenAd(true)", "setFullScreenAd(false)"), Engine.calls);

        // The fill is used up: the next show fails, and the ad is no longer available.
        m_ads.show("inter");
        idle();
        assertFalse(m_ads.contentAvailable("inter"));
        // The failed second show adds two more calls to Engine, making four in all.
        assertEquals(4, Engine.calls.size());
    }

    @Test
    public void showWithoutAFillRequestsOneOnlyWithAutocache() {
        setUpAds();
        m_ads.addAdvertisement("inter", "{}");
        m_ads.addAdvertisement("auto", "{\"autocache\": true}");
        // Without autocache, a show with no fill does nothing; with autocache it requests a fill.
        // So only "auto" becomes available, and neither ad is shown.
        m_ads.show("inter");
        m_ads.show("auto");
        idle();
        assertFalse(m_ads.contentAvailable("inter"));
        assertTrue(m_ads.contentAvailable("auto"));
        assertTrue(Engine.calls.isEmpty());
    }

    @Test
    public void aCompletedRewardedAdGivesItsPoints() throws ReflectiveOperationException {
        setUpAds();
        m_ads.addAdvertisement("reward", REWARDED);
        m_ads.cache("reward");
        idle();
        m_ads.show("reward");
        idle();
        // The reward reaches Engine as gotPoints with the currency and amount from the params,
        // between the two full-screen calls.
        assertEquals(List.of("setFullScreenAd(true)", "gotPoints(gold, 5)", "setFullScreenAd(false)"), Engine.calls);

        // An unsuccessful completion gives nothing.
        Field listener = Rewarded.class.getDeclaredField("s_listener");
        // FairBid's listener sits in Rewarded's private static s_listener; it is read by
        // reflection so that a failed completion can be sent straight to the helper.
        listener.setAccessible(true);
        ((RewardedListener) listener.get(null)).onCompletion("reward", false);
        assertEquals(3, Engine.calls.size());
    }
}
