package com.fyber.fairbid.ads;

import com.fyber.FairBid;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the FairBid SDK: the placements of one ad format. A request fills one, and a show
 * uses its fill up or fails without one; the outcome is posted to the main thread.
 */
abstract class Placements {

    private final Set<String> m_fills = new HashSet<String>();

    void request(final String aPlacementId) {
        m_fills.add(aPlacementId);
        FairBid.MAIN.post(new Runnable() {
            public void run() {
                available(aPlacementId);
            }
        });
    }

    void show(final String aPlacementId) {
        final boolean filled = m_fills.remove(aPlacementId);
        FairBid.MAIN.post(new Runnable() {
            public void run() {
                if (filled) {
                    shown(aPlacementId);
                } else {
                    failed(aPlacementId);
                }
            }
        });
    }

    abstract void available(String aPlacementId);

    abstract void shown(String aPlacementId);

    abstract void failed(String aPlacementId);
}
