package cn.com.obrafen.modernlady;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The start command: `mvn -q test -Dtest=StartApp [-Dactivity=<class>] [-Durl=<link>]`. Starts the
 * stand-in servers, launches the launcher activity (or the one named, with the link as its data),
 * runs the main looper and prints the screen it comes to and the toasts shown. `-Droute=<links>`
 * follows each `com.mm.ilady://` link (separated by spaces) from the screen's page, as a tap on it
 * would. For the AR hosts, `-Dframe=<target>` scans a target of the AR cloud server (see
 * com.bradelix.ArHost.start).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.bradelix.ShadowYuvImage.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.startServers();
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's content providers when the app starts.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        String activity = System.getProperty("activity");
        String url = System.getProperty("url");
        Intent intent;
        if (activity != null && !activity.isEmpty()) {
            intent = new Intent().setClassName(app, activity);
        } else {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        if (url != null && !url.isEmpty()) {
            intent.setData(Uri.parse(url));
        }
        AppHost host = new AppHost();
        boolean ar = !intent.getComponent().getClassName().startsWith(app.getPackageName());
        if (ar) {
            com.bradelix.ArHost.pauseFrames();
        }
        host.launch(intent);
        Activity top = host.run(3000);
        if (ar) {
            top = com.bradelix.ArHost.start(host, top, System.getProperty("frame"));
        }
        String routes = System.getProperty("route");
        for (String link : routes == null ? new String[0] : routes.trim().split("\\s+")) {
            WebView page = AppHost.find(top.getWindow().getDecorView(), WebView.class);
            Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
            top = host.run(3000);
        }
        System.out.println(AppHost.screen(top));
        for (Toast toast : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            System.out.println("toast:\n" + AppHost.screen(toast.getView()));
        }
        for (Intent outside : host.outside) {
            System.out.println("opened outside the app: " + outside);
        }
    }
}
