package com.fyber.fairbid.ads.interstitial;

/**
 * Stand-in for the FairBid SDK: what an interstitial placement reports, by placement id.
 */
public interface InterstitialListener {

    void onShow(String aPlacementId);

    void onClick(String aPlacementId);

    void onHide(String aPlacementId);

    void onShowFailure(String aPlacementId);

    void onAvailable(String aPlacementId);

    void onUnavailable(String aPlacementId);
}
