package com.fyber.fairbid.ads;

import android.app.Activity;

import com.fyber.fairbid.ads.rewarded.RewardedListener;

/**
 * Stand-in for the FairBid SDK's rewarded placements: a shown one reports onShow, onCompletion
 * with the reward, then onHide.
 */
public class Rewarded {

    private static RewardedListener s_listener;

    private static final Placements s_placements = new Placements() {
        void available(String aPlacementId) {
            s_listener.onAvailable(aPlacementId);
        }

        void shown(String aPlacementId) {
            s_listener.onShow(aPlacementId);
            // Always reports the user as rewarded, whereas the SDK reports whether the viewing
            // earned the reward.
            s_listener.onCompletion(aPlacementId, true);
            s_listener.onHide(aPlacementId);
        }

        void failed(String aPlacementId) {
            s_listener.onShowFailure(aPlacementId);
        }
    };

    public static void setRewardedListener(RewardedListener aListener) {
        s_listener = aListener;
    }

    public static void request(String aPlacementId) {
        s_placements.request(aPlacementId);
    }

    public static void show(String aPlacementId, Activity aActivity) {
        s_placements.show(aPlacementId);
    }
}
