/*
 * Drives the app's activities under Robolectric as a test harness. phone sets up the simulated
 * device. launch, bringForward and dropFinished keep mStack ordered bottom to top, with the last
 * entry the resumed one. run repeats settle and these until nothing new starts or finishes. settle
 * is also where the location fix reaches listeners, so tests that need a location must let the
 * looper run through it. screen and find read the resulting view tree for assertions.
 */
package cn.com.obrafen.modernlady;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.com.obrafen.modernlady.utils.Config;
import standin.ContentServer;

/**
 * The host's part under Robolectric, for the start command and the tests: starts the stand-in
 * servers, launches the activities the app starts as Android would (pausing the one below, coming
 * back to it when the top one finishes), runs the main looper, and prints a screen.
 */
public final class AppHost {
    /**
     * Controllers from bottom to top; the last one is the resumed activity that top returns.
     */
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    /**
     * Intents that left the app, because they resolved to another package or to nothing, kept in
     * the order they were sent so tests can check them.
     */
    public final List<Intent> outside = new ArrayList<>();

    /** The picture the phone's gallery answers a pick with, and the fix its network provider reports (null: none). */
    public static File galleryPicture;
    /**
     * Latitude then longitude, read by reportFix on every settle step.
     */
    public static double[] fix;

    public static void startServers() {
        // The content server listens on the port of Config.BASE_URL, so the app's requests reach
        // it.
        ContentServer.start(URI.create(Config.BASE_URL).getPort());
        com.bradelix.ArHost.startServer();
    }

    /**
     * The phone of the start, as its user set it up: the permissions the manifest asks for granted,
     * location on (the network provider reports the fix), the apps beside this one (a browser, a
     * messages app, the Weibo app, a gallery with one picture) and the storage's android folder.
     */
    public static void phone(double[] fix) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Grants exactly the permissions the manifest requests, so the app's permission checks
        // pass without a prompt.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AppHost.fix = fix;
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("http");
        browser.addDataScheme("https");
        install("phone.browser", browser);
        install("phone.messages", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        // Makes the messages package the default SMS app as well as a plain-text receiver.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("phone.messages");
        IntentFilter weibo = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        // Unlike the messages filter, this one takes both plain text and images.
        weibo.addDataType("image/*");
        install("com.sina.weibo", weibo);
        install("phone.gallery", new IntentFilter(Intent.ACTION_PICK, "image/*"));
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        galleryPicture = new File(pictures, "photo.png");
        // A 64x64 solid PNG that launch later returns as the answer to pick requests.
        try (FileOutputStream out = new FileOutputStream(galleryPicture)) {
            Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.rgb(70, 130, 180));
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new File(Environment.getExternalStorageDirectory(), "android").mkdirs();
    }

    /** Another app on the phone, with one activity taking the filter's intents. */
    static void install(String pkg, IntentFilter filter) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        ShadowPackageManager manager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        manager.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        manager.addActivityIfNotPresent(main);
        // DEFAULT is added because Android requires it of filters that receive implicit
        // startActivity intents.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        manager.addIntentFilterForActivity(main, filter);
    }

    /** Runs the main looper for ms, letting background threads (network) post their results. */
    public static void settle(long ms) {
        // Time moves in 50 ms steps. For example, settle(120) runs steps at 0, 50 and 100, which
        // covers 150 ms of looper time.
        for (long t = 0; t < ms; t += 50) {
            // The fix is sent again every step, so a listener that registers partway through still
            // gets it.
            reportFix();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The short real sleep gives background threads wall-clock time to finish and post
                // to the main looper.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt stops settling early and skips the final idle.
                return;
            }
        }
        // A last idle runs whatever became due during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The network provider reports the fix to whoever asked for one. */
    private static void reportFix() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Nothing is reported unless a fix is set and someone has asked for network-provider
        // updates.
        if (fix != null && !shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty()) {
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(fix[0]);
            location.setLongitude(fix[1]);
            // The time is set to now on each report, so every report carries a fresh timestamp.
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(location);
        }
    }

    /**
     * Starts the activity the intent resolves to, on top of the current one; a singleTask activity
     * already on the stack comes forward instead. Another app's activity leaves the app (a gallery
     * answers a pick with its picture).
     */
    @SuppressWarnings("unchecked")
    public Activity launch(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        String name = null, pkg = app.getPackageName();
        // An explicit component names the class directly. Otherwise the package manager picks the
        // activity, and its package tells whether it belongs to this app.
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo != null) {
                name = info.activityInfo.name;
                pkg = info.activityInfo.packageName;
            }
        }
        // Intents that resolve to nothing, or to another app's activity, never join the stack;
        // they are recorded in outside.
        if (name == null || !pkg.equals(app.getPackageName())) {
            outside.add(intent);
            if (name != null && Intent.ACTION_PICK.equals(intent.getAction()) && galleryPicture != null) {
                // The pick answer follows Android's sequence: the caller pauses and stops,
                // receives RESULT_OK with the picture's file URI, then restarts and resumes.
                ActivityController<? extends Activity> caller = mStack.get(mStack.size() - 1);
                caller.pause().stop();
                shadowOf(caller.get()).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(galleryPicture)));
                caller.restart().resume();
            }
            return top();
        }
        // The search runs from the top, so the nearest instance of the class is the one reused.
        if (singleTask(app, name)) {
            for (int i = mStack.size() - 1; i >= 0; i--) {
                if (mStack.get(i).get().getClass().getName().equals(name)) {
                    return bringForward(i, intent);
                }
            }
        }
        if (!mStack.isEmpty()) {
            // The previous top is paused and stopped before the new activity is set up, so only
            // the new top ends up resumed.
            mStack.get(mStack.size() - 1).pause().stop();
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            mStack.add(controller);
            // setup runs create, start, postCreate, resume and visible in turn.
            controller.setup();
        } catch (ClassNotFoundException e) {
            // A resolved class that is not on the test classpath is treated as a setup error.
            throw new IllegalStateException(e);
        }
        return top();
    }

    private static boolean singleTask(Context app, String name) {
        try {
            // A name the package manager does not know counts as the standard launch mode.
            return app.getPackageManager().getActivityInfo(new ComponentName(app, name), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** As Android does for a singleTask activity: the ones above it finish, it gets the intent and resumes. */
    private Activity bringForward(int index, Intent intent) {
        ActivityController<? extends Activity> target = mStack.get(index), current = mStack.get(mStack.size() - 1);
        // Order follows Android: the current top pauses, the target gets onNewIntent and comes
        // back, and only after it resumes does the old top stop and the activities above get
        // destroyed.
        current.pause();
        // Copied before clearing, because subList is a view of mStack and would be emptied along
        // with it.
        List<ActivityController<? extends Activity>> above = new ArrayList<>(mStack.subList(index + 1, mStack.size()));
        mStack.subList(index + 1, mStack.size()).clear();
        target.newIntent(intent);
        // When the target is already on top, nothing is above it, so only newIntent and resume
        // run.
        if (target != current) {
            // finish only marks these activities; they are destroyed below, after the target has
            // resumed.
            above.forEach(c -> c.get().finish());
            target.restart();
        }
        target.resume();
        if (target != current) {
            current.stop();
            above.forEach(ActivityController::destroy);
        }
        return top();
    }

    /** Runs the looper, then follows the activities started and finished, as the system does. */
    public Activity run(long ms) {
        // What the app has started already comes up at once, before its looper runs on.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            launch(next);
        }
        // At most 20 rounds, so an app that keeps starting or finishing activities cannot loop
        // forever. Each round settles, then handles either one started intent or every finishing
        // activity.
        for (int hops = 0; hops < 20; hops++) {
            settle(ms);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                launch(next);
                continue;
            }
            // The loop ends on the first quiet round, with nothing started and nothing finishing.
            if (!dropFinished()) {
                break;
            }
        }
        return top();
    }

    private boolean dropFinished() {
        boolean dropped = false;
        // Walking from the top down means a removal never shifts an index still to be visited.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = mStack.get(i);
            if (c.get().isFinishing()) {
                boolean wasTop = i == mStack.size() - 1;
                mStack.remove(i);
                // As in launch, the finishing activity pauses, the one below resumes, and only
                // then is the finished one stopped and destroyed.
                c.pause();
                // Only a finishing top uncovers another activity; one finishing below the top is
                // just torn down.
                if (wasTop && !mStack.isEmpty()) {
                    mStack.get(mStack.size() - 1).restart().resume();
                }
                c.stop().destroy();
                dropped = true;
            }
        }
        return dropped;
    }

    public Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** The view tree with ids, visible texts and the URLs the web views were told to load. */
    public static String screen(Activity activity) {
        // The first line names the activity class, and the tree follows with two more spaces of
        // indentation per level.
        return activity.getClass().getName() + '\n' + screen(activity.getWindow().getDecorView());
    }

    public static String screen(View view) {
        StringBuilder out = new StringBuilder();
        print(view, "  ", out);
        return out.toString();
    }

    /** The first visible view of the type in the tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        // An invisible view hides its whole subtree. The search is depth first, so the first match
        // in child order wins.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view, String indent, StringBuilder out) {
        // Gone and invisible views are left out along with their children, matching what a user
        // sees.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // Resource entry names make ids readable; an id with no resource entry makes the
                // lookup throw and is printed as a number.
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                out.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Empty texts are left out to keep the dump short.
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof WebView) {
            // The last URL the web view was told to load is printed instead of page content.
            out.append(" url=").append(shadowOf((WebView) view).getLastLoadedUrl());
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
