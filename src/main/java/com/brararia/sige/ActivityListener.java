package com.brararia.sige;

/**
 * Receives CommonActivity's lifecycle events and back presses.
 */
public interface ActivityListener {

    void onStart();
    void onStop();
    void onPause();
    void onResume();
    void onDestroy();

    /**
     * Returns true to consume the back press.
     */
    boolean onBackPressed();
}
