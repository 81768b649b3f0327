package com.valvodex.generic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * The launcher: opens the tab bar and closes.
 */
public class GenSplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GenericApplication posts appInitialize (which builds the built-in volumes) 500 ms after
        // this first activity is created; posted after it with the same delay, the tab bar opens
        // once the volumes exist, so its lists show them.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            startActivity(new Intent(this, GenTabbarActivity.class));
            // Finished so that Back from the tab bar doesn't return here.
            finish();
        }, 500);
    }
}
