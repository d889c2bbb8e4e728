/*
 * Launch activity that immediately starts the class named com.quadafen.mobile.PcLauncher and
 * finishes, so Back never returns to it.
 */
package com.quadafen.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Forwards straight to PcLauncher. */
public final class MobileStart extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        startActivity(new Intent().setClassName(this, "com.quadafen.mobile.PcLauncher"));
        finish();
    }
}
