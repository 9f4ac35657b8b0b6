/*
 * Robolectric tests that reach each routed screen by tapping a route into the root screen and then
 * check what the screen shows and what its web view was told. Every test starts the servers in the
 * @Before, and open taps a route on the root screen and runs the host until the new top activity
 * is up. Page loads and javascript: calls both go through the web view's loadUrl, so the shadow's
 * last loaded URL records the most recent thing a page was told. That is what toldPage, loaded and
 * RoutingTest.told compare against. The route, tap, event and toast helpers come from RoutingTest.
 */
package cn.com.obrafen.modernlady;

import static cn.com.obrafen.modernlady.RoutingTest.enc;
import static cn.com.obrafen.modernlady.RoutingTest.event;
import static cn.com.obrafen.modernlady.RoutingTest.root;
import static cn.com.obrafen.modernlady.RoutingTest.tap;
import static cn.com.obrafen.modernlady.RoutingTest.told;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

import cn.com.obrafen.modernlady.activity.ArticleActivity;
import cn.com.obrafen.modernlady.activity.BrandListActivity;
import cn.com.obrafen.modernlady.activity.ChatActivity;
import cn.com.obrafen.modernlady.activity.CityListActivity;
import cn.com.obrafen.modernlady.activity.ProductActivity;
import cn.com.obrafen.modernlady.activity.QAViewActivity;
import cn.com.obrafen.modernlady.activity.ShopMapActivity;
import cn.com.obrafen.modernlady.activity.VideoPlayerActivity;
import cn.com.obrafen.modernlady.activity.WebViewActivity;
import cn.com.obrafen.modernlady.utils.Config;
import cn.com.obrafen.modernlady.utils.URLRouter;
import cn.com.obrafen.modernlady.view.SharePageDialog;
import cn.com.obrafen.modernlady.view.VerticalAlphabetIndexerView;
import cn.com.obrafen.modernlady.view.WebViewController;

/** The screens the routes open, each reached from a page of the root screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * JUnit makes a new test instance for each test, so every test gets its own AppHost and starts
     * from its own root screen.
     */
    final AppHost host = new AppHost();

    /**
     * RoutingTest.quietBus runs before the servers start. settle(300) then gives start-up work
     * time to finish before any route is tapped.
     */
    @Before
    public void servers() throws Exception {
        RoutingTest.quietBus();
        AppHost.startServers();
        AppHost.settle(300);
    }

    /**
     * Taps the route on the root screen and returns the activity the host reports after running
     * for 300 ms. Callers take that to be the screen the route opened.
     */
    Activity open(String route) {
        tap(root(host), route);
        return host.run(300);
    }

    /** Ends the page load in the web view; returns what the page had been told when its listeners ran. */
    static String loaded(WebViewController controller) {
        // A one-slot array, because the lambda cannot assign a local variable.
        String[] seen = new String[1];
        // The listener reads the last loaded URL while the load-finished callbacks are running.
        // That captures what the page was told at that moment, rather than anything loaded later.
        controller.registerWebViewLoadingStateListener(path -> seen[0] = shadowOf(controller.getWebView()).getLastLoadedUrl());
        WebView web = controller.getWebView();
        // A progress of 100 on the shadow's chrome client stands for the end of the load, and the
        // controller's loading-state listeners run from that. If they never run, the method
        // returns null.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        AppHost.settle(50);
        return seen[0];
    }

    /**
     * Fails with a ClassCastException unless the pager's adapter is a FragmentStatePagerAdapter.
     * Fails with a NullPointerException if the fragment at that position has no view yet.
     */
    static WebViewController page(ViewPager pager, int position) {
        Fragment f = (Fragment) ((androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(position);
        return f.getView().findViewById(R.id.web_view_controller);
    }

    static String toldPage(WebViewController controller) {
        return shadowOf(controller.getWebView()).getLastLoadedUrl();
    }

    @Test
    public void articlePagerSendsPageEventsAndButtons() {
        // Paths are comma-separated and URL-encoded, and the last segment is the start index. Here
        // index 1 opens on the second of three pages, which the next assert checks.
        Activity article = open("article/" + enc("/page/article-1,/page/article-2,/page/article-3") + "/1");
        assertTrue(article instanceof ArticleActivity);
        ViewPager pager = article.findViewById(R.id.ariticle_slide_show_view_pager);
        assertEquals(1, pager.getCurrentItem());
        WebViewController second = page(pager, 1), third = page(pager, 2);
        // The relative page path is loaded under Config.BASE_URL.
        assertEquals(Config.BASE_URL + "/page/article-2", toldPage(second));
        // The page appears once it has loaded.
        assertEquals("javascript:iLadyEnterPage();", loaded(second));

        // Swiping to index 2 tells the page being left to leave and the page now shown to enter.
        pager.setCurrentItem(2);
        assertEquals("javascript:iLadyLeavePage();", toldPage(second));
        assertEquals("javascript:iLadyEnterPage();", toldPage(third));

        // The share and collect buttons send their events to the page currently shown, here the
        // third one.
        article.findViewById(R.id.article_details_share_button).performClick();
        assertEquals(event("ilady.app-share"), toldPage(third));
        article.findViewById(R.id.article_details_collect_button).performClick();
        assertEquals(event("ilady.app-collect"), toldPage(third));
        // A buttons event routed into the screen hides the share button.
        tap(article, "event/action/buttons/fav/1");
        assertEquals(View.GONE, article.findViewById(R.id.article_details_share_button).getVisibility());
    }

    @Test
    public void articleLeavePageScriptRunsWhenTheScreenCloses() {
        Activity article = open("article/" + enc("/page/article-1,/page/article-2") + "/0");
        ViewPager pager = article.findViewById(R.id.ariticle_slide_show_view_pager);
        WebViewController first = page(pager, 0), second = page(pager, 1);
        // The page that was never shown also gets the leave script when the screen closes.
        // host.run(100) lets the finish go through first.
        article.onBackPressed();
        host.run(100);
        assertEquals("javascript:iLadyLeavePage();", toldPage(first));
        assertEquals("javascript:iLadyLeavePage();", toldPage(second));
    }

    @Test
    public void productQaWebViewAndShopMapScreens() {
        // item: the button bar shows once the page has loaded
        Activity item = open("item/" + enc("/page/item-bag"));
        assertTrue(item instanceof ProductActivity);
        assertEquals(Config.BASE_URL + "/page/item-bag", told(item));
        // On the item screen the title is hidden, and the button bar stays INVISIBLE (not GONE)
        // until the page load ends.
        assertEquals(View.GONE, item.findViewById(R.id.titled_web_view_title_text).getVisibility());
        View buttons = item.findViewById(R.id.widget_button_container);
        assertEquals(View.INVISIBLE, buttons.getVisibility());
        loaded(((WebViewActivity) item).getWebViewController());
        assertEquals(View.VISIBLE, buttons.getVisibility());
        item.findViewById(R.id.share_button).performClick();
        assertEquals(event("ilady.app-share"), told(item));
        tap(item, "event/action/buttons/fav/1");
        assertEquals(View.GONE, item.findViewById(R.id.share_button).getVisibility());

        // qa: its close button closes it
        tap(item, "qa/" + enc("/page/qa"));
        // The qa screen is opened from the item screen, so closing it must bring the host back to
        // the ProductActivity.
        Activity qa = host.run(300);
        assertTrue(qa instanceof QAViewActivity);
        assertEquals(Config.BASE_URL + "/page/qa", told(qa));
        qa.findViewById(R.id.close_button).performClick();
        assertTrue(host.run(100) instanceof ProductActivity);

        // a remote rule without a screen of its own: WebViewActivity, its parameter hides the
        // title and injects its script after the load
        URLRouter.getInstance().refreshRemoteRouters();
        AppHost.settle(500);
        tap(item, "page/" + enc("/page/special/sale"));
        Activity web = host.run(300);
        // Compared with assertEquals on the class rather than instanceof, so a subclass such as
        // ProductActivity would fail.
        assertEquals(WebViewActivity.class, web.getClass());
        assertEquals(View.GONE, web.findViewById(R.id.titled_web_view_title_text).getVisibility());
        assertEquals("javascript:document.body.className='special';", loaded(((WebViewActivity) web).getWebViewController()));

        // map (remote rule's view-controller): Back first hides the shown map
        tap(web, "map/" + enc("/page/map?city=Shanghai"));
        Activity map = host.run(300);
        assertTrue(map instanceof ShopMapActivity);
        assertEquals(Config.BASE_URL + "/page/map?city=Shanghai", told(map));
        // The map must be shown first. The first Back then only hides it and sends the map-hidden
        // event, and the second Back closes the screen.
        tap(map, "event/map/show");
        map.onBackPressed();
        assertFalse(map.isFinishing());
        assertEquals(event("ilady.map-hidden"), told(map));
        map.onBackPressed();
        assertTrue(map.isFinishing());
    }

    @Test
    public void chatWritesSendsWithAnUploadedImageAndTakesTheResult() throws Exception {
        Activity chat = open("input/" + enc("/page/comments-home"));
        assertTrue(chat instanceof ChatActivity);
        View panel = chat.findViewById(R.id.bottom_panel);
        // The input panel stays GONE until the input-text event for the same page arrives.
        assertEquals(View.GONE, panel.getVisibility());
        tap(chat, "event/input-text/" + enc("/page/comments-home"));
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Writes a few bytes into the cache directory as the picture to be picked.
        File image = new File(chat.getCacheDir(), "photo.png");
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 26, '\n'});
        chat.findViewById(R.id.camera_button).performClick();
        // The camera button starts a pick for a result. The result is handed back below with the
        // file's Uri, and that starts the upload.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Dialog uploading = ShadowDialog.getLatestDialog();
        // Polls at most 50 times, 20 ms of real sleep plus a 50 ms settle each, so it gives up
        // after about 3.5 s. The real sleep leaves time for work off the main thread.
        for (int i = 0; i < 50 && uploading.isShowing(); i++) {
            Thread.sleep(20);
            AppHost.settle(50);
        }
        ((EditText) chat.findViewById(R.id.embedded_text_editor)).setText("Lovely");
        chat.findViewById(R.id.send_button).performClick();
        String sent = told(chat);
        // The message is sent as a javascript trigger whose one argument is JSON in single quotes.
        assertTrue(sent, sent.startsWith("javascript:$(document).trigger('ilady.send-message',['"));
        // Takes the text between the first "['" and the last "']". For example,
        // ...,['{"text":"Lovely"}']) yields {"text":"Lovely"}.
        JSONObject message = new JSONObject(sent.substring(sent.indexOf("['") + 2, sent.lastIndexOf("']")));
        assertEquals("Lovely", message.getString("text"));
        assertTrue(message.getString("url").startsWith(Config.BASE_URL + "/uploads/"));

        // A successful send result clears the editor and hides the panel again.
        tap(chat, "event/chat/send/true/ok");
        assertEquals("", ((EditText) chat.findViewById(R.id.embedded_text_editor)).getText().toString());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void chatScreenClosesOnClose() {
        Activity chat = open("input/" + enc("/page/comments-life"));
        tap(chat, "event/close");
        assertTrue(chat.isFinishing());
    }

    /** Lists' rows, as the list shows them. */
    static String rows(ListView list) {
        // Builds a fresh view for every row with a null convertView. Section headers come out as
        // rows too. Each view must be a TextView, and each row ends with '|'.
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.append(((TextView) adapter.getView(i, null, list)).getText()).append('|');
        }
        return out.toString();
    }

    /** The letters the indexer shows as having entries. */
    static String letters(VerticalAlphabetIndexerView indexer) {
        StringBuilder out = new StringBuilder();
        // The indexer's first 26 children are A to Z in order. A letter with no entries is drawn
        // in Color.GRAY, so only the other letters are collected.
        for (int i = 0; i < 26; i++) {
            TextView letter = (TextView) indexer.getChildAt(i);
            if (letter.getCurrentTextColor() != Color.GRAY) {
                out.append(letter.getText());
            }
        }
        return out.toString();
    }

    static void touch(VerticalAlphabetIndexerView indexer, char letter) {
        // The child index is the letter's distance from 'A', so 'P' gives child 15.
        View row = indexer.getChildAt(letter - 'A');
        long now = SystemClock.uptimeMillis();
        // The events go straight to onTouchEvent, bypassing dispatch. Both are at x 1 and at the
        // vertical middle of the letter's child. getTop is relative to the indexer, and the event
        // y is too.
        indexer.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, row.getTop() + row.getHeight() / 2f, 0));
        indexer.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, row.getTop() + row.getHeight() / 2f, 0));
    }

    @Test
    public void brandAndCityListsFillListAndIndexerAndOpenPages() {
        Activity brands = open("brands/" + enc("/api/brands") + "/Brands");
        assertTrue(brands instanceof BrandListActivity);
        // The list fills from /api/brands after the screen opens, so the host runs another 500 ms
        // before the rows are read.
        brands = host.run(500);
        assertEquals("Brands", ((TextView) brands.findViewById(R.id.indexed_list_view_title)).getText().toString());
        ListView list = brands.findViewById(R.id.indexed_list_view);
        // "Li Ning" is listed after the rest even though its letter is L.
        assertEquals("Armani|Chanel|Clinique|Dior|Estee Lauder|Lancome|Prada|Shiseido|Li Ning|", rows(list));
        VerticalAlphabetIndexerView indexer = brands.findViewById(R.id.indexed_list_view_indexer);
        assertEquals("ACDELPS", letters(indexer));
        touch(indexer, 'P');
        // Touching P selects Prada. Zero-based, Armani is 0, Chanel 1, Clinique 2, Dior 3, Estee
        // Lauder 4, Lancome 5 and Prada 6.
        assertEquals(6, list.getSelectedItemPosition());
        // Row 1 is Chanel. Its click opens a plain WebViewActivity with the brand's page and the
        // brand name as title.
        list.getAdapter().getView(1, null, list).performClick();
        Activity page = host.run(300);
        assertEquals(WebViewActivity.class, page.getClass());
        assertEquals(Config.BASE_URL + "/page/brand-chanel", told(page));
        assertEquals("Chanel", ((TextView) page.findViewById(R.id.titled_web_view_title_text)).getText().toString());

        // The city list asks for the location first, then lists the cities nearest first.
        RoutingTest.grantLocation(page);
        tap(page, "city/" + enc("/api/cities?type=shop") + "/Cities");
        Activity cities = host.run(300);
        assertTrue(cities instanceof CityListActivity);
        RoutingTest.fix(cities, 31.2, 121.5);
        host.run(500);
        list = cities.findViewById(R.id.indexed_list_view);
        // The first row is a header and the second the city nearest the given location. Then come
        // the header and the popular cities, and then the lettered sections. Row 1 is therefore
        // Shanghai, clicked below.
        assertTrue(rows(list), rows(list).startsWith("定位到的城市|Shanghai|热门城市|Beijing|Shanghai|Guangzhou|Shenzhen|B|Beijing|C|"));
        assertEquals("BCDGHKNQSTWX", letters((VerticalAlphabetIndexerView) cities.findViewById(R.id.indexed_list_view_indexer)));
        list.getAdapter().getView(1, null, list).performClick();
        Activity map = host.run(300);
        assertTrue(map instanceof ShopMapActivity);
        assertEquals(Config.BASE_URL + "/page/map?city=Shanghai", told(map));
    }

    @Test
    public void videoRoutePlaysItsUrl() {
        String url = Config.BASE_URL + "/media/clip.mp4";
        // The video URL is absolute and URL-encoded as a route segment.
        Activity video = open("event/video/" + enc(url) + "/0");
        assertTrue(video instanceof VideoPlayerActivity);
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.video_view));
        assertEquals(url, player.getVideoURIString());
        // The shadow reports START, so the player was told to start as well as given the URI.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }

    static void pull(View web, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // All events go through dispatchTouchEvent at x 100, so the view's own touch handling sees
        // them.
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
    }

    @Test
    public void pullDraggedAboveItsStartOrCanceledLeavesThePageInPlace() {
        Activity web = open("web/" + enc("/page/web-x"));
        WebView page = RoutingTest.web(web);
        pull(page, MotionEvent.ACTION_DOWN, 10);
        // After a move down to 50, moves back up to 30 and 35 leave the page unmoved. Only 60,
        // past the earlier 50, moves it down.
        pull(page, MotionEvent.ACTION_MOVE, 50);
        pull(page, MotionEvent.ACTION_MOVE, 30);
        pull(page, MotionEvent.ACTION_MOVE, 35);
        assertEquals(0f, page.getTranslationY(), 0f);
        pull(page, MotionEvent.ACTION_MOVE, 60);
        assertTrue(page.getTranslationY() > 0);
        // A parent takes the gesture over.
        pull(page, MotionEvent.ACTION_CANCEL, 60);
        // After the cancel the page settles back. settle(500) gives it time, and the indicator
        // ends GONE.
        AppHost.settle(500);
        assertEquals(0f, page.getTranslationY(), 0f);
        assertEquals(View.GONE, web.findViewById(R.id.pull_to_refresh_indicator).getVisibility());
    }

    @Test
    public void articleScreenWithoutExtrasClosesAndOneRecreatedLoadsItsPageAgain() {
        // With no extras the screen finishes itself during setup. The controller is then taken
        // through pause, stop and destroy.
        ActivityController<ArticleActivity> empty = Robolectric.buildActivity(ArticleActivity.class).setup();
        assertTrue(empty.get().isFinishing());
        empty.pause().stop().destroy();

        ActivityController<ArticleActivity> article = Robolectric.buildActivity(ArticleActivity.class,
                new Intent().putExtra("url-array", "/page/article-1").putExtra("index", "0")).setup().recreate();
        Fragment shown = article.get().getSupportFragmentManager().getFragments().get(0);
        assertEquals(Config.BASE_URL + "/page/article-1", toldPage(shown.getView().findViewById(R.id.web_view_controller)));
        article.pause().stop().destroy();
    }

    @Test
    public void shareImageThatIsNoPictureStillOpensTheSheet() {
        // With invalid image data not allowed, decoding the cover, which is a page, gives no
        // bitmap. The share sheet must still open.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: a page decodes to no picture
        Activity article = open("article/" + enc("/page/article-1") + "/0");
        // Share route segments in order: Spring, Coats, the encoded page URL, the encoded cover
        // URL, and a1.
        tap(article, "event/share/Spring/Coats/" + enc(Config.BASE_URL + "/page/article-1") + "/"
                + enc(Config.BASE_URL + "/page/cover") + "/a1");
        // At most 50 rounds of a 200 ms settle, so about 10 s, before the assert below fails.
        for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof SharePageDialog); i++) {
            AppHost.settle(200);
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof SharePageDialog);
    }

    @Test
    public void brandLetterOfRegularBrandsStaysWithThemWhenAnOtherBrandSharesIt() {
        open("brands/" + enc("/api/brands") + "/Brands");
        Activity brands = host.run(500);
        touch(brands.findViewById(R.id.indexed_list_view_indexer), 'L');
        // L selects position 5, Lancome, rather than Li Ning, which is listed last at position 8.
        assertEquals(5, ((ListView) brands.findViewById(R.id.indexed_list_view)).getSelectedItemPosition());
    }

    /** A gallery that keeps no file path for its pictures: its answer has the column but no row. */
    public static class PathlessGallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns a cursor with the asked-for columns and no rows. The other methods do nothing.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) { return new MatrixCursor(projection); }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @Test
    public void chatPickOfAPictureWithoutAFileSaysThePickFailed() {
        Robolectric.setupContentProvider(PathlessGallery.class, "gallery");
        Activity chat = open("input/" + enc("/page/comments-home"));
        tap(chat, "event/input-text/" + enc("/page/comments-home"));
        chat.findViewById(R.id.camera_button).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
        AppHost.settle(100);
        assertEquals(chat.getString(R.string.photo_pick_failed), RoutingTest.toast());
    }
}
