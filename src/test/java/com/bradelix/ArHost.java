/*
 * Drives the AR activities under Robolectric from outside. It starts the AR cloud server on the
 * configured port, gives the camera preview and GL surfaces their sizes, and feeds camera frames
 * through the camera's preview callback. It also draws GL frames on the calling thread and
 * advances the main looper in step with real time so worker and network threads keep pace. start
 * chains these in a fixed order: surfaces first, then a frame of the target, the recognition
 * button, a wait for the key image, another frame, two draws and a centre tap. It prints what the
 * server and the cache hold and the tracked widgets, and returns whatever activity the host shows
 * afterwards.
 */
package com.bradelix;

import static org.robolectric.Shadows.shadowOf;

import HSAR.HSARToolkit;
import HSAR.TrackableResult;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.com.obrafen.modernlady.AppHost;

import com.bradelix.camera.CameraHolder;
import com.bradelix.texture.RecoARFragment;
import com.bradelix.utils.FilePath;
import com.bradelix.utils.FileUtils;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;

import standin.ArCloudServer;

/**
 * The host's part for the AR activities under Robolectric: the AR cloud server at the SDK's base
 * URL, a paused Choreographer (the hosts' scan-line animation restarts itself every frame, so the
 * main looper would never go idle), the camera preview surface and GL surface sizes the window
 * gives, camera frames showing a target, GL frames drawn as the GL thread would.
 */
public final class ArHost {
    /**
     * Every surface gets this size, and start taps at its centre, (540, 960).
     */
    public static final int SCREEN_W = 1080, SCREEN_H = 1920;

    /**
     * Only the port of the ar.base_url property (8931 when the property is unset) reaches the
     * server; the host part of the URL is dropped, and a URL without a port would give -1.
     */
    public static ArCloudServer startServer() {
        return ArCloudServer.start(URI.create(System.getProperty("ar.base_url", "http://127.0.0.1:8931")).getPort());
    }

    /**
     * With the Choreographer paused, frame callbacks wait for the looper clock to be advanced, so
     * idling the main looper can finish.
     */
    public static void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** The camera preview surface gets its size (the camera opens) and the renderer its GL surface. */
    public static void showSurfaces(Activity activity) {
        // Plain SurfaceViews get surfaceChanged through their fake holders; a GLSurfaceView is
        // skipped because the renderer is sized directly just below.
        for (SurfaceView view : surfaces(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (!(view instanceof GLSurfaceView)) {
                ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, SCREEN_W, SCREEN_H);
            }
        }
        // The renderer exists only once the toolkit has made it; the GL10 argument is null because
        // no GL context exists here, so only the size is passed.
        if (HSARToolkit.instance().hsarRenderer != null) {
            HSARToolkit.instance().hsarRenderer.onSurfaceChanged(null, SCREEN_W, SCREEN_H);
        }
    }

    /** The preview surface goes away (the camera is released). */
    public static void hideSurfaces(Activity activity) {
        // Unlike showSurfaces, this also reaches GLSurfaceViews: every callback of every surface
        // gets surfaceDestroyed.
        for (SurfaceView view : surfaces(activity.getWindow().getDecorView(), new ArrayList<>())) {
            SurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            // The callbacks are copied first, so a callback that removes itself from the holder
            // during surfaceDestroyed cannot break the iteration.
            for (SurfaceHolder.Callback callback : new ArrayList<>(((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())) {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /**
     * Depth-first walk of the view tree that fills and returns the same list, so callers pass a
     * new empty one; views that are neither SurfaceView nor ViewGroup add nothing.
     */
    private static ArrayList<SurfaceView> surfaces(View view, ArrayList<SurfaceView> found) {
        if (view instanceof SurfaceView) {
            found.add((SurfaceView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** A few camera frames showing the target (null: nothing), each handled by the tracker. */
    public static void frame(String target) {
        HSARToolkit toolkit = HSARToolkit.instance();
        // The server builds the frame at the tracker's own frame size, so its length fits what the
        // preview callback expects.
        byte[] frame = startServer().cameraFrame(target, toolkit.frameWidth, toolkit.frameHeight);
        for (int i = 0; i < 3; i++) {
            // Each of the three frames goes through the preview callback the app registered on the
            // opened camera, and 150 ms of looper and real time follow, so the tracker and its
            // threads can handle it.
            shadowOf(CameraHolder.instance().open()).invokePreviewCallback(frame);
            settle(150);
        }
    }

    /** One GL frame as the GL thread draws it: background and the widgets (render). */
    public static void draw() {
        // Precondition: a renderer exists, since hsarRenderer is not checked for null here; the
        // call runs on the calling thread with a null GL10.
        HSARToolkit.instance().hsarRenderer.onDrawFrame(null);
    }

    /** Runs the main looper in real time for ms, while the worker and network threads go on. */
    public static void settle(long ms) {
        // ms is taken in 50 ms steps and rounded up: 120 runs three steps (150 ms), and 0 runs
        // none. Each step runs the messages due in the next 50 ms of looper time, then sleeps 50
        // ms of real time.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and skips the rest of ms.
                return;
            }
        }
    }

    /**
     * For the start command, once an AR activity is on top: the surfaces get their sizes; with a
     * target, the camera shows it, the cloud recognition button ("reco" or "cloudBtn") is pressed,
     * the target is shown again and tapped. Prints what came of it; returns the activity on top.
     */
    public static Activity start(AppHost host, Activity top, String target) {
        // The phone plays any video: a minute long, 640 x 360.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // MediaInfo carries only the duration (60000 ms) and a preparation delay of 0, so each new
        // player's shadow gets its video size through its private fields.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 360);
        });
        // The 1.2 s after sizing the surfaces lets the camera open and the screen's start-up work
        // run before any frame arrives.
        showSurfaces(top);
        settle(1200);
        // With no target, the work ends after sizing the surfaces: no frames, no button press, no
        // tap.
        if (target == null || target.isEmpty()) {
            return top;
        }
        frame(target);
        // Both button ids are tried because a host's layout may use either; a name that finds no
        // view in this activity is skipped.
        for (String name : new String[] {"reco", "cloudBtn"}) {
            View button = top.findViewById(top.getResources().getIdentifier(name, "id", top.getPackageName()));
            if (button != null) {
                button.performClick();
            }
        }
        // Polls up to 60 times, 100 ms apart (about 6 s), for the key image that cloud recognition
        // stores; it stops early once the image exists and otherwise goes on without it.
        for (int i = 0; i < 60 && !new File(FilePath.getPublicKeyImageFilePath(target)).exists(); i++) {
            settle(100);
        }
        settle(300);
        System.out.println("cloud server recognized: " + startServer().recognized());
        System.out.println("cached cloud result: " + FileUtils.readSdcardFile(FilePath.getPublicJsonFilePath(target)));
        // The second frame meets the keys now on the phone, and the two draws let the renderer run
        // before tracked() reads the result map.
        frame(target);
        draw();
        draw();
        System.out.print(tracked());
        // The cast requires the top activity to be a FragmentActivity. The tap goes straight to
        // each RecoARFragment's onTouchEvent: a down, then an up 80 ms later, at the screen
        // centre.
        for (Fragment fragment : ((FragmentActivity) top).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RecoARFragment) {
                long now = android.os.SystemClock.uptimeMillis();
                ((RecoARFragment) fragment).onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, SCREEN_W / 2f, SCREEN_H / 2f, 0));
                ((RecoARFragment) fragment).onTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, SCREEN_W / 2f, SCREEN_H / 2f, 0));
            }
        }
        // A different activity on top after a second means the tap opened something, and its "url"
        // extra is printed.
        Activity now = host.run(1000);
        if (now != top) {
            System.out.println("opened " + now.getClass().getName() + " with url " + now.getIntent().getStringExtra("url"));
        }
        return now;
    }

    /** The tracked targets and their widgets, one line each. */
    public static String tracked() {
        StringBuilder out = new StringBuilder();
        // Each result prints as "tracked", its target id, its status and a colon, then the simple
        // class name of each widget, e.g. "tracked 7.jpg <status>: ARVideoPlayer".
        for (TrackableResult result : HSARToolkit.instance().mState.mTrackableResultMap.values()) {
            out.append("tracked ").append(result.targetID).append(' ').append(result.mStatus).append(':');
            result.mARWidgetList.forEach(w -> out.append(' ').append(w.getClass().getSimpleName()));
            out.append('\n');
        }
        return out.toString();
    }
}
