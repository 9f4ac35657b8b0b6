/*
 * Shows the intro layout and, after a two-second delay posted on a handler, either starts
 * RootActivity and finishes or only finishes, depending on the "load_root" extra. The same
 * runnable is removed in onDestroy, so a splash closed early never fires it.
 */
package cn.com.obrafen.modernlady.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cn.com.obrafen.modernlady.R;

/**
 * The launcher's intro screen. After SPLASH_DURATION_MS it opens RootActivity and
 * finishes. With the extra "load_root" false (the intro shown again from the profile) it only
 * finishes.
 */
public class SplashActivity extends Activity {

    private static final String TAG = "SplashActivity";

    private static final long SPLASH_DURATION_MS = 2000;

    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Posted once per creation. The delay keeps running while the user is away, until
        // onDestroy removes it.
        mHandler.postDelayed(mGoOnRunnable, SPLASH_DURATION_MS);
    }

    private final Runnable mGoOnRunnable = new Runnable() {
        @Override
        public void run() {
            goOn();
        }
    };

    private void goOn() {
        // Defaults to true, so a plain launch without the extra opens RootActivity.
        if (getIntent().getBooleanExtra("load_root", true)) {
            startActivity(new Intent(this, RootActivity.class));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mGoOnRunnable);
    }
}
