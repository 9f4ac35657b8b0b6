/*
 * Drives the AR scanner host and the SDK sample activities under Robolectric against a local AR
 * cloud server, checking cloud recognition, result caching, package download, widget creation and
 * removal, page and video launches, sign-in, fragment recreation, camera focus and crash handling.
 * Each test gets a fresh server with frames paused. Most tests then open an activity through
 * start, feed target frames through ArHost and press the recognition button through recognize.
 * Results are read back from the HSARToolkit singleton's tracking map, from cached JSON and key
 * files under FilePath, and from intents the shadow activity records. tearDown clears the
 * singleton's widgets and winds down whichever controller was stored, so state does not carry into
 * the next test.
 */
package com.bradelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import HSAR.HSARToolkit;
import HSAR.TrackableResult;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.bradelix.arwidget.ARWidget;
import com.bradelix.camera.CameraHolder;
import com.bradelix.camera.CameraPreviewHandler;
import com.bradelix.data.CloudRecoResult;
import com.bradelix.data.OauthModel;
import com.bradelix.data.RecoData;
import com.bradelix.media.MediaEngine;
import com.bradelix.net.CysavanApi;
import com.bradelix.out.OnDistinguish;
import com.bradelix.out.OnRecognizeListener;
import com.bradelix.out.SnappPlugin;
import com.bradelix.out.demo.MyVideoActivity;
import com.bradelix.out.demo.SplashActivity;
import com.bradelix.out.demo.TestFragmentDemo;
import com.bradelix.out.demo.WebViewActivity;
import com.bradelix.texture.RecoARFragment;
import com.bradelix.utils.FilePath;
import com.bradelix.utils.FileUtils;
import com.bradelix.utils.HttpSendFile;
import com.cylavo.youjia.CameraActivity;
import com.cylavo.youjia.widget.ARTextWidget;
import com.cylavo.youjia.widget.ARVideoToFullScreenWidget;
import com.cylavo.youjia.widget.ARVideoWidget;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.ArCloudServer;

/** The AR jobs of the youjia host and the SDK sample against the AR cloud server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowYuvImage.class)
public class RecoScanTest {
    /**
     * Set fresh before every test. Tests compare URLs against its baseUrl, read its list of
     * recognized targets, and stop it to force network failures.
     */
    private ArCloudServer server;
    /**
     * Stays null in tests that neither call start nor assign it, and then tearDown does nothing.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        server = ArHost.startServer();
        ArHost.pauseFrames();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            HSARToolkit.instance().mState.removeAllWidgets(); // the toolkit is a singleton: this run's widgets go
            // Surfaces are hidden before the lifecycle is wound down, the reverse of start, which
            // shows them right after setup.
            ArHost.hideSurfaces(controller.get());
            controller.pause().stop().destroy();
        }
    }

    private Activity start(Class<? extends Activity> cls) {
        // setup runs create, start and resume. The controller is kept so tearDown can destroy the
        // activity.
        controller = Robolectric.buildActivity(cls).setup();
        ArHost.showSurfaces(controller.get());
        ArHost.settle(1200); // RecoARFragment goes from RESUME to EXPLORE after a second
        return controller.get();
    }

    /** Shows the target, presses the cloud recognition button and waits for its package. */
    private void recognize(Activity activity, int button, String target) {
        // The target frame is fed before the click, so the press has the target in view.
        ArHost.frame(target);
        activity.findViewById(button).performClick();
        // Polls up to 60 times, 100 ms apart, about 6 s, until the target's key image file exists.
        // If it never appears, the loop just ends and the caller's assertions fail instead.
        for (int i = 0; i < 60 && !new File(FilePath.getPublicKeyImageFilePath(target)).exists(); i++) {
            ArHost.settle(100);
        }
        // A further 300 ms lets work queued after the key image file lands run before the caller
        // checks results.
        ArHost.settle(300);
    }

    private static TrackableResult tracked(String target) {
        // The map is keyed by target name plus ".jpg". It gives null once the target is no longer
        // tracked.
        return HSARToolkit.instance().mState.mTrackableResultMap.get(target + ".jpg");
    }

    @Test
    public void cloudRecognitionCachesTheResultAndLoadsThePackage() {
        Activity activity = start(CameraActivity.class);
        recognize(activity, com.cylavo.youjia.R.id.reco, "video");

        // Only the last recognized entry is checked, so earlier requests to the same server do not
        // matter.
        assertEquals("video", server.recognized().get(server.recognized().size() - 1));
        // The cached answer is parsed with fastjson. Its first instance must carry material id
        // "video" and effect type 1.
        CloudRecoResult cached = JSON.parseObject(FileUtils.readSdcardFile(FilePath.getPublicJsonFilePath("video")), CloudRecoResult.class);
        assertEquals("video", cached.getInstances().get(0).getMaterial().getId());
        assertEquals(1, cached.getInstances().get(0).getEffect_type());
        assertTrue(new File(FilePath.getPublicKeyFilePath("video")).exists());
        // the video resource's URL, resolved through GetVedioUrl, is loaded into the player
        assertEquals(server.baseUrl() + "/video/file/standin_video.mp4", MediaEngine.instance().getVideoPlayer().mMovieUrl);
        // the downloaded target is tracked, with the widget of effect type 1
        ArHost.frame("video");
        assertTrue(tracked("video").mARWidgetList.get(0) instanceof ARVideoWidget);
    }

    @Test
    public void aFrameOfALoadedTargetCreatesItsWidgetsUntilItLeaves() {
        Activity activity = start(CameraActivity.class);
        recognize(activity, com.cylavo.youjia.R.id.reco, "text");

        ArHost.frame("text");
        ARWidget widget = tracked("text").mARWidgetList.get(0);
        assertTrue(widget instanceof ARTextWidget);
        assertTrue(widget.isbIsCreated());
        assertEquals("text", widget.getCloudRecoResult().getInstances().get(0).getMaterial().getId());
        // Two draws are made before the matrix is checked. An all-zero matrix would mean no pose
        // was applied.
        ArHost.draw();
        ArHost.draw();
        assertTrue(widget.mModelViewMatrix[15] != 0); // rendered on the target's pose

        // A null frame shows no target.
        ArHost.frame(null);
        assertTrue(widget.isDeletable()); // onDisappear: the text widget is dropped
        // The removed target leaves no entry in the tracking map.
        assertEquals(null, tracked("text"));
    }

    @Test
    public void theWebWidgetOpensItsPage() {
        Activity activity = start(CameraActivity.class);
        recognize(activity, com.cylavo.youjia.R.id.reco, "web");
        ArHost.frame("web");

        // The shadow records the intent without launching it. The page activity is then built from
        // that intent by hand to check the URL its WebView loaded.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/page/web", next.getStringExtra("url"));
        Activity page = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        // The WebView id is resolved by its resource name in the page's own package.
        WebView web = page.findViewById(page.getResources().getIdentifier("webview", "id", page.getPackageName()));
        assertEquals(server.baseUrl() + "/page/web", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theSampleSignsInThenOpensItsScanner() {
        // Cleared so the wait below ends only once sign-in stores a new model.
        SnappPlugin.setOauthModel((OauthModel) null);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Up to 50 polls 100 ms apart, about 5 s, for the sample's sign-in to finish.
        for (int i = 0; i < 50 && SnappPlugin.getOauthModel() == null; i++) {
            ArHost.settle(100);
        }
        OauthModel model = SnappPlugin.getOauthModel();
        assertNotNull(model);
        assertEquals(model.getToken(), CysavanApi.TOKEN);
        assertEquals(server.baseUrl() + "/reco", model.getApis().getRecognizeUrl());
        // Another 1500 ms passes before the splash's next started activity is checked.
        ArHost.settle(1500);
        assertEquals(TestFragmentDemo.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new File(FilePath.oppoar_theme_ + "0/1/frame.png").exists()); // theme templates downloaded
    }

    @Test
    public void touchingTheFullScreenWidgetPlaysItsVideo() {
        FragmentActivity activity = (FragmentActivity) start(CameraActivity.class);
        recognize(activity, com.cylavo.youjia.R.id.reco, "full_screen");
        ArHost.frame("full_screen");
        assertTrue(tracked("full_screen").mARWidgetList.get(0) instanceof ARVideoToFullScreenWidget);
        ArHost.draw();
        ArHost.draw();

        // the overlay hands its touches to the fragment
        RecoARFragment fragment = (RecoARFragment) activity.getSupportFragmentManager().findFragmentById(com.cylavo.youjia.R.id.contain);
        // The down event uses the same down and event time, at the screen centre, with meta state
        // 0.
        long now = SystemClock.uptimeMillis();
        fragment.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, ArHost.SCREEN_W / 2f, ArHost.SCREEN_H / 2f, 0));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyVideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/video/file/standin_full_screen.mp4", next.getStringExtra("url"));
    }

    @Test
    public void aRecreatedScannerKeepsItsOneFragment() {
        // The first activity's state is saved, and then the activity is destroyed. A second one is
        // built from that bundle, and exactly one fragment means restoring did not add a duplicate
        // next to the restored one.
        ActivityController<CameraActivity> first = Robolectric.buildActivity(CameraActivity.class).setup();
        Bundle saved = new Bundle();
        first.saveInstanceState(saved);
        first.pause().stop().destroy();
        controller = Robolectric.buildActivity(CameraActivity.class).setup(saved);
        assertEquals(1, ((FragmentActivity) controller.get()).getSupportFragmentManager().getFragments().size());
    }

    /** Waits up to 4 s for the focus loop (every 3 s) to ask the camera for a focus pass. */
    private static boolean focusRequested(Camera camera) {
        // 40 polls 100 ms apart, 4 s in all, cover one 3 s focus interval with room to spare.
        for (int i = 0; i < 40 && !shadowOf(camera).hasRequestedAutoFocus(); i++) {
            ArHost.settle(100);
        }
        return shadowOf(camera).hasRequestedAutoFocus();
    }

    @Test
    public void theCameraFocusesAgainOnceItsThreadsRestart() {
        start(CameraActivity.class);
        // The camera is taken from CameraHolder so its shadow is the one the focus requests are
        // recorded on.
        Camera camera = CameraHolder.instance().open();
        CameraPreviewHandler handler = HSARToolkit.instance().cameraPreviewHandler;
        ArHost.frame(null);
        assertTrue(focusRequested(camera));

        handler.stopThreads(); // as the preview surface going away does first
        shadowOf(camera).invokeAutoFocusCallback(true, camera); // the focus pass ends after it
        ArHost.frame(null); // and a frame still arrives
        handler.startThreads(); // as the fragment's resume does
        // This check passes only if restarting the threads brings the focus loop back after a
        // callback and a frame arrived while they were stopped.
        assertTrue(focusRequested(camera));
    }

    @Test
    public void aTargetFoundLocallyShowsItsOwnInstanceAndCountsAsSuccess() {
        FragmentActivity activity = (FragmentActivity) start(CameraActivity.class);
        // Wall-clock time at resume is used further down to wait out the rest of the 15 s after
        // resuming.
        long resumed = System.currentTimeMillis();
        List<Integer> failures = new ArrayList<>();
        // Only failure codes are recorded. The test ends by expecting none.
        OnDistinguish.getInstance().setOnRecognizeListener(new OnRecognizeListener() {
            public void onRecoSuccess(RecoData data) {
            }

            public void onRecoFail(int errorCode) {
                failures.add(errorCode);
            }
        });
        recognize(activity, com.cylavo.youjia.R.id.reco, "video");
        ArHost.settle(1000); // the button takes a new press after a second
        recognize(activity, com.cylavo.youjia.R.id.reco, "text");
        ArHost.frame("text");
        ArHost.frame(null); // the text widget leaves: RESUME, a second later EXPLORE
        ArHost.settle(1200);

        // a cloud answer with both instances was cached under each id; video's copy is gone since
        CloudRecoResult both = JSON.parseObject(FileUtils.readSdcardFile(FilePath.getPublicJsonFilePath("video")), CloudRecoResult.class);
        // Text's instances are appended to video's list and written back as text's cache. Text's
        // file then holds video's instance first and its own second.
        both.getInstances().addAll(JSON.parseObject(FileUtils.readSdcardFile(FilePath.getPublicJsonFilePath("text")), CloudRecoResult.class).getInstances());
        FileUtils.writeSdcardFile(FilePath.getPublicJsonFilePath("text"), JSON.toJSONString(both));
        new File(FilePath.getPublicJsonFilePath("video")).delete();

        ArHost.frame("video"); // found, with nothing cached for it
        ArHost.frame("text");
        // The text widget is read only after both frames, the video one with no cache entry.
        ARWidget widget = tracked("text").mARWidgetList.get(0);
        assertTrue(widget instanceof ARTextWidget);
        // The first instance must still be text's own, although the merged file lists video's
        // first.
        assertEquals("text", widget.getCloudRecoResult().getInstances().get(0).getMaterial().getId());
        // The remainder of 15 s since resume is computed from the wall clock, so time spent
        // earlier in the test counts toward it.
        ArHost.settle(15000 - (System.currentTimeMillis() - resumed)); // the 15 s check after resuming
        assertEquals(new ArrayList<Integer>(), failures);
    }

    @Test
    public void withTheCloudServerAwayTheScanEndsAsAFailure() {
        FragmentActivity activity = (FragmentActivity) start(CameraActivity.class);
        RecoARFragment fragment = (RecoARFragment) activity.getSupportFragmentManager().findFragmentById(com.cylavo.youjia.R.id.contain);
        // The target is in view before the server stops, so the press reaches the network and
        // fails there.
        ArHost.frame("video");
        server.stop();
        activity.findViewById(com.cylavo.youjia.R.id.reco).performClick();
        // 2000 ms covers the failure, the RESUME state and the one-second step back to EXPLORE.
        ArHost.settle(2000);
        assertEquals(RecoARFragment.AR_STATE.EXPLORE, fragment.state); // RESUME, then scanning again
    }

    @Test
    public void aPackageRequestThatCannotConnectIsOnlyAFailure() {
        // The server is stopped before the call, so the connection cannot be made.
        server.stop();
        List<String> outcomes = new ArrayList<>();
        HttpSendFile.sendAndGetData(server.baseUrl() + "/reco", "", "oppoar.zip", FilePath.oppoar_reco, new JSONObject(),
                new HttpSendFile.DownloadSuccessCallback() {
                    public void onSuccess(long time) {
                        outcomes.add("success");
                    }

                    public void onFail(long time) {
                        outcomes.add("fail");
                    }
                });
        // The assertion follows the call without waiting. onFail must have run by the time
        // sendAndGetData returns, exactly once and with no onSuccess.
        assertEquals(List.of("fail"), outcomes);
    }

    @Test
    public void theCrashHandlerHandsACrashOnToTheDefaultOne() throws InterruptedException {
        // Kept so the process-wide default can be put back afterwards.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handed = new ArrayList<>();
        // The recorder becomes the default before the activity starts, so a handler installed
        // during start is expected to pass the crash on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handed.add(ex));
        start(CameraActivity.class);
        RuntimeException crash = new RuntimeException("crash");
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        // The uncaught handler runs on the dying thread before it ends, so join guarantees the
        // recorder has been called.
        thread.join();
        // Restored before the assertion so a failure does not leave the recorder as the default
        // for later tests.
        Thread.setDefaultUncaughtExceptionHandler(before);
        // Exactly one throwable is expected, the same instance that was thrown.
        assertEquals(List.of(crash), handed);
    }
}
