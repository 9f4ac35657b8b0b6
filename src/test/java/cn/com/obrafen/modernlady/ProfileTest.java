/*
 * Drives ProfileActivity through its com.mm.ilady links under Robolectric. Each test hands a route
 * to the top fragment's web view client, then checks which profile fragment fills the container,
 * what JavaScript the page was sent, which toast appeared, or what the content server saw. A
 * ContentServer on the port of Config.BASE_URL answers the app's requests, and a recorder on the
 * Notification bus collects event names. Server round trips are awaited by polling the main
 * looper. tearDown finishes every activity the AppHost still holds, so that no listener carries
 * over into the next test.
 */
package cn.com.obrafen.modernlady;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.com.obrafen.modernlady.activity.ProfileActivity;
import cn.com.obrafen.modernlady.activity.RootActivity;
import cn.com.obrafen.modernlady.activity.SplashActivity;
import cn.com.obrafen.modernlady.datasource.Notification;
import cn.com.obrafen.modernlady.fragment.ProfileClubCommitableWebViewFragment;
import cn.com.obrafen.modernlady.fragment.ProfileCommitableWebViewFragment;
import cn.com.obrafen.modernlady.fragment.ProfileDetailFragment;
import cn.com.obrafen.modernlady.fragment.ProfileMainFragment;
import cn.com.obrafen.modernlady.fragment.ProfileSettingFragment;
import cn.com.obrafen.modernlady.fragment.ProfileWebViewFragment;
import cn.com.obrafen.modernlady.utils.Config;
import cn.com.obrafen.modernlady.utils.DataHelper;
import cn.com.obrafen.modernlady.view.EvaSwitchBar;
import cn.com.obrafen.modernlady.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A synchronized list, so the listener's adds and the tests' contains checks may come from
     * different threads without corrupting it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final Notification.OnNotificationListener recorder = new Notification.OnNotificationListener() {
        @Override
        public void onEvent(Map<String, String> data) {
            events.add(data.get("event"));
        }
    };
    /**
     * A new server is started for each test in setUp.
     */
    private ContentServer server;
    private AppHost host = new AppHost();

    @Before
    public void setUp() {
        // The server binds the port named in BASE_URL, so the app's requests to BASE_URL reach it.
        server = ContentServer.start(URI.create(Config.BASE_URL).getPort());
        // The recorder is registered here and removed first thing in tearDown, so each test's list
        // holds only its own events.
        Notification.registerNotificationListener(recorder);
    }

    @After
    public void tearDown() {
        Notification.unregisterNotificationListener(recorder);
        // Finish what is left, so no paused-out listener of this test hears the next one.
        while (host.top() != null) {
            host.top().finish();
            host.run(0);
        }
    }

    /** Android's own Back (Robolectric's shadow only finishes): pops the fragment back stack first. */
    @ForType(Activity.class)
    interface SystemBack {
        @Direct
        void onBackPressed();
    }

    private ProfileActivity openProfile() {
        // "/profile/index2" is the same url the user-centre button passes, as the first test
        // asserts.
        host.launch(new Intent(app, ProfileActivity.class).putExtra("url", "/profile/index2"));
        // The cast fails at once if the launch ended on another screen.
        return (ProfileActivity) host.run(100);
    }

    /** The page on top follows a com.mm.ilady link, as its web view does. */
    private void tap(Activity activity, String route) {
        WebView web = topWebView(activity);
        // The client is called directly with the custom scheme, and the looper is then idled so
        // the fragment transaction the route posts is applied before the caller reads top().
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "com.mm.ilady://" + route);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment top(Activity activity) {
        // Whichever fragment holds the container is the visible page; after a back-stack pop, this
        // is the page beneath.
        return activity.getFragmentManager().findFragmentById(R.id.profile_activity_fragment_container);
    }

    private static WebView topWebView(Activity activity) {
        return top(activity).getView().findViewById(R.id.main_web_view);
    }

    private static String js(Activity activity) {
        // Events reach a page as "javascript:" URLs loaded into its web view, so the last loaded
        // URL shows what the page was last told.
        return shadowOf(topWebView(activity)).getLastLoadedUrl();
    }

    /** Runs the main looper until the server round trips are done (20 s at most). */
    private static void settleUntil(BooleanSupplier done) {
        // 100 rounds of 200 ms give the 20 s bound; the loop stops as soon as done is true, so a
        // condition that is already met costs no waiting.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            AppHost.settle(200);
        }
    }

    private static String toast() {
        // The app's toasts use their own layout, so the text is read from its message view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message_layout_msg_text)).getText().toString();
    }

    private static String enc(String s) {
        // Uri.encode also escapes "/", so "/profile/detail2" travels as the single route segment
        // "%2Fprofile%2Fdetail2".
        return Uri.encode(s);
    }

    @Test
    public void userCentreOpensTheProfileWhosePagesStackAndBackPops() {
        host.launch(new Intent(app, RootActivity.class));
        // The user-centre button on the root screen starts the profile activity.
        host.run(100).findViewById(R.id.root_activity_user_center).performClick();
        ProfileActivity profile = (ProfileActivity) host.run(100);
        assertTrue(top(profile) instanceof ProfileMainFragment);
        assertEquals("/profile/index2", profile.getIntent().getStringExtra("url"));

        tap(profile, "ui/" + enc("/profile/detail2"));
        assertTrue(top(profile) instanceof ProfileDetailFragment);
        // The action route arms the page's trigger button; clicking it sends "ilady.save" to the
        // page.
        tap(profile, "event/action/save/Save");
        top(profile).getView().findViewById(R.id.profile_web_view_trigger_button_icon).performClick();
        assertEquals("javascript:$(document).trigger('ilady.save')", js(profile));

        tap(profile, "ui/" + enc("/profile/password"));
        // The test compares the exact class, not instanceof, so a subclass of this fragment would
        // fail here.
        assertEquals(ProfileCommitableWebViewFragment.class, top(profile).getClass());

        tap(profile, "ui/" + enc("/profile/info"));
        assertTrue(top(profile) instanceof ProfileClubCommitableWebViewFragment);
        // The decoded last segment, "Save club", becomes the golden button's label.
        tap(profile, "event/action/club-save/" + enc("Save club"));
        Button golden = top(profile).getView().findViewById(R.id.profile_web_view_trigger_golden_button_icon);
        assertEquals("Save club", golden.getText().toString());
        golden.performClick();
        assertEquals("javascript:$(document).trigger('ilady.club-save')", js(profile));

        tap(profile, "ui/" + enc("/profile/collect"));
        assertTrue(top(profile) instanceof ProfileWebViewFragment);
        assertEquals(Config.BASE_URL + "/profile/collect", topWebView(profile).getUrl());

        // Four pages were pushed above the main page (detail, password, info, collect), so the
        // count runs 4, 3, 2, 1, and each real Back pops one page.
        for (int depth = 4; depth > 0; depth--) {
            assertEquals(depth, profile.getFragmentManager().getBackStackEntryCount());
            reflector(SystemBack.class, profile).onBackPressed();
            host.run(100);
        }
        assertTrue(top(profile) instanceof ProfileMainFragment);
        // With the back stack empty, the activity's own Back leaves the profile, and RootActivity
        // is on top again.
        profile.onBackPressed();
        assertTrue(host.run(100) instanceof RootActivity);
    }

    @Test
    public void settingsClearTheCacheOpenFeedbackStoreThePushSwitchAndLogOut() {
        // The server is signed in first, so the later logout has a session to end.
        server.signIn("Ann");
        ProfileActivity profile = openProfile();
        tap(profile, "event/setting/7");
        assertTrue(top(profile) instanceof ProfileSettingFragment);
        EvaSwitchBar push = top(profile).getView().findViewById(R.id.setting_push_switch);
        // The push switch starts out on; one click must store the off state through DataHelper.
        assertTrue(push.isChecked());
        push.performClick();
        assertFalse(DataHelper.isPushServiceEnable(app));

        top(profile).getView().findViewById(R.id.setting_item_clear_cache).performClick();
        assertEquals(app.getString(R.string.clear_cache_succ_msg), toast());

        top(profile).getView().findViewById(R.id.setting_item_feedback).performClick();
        // Idling applies the fragment transaction that the feedback item posts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ProfileCommitableWebViewFragment.class, top(profile).getClass());
        assertEquals(Config.BASE_URL + "/profile/feedback2", topWebView(profile).getUrl());
        reflector(SystemBack.class, profile).onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        top(profile).getView().findViewById(R.id.setting_logout).performClick();
        // Logout needs a server round trip before the profile finishes, so the test polls for
        // isFinishing.
        settleUntil(() -> profile.isFinishing());
        assertFalse(server.isSignedIn());
        // The logout event travels over the Notification bus to the recorder.
        assertTrue(events.contains("update_logout"));
    }

    @Test
    public void avatarPickedOnTheMainPageIsUploadedAndThePageGetsItsUrl() throws Exception {
        ProfileActivity profile = openProfile();
        tap(profile, "event/avatar/photo/1");
        // The first time, the app asks for the storage permission; the user grants it.
        assertEquals("android.permission.READ_EXTERNAL_STORAGE", shadowOf(profile).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        // The answer is delivered by hand as the system would deliver it: grant result 0 is
        // PackageManager.PERMISSION_GRANTED, and the shadow grant above makes any recheck agree.
        profile.onRequestPermissionsResult(110, new String[] {"android.permission.READ_EXTERNAL_STORAGE"}, new int[] {0});

        // Once the permission is granted, the activity starts the gallery picker for a result.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File image = new File(app.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An 8x8 PNG is written so the picked file holds a real, decodable image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The upload is asynchronous; the page learns the avatar URL through an
        // "ilady.update-avatar" trigger.
        settleUntil(() -> js(profile).contains("update-avatar"));
        // The URL itself is the assertion message, so a failure shows what was loaded.
        assertTrue(js(profile), js(profile).startsWith("javascript:$(document).trigger('ilady.update-avatar', ['"
                + Config.BASE_URL + "/uploads/"));
    }

    @Test
    public void avatarEventAfterBackFromASubPageIsPickedByThePageShownAgain() {
        // The permission is granted up front, so the avatar route goes straight to the picker with
        // no request in between.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        ProfileActivity profile = openProfile();
        tap(profile, "ui/" + enc("/profile/detail2"));
        // Back pops the detail page; the avatar event must then reach the main page shown again,
        // and the picker start proves it did.
        reflector(SystemBack.class, profile).onBackPressed();
        host.run(100);
        tap(profile, "event/avatar/photo/1");
        assertEquals(Intent.ACTION_PICK, shadowOf(profile).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void weiboSignInBindsTheAccountOnTheServer() {
        ProfileActivity profile = openProfile();
        tap(profile, "ui/" + enc("/profile/collect"));
        // Weibo login starts from a sub page; success is expected to unwind to the main page.
        tap(profile, "event/weibo/login");
        settleUntil(() -> top(profile) instanceof ProfileMainFragment);
        assertTrue(events.contains("update_login"));
        assertTrue(server.isSignedIn());
        assertEquals(app.getString(R.string.weibo_bind_success_msg), toast());
        // A back-stack count of 0 shows the collect page was popped, not merely covered.
        assertEquals(0, profile.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void weChatSignInExchangesTheCodeForATokenAndBinds() {
        // The controller is built by hand, not through AppHost, so the test can pause and resume
        // the profile around WXEntryActivity itself.
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("url", "/profile/index2")).setup();
        tap(profile.get(), "ui/" + enc("/profile/collect"));
        tap(profile.get(), "event/wechat/login");
        // This host has no WeChat app: the app says so; WeChat would answer through WXEntryActivity.
        assertEquals("请安装微信客户端", toast());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        // The code is made unique with nanoTime, so each run asks the server to exchange a fresh
        // code.
        resp.code = "code-" + System.nanoTime();
        resp.state = "0123456789abcdef0123456789abcdef";
        Bundle extras = new Bundle();
        // The response is packed into extras as WeChat would send them, so WXEntryActivity's
        // intent matches the response delivered to it.
        resp.toBundle(extras);
        // The profile is paused, as it would be when WXEntryActivity comes to the front.
        profile.pause();
        ActivityController<WXEntryActivity> wx = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent().putExtras(extras)).setup();
        wx.get().onResp(resp);
        // The code-for-token exchange and the binding are server round trips, so the test polls
        // until WXEntryActivity finishes.
        settleUntil(() -> wx.get().isFinishing());
        assertTrue(wx.get().isFinishing());
        assertTrue(events.contains("update_login"));
        assertEquals(app.getString(R.string.wechat_bind_success_msg), toast());
        // As Android finishes it: the profile resumes before WXEntryActivity is destroyed.
        wx.pause();
        profile.resume();
        wx.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // This event is checked only after the profile has resumed and the looper has idled.
        assertTrue(events.contains("wechat_login_succeed"));
        assertEquals(0, profile.get().getFragmentManager().getBackStackEntryCount());
        // The profile is destroyed here because it was never launched through the host, so
        // tearDown would not reach it.
        profile.pause().stop().destroy();
    }

    @Test
    public void introShowsTheSplashWithoutGoingOnToRoot() {
        ProfileActivity profile = openProfile();
        tap(profile, "event/intro");
        Activity splash = host.run(100);
        assertTrue(splash instanceof SplashActivity);
        // The default of true makes a missing extra fail; the splash must be told not to go on to
        // the root screen.
        assertFalse(splash.getIntent().getBooleanExtra("load_root", true));
        // After 2500 ms the splash has gone, and the same profile instance is on top: it was
        // neither recreated nor replaced by the root screen.
        assertSame(profile, host.run(2500));
    }

    @Test
    public void pagesRecreatedByTheSystemLoadTheirUrlsAgain() {
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("url", "/profile/index2")).setup();
        tap(profile.get(), "ui/" + enc("/profile/collect"));
        tap(profile.get(), "ui/" + enc("/profile/detail2"));
        // recreate() destroys and rebuilds the activity, so the collect and detail fragments come
        // back from saved state.
        profile.recreate();
        reflector(SystemBack.class, profile.get()).onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The restored collect page must have loaded its URL again.
        assertEquals(Config.BASE_URL + "/profile/collect", topWebView(profile.get()).getUrl());
        profile.pause().stop().destroy();
    }

    @Test
    public void avatarPickOfAPictureWithoutAFileSaysThePickFailed() {
        // ScreensTest.PathlessGallery is registered under the authority "gallery", so the content
        // URI below resolves to it.
        Robolectric.setupContentProvider(ScreensTest.PathlessGallery.class, "gallery");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        ProfileActivity profile = openProfile();
        tap(profile, "event/avatar/photo/1");
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
        // A picked image that cannot be read as a file ends in the pick-failed toast.
        assertEquals(app.getString(R.string.photo_pick_failed), toast());
    }
}
