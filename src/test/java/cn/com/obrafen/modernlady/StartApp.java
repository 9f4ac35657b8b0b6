package cn.com.obrafen.modernlady;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command: `mvn -q test -Dtest=StartApp [-Dactivity=<class>] [-Durl=<link>]`. Starts the
 * stand-in servers, launches the launcher activity (or the one named, with the link as its data),
 * runs the main looper and prints the screen it comes to.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppHost.startServers();
        android.content.Context app = RuntimeEnvironment.getApplication();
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
        host.launch(intent);
        Activity top = host.run(3000);
        System.out.println(AppHost.screen(top));
        for (Intent outside : host.outside) {
            System.out.println("opened outside the app: " + outside);
        }
    }
}
