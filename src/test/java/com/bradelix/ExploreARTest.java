/*
 * Robolectric tests of the SDK's AR screens. Each test starts from cleared singletons and files,
 * signs in against the local AR cloud server and sizes the preview and GL surfaces. It then drives
 * the app by feeding NV21 camera frames, drawing GL frames on the test thread, and advancing the
 * main looper in 40 ms steps with real sleeps so worker and network threads keep pace. Frames show
 * either grey checker pictures that the tests also store as local key images, or the server's
 * rendering of a named target. Assertions read the tracker's result map, player and screen states
 * through reflection, the files the SDK writes, and the intents Robolectric records.
 */
package com.bradelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import HSAR.HSARToolkit;
import HSAR.TrackableResult;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.bradelix.VideoPlayback.MEDIA_STATE;
import com.bradelix.arwidget.ARVideoPlayer;
import com.bradelix.arwidget.ARWidget;
import com.bradelix.camera.CameraHolder;
import com.bradelix.data.Property;
import com.bradelix.data.RecoData;
import com.bradelix.out.ARLoadingWidget;
import com.bradelix.out.BaseWidgetCreator.OnTrackableResultListener;
import com.bradelix.out.ExploreARFragment;
import com.bradelix.data.OauthModel;
import com.bradelix.out.ExploreARActivity;
import com.bradelix.out.MyVideoActivity;
import com.bradelix.out.OnARWidgetListener;
import com.bradelix.out.OnCloudRecognizeListener;
import com.bradelix.out.OnDistinguish;
import com.bradelix.out.OnRecognizeListener;
import com.bradelix.out.SnappPlugin;
import com.bradelix.out.reco.ARTargetManager;
import com.bradelix.out.reco.SyncInstance;
import com.bradelix.out.util.FilePath;
import com.bradelix.out.util.HttpSendFile;
import com.bradelix.pub.CustomActivity;
import com.bradelix.reco.AutoReco;
import com.bradelix.utils.FileUtils;
import com.cysavan.snappsdk.activity.CameraActivity;

import cn.com.obrafen.modernlady.R;

import standin.ArCloudServer;

import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** AR exploring through the snappsdk CameraActivity and ExploreARActivity (issue 8). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExploreARTest.DeviceYuvImage.class)
public class ExploreARTest {
    /** The phone's JPEG encoder for camera frames (Robolectric has none): NV21 to a JPEG. */
    @Implements(YuvImage.class)
    public static class DeviceYuvImage {
        /**
         * The YuvImage this shadow stands for; its NV21 bytes and size are read from it.
         */
        @RealObject YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) throws IOException {
            // NV21 layout: a full w*h Y plane, then one interleaved V,U pair for every 2 x 2 block
            // of pixels.
            byte[] yuv = real.getYuvData();
            int w = real.getWidth(), h = real.getHeight();
            BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
            for (int y = rect.top; y < rect.bottom; y++) {
                for (int x = rect.left; x < rect.right; x++) {
                    // Each chroma row serves two image rows and is w bytes long. For w=640, h=480
                    // and pixel (3,5): c = 307200 + 2*640 + 1*2 = 308482, with V at c and U at
                    // c+1.
                    int c = w * h + (y / 2) * w + (x / 2) * 2;
                    float l = yuv[y * w + x] & 0xff, v = (yuv[c] & 0xff) - 128, u = (yuv[c + 1] & 0xff) - 128;
                    // Full-range YUV to RGB: with l=100 and u=v=0, r=g=b=100; with v=+50, r=170
                    // and g=64.
                    int r = clamp(l + 1.402f * v), g = clamp(l - 0.344f * u - 0.714f * v), b = clamp(l + 1.772f * u);
                    // Pixels are placed relative to rect, so the JPEG is only the requested crop;
                    // rect is assumed to lie inside the image.
                    image.setRGB(x - rect.left, y - rect.top, (r << 16) | (g << 8) | b);
                }
            }
            // The quality argument is unused; ImageIO's JPEG writer uses its own default, and
            // write returns false only when no writer is found.
            return ImageIO.write(image, "jpg", stream);
        }

        static int clamp(float value) {
            // Rounds, then limits to 0..255: 300.4 gives 255 and -3.2 gives 0.
            return Math.max(0, Math.min(255, Math.round(value)));
        }
    }

    /**
     * A local target's JSON: one item whose only content is an ARVideoPlayer with data id v1 and a
     * source, and a single ARVideo subview; the tests place the video file at the temp path built
     * from that source and id.
     */
    static final String CONTENT = "{\"isLocal\":true,\"items\":[{\"contents\":[{\"type\":\"ARVideoPlayer\","
            + "\"data\":{\"id\":\"v1\",\"source\":\"cysavan\"},\"property\":{\"arState\":{\"scale\":1},"
            + "\"themeID\":\"default\",\"templateID\":\"0\",\"subviews\":[{\"type\":\"ARVideo\",\"textureNames\":[],"
            + "\"arState\":{\"scale\":1}}]}}]}]}";
    /**
     * Listener callbacks add strings such as "reco <url>" or "click <url>"; JUnit makes a new test
     * object per test, so the list starts empty.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Set by signIn, or directly by tests that start the server themselves.
     */
    ArCloudServer server;

    @Before
    public void host() {
        // The scan line animates forever: frames run only when the clock moves.
        ShadowChoreographer.setPaused(true);
        // The SDK's singletons and files outlive a test in the sandbox: each test starts a new phone.
        ReflectionHelpers.setStaticField(HSARToolkit.class, "sInstance", null);
        // Both singletons are cleared through their static fields, so no tracker state or camera
        // from an earlier test carries over.
        ReflectionHelpers.setStaticField(CameraHolder.class, "sInstance", null);
        // Removes the target keys, JSON, videos and themes that earlier tests wrote under the
        // SDK's folder.
        FileUtils.deleteAllFile(FilePath.oppoar);
        // The device plays any video: a minute long, 640 x 360.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Same video setup as ArHost.start: each new player's shadow reports 640 x 360.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 360);
        });
    }

    /** Starts CameraActivity and its preview surface, as the window would. */
    ExploreARFragment startCamera() {
        // Signing in first means the theme files exist when CameraActivity builds its fragment;
        // setup() runs create, start and resume.
        signIn();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The screen is taken as the first support fragment; the cast fails if it is not an
        // ExploreARFragment.
        ExploreARFragment fragment = (ExploreARFragment) activity.getSupportFragmentManager().getFragments().get(0);
        startSurfaces(fragment.getFrame());
        return fragment;
    }

    /** The window gives the camera preview and the GL view their surfaces. */
    static void startSurfaces(ViewGroup frame) {
        // The frame's child 0 must be the preview SurfaceView; 480 x 800 makes (240, 400), which
        // the tests tap, the centre.
        SurfaceView preview = (SurfaceView) frame.getChildAt(0);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        }
        // hsarRenderer must already exist when this runs; it is not checked for null here.
        HSARToolkit.instance().hsarRenderer.onSurfaceChanged(null, 480, 800);
    }

    /** The host app signs the SDK in (OAuth, theme files) before it opens the camera. */
    void signIn() {
        // Same port rule as ArHost.startServer: only the port of ar.base_url is used.
        server = ArCloudServer.start(URI.create(System.getProperty("ar.base_url", "http://127.0.0.1:8931")).getPort());
        SnappPlugin.getInstance().init(RuntimeEnvironment.getApplication());
        // Waits up to 100 steps of 50 ms (about 5 s) for the installed loading theme file, feeding
        // no camera frames; if it never appears, the test continues anyway.
        for (int i = 0; i < 100 && !new File(FilePath.oppoar_theme_ + "loading/loading.json").exists(); i++) {
            run(null, 50);
        }
    }

    /** A picture with some structure, grey. */
    static Mat picture(int seed) {
        // 150 rows by 200 columns, one 8-bit channel.
        Mat m = new Mat(150, 200, CvType.CV_8UC1);
        byte[] px = new byte[150 * 200];
        for (int y = 0; y < 150; y++) {
            for (int x = 0; x < 200; x++) {
                // A 25-pixel checker in three levels, 20, 120 and 220. At x=30, y=60, seed 0:
                // (1+2+0)%3 = 0, giving 20; a different seed shifts the levels.
                px[y * 200 + x] = (byte) (((x / 25 + y / 25 + seed) % 3) * 100 + 20);
            }
        }
        m.put(0, 0, px);
        return m;
    }

    /** The camera sees the picture: an NV21 frame of the preview size with its grey as Y. */
    static byte[] frameOf(Mat picture) {
        HSARToolkit toolkit = HSARToolkit.instance();
        int w = toolkit.frameWidth, h = toolkit.frameHeight;
        Mat grey = new Mat();
        // The picture is stretched to the tracker's frame size, whatever its aspect ratio.
        Imgproc.resize(picture, grey, new Size(w, h));
        byte[] frame = new byte[w * h * 3 / 2];
        // The w*h grey bytes fill the Y plane at the front of the frame.
        grey.get(0, 0, frame);
        // Chroma 128 means zero colour. For 640 x 480 the frame is 460800 bytes, of which the last
        // 153600 are 128.
        java.util.Arrays.fill(frame, w * h, frame.length, (byte) 128);
        return frame;
    }

    /** Feeds camera frames and draws GL frames (the GL thread's part) while the app works. */
    static void run(byte[] frame, long ms) {
        // Steps of 40 ms, rounded up: 2100 gives 53 steps. Each step feeds the frame if there is
        // one, draws a GL frame if the renderer exists, runs 40 ms of main-looper work and sleeps
        // 40 ms of real time.
        for (long t = 0; t < ms; t += 40) {
            if (frame != null) {
                shadowOf(CameraHolder.instance().open()).invokePreviewCallback(frame);
            }
            if (HSARToolkit.instance().hsarRenderer != null) {
                HSARToolkit.instance().hsarRenderer.onDrawFrame(null);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static void write(String path, String text) {
        // Parent folders are made first, since a test's setup may have deleted them; the path must
        // have a parent, or getParentFile gives null.
        new File(path).getParentFile().mkdirs();
        FileUtils.writeSDFile(path, text);
    }

    static void tap(android.view.View view, float x, float y) {
        // A down and an up 10 ms apart at the same point, then idle() runs whatever the tap posted
        // to the main thread.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's search finds nothing; only then does the tracker report the search's own picture. */
    static void noMatchThenItsPicture(Object screen) {
        // Reads the screen's private autoReco and waits up to 500 steps of 40 ms for its cloud
        // search to finish.
        AutoReco reco = ReflectionHelpers.getField(screen, "autoReco");
        for (int i = 0; i < 500 && reco.isCloudRecoing; i++) {
            run(null, 40);
        }
        // Runs the messages the finished search posted before the late result arrives, which keeps
        // the order under test.
        shadowOf(Looper.getMainLooper()).idle();
        // Delivered straight to the screen as the tracker's report of the search's own picture;
        // the screen must implement OnTrackableResultListener.
        TrackableResult late = new TrackableResult();
        late.targetID = "temp0.jpg";
        late.targetGroup = "local_temp";
        ((OnTrackableResultListener) screen).onARTrackableResult(late);
    }

    /** Feeds the frame until a widget on the tracked target plays its video (at most about 40 s). */
    static void untilTheVideoPlays(byte[] frame) {
        // Stops at the first ARVideoPlayer found in PLAYING. After 500 rounds it ends silently,
        // and the assertions that follow report the failure.
        for (int i = 0; i < 500; i++) {
            TrackableResult result = target();
            if (result != null) {
                for (Object widget : result.mARWidgetList) {
                    if (widget instanceof ARVideoPlayer
                            && ((ARVideoPlayer) widget).videoPlayerHelper.mCurrentState == MEDIA_STATE.PLAYING) {
                        return;
                    }
                }
            }
            run(frame, 40);
        }
    }

    static String last(List<String> list) {
        // Returns null for an empty list instead of throwing.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    static TrackableResult target() {
        // Returns the first result in the map's iteration order, or null when nothing is tracked;
        // with several targets, which one comes back depends on the map.
        for (TrackableResult r : HSARToolkit.instance().mState.mTrackableResultMap.values()) {
            return r;
        }
        return null;
    }

    @Test
    public void scanPlaysTheTargetsVideoOnIt() throws Exception {
        ExploreARFragment fragment = startCamera();
        OnDistinguish.getInstance().setOnRecognizeListener(new OnRecognizeListener() {
            public void onRecoSuccess(RecoData data) { events.add("reco " + data.getUrl()); }
            public void onRecoFail(int code) { events.add("fail " + code); }
        });
        OnDistinguish.getInstance().setOnARWidgetListener(new OnARWidgetListener() {
            public void findTarget(RecoData data) { }
            public void onClick(RecoData data) { events.add("click " + data.getUrl()); }
            public void lostTarget(RecoData data) { }
            public List<ARWidget> onARTrackableResult(TrackableResult result) { return null; }
        });
        // A target held locally: its key image in the public folder, loaded in the tracker, and its JSON.
        Mat picture = picture(0);
        // Target "7" held locally: its JSON, its key image (the picture itself) and a video file
        // whose bytes do not matter, at the path the widget builds from the data.
        write(FilePath.getPublicJsonFilePath("7"), CONTENT);
        Imgcodecs.imwrite(FilePath.getPublicKeyImageFilePath("7"), picture);
        String video = FilePath.oppoar_video_ + "temp/cysavan_v1.mp4";
        write(video, "mp4");
        // Loads the key images now in the public key folder into the tracker, so the picture can
        // be matched without the server.
        HSARToolkit.instance().mImageTracker.loadTargetsFromDir(FilePath.getPublicKeyPath(), 2);

        run(null, 2100); // the first 2 s after resume take no results
        // Three seconds of the same picture as camera frames, enough for tracking, widget loading
        // and playback to start.
        run(frameOf(picture), 3000);

        TrackableResult result = target();
        assertNotNull(result);
        assertEquals("7.jpg", result.targetID);
        // The video player is expected as the last widget of the result.
        ARWidget widget = result.mARWidgetList.get(result.mARWidgetList.size() - 1);
        assertTrue(widget instanceof ARVideoPlayer);
        ARVideoPlayer player = (ARVideoPlayer) widget;
        assertEquals(video, player.videoPlayerHelper.mMovieUrl);
        assertEquals(MEDIA_STATE.PLAYING, player.videoPlayerHelper.mCurrentState);
        assertEquals(ExploreARFragment.AR_STATE.VIDEOPLAYING, fragment.state);
        // On failure the message lists every event that arrived.
        assertTrue(events.toString(), events.contains("reco " + video));

        // A tap on the playing video goes to OnDistinguish; full screen opens MyVideoActivity with the video.
        run(null, 200);
        tap(fragment.getFrame(), 240, 400); // the first tap takes the background picture away
        // The second touch is only a down event; it is what reaches OnDistinguish's click
        // listener.
        fragment.getFrame().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 400, 0));
        assertTrue(events.toString(), events.contains("click " + video));
        fragment.fullScreen();
        // getNextStartedActivity reads the intent that fullScreen started from the fragment's
        // activity.
        Intent full = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(MyVideoActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(video, full.getStringExtra("url"));
    }

    @Test
    public void cloudRecognitionInstallsTheKeysAndPlaysTheVideo() {
        ExploreARFragment fragment = startCamera();
        OnDistinguish.getInstance().setOnCloudRecognizeListener(new OnCloudRecognizeListener() {
            public void onCloudRecoSuccess(RecoData data) { events.add("cloud " + data.getUrl()); }
            public void onCloudRecoFail(int code) { events.add("cloud fail " + code); }
        });
        HSARToolkit toolkit = HSARToolkit.instance();
        // The server draws target "video" at the tracker's frame size; nothing for it is on the
        // phone yet.
        byte[] frame = server.cameraFrame("video", toolkit.frameWidth, toolkit.frameHeight);
        run(frame, 2100);
        assertEquals(null, target()); // nothing known on the phone yet
        // Pressing the recognize button sends the frame to the cloud; the frames keep arriving
        // while the keys download.
        fragment.getFrame().findViewById(R.id.reco).performClick();
        untilTheVideoPlays(frame);

        // The server records each recognized target; its last one must be "video".
        assertEquals("video", last(server.recognized()));
        assertTrue(new File(FilePath.getPublicKeyFilePath("video")).exists());
        assertTrue(FileUtils.readSdcardFile(FilePath.getPublicJsonFilePath("video")).contains("ARVideoPlayer"));
        TrackableResult result = target();
        assertEquals("video.jpg", result.targetID);
        ARVideoPlayer player = (ARVideoPlayer) result.mARWidgetList.get(result.mARWidgetList.size() - 1);
        // For a cloud target, the player streams from the server's URL, not from a local file.
        String url = server.baseUrl() + "/video/file/standin_video.mp4";
        assertEquals(url, player.videoPlayerHelper.mMovieUrl);
        assertEquals(MEDIA_STATE.PLAYING, player.videoPlayerHelper.mCurrentState);
        assertTrue(events.toString(), events.contains("cloud " + url));
    }

    @Test
    public void myVideoOkOpensExploreARForTheImage() {
        signIn();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // palyVideo looks up the instance, then starts an activity whose intent is expected to
        // carry videoId "video".
        MyVideoActivity.palyVideo(host, "instance-video");
        run(null, 1000);
        Intent play = shadowOf(host).getNextStartedActivity();
        assertEquals("video", play.getStringExtra("videoId"));
        // Built from that intent; pressing OK must finish it and start ExploreARActivity.
        MyVideoActivity video = Robolectric.buildActivity(MyVideoActivity.class, play).setup().get();
        run(null, 500);
        video.findViewById(R.id.dialog_button_ok).performClick();
        Intent explore = shadowOf(video).getNextStartedActivity();
        assertTrue(video.isFinishing());
        assertEquals(ExploreARActivity.class.getName(), explore.getComponent().getClassName());

        ExploreARActivity ar = Robolectric.buildActivity(ExploreARActivity.class, explore).setup().get();
        // Private fields read through reflection: the image id and the background image URL the
        // activity took from the intent.
        assertEquals("video", ReflectionHelpers.getField(ar, "specifyId"));
        assertEquals(server.baseUrl() + "/target/video.jpg", ReflectionHelpers.getField(ar, "arBgImgUrl"));
        run(null, 1500); // the image's instance and key arrive (SyncInstance)
        assertTrue(new File(FilePath.getPublicKeyFilePath("video")).exists());
    }

    @Test
    public void syncInstanceInstallsTheImagesTarget() throws Exception {
        startCamera();
        // Asks for the instance of image "web"; after 2.1 s its JSON, its key image and an entry
        // in the target list must be on the phone.
        new SyncInstance(RuntimeEnvironment.getApplication()).loadInstanceByImageID("web");
        run(null, 2100);
        assertTrue(FileUtils.readSdcardFile(FilePath.getPublicJsonFilePath("web")).contains("instance-web"));
        assertTrue(new File(FilePath.getPublicKeyImageFilePath("web")).exists());
        assertTrue(FileUtils.readSdcardFile(FilePath.oppoar_ + "ARTargetList.json").contains("web"));
        // The installed keys are expected to be loaded into the tracker, since frames of "web"
        // alone produce the result.
        run(server.cameraFrame("web", HSARToolkit.instance().frameWidth, HSARToolkit.instance().frameHeight), 1000);
        assertEquals("web.jpg", target().targetID);
    }

    @Test
    public void customActivitySignsInThenOpensExploreAR() {
        // Clearing the stored model makes CustomActivity sign in afresh against the server.
        SnappPlugin.setOauthModel((OauthModel) null);
        server = ArCloudServer.start(URI.create(System.getProperty("ar.base_url", "http://127.0.0.1:8931")).getPort());
        CustomActivity custom = Robolectric.buildActivity(CustomActivity.class).setup().get();
        run(null, 1500);
        OauthModel model = SnappPlugin.getOauthModel();
        assertEquals(server.baseUrl() + "/reco", model.getApis().getRecognizeUrl());
        assertTrue(new File(FilePath.oppoar_theme_ + "loading/loading.json").exists()); // asset themes
        // Theme files come from two sources: the app's assets and a template downloaded after
        // sign-in.
        assertTrue(new File(FilePath.oppoar_theme_ + "0/1").isDirectory()); // downloaded theme template
        assertEquals(ExploreARActivity.class.getName(), shadowOf(custom).getNextStartedActivity().getComponent().getClassName());

        // With the server away, the next start signs in from the cached answer (younger than 50 min).
        server.stop();
        SnappPlugin.setOauthModel((OauthModel) null);
        SnappPlugin.getInstance().init(custom);
        run(null, 1000);
        // The token after the second start equals the first one, so it came from the cached
        // answer.
        assertEquals(model.getToken(), SnappPlugin.getOauthModel().getToken());
    }

    @Test
    public void exploreARTouchRecognizesTheFrameAndInstallsItsKeys() {
        signIn();
        ExploreARActivity ar = Robolectric.buildActivity(ExploreARActivity.class).setup().get();
        // The content view's first child is the frame that holds the preview and GL views.
        ViewGroup content = ar.findViewById(android.R.id.content);
        startSurfaces((ViewGroup) content.getChildAt(0));
        byte[] frame = server.cameraFrame("video", HSARToolkit.instance().frameWidth, HSARToolkit.instance().frameHeight);
        run(frame, 2100);
        tap(content, 240, 400); // the first tap takes the background picture away
        // A down event alone starts the recognition of the current frame.
        ar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 400, 0));
        untilTheVideoPlays(frame);

        assertEquals("video", last(server.recognized()));
        assertTrue(new File(FilePath.getPublicKeyFilePath("video")).exists());
        TrackableResult result = target();
        assertEquals("video.jpg", result.targetID);
        ARVideoPlayer player = (ARVideoPlayer) result.mARWidgetList.get(result.mARWidgetList.size() - 1);
        assertEquals(MEDIA_STATE.PLAYING, player.videoPlayerHelper.mCurrentState);
    }

    @Test
    public void aRecreatedExploreARKeepsItsOneFragment() {
        signIn();
        ActivityController<ExploreARActivity> first = Robolectric.buildActivity(ExploreARActivity.class).setup();
        Bundle saved = new Bundle();
        // State is saved before the first activity is destroyed; the fragment manager restores its
        // fragment from the bundle, so the new activity must not add a second one.
        first.saveInstanceState(saved);
        first.pause().stop().destroy();
        ExploreARActivity ar = Robolectric.buildActivity(ExploreARActivity.class).setup(saved).get();
        assertEquals(1, ar.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void exploreARTouchAfterANoMatchStillInstallsTheKeys() {
        signIn();
        ExploreARActivity ar = Robolectric.buildActivity(ExploreARActivity.class).setup().get();
        ViewGroup content = ar.findViewById(android.R.id.content);
        startSurfaces((ViewGroup) content.getChildAt(0));
        HSARToolkit toolkit = HSARToolkit.instance();
        // A seeded random Y plane gives the same busy scene on every run; the chroma plane is set
        // to 128 below.
        byte[] nothing = new byte[toolkit.frameWidth * toolkit.frameHeight * 3 / 2];
        new java.util.Random(1).nextBytes(nothing); // a busy scene that is no target
        java.util.Arrays.fill(nothing, toolkit.frameWidth * toolkit.frameHeight, nothing.length, (byte) 128);
        run(nothing, 2100);
        // Waits, for at most 500 rounds, until the tracker counts at least 150 features; the tap
        // that follows is then expected to start a search.
        for (int i = 0; i < 500 && toolkit.mState.mFeatures.featureCount < 150; i++) {
            run(nothing, 40);
        }
        tap(content, 240, 400); // the first tap takes the background picture away
        ar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 400, 0));
        assertEquals(ExploreARActivity.AR_STATE.SEARCHING, ReflectionHelpers.getField(ar, "state"));
        noMatchThenItsPicture(ar);
        run(nothing, 1200); // a second later it explores again
        assertEquals(ExploreARActivity.AR_STATE.EXPLORE, ReflectionHelpers.getField(ar, "state"));

        byte[] frame = server.cameraFrame("video", toolkit.frameWidth, toolkit.frameHeight);
        run(frame, 500);
        ar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 400, 0));
        // Until the search has ended, so that its answer does not reach the screen in the next test.
        AutoReco reco = ReflectionHelpers.getField(ar, "autoReco");
        // Waits up to 500 rounds for both conditions: the search has ended and the "video" key
        // file exists.
        for (int i = 0; i < 500 && (reco.isCloudRecoing || !new File(FilePath.getPublicKeyFilePath("video")).exists()); i++) {
            run(frame, 40);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("video", last(server.recognized()));
        assertTrue(new File(FilePath.getPublicKeyFilePath("video")).exists());
    }

    @Test
    public void snappPluginKeepsItsDeviceIdAndAsksAStaleSignInOnce() {
        // The private uuidFile path; deleting the file makes the first sign-in make and store a
        // new device id.
        String idFile = ReflectionHelpers.getField(SnappPlugin.getInstance(), "uuidFile");
        new File(idFile).getParentFile().mkdirs();
        new File(idFile).delete();
        SnappPlugin.deviceInfo = null;
        signIn();
        String first = SnappPlugin.deviceInfo;
        // The next launch reads the stored id; the server is away and the cached sign-in is old.
        SnappPlugin.deviceInfo = null;
        server.stop();
        // An old timestamp under "lastOAuth" makes the cached sign-in stale, so init asks the
        // server, which is now stopped.
        SnappPlugin.getInstance().sharedPreferencesUtil.saveString("lastOAuth", "0");
        // Clearing the log means only this init's requests are counted.
        ShadowLog.clear();
        SnappPlugin.getInstance().init(RuntimeEnvironment.getApplication());
        run(null, 1500);
        assertEquals(first, SnappPlugin.deviceInfo);
        assertEquals(2, ShadowLog.getLogsForTag("CysavanApi").size()); // the request and one retry
    }

    @Test
    public void cloudDownloadsThatFailReportOnlyTheFailure() throws Exception {
        signIn();
        List<String> got = new ArrayList<>();
        // Port 1 on the loopback address has no listener, so this download fails; the second posts
        // to the server's keys path with "files" set to "none". The assertion follows with no run,
        // so both failures are expected before the calls return.
        HttpSendFile.sendAndGetData("http://127.0.0.1:1/reco", "", "t.zip", FilePath.oppoar_theme, new JSONObject(),
                new HttpSendFile.DownloadSuccessCallback() {
                    public void onSuccess(long time) { got.add("success"); }
                    public void onFail(long time) { got.add("fail"); }
                });
        HttpSendFile.sendAndGetTargetData(server.baseUrl() + "/keys", null, "k.zip", new JSONObject().put("files", "none"),
                new HttpSendFile.HttpSuccessCallback() {
                    public void onSuccess(String response) { got.add("success"); }
                    public void onFail(String response) { got.add("fail"); }
                });
        assertEquals("[fail, fail]", got.toString());
    }

    @Test
    public void targetListWithARecordLackingItsIdStillTakesTargets() {
        // A target list whose only record has an imagePath but no id.
        write(FilePath.oppoar_ + "ARTargetList.json", "[{\"imagePath\":\"x.jpg\"}]");
        // Clearing the holder makes instance() build a new manager while this file is in place.
        ReflectionHelpers.setStaticField(ARTargetManager.class, "sHolder", null);
        ARTargetManager.instance().addTarget("web", 2);
        ARTargetManager.instance().removeTarget("web");
        // Adding then removing "web" must leave the record without an id exactly as it was.
        assertEquals("[{\"imagePath\":\"x.jpg\"}]", FileUtils.readSdcardFile(FilePath.oppoar_ + "ARTargetList.json"));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void loadingTasksLetGoOfTheFrameLockWhenTheWidgetIsGone() throws Exception {
        // A widget built with no arguments.
        ARLoadingWidget widget = new ARLoadingWidget(); // destroyed: its player is gone
        String name = ARLoadingWidget.class.getName();
        // Nested classes are reached by their binary names with "$"; their constructors take the
        // outer instance first.
        Class loadThread = Class.forName(name + "$LoadVideoThread"), download = Class.forName(name + "$DownloadCallback");
        Object loader = ReflectionHelpers.callConstructor(loadThread, ClassParameter.from(ARLoadingWidget.class, widget),
                ClassParameter.from(String.class, "cysavan"), ClassParameter.from(String.class, "v1"), ClassParameter.from(Property.class, null));
        Object downloaded = ReflectionHelpers.callConstructor(download, ClassParameter.from(ARLoadingWidget.class, widget),
                ClassParameter.from(String.class, "t.zip"), ClassParameter.from(String.class, "t"),
                ClassParameter.from(Property.class, null), ClassParameter.from(String.class, "v.mp4"));
        Runnable[] tasks = {
                (Runnable) ReflectionHelpers.callConstructor(Class.forName(name + "$SetupVideoTextureTask"),
                        ClassParameter.from(loadThread, loader), ClassParameter.from(String.class, "v.mp4")),
                (Runnable) ReflectionHelpers.callConstructor(Class.forName(name + "$SetupDownloadedVideoTextureTask"),
                        ClassParameter.from(download, downloaded), ClassParameter.from(String.class, "v.mp4"))};
        for (Runnable task : tasks) {
            // Each task runs to the end on its own thread, as on the GL thread, and a
            // RuntimeException is swallowed there.
            Thread gl = new Thread(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    // the task fails; the lock must not stay taken
                }
            });
            gl.start();
            gl.join();
            // A lock still held by the finished thread would make tryLock fail on the test thread;
            // unlock returns it.
            assertTrue(HSARToolkit.instance().frameLock.tryLock());
            HSARToolkit.instance().frameLock.unlock();
        }
    }

    @Test
    public void myVideoWithoutContentsOrVideoWidthAndItsTimerEndsOnBack() {
        signIn();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // An instance whose details carry no contents (the keepalive answer: retCode 0 only).
        SnappPlugin.getOauthModel().getApis().setInstanceDetails(server.baseUrl() + "/auth/keepalive");
        MyVideoActivity.palyVideo(host, "instance-video");
        run(null, 1000);
        // With no contents, no activity is started.
        assertNull(shadowOf(host).getNextStartedActivity());

        MyVideoActivity video = Robolectric.buildActivity(MyVideoActivity.class,
                new Intent().putExtra("url", server.baseUrl() + "/video/file/standin_video.mp4")).setup().get();
        // A prepared player reporting video width 0 goes straight to the VideoView's prepared
        // listener.
        MediaPlayer audio = new MediaPlayer(); // prepared, with no video width
        ReflectionHelpers.setField(shadowOf(audio), "videoWidth", 0);
        shadowOf((VideoView) video.findViewById(R.id.my_video)).getOnPreparedListener().onPrepared(audio);
        video.onBackPressed(); // not playing
        // Back, while not playing, must leave the timer field null.
        assertNull(ReflectionHelpers.getField(video, "mTimer"));
    }

    @Test
    public void demoVideoPausedByTheUserStaysPausedInTheBackground() throws Exception {
        ActivityController<com.bradelix.out.demo.MyVideoActivity> controller = Robolectric.buildActivity(
                com.bradelix.out.demo.MyVideoActivity.class, new Intent().putExtra("url", "http://127.0.0.1/v.mp4")).setup();
        com.bradelix.out.demo.MyVideoActivity video = controller.get();
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("v.mp4");
        player.prepare();
        player.start();
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", 0); // an unsized stream
        // The prepared listener receives a playing player whose width is 0.
        shadowOf((VideoView) video.findViewById(R.id.my_video)).getOnPreparedListener().onPrepared(player);
        video.findViewById(R.id.default_video).performClick(); // the user pauses
        controller.pause(); // home key
        // After the pause button and onPause, the player must not resume on its own.
        assertFalse(player.isPlaying());
        controller.resume();
        video.onBackPressed();
        assertNull(ReflectionHelpers.getField(video, "mTimer"));
    }

    @Test
    public void scanTakesTargetsAgainAfterABrokenOneAndKeepsALoadFoundRightAfterAReset() {
        ExploreARFragment fragment = startCamera();
        Mat picture = picture(0);
        // Removing the isLocal flag makes this JSON the broken case; the scan must return to
        // EXPLORE.
        write(FilePath.getPublicJsonFilePath("7"), CONTENT.replace("\"isLocal\":true,", "")); // broken
        Imgcodecs.imwrite(FilePath.getPublicKeyImageFilePath("7"), picture);
        write(FilePath.oppoar_video_ + "temp/cysavan_v1.mp4", "mp4");
        HSARToolkit.instance().mImageTracker.loadTargetsFromDir(FilePath.getPublicKeyPath(), 2);
        run(null, 2100);
        // 400 ms of the picture, then 1.2 s without frames for the screen to give up on the broken
        // target.
        run(frameOf(picture), 400);
        run(null, 1200);
        assertEquals(ExploreARFragment.AR_STATE.EXPLORE, fragment.state);

        // A cloud search finds nothing, and the tracker reports the search's own picture only after that.
        fragment.getFrame().findViewById(R.id.reco).performClick();
        noMatchThenItsPicture(fragment);
        run(null, 1200);
        assertEquals(ExploreARFragment.AR_STATE.EXPLORE, fragment.state);

        // A target whose item has no contents (after a reset that forgets the tracked targets).
        write(FilePath.getPublicJsonFilePath("7"), "{\"isLocal\":true,\"items\":[{\"contents\":[]}]}");
        // Reported end of loading acts as a reset that forgets the tracked targets, so the same
        // picture is found again, this time with empty contents.
        fragment.onLoadingPackagesEnd();
        run(null, 1100);
        run(frameOf(picture), 400);
        run(null, 1200);
        assertEquals(ExploreARFragment.AR_STATE.EXPLORE, fragment.state);

        // A cloud recognition ends (its packages loaded: a reset) and the target is found at once.
        write(FilePath.getPublicJsonFilePath("7"), CONTENT);
        // A successful cloud recognition followed by its loading end: another reset, after which
        // the target is found within the next 80 ms of frames.
        fragment.onRecoSuccess(true);
        fragment.onLoadingPackagesEnd();
        run(frameOf(picture), 80);
        run(null, 1000); // the reset's second is over; the video waits 30 frames
        // One second after the reset the target is still LOADING, since the video waits 30 frames.
        assertEquals(ExploreARFragment.AR_STATE.LOADING, fragment.state);
        // The new keys found the target before the end of their loading was reported.
        fragment.onLoadingPackagesEnd();
        // A second report of the end of loading must not drop the load already found; more frames
        // bring the video to PLAYING.
        run(frameOf(picture), 600);
        assertEquals(ExploreARFragment.AR_STATE.VIDEOPLAYING, fragment.state);
    }

    @Test
    public void exploreARScansAgainAfterABrokenLoadingJsonAndKeepsALoadFoundRightAfterAReset() {
        signIn();
        // "{" is not valid JSON, so the loading theme cannot be read when the activity starts.
        write(FilePath.oppoar_theme_ + "loading/loading.json", "{");
        ExploreARActivity ar = Robolectric.buildActivity(ExploreARActivity.class).setup().get();
        startSurfaces((ViewGroup) ((ViewGroup) ar.findViewById(android.R.id.content)).getChildAt(0));
        Mat picture = picture(0);
        write(FilePath.getPublicJsonFilePath("7"), CONTENT);
        Imgcodecs.imwrite(FilePath.getPublicKeyImageFilePath("7"), picture);
        HSARToolkit.instance().mImageTracker.loadTargetsFromDir(FilePath.getPublicKeyPath(), 2);
        run(null, 2100);
        run(frameOf(picture), 400);
        run(null, 1200);
        assertEquals(ExploreARActivity.AR_STATE.EXPLORE, ReflectionHelpers.getField(ar, "state"));

        // A cloud recognition ends (a reset) and the target is found at once.
        write(FilePath.oppoar_theme_ + "loading/loading.json", "{\"type\":\"ARLoadingWidget\",\"property\":{\"arState\":{\"scale\":1},\"subviews\":[]}}");
        write(FilePath.oppoar_video_ + "temp/cysavan_v1.mp4", "mp4");
        // onRecoSuccess alone acts as the reset here; the found target must keep LOADING, not fall
        // back to EXPLORE.
        ar.onRecoSuccess(true);
        run(frameOf(picture), 80);
        run(null, 1000); // the reset's second is over; the video waits 30 frames
        assertEquals(ExploreARActivity.AR_STATE.LOADING, ReflectionHelpers.getField(ar, "state"));
    }

    @Test
    public void myVideoPausedByTheUserStaysPausedInTheBackground() throws Exception {
        ActivityController<MyVideoActivity> controller = Robolectric.buildActivity(MyVideoActivity.class,
                new Intent().putExtra("url", "http://127.0.0.1/v.mp4")).setup();
        MyVideoActivity video = controller.get();
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("v.mp4");
        player.prepare();
        player.start();
        // The VideoView's prepared listener gets a player that is already playing.
        shadowOf((VideoView) video.findViewById(R.id.my_video)).getOnPreparedListener().onPrepared(player);
        video.findViewById(R.id.default_video).performClick(); // the user pauses
        controller.pause(); // home key
        // After the user's pause and onPause, the player must still be paused.
        assertFalse(player.isPlaying());
        video.onBackPressed();
    }
}
