/*
 * Only logs the result through Engine, leaving out the activity.
 */
package engine;

import android.app.Activity;
import android.content.Intent;

import com.brararia.sige.CommonActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine's side of CommonActivity's native methods.
 */
@Implements(CommonActivity.class)
public class ShadowCommonActivity extends ShadowNativeActivity {

    @Implementation
    protected static void nativeOnActivityResult(Activity aActivity, int aRequestCode, int aResultCode, Intent aData) {
        Engine.call("nativeOnActivityResult", aRequestCode, aResultCode, aData);
    }
}
