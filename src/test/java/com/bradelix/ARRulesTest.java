/*
 * Checks the AR library's rules in isolation under Robolectric: keyframe interpolation, zip
 * unpacking, GL buffer building, the video player's state changes, touch hit areas, and how State
 * maps tracker results to widgets through a creator. No GL thread runs. Tests replace the
 * toolkit's shared GLSurfaceView with one whose queueEvent drops the work or stores it for runGl,
 * which runs it on the test thread. Media is faked through ShadowMediaPlayer: each URL is
 * registered with a duration before loading, and idling the main looper moves playback on.
 * HSARToolkit and MediaEngine are shared instances and HSARRenderer's fields are static, so each
 * test sets what it needs first.
 */
package com.bradelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.bradelix.VideoPlayback.MEDIA_STATE;
import com.bradelix.VideoPlayback.MEDIA_TYPE;
import com.bradelix.VideoPlayback.OnVideoPlayerHelperListener;
import com.bradelix.VideoPlayback.VideoPlayerHelper;
import com.bradelix.aranimation.ARAnimation;
import com.bradelix.aranimation.ARState;
import com.bradelix.arview.ARButton;
import com.bradelix.arview.ARTargetBorder;
import com.bradelix.arview.ARVideo;
import com.bradelix.arview.ARView;
import com.bradelix.arview.ARViewTouchEventListener;
import com.bradelix.arwidget.ARAudioWidget;
import com.bradelix.arwidget.AREditWidget;
import com.bradelix.arwidget.ARLoadingWidget;
import com.bradelix.arwidget.ARMusicWidget;
import com.bradelix.arwidget.ARTestWidget;
import com.bradelix.arwidget.ARWidget;
import com.bradelix.arwidget.creator.BaseWidgetCreator;
import com.bradelix.arwidget.creator.WidgetCreator;
import com.bradelix.data.CloudRecoResult;
import com.bradelix.data.Property;
import com.bradelix.media.AudioEngine;
import com.bradelix.media.MediaEngine;
import com.bradelix.renderer.HSARRenderer;
import com.bradelix.renderer.VideoBackgroundRenderer;
import com.bradelix.texture.NativeTexture;
import com.bradelix.utils.FilePath;
import com.bradelix.utils.FileUtils;
import com.bradelix.utils.GraphicsUtil;
import com.bradelix.utils.ZipUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import HSAR.HSARToolkit;
import HSAR.STATUS;
import HSAR.State;
import HSAR.TrackableResult;
import HSAR.TrackerResult;

@RunWith(RobolectricTestRunner.class)
public class ARRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a keyframe with offsets, a rotation angle about an axis, and a scale; step is fixed
     * at 2 for every key, so the expected poses fall on halves.
     */
    private static ARState key(float ox, float oy, float oz, float deg, float ax, float ay, float az, float scale) {
        ARState s = new ARState();
        s.offsetX = ox;
        s.offsetY = oy;
        s.offsetZ = oz;
        s.rotate = deg;
        s.x = ax;
        s.y = ay;
        s.z = az;
        s.scale = scale;
        s.step = 2;
        return s;
    }

    /**
     * Rotation is compared through the matrix setRotateM builds, which normalizes the axis, so a
     * key with axis (0, 0, 2) matches an expected axis of (0, 0, 1).
     */
    private static void assertPose(ARState s, float ox, float oy, float oz, float scale, float deg, float ax, float ay, float az) {
        assertArrayEquals(new float[] {ox, oy, oz, scale}, new float[] {s.offsetX, s.offsetY, s.offsetZ, s.scale}, 1e-4f);
        float[] rotation = new float[16];
        Matrix.setRotateM(rotation, 0, deg, ax, ay, az);
        assertArrayEquals(rotation, s.getRotateMatrix(), 1e-4f);
    }

    @Test
    public void animationInterpolatesThePosesTheKeyframesAskFor() {
        ARAnimation animation = new ARAnimation();
        animation.states.add(key(0, 0, 0, 0, 0, 0, 1, 1));
        animation.states.add(key(2, 4, -6, 90, 0, 0, 2, 3));
        animation.states.add(key(4, 0, 0, 90, 1, 0, 0, 1));
        animation.startAnimation();
        // step 2: amounts 0, 0.5 and 1 between each pair
        assertPose(animation.fetchCurrentState(), 0, 0, 0, 1, 0, 0, 0, 1);
        // Halfway between the first two keys: offsets halve to (1, 2, -3), scale 1 to 3 gives 2,
        // and 0 to 90 degrees gives 45 about z.
        assertPose(animation.fetchCurrentState(), 1, 2, -3, 2, 45, 0, 0, 1);
        assertPose(animation.fetchCurrentState(), 2, 4, -6, 3, 90, 0, 0, 1);
        // The next pair starts again at amount 0, which is the second key, and then reaches its
        // halfway pose; neither is checked.
        animation.fetchCurrentState();
        animation.fetchCurrentState();
        assertPose(animation.fetchCurrentState(), 4, 0, 0, 1, 90, 1, 0, 0);
        // Reaching the last pose does not yet end the animation; the next fetch returns the same
        // pose and sets isEnd.
        assertFalse(animation.isEnd);
        assertPose(animation.fetchCurrentState(), 4, 0, 0, 1, 90, 1, 0, 0);
        assertTrue(animation.isEnd);

        // Turning looping on after the end restarts at the first key and clears isEnd.
        animation.setLoopEnable(true);
        assertPose(animation.fetchCurrentState(), 0, 0, 0, 1, 0, 0, 0, 1);
        assertFalse(animation.isEnd);
    }

    /**
     * Takes name and text pairs; a null text writes an entry with no data, as used for the
     * directory entry.
     */
    private File zip(String... namesAndTexts) throws IOException {
        File file = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                if (namesAndTexts[i + 1] != null) {
                    out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
                }
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void zipUnpacksIntoTheFolderAndRefusesEntriesLeavingIt() throws IOException {
        // The target folder does not exist yet, so upZipFile must create it and each entry's
        // subfolders.
        File folder = new File(tmp.getRoot(), "out/keys");
        ZipUtils.upZipFile(zip("empty/", null, "a.json", "{\"id\":1}", "img/t/123.jpg", "jpeg"), folder.getPath());
        assertEquals("{\"id\":1}", new String(Files.readAllBytes(new File(folder, "a.json").toPath()), "UTF-8"));
        assertEquals("jpeg", new String(Files.readAllBytes(new File(folder, "img/t/123.jpg").toPath()), "UTF-8"));
        assertTrue(new File(folder, "empty").isDirectory());

        // Each name resolves outside out/keys: a parent escape, a sibling whose name begins with
        // the folder's own ("keys-x"), and a climb back out through a subfolder.
        for (String evil : new String[] {"../evil.txt", "../keys-x/evil.txt", "img/../../../evil.txt"}) {
            try {
                ZipUtils.upZipFile(zip(evil, "pwned"), folder.getPath());
                fail(evil);
            } catch (IOException expected) {
                // Besides the IOException, no file may exist where the entry would have been
                // written.
                assertFalse(evil, new File(folder, evil).exists());
            }
        }
    }

    @Test
    public void graphicsBuffersAreWhatGlReadsAsFloatsAndShorts() {
        // The quad of VideoBackgroundRenderer, handed to glVertexAttribPointer as GL_FLOAT.
        double[] quad = {-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0.25};
        // Each double is narrowed to float because GL reads GL_FLOAT; the zero tolerance below
        // means every value must equal its plain float cast.
        Buffer vertices = GraphicsUtil.makeDoubleBuffer(quad);
        assertTrue(vertices instanceof FloatBuffer);
        FloatBuffer floats = (FloatBuffer) vertices;
        // Direct and in native order because GL reads the memory as it is; position 0 makes the
        // pointer start at the first value.
        assertTrue(floats.isDirect());
        assertEquals(ByteOrder.nativeOrder(), floats.order());
        assertEquals(0, floats.position());
        assertEquals(quad.length, floats.remaining());
        for (int i = 0; i < quad.length; i++) {
            assertEquals((float) quad[i], floats.get(i), 0f);
        }

        float[] lines = {-1f, -1f, 0f, 1f, -1f, 0f, 1f, 1f, 0f, -1f, 1f, 0.5f};
        FloatBuffer border = GraphicsUtil.makeFloatBuffer(lines);
        assertTrue(border.isDirect());
        assertEquals(ByteOrder.nativeOrder(), border.order());
        assertEquals(0, border.position());
        float[] back = new float[lines.length];
        border.get(back);
        assertArrayEquals(lines, back, 0f);

        // 40000 does not fit a signed short; its bit pattern reads back as -25536, and masking
        // with 0xffff gives 40000, as GL reads unsigned indices.
        short[] indices = {0, 1, 2, 2, 3, 0, (short) 40000};
        ShortBuffer shorts = (ShortBuffer) GraphicsUtil.makeByteBuffer(indices);
        assertTrue(shorts.isDirect());
        assertEquals(ByteOrder.nativeOrder(), shorts.order());
        assertEquals(0, shorts.position());
        short[] readIndices = new short[indices.length];
        shorts.get(readIndices);
        assertArrayEquals(indices, readIndices);
        assertEquals(40000, readIndices[6] & 0xffff); // GL_UNSIGNED_SHORT

        // The int overload gives raw bytes, as many as asked, in the same direct native layout.
        ByteBuffer frame = GraphicsUtil.makeByteBuffer(12);
        assertTrue(frame.isDirect());
        assertEquals(ByteOrder.nativeOrder(), frame.order());
        assertEquals(12, frame.remaining());
    }

    @Test
    public void videoPlayerHelperFollowsTheMediaPlayer() {
        // The address only keys the shadow's media registry; no server is contacted.
        String url = "http://127.0.0.1:8931/video/a.mp4";
        // A 1000 ms clip; the 0 makes preparing take no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<String> told = new ArrayList<>();
        VideoPlayerHelper helper = new VideoPlayerHelper();
        helper.setOnVideoPlayerHelperListener(new OnVideoPlayerHelperListener() {
            @Override
            public void onVideoPlayerHelperError() {
                told.add("error");
            }

            @Override
            public void onVideoPlayerHelperPrepared() {
                told.add("prepared");
            }
        });
        // load succeeds at once, but preparing is async: the state stays NOT_READY and play is
        // refused until the looper runs the prepared callback.
        assertTrue(helper.load(url, MEDIA_TYPE.ON_TEXTURE_FULLSCREEN, false, 0));
        assertEquals(MEDIA_STATE.NOT_READY, helper.getStatus());
        assertFalse(helper.play(false, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MEDIA_STATE.READY, helper.getStatus());
        assertEquals(Arrays.asList("prepared"), told);

        assertTrue(helper.play(false, 0));
        assertEquals(MEDIA_STATE.PLAYING, helper.getStatus());
        assertTrue(helper.mMediaPlayer.isPlaying());
        assertTrue(helper.pause());
        assertEquals(MEDIA_STATE.PAUSED, helper.getStatus());
        assertFalse(helper.mMediaPlayer.isPlaying());
        assertTrue(helper.play(false, 0));
        // 1100 ms of looper time passes the 1000 ms duration, so completion moves the helper to
        // REACHED_END; play after that starts over.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(MEDIA_STATE.REACHED_END, helper.getStatus());
        assertTrue(helper.play(false, 0));
        assertEquals(MEDIA_STATE.PLAYING, helper.getStatus());

        // A server-died error moves the state to ERROR and reaches the listener as its second
        // call.
        shadowOf(helper.mMediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(MEDIA_STATE.ERROR, helper.getStatus());
        assertEquals(Arrays.asList("prepared", "error"), told);

        // playNow: plays from the seek position once prepared
        assertTrue(helper.load(url, MEDIA_TYPE.ON_TEXTURE_FULLSCREEN, true, 300));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MEDIA_STATE.PLAYING, helper.getStatus());
        assertEquals(300, helper.mMediaPlayer.getCurrentPosition());

        // a source the player cannot open
        assertFalse(helper.load("http://127.0.0.1:8931/video/none.mp4", MEDIA_TYPE.ON_TEXTURE_FULLSCREEN, false, 0));
        assertEquals(MEDIA_STATE.ERROR, helper.getStatus());
        assertEquals(-1, helper.getVideoWidth());
    }

    /**
     * A single tracker hit on a 200 by 100 target, posed 500 units straight ahead: an identity
     * matrix moved to z = -500.
     */
    private static TrackerResult[] found(String targetID) {
        TrackerResult r = new TrackerResult();
        r.targetID = targetID;
        r.targetWidth = 200;
        r.targetHeight = 100;
        Matrix.setIdentityM(r.pose, 0);
        Matrix.translateM(r.pose, 0, 0, 0, -500);
        return new TrackerResult[] {r};
    }

    @Test
    public void stateGluesTrackedTargetsToTheCreatorsWidgets() {
        // Sub views queue their GL work on the surface; no GL thread runs here.
        HSAR.HSARToolkit.instance().glSurfaceView = new GLSurfaceView(RuntimeEnvironment.getApplication()) {
            @Override
            public void queueEvent(Runnable r) {
            }
        };
        List<String> events = new ArrayList<>();
        ARWidget.OnWidgetEventListener log = new ARWidget.OnWidgetEventListener() {
            private void add(ARWidget w, String what) {
                events.add(w.getClass().getSimpleName() + " " + what);
            }
            public void onWidgetCreate(ARWidget w) { add(w, "create"); }
            public void onWidgetDetected(ARWidget w) { add(w, "detected"); }
            public void onWidgetDisappear(ARWidget w) { add(w, "disappear"); }
            public void onWidgetDestroy(ARWidget w) { add(w, "destroy"); }
            public void onWidgetLoaded(ARWidget w) { add(w, "loaded"); }
            public void onWidgetClick(ARView v) { }
        };
        State state = new State();
        // For each newly found target, the creator returns the widgets WidgetCreator builds from
        // the result plus an editor widget, all reporting to events.
        state.mWidgetCreator = new BaseWidgetCreator(result -> {
            List<ARWidget> widgets = new WidgetCreator().buildARWidgetByResult(result);
            AREditWidget edit = new AREditWidget();
            edit.isEditor = true;
            widgets.add(edit);
            for (ARWidget w : widgets) {
                w.setWidgetEventListener(log);
            }
            return widgets;
        });

        state.updateStateWithTrackableResult(found("123.jpg"), 1);
        state.updateStateWithTrackableResult(found("123.jpg"), 1);
        // Two frames with the same target create widgets only once, in list order.
        assertEquals(Arrays.asList("ARTestWidget create", "AREditWidget create"), events);
        TrackableResult target = state.mTrackableResultMap.get("123.jpg");
        assertEquals(2, target.mARWidgetList.size());
        ARWidget test = target.mARWidgetList.get(0);
        AREditWidget edit = (AREditWidget) target.mARWidgetList.get(1);
        assertTrue(test instanceof ARTestWidget);
        // Each widget keeps the TrackableResult it was built for.
        assertSame(target, test.result);
        assertTrue(test.isbIsCreated());
        assertTrue(test.mSubARViews.get(0) instanceof ARTargetBorder);
        assertTrue(edit.isEditOn());

        // First frame converts the pose to target units, the next places the widget on the target.
        edit.setVisable(false);
        state.renderWidgets(null);
        state.renderWidgets(null);
        float[] m = test.mModelViewMatrix;
        assertArrayEquals(new float[] {60, 60, 60, 38.2f, 12.3f, -500},
                new float[] {m[0], m[5], m[10], m[12], m[13], m[14]}, 1e-3f);
        // Sub views hold the widget's own matrix array, not a copy, so they follow each render
        // without copying.
        assertSame(m, test.mSubARViews.get(0).parentModelViewMatrix);
        // Element 15 is 1 in any pose matrix, so 0 shows the hidden editor's matrix was never
        // written.
        assertEquals(0f, edit.mModelViewMatrix[15], 0f); // invisible: not rendered

        events.clear();
        // An empty frame: every widget on the lost target hears disappear; only the test widget is
        // destroyed and removed, and the editor stays with edit mode off.
        state.updateStateWithTrackableResult(new TrackerResult[0], 0);
        assertEquals(Arrays.asList("ARTestWidget disappear", "AREditWidget disappear", "ARTestWidget destroy"), events);
        assertEquals(STATUS.DISAPPEAR, target.mStatus);
        assertEquals(Arrays.asList(edit), target.mARWidgetList);
        assertFalse(test.isbIsCreated());
        assertFalse(edit.isEditOn());

        events.clear();
        state.updateStateWithTrackableResult(found("123.jpg"), 1);
        // Found again, the target still has a widget, so nothing is rebuilt; the surviving editor
        // only hears detected and turns edit mode back on.
        assertEquals(Arrays.asList("AREditWidget detected"), events);
        assertEquals(STATUS.DETECTED, target.mStatus);
        assertTrue(edit.isEditOn());

        // A deletable widget is dropped even while its target is tracked; a lost target without
        // widgets is forgotten, so finding it again builds new widgets.
        events.clear();
        edit.setDeletable(true);
        state.updateStateWithTrackableResult(found("123.jpg"), 1);
        assertEquals(Arrays.asList("AREditWidget destroy"), events);
        assertTrue(target.mARWidgetList.isEmpty());
        state.updateStateWithTrackableResult(new TrackerResult[0], 0);
        // The map drops a lost target only once its widget list is empty.
        assertNull(state.mTrackableResultMap.get("123.jpg"));
        events.clear();
        state.updateStateWithTrackableResult(found("123.jpg"), 1);
        assertEquals(Arrays.asList("ARTestWidget create", "AREditWidget create"), events);
    }

    @Test
    public void loopingAnimationWithFewerThanTwoStatesHoldsItsState() {
        ARAnimation animation = new ARAnimation();
        animation.setLoopEnable(true);
        // A looping animation with no keys gives null; with one key, every fetch returns that same
        // object, not an interpolated copy.
        assertNull(animation.fetchCurrentState());
        ARState only = key(1, 2, 3, 0, 0, 0, 1, 1);
        animation.states.add(only);
        assertSame(only, animation.fetchCurrentState());
        assertSame(only, animation.fetchCurrentState());
    }

    @Test
    public void buttonsAnswerOnlyATouchThatBeganInside() {
        List<String> told = new ArrayList<>();
        ARViewTouchEventListener listener = new ARViewTouchEventListener() {
            public void onTouchDown() { told.add("down"); }
            public void onTouchUp() { told.add("up"); }
        };
        ARButton button = new ARButton();
        button.setARViewTouchEventListener(listener);
        ARVideo video = new ARVideo();
        video.setARViewTouchEventListener(listener);
        video.setVideoPlayerHelper(new VideoPlayerHelper());
        for (ARView view : new ARView[] {button, video}) {
            // (0, 0) is inside both views and (5, 5) outside. Per view this gives down for a begin
            // inside, nothing for a begin outside, then down and up for a touch that stays inside:
            // three entries, six for both views.
            view.onTouchBegin(0, 0); // in, then out
            view.onTouchEnd(5, 5);
            view.onTouchBegin(5, 5); // out, then in
            view.onTouchEnd(0, 0);
            view.onTouchBegin(0, 0);
            view.onTouchEnd(0, 0);
        }
        assertEquals(Arrays.asList("down", "down", "up", "down", "down", "up"), told);
    }

    @Test
    public void audioWidgetsShowPauseOnceAFinishedTrackIsPlayedAgain() {
        String url = "http://127.0.0.1:8931/audio/a.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (ARWidget widget : new ARWidget[] {new ARAudioWidget(), new ARMusicWidget()}) {
            widget.init(RuntimeEnvironment.getApplication());
            widget.onWidgetCreate();
            AudioEngine.prepareAsync(url);
            ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS); // plays to the end
            // The test takes sub view 2 as play and sub view 3 as pause.
            ARView play = widget.mSubARViews.get(2), pause = widget.mSubARViews.get(3);
            assertFalse(play.bIsHidden);
            // Touching play after the track has finished plays it again, so play hides and pause
            // shows and takes touches.
            play.onTouchBegin(0, 0);
            assertTrue(play.bIsHidden);
            assertFalse(pause.bIsHidden);
            assertTrue(pause.bIsTouchEnable);
            // Each widget is destroyed before the next one prepares the same URL on AudioEngine.
            widget.onWidgetDestroy();
        }
    }

    @Test
    public void widgetTellsLoadedOnceAndBlendsFromThePoseShown() {
        HSARToolkit.instance().glSurfaceView = new GLSurfaceView(RuntimeEnvironment.getApplication()) {
            @Override
            public void queueEvent(Runnable r) {
            }
        };
        List<String> events = new ArrayList<>();
        ARTestWidget widget = new ARTestWidget(); // created without its own sub views
        widget.setWidgetEventListener(new ARWidget.OnWidgetEventListener() {
            public void onWidgetCreate(ARWidget w) { }
            public void onWidgetDetected(ARWidget w) { }
            public void onWidgetDisappear(ARWidget w) { }
            public void onWidgetDestroy(ARWidget w) { }
            public void onWidgetLoaded(ARWidget w) { events.add("loaded"); }
            public void onWidgetClick(ARView v) { }
        });
        TrackableResult target = new TrackableResult();
        target.targetSize = new float[] {200, 100};
        Matrix.translateM(target.mTrackablePose, 0, 0, 0, -500);
        widget.result = target;
        widget.setbIsCreated(true);
        ARView first = new ARView(), later = new ARView();
        widget.addSubARView(first);
        // Loaded waits until every sub view is initialized: the first render is too early, and the
        // second fires the event; a later view, once initialized, does not fire it again.
        widget.render(null);
        first.bIsInitialed = true; // as the GL thread sets it
        widget.render(null);
        widget.addSubARView(later);
        widget.render(null);
        later.bIsInitialed = true;
        widget.render(null);
        assertEquals(Arrays.asList("loaded"), events);

        widget.onDetected();
        widget.render(null);
        widget.render(null);
        // onDetected starts a blend, and two renders complete it.
        assertFalse(widget.isbIsInAnimation());
        Matrix.translateM(target.mTrackablePose, 0, 0, 0, 200); // the target moves to -300
        widget.render(null);
        widget.render(null);
        widget.onDetected();
        widget.render(null);
        // A new onDetected blends from the pose last shown, which already followed the move, so
        // the blended frame sits at -300 rather than back at -500.
        assertEquals(-300f, widget.mModelViewMatrix[14], 1e-3f);
    }

    /** A GL surface whose queued work runs when the test says, as the GL thread would later. */
    private static List<Runnable> glQueue() {
        List<Runnable> queued = new ArrayList<>();
        HSARToolkit.instance().glSurfaceView = new GLSurfaceView(RuntimeEnvironment.getApplication()) {
            @Override
            public void queueEvent(Runnable r) {
                // Guarded because queueEvent can be called from a widget's worker thread while the
                // test thread reads the list.
                synchronized (queued) {
                    queued.add(r);
                }
            }
        };
        return queued;
    }

    private static void runGl(List<Runnable> queued) throws InterruptedException {
        // Waits at most 100 times 20 ms, 2 s in all, for work to arrive; if none does, it returns
        // after that without failing.
        for (int i = 0; i < 100; i++) {
            synchronized (queued) {
                if (!queued.isEmpty()) {
                    break;
                }
            }
            Thread.sleep(20);
        }
        synchronized (queued) {
            // Queued work runs on the test thread in queue order, and the list is cleared
            // afterwards.
            for (Runnable r : queued) {
                r.run();
            }
            queued.clear();
        }
    }

    @Test
    public void theSharedVideoPlayerGetsItsTextureOnEachNewGlSurface() throws InterruptedException {
        glQueue();
        MediaEngine.instance().getVideoPlayer();
        List<Runnable> next = glQueue(); // the next scanner screen's surface, with a new GL context
        VideoPlayerHelper player = MediaEngine.instance().getVideoPlayer();
        // Asking on a replaced surface must queue exactly one new texture setup there, since the
        // player is shared across screens.
        assertEquals(1, next.size());
        runGl(next);
        assertNotNull(player.mSurfaceTexture);
    }

    @Test
    public void destroyedViewsFreeTheirOwnTexturesOnTheGlThread() throws InterruptedException {
        List<Runnable> gl = glQueue();
        ARView view = new ARView();
        // initRendering only queues the upload, so mTextureCur has a non-zero id only after runGl.
        view.setBitmapTexture(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888));
        view.initRendering();
        runGl(gl);
        NativeTexture texture = ReflectionHelpers.getField(view, "mTextureCur");
        assertNotEquals(0, texture.mTextureID);
        // destroy also queues its work; the id returns to 0 only once the GL task runs.
        view.destroy();
        runGl(gl);
        assertEquals(0, texture.mTextureID);

        ARVideo video = new ARVideo();
        video.setVideoPlayerHelper(new VideoPlayerHelper());
        video.parent = new ARTestWidget();
        video.parent.isEditor = true;
        // An editor's video is destroyed without any GL setup, and its queued work must still run
        // without throwing.
        video.destroy();
        runGl(gl);
    }

    @Test
    public void rendererBuildsItsShadersAndViewportAgainForANewGlContext() {
        HSARRenderer renderer = new HSARRenderer(new HSARToolkit());
        // These static sizes are the inputs the first draw uses to set configWidth.
        HSARRenderer.screenWidth = 1080;
        HSARRenderer.screenHeight = 1920;
        HSARRenderer.previewFrameWidth = 640;
        HSARRenderer.previewFrameHeight = 480;
        renderer.onDrawFrame(null);
        int width = HSARRenderer.configWidth;
        // This resets what a new GL context invalidates, the texture id and configWidth;
        // onSurfaceCreated and the next draw must rebuild both, to the same width.
        VideoBackgroundRenderer.videoPlaybackTextureYID = -1;
        HSARRenderer.configWidth = 0;
        renderer.onSurfaceCreated(null, null); // the activity resumed with a new context
        renderer.onDrawFrame(null);
        assertTrue(VideoBackgroundRenderer.videoPlaybackTextureYID > 0);
        assertEquals(width, HSARRenderer.configWidth);
    }

    @Test
    public void videoQuadTakesTheRatioOfAVideoThatPlaysAtOnce() {
        // Every MediaPlayer shadow created from here on reports 640 by 360, set through its
        // private fields.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 360);
        });
        String url = "http://127.0.0.1:8931/video/b.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        VideoPlayerHelper helper = new VideoPlayerHelper();
        helper.setupSurfaceTexture(1);
        ARVideo video = new ARVideo();
        video.setVideoPlayerHelper(helper);
        video.parent = new ARTestWidget();
        // A parent with a 2:1 target and a view marked initialized let render size the quad
        // without a GL thread.
        video.parent.result = new TrackableResult();
        video.parent.result.targetSize = new float[] {200, 100};
        video.parentModelViewMatrix = new float[16];
        video.bIsInitialed = true;
        // An error before the video is known sizes nothing.
        assertFalse(helper.load("http://127.0.0.1:8931/video/none.mp4", MEDIA_TYPE.ON_TEXTURE_FULLSCREEN, false, 0));
        video.render(null);
        // With no size known, the quad keeps a size that contains (0.9, 0.9).
        assertTrue(video.isPointInside(0.9f, 0.9f));
        assertTrue(helper.load(url, MEDIA_TYPE.ON_TEXTURE_FULLSCREEN, true, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MEDIA_STATE.PLAYING, helper.getStatus());
        video.render(null);
        // 640x360 on a 2:1 target: full width, half-height 0.5
        assertTrue(video.isPointInside(0.9f, 0.45f));
        assertFalse(video.isPointInside(0f, 0.55f));
    }

    @Test
    public void loadingWidgetDestroyedBeforeItsGlTaskRunsDoesNotCrashIt() throws InterruptedException {
        List<Runnable> gl = glQueue();
        // The video is written to the cache first, so loading finds a local file under a name made
        // from source and videoID, and the shadow knows its duration.
        String cached = FilePath.oppoar_video_ + "temp/s_7.mp4";
        new File(cached).getParentFile().mkdirs();
        FileUtils.writeSDFile(cached, "mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ARLoadingWidget widget = new ARLoadingWidget();
        widget.videoID = "7";
        widget.source = "s";
        widget.property = new Property();
        widget.property.setThemeID("default");
        widget.property.setTemplateID("0");
        widget.property.setSubviews(new ArrayList<>());
        widget.setOnGetUrlListener(url -> { });
        widget.onCreate();
        widget.loadData();
        // Waits up to 2 s for loadData's thread to queue GL work, destroys the widget before that
        // work runs, and then runs it; the stale task must not throw.
        for (int i = 0; i < 100 && gl.isEmpty(); i++) {
            Thread.sleep(20);
        }
        widget.onDestroy();
        runGl(gl);
    }

    @Test
    public void buttonsTurnTheirHitAreaByTheStatesDegrees() {
        ARButton button = new ARButton();
        ReflectionHelpers.setField(button, "scaleX", 4f); // 4 wide, 1 high; a quarter turn stands it up
        button.setRotate(90);
        // Turned a quarter, the centred 4 by 1 area becomes 1 wide and 4 high: (0, 1.5) is within
        // the half-height 2, and (1.5, 0) is past the half-width 0.5.
        assertTrue(button.isPointInside(0, 1.5f));
        assertFalse(button.isPointInside(1.5f, 0));
    }

    @Test
    public void linkButtonUnderTheVideoOpensTheSecondResourcesUrl() {
        // The first resource is empty; the URL sits in the second resource's resource_data, a JSON
        // string nested inside the JSON.
        CloudRecoResult result = JSON.parseObject("{\"instances\":[{\"resources\":[{},"
                + "{\"resource_data\":\"{\\\"content\\\":\\\"http://127.0.0.1/page/b\\\"}\"}]}]}", CloudRecoResult.class);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The same rule is checked for two widget classes of that name in different packages.
        for (ARWidget widget : new ARWidget[] {new com.bradelix.arwidget.ARVideoButtonToUrlWidget(),
                new com.cylavo.youjia.widget.ARVideoButtonToUrlWidget()}) {
            widget.init(host);
            widget.setCloudRecoResult(result);
            widget.onWidgetCreate();
            // Setting the intersection point directly stands in for a hit test, so onTouchBegin
            // acts as a touch on the button; it starts an activity carrying the page URL as its
            // "url" extra.
            widget.intersectionPoint = new float[] {0, -1.3f}; // on the button, below the video
            widget.onTouchBegin();
            Intent next = shadowOf(host).getNextStartedActivity();
            assertEquals("http://127.0.0.1/page/b", next.getStringExtra("url"));
        }
    }
}
