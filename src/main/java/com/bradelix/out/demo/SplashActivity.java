/*
 * Shows the splash layout, initializes SnappPlugin with this activity, and after 1500 ms opens
 * TestFragmentDemo. It then finishes itself, so Back from the next screen does not return here.
 */
package com.bradelix.out.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bradelix.core.R;
import com.bradelix.out.SnappPlugin;

public class SplashActivity extends Activity {
    private final int Go2NextActivtity = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        nextActivity(1500);
    }

    /**
     * SnappPlugin is initialized before the delay starts, so setup has the whole wait before the
     * next screen opens.
     */
    private void nextActivity(int sec) {
        SnappPlugin.getInstance().init(this);
        mHandler.sendEmptyMessageDelayed(Go2NextActivtity, sec);
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Go2NextActivtity) {
                Intent intent = new Intent(SplashActivity.this, TestFragmentDemo.class);
                startActivity(intent);
                finish();
            }
        }
    };
}
