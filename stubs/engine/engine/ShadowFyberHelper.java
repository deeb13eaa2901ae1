/*
 * Both calls are only logged through Engine.
 */
package engine;

import com.brararia.ad.fyber.FyberHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine's side of FyberHelper's native methods.
 */
@Implements(FyberHelper.class)
public class ShadowFyberHelper {

    @Implementation
    protected static void gotPoints(String aCurrency, int aAmount) {
        Engine.call("gotPoints", aCurrency, aAmount);
    }

    @Implementation
    protected static void setFullScreenAd(boolean aState) {
        Engine.call("setFullScreenAd", aState);
    }
}
