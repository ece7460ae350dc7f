package com.melsalio.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the main screen and finishes. MainActivity also restarts through it when
 * the display language changes.
 */
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        // Finishing here keeps the launcher out of the back stack, so Back from the main screen
        // leaves the app.
        finish();
    }
}
