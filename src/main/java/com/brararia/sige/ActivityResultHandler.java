package com.brararia.sige;

import android.content.Intent;

/**
 * Receives CommonActivity's activity results.
 */
public interface ActivityResultHandler {

    /**
     * Returns true to consume the result, so later handlers don't see it.
     */
    boolean handleActivityResult(int aRequestCode, int aResultCode, Intent aData);
}
