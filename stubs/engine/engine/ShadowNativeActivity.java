package engine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The engine's stand-in for NativeActivity: it can't load native code here, so onCreate runs only
 * Activity.onCreate, then installs the window's decor as NativeActivity's setContentView does.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

    @RealObject
    private NativeActivity m_activity;

    @Implementation
    protected void onCreate(Bundle aSavedInstanceState) {
        reflector(ActivityReflector.class, m_activity).onCreate(aSavedInstanceState);
        m_activity.getWindow().getDecorView();
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle aSavedInstanceState);
    }
}
