/*
 * Game activity that calls t.r with itself first and only then runs the common activity's
 * onCreate.
 */
package com.brararia.astwo;

import android.os.Bundle;

import com.brararia.sige.CommonActivity;
import com.unity.vt.t;

public class GameActivity extends CommonActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        t.r(this);
        super.onCreate(savedInstanceState);
    }
}
