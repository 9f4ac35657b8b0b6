/*
 * Checks two start-up behaviours under Robolectric. First, the launcher intent ends on
 * RootActivity with one tab per category of the bundled routermap.json asset, each labelled by the
 * category title, and the first category's default-url is loaded into the main web view. Second, a
 * pause, resume, pause sequence on the Application's activity hooks must leave no delayed task
 * that kills the process after the user comes back.
 */
package cn.com.obrafen.modernlady;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.InputStream;
import java.time.Duration;
import java.util.Scanner;

import cn.com.obrafen.modernlady.activity.RootActivity;
import cn.com.obrafen.modernlady.utils.Config;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherReachesRootWithTheTabsOfTheRouterMap() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Let the start-up fetch of the remote map end, then drop what it stored: the first
        // start shows the bundled map.
        AppHost.settle(500);
        // commit(), not apply(), writes the clear before the launch reads the router preferences,
        // so the tabs come from the asset and not from the fetched copy.
        app.getSharedPreferences("iLady Router", Context.MODE_PRIVATE).edit().clear().commit();

        AppHost host = new AppHost();
        host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // run(3000) gives the launcher and any splash time to hand over, and returns the activity
        // then on top.
        Activity top = host.run(3000);
        assertTrue(top instanceof RootActivity);

        InputStream in = app.getAssets().open("routermap.json");
        // With the "\A" delimiter, next() returns the whole stream as one token, so the full JSON
        // text is parsed at once.
        JSONArray categories = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                .getJSONArray("categories");
        TabWidget tabs = top.findViewById(android.R.id.tabs);
        assertEquals(categories.length(), tabs.getTabCount());
        for (int i = 0; i < categories.length(); i++) {
            // Tab order must match category order, because the i-th tab is compared with the i-th
            // category.
            TextView label = tabs.getChildTabViewAt(i).findViewById(R.id.tab_label);
            assertEquals(categories.getJSONObject(i).getString("title"), label.getText().toString());
        }
        WebView web = top.findViewById(R.id.main_web_view);
        // The expected URL joins the base and the first category's relative path; a default-url of
        // "/page/x" would give BASE_URL + "/page/x".
        assertEquals(Config.BASE_URL + categories.getJSONObject(0).getString("default-url"),
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aQuickSwitchThenHomeLeavesNoTimerThatKillsTheAppAfterItsReturn() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        app.activityPaused();
        app.activityResumed(); // the next screen comes up within the second
        app.activityPaused();  // then the user goes home
        // Idling for two seconds runs any delayed task that the first or second pause posted and
        // that falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        app.activityResumed(); // and comes back, and reads on for over an hour
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        // ShadowProcess records a kill instead of ending the test JVM, so the check can run after
        // the 61 idle minutes.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }
}
