/*
 * Drives the article screen's share flow end to end under Robolectric. setUp starts the local
 * content server, registers an installed app that accepts ACTION_SEND, and opens ArticleActivity
 * on the first of two article paths. Each test hands a com.mm.ilady share link to the web view's
 * client as a tap would, runs the looper through AppHost, and then checks either the share dialog
 * or the last intent AppHost recorded as leaving the app. The path-segment link form opens the
 * sheet first, while the JSON form names its target and sends at once.
 */
package cn.com.obrafen.modernlady;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;

import cn.com.obrafen.modernlady.activity.ArticleActivity;
import cn.com.obrafen.modernlady.utils.Config;
import cn.com.obrafen.modernlady.utils.URLRouter;
import cn.com.obrafen.modernlady.view.SharePageDialog;
import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Every share link carries this page URL, and every sent text must end with it.
     */
    private final String page = Config.BASE_URL + "/page/article-1";
    /**
     * Set in setUp from the activity the host runs to; every test reaches the web view through it,
     * and tearDown finishes it.
     */
    private Activity article;

    @Before
    public void setUp() throws Exception {
        RoutingTest.quietBus();
        // The server listens on the port of Config.BASE_URL, so both the article page and the
        // share image under BASE_URL/img are fetched from it.
        ContentServer.start(URI.create(Config.BASE_URL).getPort());
        // The Weibo app is on this phone; WeChat is not (the SDK says so under Robolectric).
        AppHost.install("com.sina.weibo", IntentFilter.create(Intent.ACTION_SEND, "*/*"));
        // Both extras are strings: a comma-separated list of page paths and the position to open,
        // here 0 for article-1.
        host.launch(new Intent(app, ArticleActivity.class).putExtra("url-array", "/page/article-1,/page/article-2")
                .putExtra("index", "0"));
        article = host.run(100);
    }

    @After
    public void tearDown() {
        // The looper is run with no wait after finish, so the activity's destroy callbacks
        // complete before the next test starts.
        article.finish();
        host.run(0);
    }

    /** The article page follows a com.mm.ilady link, as its web view does. */
    private Intent tapAndFollow(String route) {
        // The link goes straight to the WebView's client, the same path a tapped link in the page
        // takes, so no real page load is needed.
        WebView web = article.findViewById(R.id.main_web_view);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "com.mm.ilady://" + route);
        // 300 ms of looper time lets the async work that follows a link, such as fetching the
        // share image or sending an intent, complete.
        host.run(300);
        // Returns the newest intent AppHost recorded as leaving the app, or null when nothing was
        // opened; the sheet test ignores the result.
        return host.outside.isEmpty() ? null : host.outside.get(host.outside.size() - 1);
    }

    /** The share sheet once it is up (after the share image is fetched) and its buttons have slid in. */
    private static Dialog sheet() {
        // Polls at most 100 times 200 ms, 20 s of looper time, until the latest dialog is a
        // showing SharePageDialog; if it never shows, whatever dialog is latest (or null) is
        // returned and the caller's assertion fails.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof SharePageDialog
                && ShadowDialog.getLatestDialog().isShowing()); i++) {
            AppHost.settle(200);
        }
        // After it shows, 1500 ms more lets the buttons finish sliding in, so clicks and
        // visibility checks see them in place.
        AppHost.settle(1500);
        return ShadowDialog.getLatestDialog();
    }

    private String newShare(String type) {
        // The whole JSON is URL-encoded as one path segment after event/share/; type picks the
        // target, default holds title and content, and url and id match the values of the
        // path-segment form.
        return "event/share/" + Uri.encode("{\"type\":\"" + type + "\",\"default\":{\"title\":\"Spring looks\","
                + "\"content\":\"Five coats\"},\"url\":\"" + page + "\",\"id\":\"a1\"}");
    }

    @Test
    public void shareOpensTheSheetOverTheBlurredScreenAndWeiboGetsTheArticle() {
        // Path-segment form: title, content, page URL, share image URL and id, each encoded on its
        // own so the slashes inside URLs stay within one segment.
        tapAndFollow("event/share/" + Uri.encode("Spring looks") + "/" + Uri.encode("Five coats") + "/"
                + Uri.encode(page) + "/" + Uri.encode(Config.BASE_URL + "/img/share-article-1.png") + "/a1");
        Dialog sheet = sheet();
        assertTrue(sheet instanceof SharePageDialog && sheet.isShowing());
        assertTrue(sheet.findViewById(R.id.share_page_bg).getBackground() instanceof BitmapDrawable);
        // Both WeChat items are disabled because setUp installs no WeChat app.
        assertFalse(sheet.findViewById(R.id.share_page_item_wechat).isEnabled());
        assertFalse(sheet.findViewById(R.id.share_page_item_moments).isEnabled());
        View weibo = sheet.findViewById(R.id.share_page_item_weibo);
        assertEquals(View.VISIBLE, weibo.getVisibility());

        weibo.performClick();
        host.run(300);
        // Clicking Weibo sends at once, so the last recorded outside intent is that share.
        Intent sent = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.sina.weibo", sent.getPackage());
        // Text is title, content, the router's share-from string and the page URL, joined by
        // single spaces.
        assertEquals("Spring looks Five coats " + URLRouter.getInstance().getShareFrom() + " " + page,
                sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/jpeg", sent.getType());
        // The image goes as EXTRA_STREAM, a URI ending in the name of the image fetched from the
        // server.
        assertTrue(sent.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("share-article-1.png"));
        // Sending also dismisses the sheet.
        assertFalse(sheet.isShowing());

        tapAndFollow("event/share/" + Uri.encode("Spring looks") + "/" + Uri.encode("Five coats") + "/"
                + Uri.encode(page) + "/" + Uri.encode(Config.BASE_URL + "/img/share-article-1.png") + "/a1");
        // The same link again opens a fresh sheet; sheet() waits for it before close is clicked,
        // and the 1500 ms settle lets the dismissal finish.
        sheet().findViewById(R.id.share_page_close).performClick();
        AppHost.settle(1500);
        assertFalse(sheet.isShowing());
    }

    @Test
    public void newShareGoesStraightToWeibo() {
        // A JSON link with type weibo skips the sheet: the returned intent already targets Weibo
        // and carries the same text as a sheet share.
        Intent sent = tapAndFollow(newShare("weibo"));
        assertEquals("com.sina.weibo", sent.getPackage());
        assertEquals("Spring looks Five coats " + URLRouter.getInstance().getShareFrom() + " " + page,
                sent.getStringExtra(Intent.EXTRA_TEXT));
        // Either no dialog was ever made in this test or the latest one is not showing.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void smsShareSendsTheTextAndUrl() {
        Intent sent = tapAndFollow(newShare("sms"));
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // An sms share's text leaves out the share-from string: title, content and page URL only.
        assertEquals("Spring looks Five coats " + page, sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
