/*
 * Sends the app's push and local-notification broadcasts to its own package and checks what gets
 * posted. It checks the notification text, and that the content PendingIntent opens SchemeActivity
 * with type "push", a title and the url to route. A local notification must post only while
 * DataHelper's push switch is on.
 */
package cn.com.obrafen.modernlady;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.com.obrafen.modernlady.activity.SchemeActivity;
import cn.com.obrafen.modernlady.utils.DataHelper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** The notifications the broadcast posts. */
    private List<Notification> broadcast(Intent intent) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Earlier notifications are cleared first, so the returned list holds only what this
        // broadcast posted.
        manager.cancelAll();
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        // Idling lets the receiver run on the main looper before the posted list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(manager).getAllNotifications();
    }

    private static void assertOpens(Notification notification, String title, String url) {
        // getSavedIntent returns the Intent the PendingIntent was built from, so its target and
        // extras can be checked.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SchemeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("push", opened.getStringExtra("type"));
        assertEquals(title, opened.getStringExtra("title"));
        assertEquals(url, opened.getStringExtra("url"));
    }

    @Test
    public void pushShowsANotificationThatOpensTheSchemeScreen() {
        List<Notification> shown = broadcast(new Intent("com.mm.ilady.and.UPDATE_STATUS")
                .putExtra("com.avos.avoscloud.Data", "{\"url\":\"com.mm.ilady://event/message/2/hi\",\"aps\":{\"alert\":\"New issue\"}}"));
        assertEquals(1, shown.size());
        assertEquals("New issue", shadowOf(shown.get(0)).getContentText());
        // A push carries no title of its own, so the app name is passed as the title.
        assertOpens(shown.get(0), app.getString(R.string.app_name), "com.mm.ilady://event/message/2/hi");
    }

    /** One test each: the app keys a notification's PendingIntent by the second it is posted in. */
    @Test
    public void localNotificationIsShownOnlyWhileTheSwitchIsOn() {
        List<Notification> shown = broadcast(new Intent("com.mm.ilady.and.LOCAL_NOTIFICATION")
                .putExtra("title", "Reminder").putExtra("msg", "Your coins").putExtra("url", "/page/coins"));
        assertEquals(1, shown.size());
        assertEquals("Your coins", shadowOf(shown.get(0)).getContentText());
        assertOpens(shown.get(0), "Reminder", "/page/coins");

        // The switch is turned off; the second broadcast must then post nothing.
        DataHelper.setPushServiceEnable(app, false);
        shown = broadcast(new Intent("com.mm.ilady.and.LOCAL_NOTIFICATION").putExtra("msg", "Not shown"));
        assertTrue(shown.isEmpty());
    }
}
