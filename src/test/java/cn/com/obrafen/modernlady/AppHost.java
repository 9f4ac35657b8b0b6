package cn.com.obrafen.modernlady;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    public final List<Intent> outside = new ArrayList<>();

    public static void startServers() {
        ContentServer.start(URI.create(Config.BASE_URL).getPort());
        com.bradelix.ArHost.startServer();
    }

    /** Runs the main looper for ms, letting background threads (network) post their results. */
    public static void settle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity the intent resolves to, on top of the current one. */
    @SuppressWarnings("unchecked")
    public Activity launch(Intent intent) {
        String name = null;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo != null) {
                name = info.activityInfo.name;
            }
        }
        if (name == null) {
            outside.add(intent);
            return top();
        }
        if (!mStack.isEmpty()) {
            mStack.get(mStack.size() - 1).pause().stop();
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            mStack.add(controller);
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return top();
    }

    /** Runs the looper, then follows the activities started and finished, as the system does. */
    public Activity run(long ms) {
        for (int hops = 0; hops < 20; hops++) {
            settle(ms);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                launch(next);
                continue;
            }
            if (!dropFinished()) {
                break;
            }
        }
        return top();
    }

    private boolean dropFinished() {
        boolean dropped = false;
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = mStack.get(i);
            if (c.get().isFinishing()) {
                boolean wasTop = i == mStack.size() - 1;
                mStack.remove(i);
                c.pause();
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
        return activity.getClass().getName() + '\n' + screen(activity.getWindow().getDecorView());
    }

    public static String screen(View view) {
        StringBuilder out = new StringBuilder();
        print(view, "  ", out);
        return out.toString();
    }

    /** The first visible view of the type in the tree. */
    public static <T extends View> T find(View view, Class<T> type) {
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
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                out.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof WebView) {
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
