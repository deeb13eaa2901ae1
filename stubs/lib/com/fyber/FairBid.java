package com.fyber;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the FairBid SDK, whose one served version has other listener methods than the
 * game's; ads are not rebuilt. A request fills its placement and a show uses the fill up. Callbacks
 * are posted to the main thread, never called from inside a request or show.
 */
public class FairBid {

    public static final String ACTION_TEST_SUITE = "com.fyber.fairbid.TEST_SUITE";

    /** Where the SDK's callbacks run. */
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String m_appId;

    private FairBid(String aAppId) {
        m_appId = aAppId;
    }

    public static FairBid configureForAppId(String aAppId) {
        return new FairBid(aAppId);
    }

    public FairBid enableLogs() {
        return this;
    }

    /**
     * Starts the SDK for the app; an empty app id is refused.
     */
    public void start(Activity aActivity) {
        if (m_appId == null || m_appId.isEmpty()) {
            throw new IllegalArgumentException("An app id is required.");
        }
    }

    /**
     * Opens the SDK's test suite screen.
     */
    public static void showTestSuite(Activity aActivity) {
        aActivity.startActivity(new Intent(ACTION_TEST_SUITE).setPackage(aActivity.getPackageName()));
    }
}
