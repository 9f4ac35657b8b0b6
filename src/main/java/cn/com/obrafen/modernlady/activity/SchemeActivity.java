/*
 * Entry point for push notifications and deep-link URIs: it finishes at once, works out a target
 * URL and either routes it in the running app or starts RootActivity with it. Push intents (extra
 * type "push") are logged to Flurry and GA with their url and title, and an intent data URI
 * replaces the push url.
 */
package cn.com.obrafen.modernlady.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.com.obrafen.modernlady.utils.GATracker;
import cn.com.obrafen.modernlady.utils.URLRouter;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SchemeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        String url = "";
        String title = "";
        Uri uri = intent.getData();
        // finish() only marks the activity to close once onCreate returns, so the code below still
        // runs.
        finish();
        if (bundle != null && "push".equals(bundle.getString("type"))) {
            final Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("URL", bundle.getString("url"));
            eventParams.put("title", bundle.getString("title"));
            FlurryAgent.logEvent("opened-remote-push", eventParams);

            // The same url and title map is logged to GA as a JSON string.
            JSONObject jsonObject = new JSONObject(eventParams);
            GATracker.getInstance().logUIEvent("opened-remote-push", jsonObject.toString());

            title = bundle.getString("title");
            url = bundle.getString("url");
        }
        if (uri != null) {
            url = uri.toString();
        }

        // With the root already loaded, a non-empty URL is routed after 500 ms on the main thread;
        // otherwise RootActivity is started, carrying url and title only when url is non-empty.
        if (URLRouter.getInstance().isRootLoaded()) {
            Log.i("I.LADY", "root activity is loaded");
            if (!TextUtils.isEmpty(url)) {
                final String pushPathUrl = url;
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        URLRouter.getInstance().routeUrl(pushPathUrl);
                    }
                }, 500L);
            }
        } else {
            Log.i("I.LADY", "load root activity");
            intent = new Intent(this, RootActivity.class);
            if (!TextUtils.isEmpty(url)) {
                if (!TextUtils.isEmpty(title)) {
                    intent.putExtra("title", title);
                }
                intent.putExtra("url", url);
            }
            startActivity(intent);
        }
    }
}
