/*
 * Registers ad placements from JSON settings, starts the FairBid SDK on the activity's UI thread,
 * and keeps each placement's availability and shown flags in step with SDK callbacks.
 * addAdvertisement fills a map keyed by placement id with a rewarded or an interstitial AdInfo.
 * create installs listeners that look up that same map. cache, show and contentAvailable do
 * nothing, or return false, until the UI-thread start has set the ready flag. A successful
 * rewarded completion passes the configured currency and amount to the native gotPoints call.
 */
package com.brararia.ad.fyber;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.brararia.sige.CommonActivity;
import com.brararia.sige.ad.AdInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FyberHelper {
    /**
     * Static, so the inner ad classes can reach it; each new helper replaces the activity that
     * earlier instances use.
     */
    private static CommonActivity m_activity;
    /**
     * Set only at the end of the UI-thread start in create, so it can still be false just after
     * create has returned true.
     */
    private boolean m_ready = false;
    /**
     * Keyed by placement id; only valid ads are stored, and adding the same id again replaces the
     * earlier entry.
     */
    private HashMap<String, AdInfo> m_ads = new HashMap<String, AdInfo>();

    public FyberHelper(CommonActivity activity) {
        m_activity = activity;
    }

    /**
     * JSON keys read by addAdvertisement; settings must use exactly these spellings.
     */
    private class Keys {
        static final String Ammount = "ammount";
        static final String AutoCache = "autocache";
        public static final String Currency = "currency";
        static final String RevardedVideo = "revardedVideo";
    }

    /**
     * Returns false on a parse error or when isValid rejects the ad, and in both cases nothing is
     * stored. Example: {"revardedVideo":true,"currency":"gold","ammount":5} gives a rewarded ad
     * worth 5 gold with auto-caching off.
     */
    public boolean addAdvertisement(final String id, final String params) {
        AdInfo ad;
        try {
            JSONObject json = new JSONObject(params);
            if (json.optBoolean(Keys.RevardedVideo, false)) {
                FyberRewardedVideo video = new FyberRewardedVideo(id);
                ad = video;
                video.setCurrencyName(json.optString(Keys.Currency, ""));
                video.setAmount(json.optInt(Keys.Ammount, 0));
                LOG.debug("AD: new rewarded {}", video.id());
            } else {
                ad = new FyberInterstitial(id);
                LOG.debug("AD: new {}", ad.id());
            }
            ad.setAutoCache(json.optBoolean(Keys.AutoCache, false));
        } catch (JSONException e) {
            LOG.error("JSON parse error: {}", e.getMessage());
            return false;
        }
        // A rewarded ad is valid only with a non-empty currency and a positive amount, so a
        // missing "currency" or "ammount" drops it here.
        if (!ad.isValid())
            return false;
        m_ads.put(id, ad);
        return true;
    }

    /**
     * Setup FairBid SDK.
     * Call showTestSuite() method for ads tests.
     *
     * @param json JSON settings containing the application ID ('app_id')
     * @return false if the settings can't be parsed or the application ID is empty,
     *         otherwise the result of create().
     */
    public boolean setup(final String json) {
        LOG.debug("setup: {}", json);
        String appID;
        try {
            JSONObject data = new JSONObject(json);
            // optString gives an empty string for a missing key, so an absent ID and an empty ID
            // are both rejected below.
            appID = data.optString("app_id");
            if (appID.isEmpty()) {
                LOG.warn("Application ID ('app_id') is required.");
                return false;
            }
        } catch (JSONException e) {
            LOG.error("JSON parse error: {}", e.getMessage());
            return false;
        }

        // create always returns true, so from here on true only means the settings parsed.
        return create(appID);
    }

    private static final Logger LOG = LoggerFactory.getLogger(FyberHelper.class);

    /**
     * Queues the SDK start and the listener installation on the UI thread and returns before that
     * work runs. An exception there is only logged and leaves the helper not ready.
     */
    public boolean create(final String appID) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FairBid.configureForAppId(appID).enableLogs().start(m_activity);

                    // Each callback ignores ids that were never registered through
                    // addAdvertisement.
                    Interstitial.setInterstitialListener(new InterstitialListener() {
                        @Override
                        public void onShow(String id) {
                            LOG.debug("AD: onShow {}", id);
                            AdInfo ad = m_ads.get(id);
                            if (ad == null)
                                return;
                            ad.setShown(true);
                        }

                        @Override
                        public void onClick(String id) {
                            LOG.debug("AD: onClick {}", id);
                        }

                        @Override
                        public void onHide(String id) {
                            LOG.debug("AD: onHide {}", id);
                            AdInfo ad = m_ads.get(id);
                            if (ad == null)
                                return;
                            ad.setShown(false);
                        }

                        @Override
                        public void onShowFailure(String id) {
                            LOG.debug("AD: onShowFailure {}", id);
                            AdInfo ad = m_ads.get(id);
                            if (ad == null)
                                return;
                            // Clearing availability as well means the next show() does not retry
                            // the failed ad: with auto-cache on, it requests a new one instead.
                            ad.setShown(false);
                            ad.setAvailable(false);
                        }

                        @Override
                        public void onAvailable(String id) {
                            LOG.debug("AD: onAvailable {}", id);
                            AdInfo ad = m_ads.get(id);
                            if (ad == null)
                                return;
                            // cache() checks this flag to skip a request, and show() checks it
                            // before showing.
                            ad.setAvailable(true);
                        }

                        @Override
                        public void onUnavailable(String id) {
                            LOG.debug("AD: onUnavailable {}", id);
                            AdInfo ad = m_ads.get(id);
                            if (ad == null)
                                return;
                            ad.setAvailable(false);
                        }
                    });

                    Rewarded.setRewardedListener(new RewardedListener() {
                        @Override
                        public void onShow(String id) {
                            LOG.debug("AD: onShow rewarded {}", id);
                            AdInfo ad = m_ads.get(id);
                            if (ad == null)
                                return;
                            ad.setShown(true);
                        }

                        @Override
                        public void onClick(String id) {
                            LOG.debug("AD: onClick rewarded {}", id);
                        }

                        @Override
                        public void onHide(String id) {
                            LOG.debug("AD: onHide rewarded {}", id);
                            AdInfo ad = m_ads.get(id);
                            if (ad == null)
                                return;
                            ad.setShown(false);
                        }

                        @Override
                        public void onShowFailure(String id) {
                            LOG.debug("AD: onShow rewarded failed {}", id);
                            AdInfo ad = m_ads.get(id);
                            if (ad == null)
                                return;
                            ad.setShown(false);
                            ad.setAvailable(false);
                        }

                        @Override
                        public void onAvailable(String id) {
                            LOG.debug("AD: onAvailable rewarded {}", id);
                            AdInfo ad = m_ads.get(id);
                            if (ad == null)
                                return;
                            ad.setAvailable(true);
                        }

                        @Override
                        public void onUnavailable(String id) {
                            LOG.debug("AD: onUnavailable rewarded {}", id);
                            AdInfo ad = m_ads.get(id);
                            if (ad == null)
                                return;
                            ad.setAvailable(false);
                        }

                        @Override
                        public void onCompletion(String id, boolean success) {
                            LOG.debug("AD: onCompleteion {}, {}", id, success);

                            AdInfo ad = m_ads.get(id);
                            if (ad == null)
                                return;

                            // Points are granted only when the SDK reports success; an
                            // unsuccessful completion is only logged.
                            if (success)
                                ad.rewarded();
                        }
                    });
                    // Set last, so the helper becomes ready only if the start and both listener
                    // installs finished without throwing.
                    m_ready = true;
                } catch (RuntimeException e) {
                    // After this, m_ready stays false and every public call below is a no-op.
                    LOG.error(e.getLocalizedMessage());
                }
            }
        });

        return true;
    }

    private boolean isReady() {
        return m_ready;
    }

    public void showTestSuite() {
        if (!isReady()) {
            LOG.error("AD: FairBid not ready!");
            return;
        }
        FairBid.showTestSuite(m_activity);
    }

    /**
     * Silently ignores calls made before the SDK is ready or for unknown ids; the request itself
     * runs on the UI thread.
     */
    public void cache(final String id) {
        if (!isReady())
            return;

        final AdInfo info = m_ads.get(id);
        if (info == null)
            return;

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                info.cache();
            }
        });
    }

    /**
     * Same guards as cache; the UI-thread task either shows a ready ad or, with auto-cache on,
     * requests one.
     */
    public void show(final String id) {
        if (!isReady())
            return;

        final AdInfo info = m_ads.get(id);
        if (info == null)
            return;

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LOG.debug("show ad");
                info.show();
            }
        });
    }

    /**
     * Reads the flag kept by the listeners on the calling thread; it returns false before the SDK
     * is ready and for unknown ids.
     */
    public boolean contentAvailable(final String id) {
        if (!isReady())
            return false;

        AdInfo info = m_ads.get(id);
        if (info != null)
            return info.available();
        else
            return false;
    }

    private static native void gotPoints(String currency, int amount);

    /**
     * Rewarded placement that follows the interstitial flow but uses the Rewarded API and reports
     * points on success.
     */
    private class FyberRewardedVideo extends FyberInterstitial {
        private String m_currencyName = "";
        private int m_amount = 0;

        public FyberRewardedVideo(String id) {
            super(id);
        }

        public void setCurrencyName(String name) {
            m_currencyName = name;
        }

        public void setAmount(int amount) {
            m_amount = amount;
        }

        @Override
        public boolean isValid() {
            // The equalsIgnoreCase("") check only passes for a non-empty currency name.
            return super.isValid() && !m_currencyName.equalsIgnoreCase("") && m_amount > 0;
        }

        @Override
        public void cache() {
            // An already loaded ad is not requested again.
            if (available())
                return;

            LOG.debug("AD: cache rewarded {}", id());
            Rewarded.request(id());
        }

        @Override
        public void show() {
            if (available()) {
                // The full-screen flag goes up before the SDK shows the ad. Shown is set right
                // away and is set again by the onShow callback.
                setFullScreenAd(true);
                Rewarded.show(id(), m_activity);
                setShown(true);
            } else if (autoCache())
                cache();
        }

        @Override
        public void rewarded() {
            LOG.debug("AD: got rewarded points for {}", id());
            gotPoints(m_currencyName, m_amount);
        }
    }

    /**
     * Interstitial placement; the base AdInfo's availability and auto-cache flags decide whether
     * show() displays or requests.
     */
    private class FyberInterstitial extends AdInfo {
        FyberInterstitial(String id) {
            super(id, "");
        }

        @Override
        public void cache() {
            if (available())
                return;

            LOG.debug("AD: cache ad {}", id());
            Interstitial.request(id());
        }

        @Override
        public void show() {
            // When the ad is not loaded and auto-cache is off, show() does nothing.
            if (available()) {
                setFullScreenAd(true);
                Interstitial.show(id(), m_activity);
                setShown(true);
            } else if (autoCache())
                cache();
        }

        @Override
        public void hidden() {
            LOG.debug("AD: hidden {}", id());
            // Clears the full-screen flag raised in show().
            setFullScreenAd(false);
        }
    }

    private static native void setFullScreenAd(boolean state);
}
