package engine;

import com.brararia.sige.AlertHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine's side of AlertHelper's native methods.
 */
@Implements(AlertHelper.class)
public class ShadowAlertHelper {

    @Implementation
    protected static void dismissed() {
        Engine.call("dismissed");
    }
}
