package com.fyber.fairbid.ads.rewarded;

/**
 * Stand-in for the FairBid SDK: what a rewarded placement reports, by placement id.
 */
public interface RewardedListener {

    void onShow(String aPlacementId);

    void onClick(String aPlacementId);

    void onHide(String aPlacementId);

    void onShowFailure(String aPlacementId);

    void onAvailable(String aPlacementId);

    void onUnavailable(String aPlacementId);

    void onCompletion(String aPlacementId, boolean aUserRewarded);
}
