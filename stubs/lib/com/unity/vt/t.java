package com.unity.vt;

import android.app.Activity;

/**
 * Stand-in for outside code that no registry serves; its one caller, GameActivity, tells nothing
 * of its work, so it does nothing.
 */
public class t {

    public static void r(Activity aActivity) {
    }
}
