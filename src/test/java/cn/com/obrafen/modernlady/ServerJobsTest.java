/*
 * Robolectric tests of the app's jobs that talk to the local content server: router map refresh,
 * check-in and coin toasts, the splash ad, recommended apps, logout, share coins and image upload.
 * Before each test, the Picasso provider is created, AppHost starts its servers, and a
 * ContentServer starts on Config.BASE_URL's port. Tests then run the main looper in real time
 * through waitFor until the app's result shows. Coin results are read from the shown toasts by
 * coinToasts. Sign-in state lives in the server, and the router map lives in the iLady Router
 * shared preferences.
 */
package cn.com.obrafen.modernlady;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.com.obrafen.modernlady.activity.ArticleActivity;
import cn.com.obrafen.modernlady.activity.ProfileActivity;
import cn.com.obrafen.modernlady.activity.RootActivity;
import cn.com.obrafen.modernlady.activity.WebViewActivity;
import cn.com.obrafen.modernlady.utils.Config;
import cn.com.obrafen.modernlady.utils.ImageUploader;
import cn.com.obrafen.modernlady.utils.URLRouter;
import standin.ContentServer;

/** The app's server-backed jobs (issue 3) against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ContentServer server;

    @Before
    public void startServer() {
        // Android creates the manifest's providers (Picasso's gives Picasso.get() its context)
        // before the app starts; Robolectric only on first use.
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".com.squareup.picasso").close();
        AppHost.startServers();
        // The port is taken from Config.BASE_URL. A URL without an explicit port would give -1
        // here.
        server = ContentServer.start(URI.create(Config.BASE_URL).getPort());
        AppHost.settle(300); // the start-up router map fetch
    }

    @Test
    public void routerMapRefreshIsStoredMappedAndGivesTheNextStartsTabs() throws Exception {
        // Clears the stored map with a synchronous commit, so finding Shops in it can only come
        // from this refresh.
        app.getSharedPreferences("iLady Router", Context.MODE_PRIVATE).edit().clear().commit();
        URLRouter.getInstance().refreshRemoteRouters();
        waitFor(() -> stored().contains("Shops"), 5000);
        // A remote-only rule is mapped, with its parameter match.
        URLRouter.getInstance().routeUrl("com.mm.ilady://page/" + URLEncoder.encode("/page/special/spring", "utf-8"));
        // The route starts its activity from the application context, so the application's shadow
        // records it.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("document.body.className='special';", page.getStringExtra("javascript"));

        // A new root screen reads the stored map: one tab per category, with Shops fifth at index
        // 4.
        Activity root = new AppHost().launch(new Intent(app, RootActivity.class));
        TabWidget tabs = root.findViewById(android.R.id.tabs);
        assertEquals(new JSONObject(stored()).getJSONArray("categories").length(), tabs.getTabCount());
        assertEquals("Shops", ((TextView) tabs.getChildTabViewAt(4).findViewById(R.id.tab_label)).getText().toString());
    }

    @Test
    public void rootShowsCheckInCoinsRedPointAndAvatarOnceSignedIn() throws Exception {
        // A name made unique with System.nanoTime, so this user has no earlier check-in.
        server.signIn("root" + System.nanoTime());
        AppHost host = new AppHost();
        RootActivity root = (RootActivity) host.launch(new Intent(app, RootActivity.class));
        // The three toasts come in order: coin, then check-in, then level up.
        waitFor(() -> coinToasts().size() == 3, 5000);
        assertTrue(coinToasts().toString(), coinToasts().get(0).startsWith("coin:+"));
        assertTrue(coinToasts().toString(), coinToasts().get(1).startsWith("checkin:Checked in"));
        assertTrue(coinToasts().toString(), coinToasts().get(2).startsWith("upgrade:Level up"));
        View redPoint = root.findViewById(R.id.root_activity_user_center_red_point);
        waitFor(() -> redPoint.getVisibility() == View.VISIBLE, 3000);
        ImageView avatar = root.findViewById(R.id.root_activity_user_center);
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable, 6000); // loaded by Picasso

        // A second check-in on the same day shows nothing.
        root.trackCheckIn();
        AppHost.settle(1000);
        assertEquals(3, coinToasts().size());

        // Once the messages page was read, the next resume's check hides the red point.
        new URL(Config.BASE_URL + "/page/message").openStream().close();
        // Reading the messages page first is what makes this check hide the red point.
        root.updateLatest();
        waitFor(() -> redPoint.getVisibility() == View.GONE, 3000);
    }

    @Test
    public void splashAdIsDownloadedThenShownOnTheNextStartForItsStime() throws Exception {
        AppHost host = new AppHost();
        host.launch(new Intent(app, RootActivity.class));
        File page = new File(app.getFilesDir(), "splash_ad_today/index.html");
        // Waits until the ad page file exists and the ad files entry is stored. The next start
        // reads both.
        waitFor(() -> page.exists() && !app.getSharedPreferences("ilady_shard_prefs", 0)
                .getString("shard_prefs_splash_ad_files_api", "").isEmpty(), 5000);
        // Closes the first root screen, and run(0) processes the finish before the second launch.
        host.top().finish();
        host.run(0);

        Activity next = host.launch(new Intent(app, RootActivity.class));
        View container = next.findViewById(R.id.activity_root_splash_ad_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        WebView ad = container.findViewById(R.id.splash_ad_web_view);
        assertEquals("file://" + page.getAbsolutePath(), shadowOf(ad).getLastLoadedUrl());
        ShadowLooper main = shadowOf(android.os.Looper.getMainLooper());
        main.idleFor(Duration.ofMillis(2500)); // the "today" ad's stime is 3 s
        assertEquals(View.VISIBLE, container.getVisibility());
        // 2500 ms plus 600 ms is 3100 ms of looper time, past the 3 s, so only now is the
        // container GONE.
        main.idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void recommendRouteListsTheAppsAndATapOpensTheOutlink() {
        AppHost host = new AppHost();
        Activity profile = host.launch(new Intent(app, ProfileActivity.class));
        URLRouter.getInstance().routeUrl("com.mm.ilady://recommend");
        ViewGroup grid = waitForView(profile, R.id.recommended_app_list_container);
        // The grid fills from the server, one child per app in server.recommendedApps().
        waitFor(() -> grid.getChildCount() == server.recommendedApps().size(), 5000);

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.BASE_URL + "/page/app-modern-lady-shop"));
        // Registers a handler for the VIEW intent on that URL, so the package manager reports an
        // activity for it when the first app is tapped.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        grid.getChildAt(0).performClick();
        assertEquals(view.getData(), shadowOf(profile).getNextStartedActivity().getData());
    }

    @Test
    public void settingLogoutSignsOutClosesProfileAndRootFallsBackToTheDefaultAvatar() throws Exception {
        server.signIn("logout" + System.nanoTime());
        AppHost host = new AppHost();
        RootActivity root = (RootActivity) host.launch(new Intent(app, RootActivity.class));
        ImageView avatar = root.findViewById(R.id.root_activity_user_center);
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable, 6000);
        Activity profile = host.launch(new Intent(app, ProfileActivity.class));

        // The profile page's settings link, as the page hands it to the router.
        Matcher setting = Pattern.compile("com\\.mm\\.ilady://event/setting/[^\"]+")
                .matcher(new Scanner(new URL(Config.BASE_URL + "/profile/index2").openStream(), "UTF-8").useDelimiter("\\A").next());
        assertTrue(setting.find());
        URLRouter.getInstance().routeUrl(setting.group());
        TextView logout = waitForView(profile, R.id.setting_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        waitFor(profile::isFinishing, 5000);
        assertFalse(server.isSignedIn());
        // After logout the avatar is set from the ilady_user_center drawable resource.
        waitFor(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() == R.drawable.ilady_user_center, 5000);
    }

    @Test
    public void smsShareEarnsShareCoinsOncePerArticle() throws Exception {
        server.signIn("share" + System.nanoTime());
        AppHost host = new AppHost();
        URLRouter.getInstance().routeUrl("com.mm.ilady://article/" + URLEncoder.encode("/page/article-1,/page/article-2", "utf-8") + "/0");
        assertTrue(host.run(300) instanceof ArticleActivity);
        // The share is URL-encoded JSON: an sms share of article-1 with its page URL and default
        // title and content.
        String share = "com.mm.ilady://event/share/" + URLEncoder.encode("{\"type\":\"sms\",\"id\":\"article-1\",\"url\":\""
                + Config.BASE_URL + "/page/article-1\",\"default\":{\"title\":\"Spring\",\"content\":\"Read it\"}}", "utf-8");
        URLRouter.getInstance().routeUrl(share);
        waitFor(() -> !coinToasts().isEmpty(), 5000);
        assertEquals("coin:+5", coinToasts().get(0)); // and the upgrade, when the coins reach a level
        int shown = coinToasts().size();
        // The same article shared again adds no coin toast after a second of settling.
        URLRouter.getInstance().routeUrl(share);
        AppHost.settle(1000);
        assertEquals(shown, coinToasts().size());
    }

    @Test
    public void uploadPostsToTheRouterMapsUrlAndTheReturnedUrlServesTheImage() throws Exception {
        File image = new File(app.getCacheDir(), "avatar.png");
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4};
        Files.write(image.toPath(), bytes);
        InputStream asset = app.getAssets().open("routermap.json");
        // The relative upload URL comes from the bundled routermap.json asset.
        String relative = new JSONObject(new Scanner(asset, "UTF-8").useDelimiter("\\A").next()).getString("upload-image-url");
        for (JSONObject result : new JSONObject[] {ImageUploader.uploadImage(image, relative), ImageUploader.uploadAvatar(image)}) {
            assertEquals("success", result.getString("status"));
            // Each returned URL must serve back exactly the bytes that were uploaded.
            assertArrayEquals(bytes, new URL(result.getString("url")).openStream().readAllBytes());
        }
    }

    private String stored() {
        // Returns an empty string when no map is stored.
        return app.getSharedPreferences("iLady Router", Context.MODE_PRIVATE).getString("router_map", "");
    }

    /** The coin animations shown as toasts, as "kind:text". */
    private List<String> coinToasts() {
        List<String> shown = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            View v = toast.getView();
            // The kind is chosen by the first id found in the toast's view: check-in icon, then
            // coin, then star. Toasts without a view, or without any of these ids, are skipped.
            String kind = v == null ? null : v.findViewById(R.id.coin_animation_check_in_icon) != null ? "checkin"
                    : v.findViewById(R.id.coin_animation_coin) != null ? "coin"
                    : v.findViewById(R.id.coin_animation_star) != null ? "upgrade" : null;
            if (kind != null) {
                shown.add(kind + ":" + ((TextView) v.findViewById(R.id.text)).getText());
            }
        }
        return shown;
    }

    /**
     * Waits up to 3 s for the view to exist, then returns it cast to whatever type the caller
     * assigns.
     */
    private static <T extends View> T waitForView(Activity activity, int id) {
        waitFor(() -> activity.findViewById(id) != null, 3000);
        return activity.findViewById(id);
    }

    /** Runs the main looper until the condition holds, for up to ms of real time. */
    private static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the deadline, so it returns at once if the condition
        // already holds. Otherwise each round settles 100 ms, and the test fails with "timed out"
        // once the time is up.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppHost.settle(100);
        }
    }
}
