/*
 * Runs the app by hand from a single Robolectric test. Servers start before the Application, the
 * manifest's providers are created, the chosen activity is launched, and each route step is
 * applied with the looper run after it. The screen is then printed, along with toasts and outside
 * intents. tap resolves an id name in the app's package, then in android's, and searches a showing
 * dialog before the activity. It then climbs to the nearest clickable view. ShadowBack replaces
 * Robolectric's back handling for every activity in the run, so a back step behaves as on a
 * device.
 */
package cn.com.obrafen.modernlady;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The start command: `mvn -q test -Dtest=StartApp [-Dactivity=<class>] [-Durl=<link>]`. Starts the
 * stand-in servers, then the app on the phone of AppHost.phone (at `-Dlocation=<lat>,<lng>`),
 * launches the launcher activity (or the one named, with the link as its data), runs the main
 * looper and prints the screen it comes to and the toasts shown. `-Droute=<steps>` (separated by
 * spaces) follows each `com.mm.ilady://` link from the screen's page, as a tap on it would, taps
 * the visible view `#<id name>` (`#<id name>:<n>`: the n-th from 0), types into it with
 * `#<id name>=<text>`, or presses `back`. For the AR hosts, `-Dframe=<target>` scans a target of
 * the AR cloud server (see com.bradelix.ArHost.start).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {com.bradelix.ShadowYuvImage.class, StartApp.ShadowBack.class})
public class StartApp {
    /** Before the Application is created, so that its start-time calls reach them. */
    @BeforeClass
    public static void servers() {
        AppHost.startServers();
    }

    /** Android's Back (Robolectric's shadow only finishes): pops the fragment back stack first. */
    @Implements(Activity.class)
    public static class ShadowBack extends ShadowActivity {
        @Implementation
        protected void onBackPressed() {
            // The reflector binds ProfileTest.SystemBack's method to the real activity, so the
            // back press runs that path and not this shadow's; the route's back step goes through
            // here.
            reflector(ProfileTest.SystemBack.class, realActivity).onBackPressed();
        }
    }

    @Test
    public void start() throws Exception {
        // Without -Dlocation this default is used; the value must be two comma-separated decimals
        // or the parse or index throws before anything launches.
        String[] location = System.getProperty("location", "31.23,121.47").split(",");
        AppHost.phone(new double[] {Double.parseDouble(location[0]), Double.parseDouble(location[1])});
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's content providers when the app starts.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            // Acquiring a client by authority is done only to create the provider; the client is
            // closed straight away.
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        String activity = System.getProperty("activity");
        String url = System.getProperty("url");
        Intent intent;
        // An empty -Dactivity counts as absent; a given name must be fully qualified, since it is
        // set as the class name within this app.
        if (activity != null && !activity.isEmpty()) {
            intent = new Intent().setClassName(app, activity);
        } else {
            // The manifest must declare a launcher activity, or this is null and the next lines
            // throw.
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        if (url != null && !url.isEmpty()) {
            intent.setData(Uri.parse(url));
        }
        AppHost host = new AppHost();
        // A component class outside the app's package is taken as an AR host: frames are paused
        // before launch, and ArHost.start takes over once the first run has settled.
        boolean ar = !intent.getComponent().getClassName().startsWith(app.getPackageName());
        if (ar) {
            com.bradelix.ArHost.pauseFrames();
        }
        host.launch(intent);
        // Each run returns the activity on top, which then replaces top, because a step may open a
        // new screen or close the current one.
        Activity top = host.run(3000);
        if (ar) {
            top = com.bradelix.ArHost.start(host, top, System.getProperty("frame"));
        }
        String routes = System.getProperty("route");
        // A missing route gives no steps; trimming and splitting on any whitespace keep extra
        // spaces from producing empty steps.
        for (String step : routes == null ? new String[0] : routes.trim().split("\\s+")) {
            if (step.equals("back")) {
                top.onBackPressed();
            } else if (step.startsWith("#")) {
                tap(top, step);
            } else {
                // Any other step is a link for the first WebView found under the screen's decor
                // view, handed to its client as a tap would.
                WebView page = AppHost.find(top.getWindow().getDecorView(), WebView.class);
                Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, step);
            }
            top = host.run(3000);
        }
        System.out.println(AppHost.screen(top));
        for (Toast toast : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // A toast with a custom view is printed as a screen; a text toast has no view, so its
            // text is read from the shadow's private text field.
            System.out.println("toast:\n" + (toast.getView() != null ? AppHost.screen(toast.getView())
                    : "  \"" + ReflectionHelpers.getField(Shadow.extract(toast), "text") + "\"\n"));
        }
        for (Intent outside : host.outside) {
            String text = outside.getStringExtra(Intent.EXTRA_TEXT);
            // Each intent that left the app is listed, with its EXTRA_TEXT when one was set, which
            // shows what a share would have sent.
            System.out.println("opened outside the app: " + outside + (text == null ? "" : " with text: " + text));
        }
    }

    /**
     * The user's finger on the visible view with the id, on the showing dialog or else the screen:
     * a touch lands on it or the clickable view around it; with `=text` the text is typed into it.
     */
    private static void tap(Activity top, String step) {
        // "#title:2=Hi" gives nameAndText {"title:2", "Hi"} and nameAndIndex {"title", "2"}; the
        // limit of 2 keeps any later '=' inside the typed text.
        String[] nameAndText = step.substring(1).split("=", 2), nameAndIndex = nameAndText[0].split(":");
        // getIdentifier returns 0 when the name is unknown; only then are the framework's own ids
        // under android tried.
        int id = top.getResources().getIdentifier(nameAndIndex[0], "id", top.getPackageName());
        if (id == 0) {
            id = top.getResources().getIdentifier(nameAndIndex[0], "id", "android");
        }
        List<View> found = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The showing dialog is searched first, and the screen only when the dialog has no match,
        // so a dialog's view wins over one with the same id beneath it.
        if (dialog != null && dialog.isShowing()) {
            withId(dialog.getWindow().getDecorView(), id, found);
        }
        if (found.isEmpty()) {
            withId(top.getWindow().getDecorView(), id, found);
        }
        // The index counts visible matches in depth-first order, starting from 0.
        int index = nameAndIndex.length > 1 ? Integer.parseInt(nameAndIndex[1]) : 0;
        // Too few matches print a message and skip the step rather than ending the run.
        if (found.size() <= index) {
            System.out.println("no visible view " + step);
            return;
        }
        View view = found.get(index);
        // Typing needs the view to be a TextView, or the cast throws; it only sets the text and
        // clicks nothing.
        if (nameAndText.length > 1) {
            ((TextView) view).setText(nameAndText[1]);
            return;
        }
        // A touch on a non-clickable child lands on its nearest clickable ancestor; if none is
        // clickable, the climb stops at the topmost View and clicks that.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static void withId(View view, int id, List<View> found) {
        // A view that is not VISIBLE hides its whole subtree, so matches inside invisible or gone
        // parents are never collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                withId(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }
}
