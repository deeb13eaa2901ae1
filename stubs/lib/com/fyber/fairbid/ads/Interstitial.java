package com.fyber.fairbid.ads;

import android.app.Activity;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the FairBid SDK's interstitial placements: a request fills one, and a show uses
 * its fill up (onShow, then onHide), or fails without one.
 */
public class Interstitial {

    private static final Set<String> s_fills = new HashSet<String>();
    private static InterstitialListener s_listener;

    public static void setInterstitialListener(InterstitialListener aListener) {
        s_listener = aListener;
    }

    public static void request(final String aPlacementId) {
        s_fills.add(aPlacementId);
        FairBid.MAIN.post(new Runnable() {
            public void run() {
                s_listener.onAvailable(aPlacementId);
            }
        });
    }

    public static void show(final String aPlacementId, Activity aActivity) {
        final boolean filled = s_fills.remove(aPlacementId);
        FairBid.MAIN.post(new Runnable() {
            public void run() {
                if (filled) {
                    s_listener.onShow(aPlacementId);
                    s_listener.onHide(aPlacementId);
                } else {
                    s_listener.onShowFailure(aPlacementId);
                }
            }
        });
    }
}
