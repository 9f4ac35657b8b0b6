/*
 * Taps com.mm.ilady links on pages of the running app and checks how the root and other screens
 * handle them: toasts, tab switches, confirm dialogs, ad counts, hidden-page caching, location,
 * closing screens, avatar reloads, scheme and push intents, and a few mended cases. A tap is a
 * direct call to the web view client. Outcomes are read from the last JavaScript loaded into the
 * page, the latest toast or dialog, started intents, or the local servers. Before each test, stale
 * listeners are cut from the static event bus and the servers are started, so each test hears only
 * its own screens.
 */
package cn.com.obrafen.modernlady;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.com.obrafen.modernlady.activity.CityListActivity;
import cn.com.obrafen.modernlady.activity.ProductActivity;
import cn.com.obrafen.modernlady.activity.RootActivity;
import cn.com.obrafen.modernlady.activity.SchemeActivity;
import cn.com.obrafen.modernlady.activity.WebViewActivity;
import cn.com.obrafen.modernlady.datasource.Notification;
import cn.com.obrafen.modernlady.fragment.ConfirmDialogFragment;
import cn.com.obrafen.modernlady.utils.Config;
import cn.com.obrafen.modernlady.utils.ConnectionUtils;
import cn.com.obrafen.modernlady.utils.LocationService;
import cn.com.obrafen.modernlady.utils.URLRouter;

/** Routes reached from a page of the running app, and the events Root and Base activities handle. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    final Context app = RuntimeEnvironment.getApplication();
    final AppHost host = new AppHost();

    @Before
    public void servers() throws Exception {
        // The bus is cleaned before the servers start, so leftover activities of earlier tests
        // cannot react to start-up events.
        quietBus();
        AppHost.startServers();
        // settle(300) gives the servers time to come up before the first request.
        AppHost.settle(300);
    }

    /** Activities of earlier tests stay on the static event bus; only this app's listener stays. */
    static void quietBus() throws Exception {
        // Reflection reads Notification's private static listener list and the Application's own
        // listener field.
        Field bus = Notification.class.getDeclaredField("mListeners");
        Field app = Application.class.getDeclaredField("mMessageEventListener");
        bus.setAccessible(true);
        app.setAccessible(true);
        ((List<?>) bus.get(null)).retainAll(Collections.singleton(app.get(RuntimeEnvironment.getApplication())));
    }

    static String enc(String s) {
        // URLEncoder does form encoding: a space becomes "+", not "%20". "Saved Home" travels as
        // "Saved+Home", and the assertions expect it back with a space.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** The web view a page of the activity shows (the current tab's on the root screen). */
    static WebView web(Activity a) {
        return a.findViewById(R.id.main_web_view);
    }

    /** The page follows a com.mm.ilady:// link, as a tap on it does. */
    static void tap(Activity a, String route) {
        WebView web = web(a);
        // The client must claim the link by returning true.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "com.mm.ilady://" + route));
    }

    /** The text of the latest MessageCenter message. */
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message_layout_msg_text)).getText().toString();
    }

    static String told(Activity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    static String event(String name, String... args) {
        // For example, event("ilady.current-location", "31.23", "121.47") gives
        // "javascript:$(document).trigger('ilady.current-location', 31.23, 121.47)"; the arguments
        // are added unquoted.
        StringBuilder js = new StringBuilder("javascript:$(document).trigger('" + name + "'");
        for (String arg : args) {
            js.append(", ").append(arg);
        }
        return js.append(")").toString();
    }

    static Activity root(AppHost host) {
        host.launch(new Intent(RuntimeEnvironment.getApplication(), RootActivity.class));
        // The root screen gets 600 ms to start and load its first tab.
        return host.run(600);
    }

    static void grantLocation(Activity a) {
        // Both location permissions are granted and the network provider is switched on, so a
        // location request can go ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    static void fix(Activity a, double lat, double lng) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // settle lets the app handle the fix before the caller checks the page.
        AppHost.settle(100);
    }

    @Test
    public void rootEventsFromAPage() throws Exception {
        Activity root = root(host);
        // message
        tap(root, "event/message/info/" + enc("Saved Home"));
        assertEquals("Saved Home", toast());

        // go: close-all brings the root forward, then the tab changes
        tap(root, "event/go/2");
        // close-all shows up as a RootActivity start with CLEAR_TOP, which brings the existing
        // root forward.
        Intent front = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The tab change comes after the root is brought forward, so the test waits before reading
        // the loaded URL.
        AppHost.settle(400);
        assertEquals(Config.BASE_URL + "/page/beauty", told(root));

        // confirm dialog: the button sends its event to the page
        tap(root, "event/confirm/" + enc("Delete?") + "/" + enc("Really delete it?") + "/remove/keep");
        AppHost.settle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Really delete it?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(50);
        assertEquals(event("ilady.remove"), told(root));

        // ad count: the count URL is requested
        String ad = "ad" + System.nanoTime();
        tap(root, "event/adcnt/" + enc(Config.BASE_URL + "/api/adcount?ad=" + ad));
        AppHost.settle(300);
        assertEquals(2, ConnectionUtils.fetchJsonObjectByRequestingUrl(Config.BASE_URL + "/api/adcount?ad=" + ad)
                .getJSONObject("data").getInt("count"));

        // cache: only on Wi-Fi, into a hidden web view
        String cache = "event/cache/" + enc("/page/a,/page/b") + "/1";
        tap(root, cache);
        AppHost.settle(100);
        // Without Wi-Fi the route is ignored, and no hidden web view is added to the frame.
        assertNull(hiddenWebView(root));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        tap(root, cache);
        AppHost.settle(100);
        WebView hidden = hiddenWebView(root);
        assertEquals(Config.BASE_URL + "/page/a", shadowOf(hidden).getLastLoadedUrl());
        // Progress 100 marks the first page as loaded, after which the next listed page is loaded
        // into the same hidden view.
        shadowOf(hidden).getWebChromeClient().onProgressChanged(hidden, 100);
        AppHost.settle(600);
        assertEquals(Config.BASE_URL + "/page/b", shadowOf(hidden).getLastLoadedUrl());
    }

    private static WebView hiddenWebView(Activity root) {
        ViewGroup frame = root.findViewById(R.id.content_frame);
        // The first WebView child of the content frame counts as the hidden cache view; null means
        // none was added.
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof WebView) {
                return (WebView) frame.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void geoLocationGoesToThePageLatitudeFirst() {
        Activity root = root(host);
        grantLocation(root);
        tap(root, "event/geo-location");
        fix(root, 31.23, 121.47);
        // The page gets the latitude, then the longitude.
        assertEquals(event("ilady.current-location", "31.23", "121.47"), told(root));
    }

    @Test
    public void closeAndCloseAllWithCloseUrl() {
        Activity root = root(host);
        tap(root, "item/" + enc("/page/item-bag"));
        Activity item = host.run(300);
        assertTrue(item instanceof ProductActivity);
        // This link is tapped on the product screen, so the web screen opens above it.
        tap(item, "web/" + enc("/page/web-x"));
        Activity page = host.run(300);
        assertTrue(page instanceof WebViewActivity);

        // close: this screen goes, then its close_url is routed
        tap(page, "event/close/" + enc("com.mm.ilady://event/message/info/closed"));
        // The closing screen is finishing before its close_url is routed; the toast shows the
        // routing still took place.
        assertTrue(page.isFinishing());
        assertEquals("closed", toast());
        assertTrue(host.run(100) instanceof ProductActivity);

        // close-all: back to the root screen, then its close_url is routed
        tap(item, "event/close-all/" + enc("com.mm.ilady://event/message/info/home"));
        Intent front = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        AppHost.settle(50);
        assertEquals("home", toast());
    }

    @Test
    public void avatarLoginAndLogoutEventsReloadTheAvatarEvenUnderAnotherScreen() throws Exception {
        Activity root = root(host);
        // Real time has to pass here: settle after the sleep runs what fell due.
        Thread.sleep(2100); // the avatar request 2 s after start
        AppHost.settle(300);
        ImageView avatar = root.findViewById(R.id.root_activity_user_center);
        // The test logs out on the server, so each reload ends on the default user-centre
        // drawable.
        ConnectionUtils.fetchJsonObjectByRequestingUrl(Config.BASE_URL + "/api/user/logout");
        tap(root, "item/" + enc("/page/item-hat"));
        Activity item = host.run(300);
        for (String route : new String[] {"event/avatar-update", "event/authenticated", "event/logout"}) {
            // The drawable is cleared before each route, so only a reload caused by that route can
            // set it again.
            avatar.setImageDrawable(null);
            tap(item, route);
            AppHost.settle(500);
            // The route is the failure message, so a failure names the event that did not reload.
            assertEquals(route, R.drawable.ilady_user_center, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void schemeLinkAndPushExtrasAreRouted() {
        // A link before the root screen exists: the root screen starts and routes it.
        URLRouter.getInstance().setRootLoaded(false);
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("com.mm.ilady://item/" + enc("/page/item-shoe"))));
        Activity item = host.run(800);
        assertTrue(item instanceof ProductActivity);
        assertEquals(Config.BASE_URL + "/page/item-shoe", told(item));

        // A push while the root screen is loaded is routed as it comes.
        Intent push = new Intent(app, SchemeActivity.class).putExtra("type", "push").putExtra("title", "News")
                .putExtra("url", "com.mm.ilady://event/message/info/" + enc("Pushed news"));
        host.launch(push);
        // The push goes through SchemeActivity while the root screen is loaded, and its decoded
        // url is routed straight away.
        host.run(800);
        assertEquals("Pushed news", toast());
    }

    // ---- mends ----

    @Test
    public void ruleWithoutJavascriptOpensItsScreen() {
        // A stored map whose only rule has a title but no javascript.
        app.getSharedPreferences("iLady Router", Context.MODE_PRIVATE).edit()
                .putString("router_map", "{\"categories\":[],\"rules\":[{\"path\":\"plain/:url\",\"title\":\"Plain\"}]}")
                .commit();
        // Pointing the router at the app makes it read the stored map.
        URLRouter.getInstance().setContext(app, (Application) app);
        URLRouter.getInstance().routeUrl("com.mm.ilady://plain/" + enc("/page/plain"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("/page/plain", started.getStringExtra("url"));
        assertEquals("Plain", started.getStringExtra("title"));
    }

    @Test
    public void citiesRouteOpensTheCityList() {
        Activity root = root(host);
        tap(root, "cities/" + enc("/api/cities?type=shop") + "/" + enc("Shop cities"));
        // The rule's first value becomes the url extra and its second becomes the title extra.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CityListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("/api/cities?type=shop", started.getStringExtra("url"));
        assertEquals("Shop cities", started.getStringExtra("title"));
    }

    @Test
    public void aSecondConfirmReplacesTheFirst() {
        Activity root = root(host);
        tap(root, "event/confirm/A/first/yes/no");
        AppHost.settle(100);
        tap(root, "event/confirm/B/second/yes/no");
        AppHost.settle(100);
        // Only ConfirmDialogFragment instances are counted; exactly one means the second confirm
        // replaced the first.
        int shown = 0;
        for (android.app.Fragment f : root.getFragmentManager().getFragments()) {
            shown += f instanceof ConfirmDialogFragment ? 1 : 0;
        }
        assertEquals(1, shown);
    }

    @Test
    public void linkBeforeAnyPageHasLoadedIsRouted() {
        Activity root = root(host);
        // A new instance of the app's own WebView class that has never loaded a page.
        WebView fresh = new cn.com.obrafen.modernlady.view.WebView(root, null);
        assertTrue(shadowOf(fresh).getWebViewClient().shouldOverrideUrlLoading(fresh,
                "com.mm.ilady://event/message/info/" + enc("Early")));
        assertEquals("Early", toast());
    }

    @Test
    public void aClosedRootScreenNoLongerReloadsTheAvatar() throws Exception {
        Activity root = root(host);
        Thread.sleep(2100); // the avatar request 2 s after start
        AppHost.settle(300);
        ImageView avatar = root.findViewById(R.id.root_activity_user_center);
        // The root screen is finished, but the test keeps a reference to its avatar view.
        root.finish();
        host.run(100);
        avatar.setImageDrawable(null);
        Notification.sendNotification("update_login");
        AppHost.settle(500);
        // A drawable that stays null shows the finished screen no longer listens for login events.
        assertNull(avatar.getDrawable());
    }

    @Test
    public void confirmsWithoutButtonsOrEventsShowNothingOrTheirList() {
        Activity root = root(host);
        // "%20" decodes to a blank segment, so this confirm has neither buttons nor events, and
        // nothing may be shown.
        tap(root, "event/confirm/T/M/%20/%20/%20/%20");
        AppHost.settle(100);
        assertEquals(0, root.getFragmentManager().getBackStackEntryCount());

        String told = told(root);
        tap(root, "event/confirm/T/M/%20/%20/A,B/%20");
        AppHost.settle(100);
        // Clicking an item that has no event must leave the page's last loaded URL unchanged.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppHost.settle(50);
        assertEquals(told, told(root));

        tap(root, "event/confirm/T/M/%20/keep/A,B/No");
        AppHost.settle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Items A and B are followed by "No" as the third entry, and clicking it sends the "keep"
        // event.
        assertEquals("No", shadowOf(dialog).getItems()[2].toString());
        shadowOf(dialog).clickOnItem(2);
        AppHost.settle(50);
        assertEquals(event("ilady.keep"), told(root));
    }

    @Test
    public void aSecondLocationRequestAfterATimeoutWaitsForItsFix() {
        Activity root = root(host);
        grantLocation(root);
        List<String> results = new ArrayList<>();
        // A new service with a listener that logs each outcome, in order, as a string.
        LocationService service = new LocationService(root);
        service.registerLocationRequestListener(new LocationService.OnLocationRequestListener() {
            public void onLocationRequestSucceeded(double[] geo, String cityName) {
                results.add(geo[0] + "," + geo[1]);
            }

            public void onLocationRequestFailed() {
                results.add("failed");
            }

            public void onLocationProviderDisabled(String provider) {
                results.add("disabled");
            }
        });
        service.requestCurrentLocation();
        // settle(9500) runs long enough, with no fix, for the first request to report failure.
        AppHost.settle(9500); // no fix comes: the request times out
        service.requestCurrentLocation();
        fix(root, 39.9, 116.4);
        // Exactly one failure, then the fix: the second request must wait for its own fix rather
        // than fail at once.
        assertEquals(Arrays.asList("failed", "39.9,116.4"), results);
    }
}
