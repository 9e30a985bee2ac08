/*
 * Robolectric tests drive the entry and main screens against a local HttpServer, covering address
 * checks and saving, page loads, titles, errors, toolbar movement, back handling, menu actions,
 * file uploads, page scripts and foreign links. Pages load through the XWalkView stub, which
 * fetches on its own thread and reports on the main looper, so tests wait with await, which idles
 * that looper. Private fields of the app, the view and MainActivity are read and set with
 * ReflectionHelpers.
 */
package com.velrora.ranzhiweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velrora.ranzhiweb.activities.EntryActivity;
import com.velrora.ranzhiweb.activities.MainActivity;
import com.velrora.ranzhiweb.utils.AppJsInteration;
import com.velrora.ranzhiweb.utils.WebClient;
import com.velrora.ranzhiweb.utils.WebEntry;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String url;
    /**
     * Written by the server's thread and read by the test thread, hence volatile.
     */
    private volatile String cookie;
    private MainActivity main;
    private XWalkView web;
    private Toolbar toolbar;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * A server on 127.0.0.1: getconfig answers with the version (none when null), other paths with a
     * page that sets a cookie; the cookie each request sends is kept.
     */
    private void startServer(String version) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            cookie = exchange.getRequestHeaders().getFirst("Cookie");
            exchange.getResponseHeaders().add("Set-Cookie", "session=1");
            // WebEntry asks for /index.php?mode=getconfig, whose query matches here; a null
            // version answers {}, which holds no version, and every other path, such as /two, gets
            // a page titled Inbox - Office.
            byte[] body = ("mode=getconfig".equals(exchange.getRequestURI().getQuery())
                ? (version == null ? "{}" : "{\"version\": \"" + version + "\"}")
                : "<html><title>Inbox - Office</title></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String closedAddress() throws IOException {
        // Binding port 0 and closing the socket at once gives a port on which usually nothing
        // listens, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of about 10 ms give the 10 s; idling runs tasks posted to the main looper,
        // such as a finished load, and the final assert fails the test on timeout.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void awaitLoaded(MainActivity main) throws InterruptedException {
        // Reads the field by reflection, so renaming isLoading in MainActivity breaks every test
        // that waits for a page.
        await(() -> !ReflectionHelpers.<Boolean>getField(main, "isLoading"));
    }

    private static void idle(int millis) {
        // Advances the looper's clock, so tasks posted with a delay, like the toolbar hiding after
        // start, run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private EntryActivity openEntry() {
        return Robolectric.buildActivity(EntryActivity.class).setup().get();
    }

    private TextView enter(EntryActivity activity, String address) {
        ((EditText) activity.findViewById(R.id.input_address)).setText(address);
        activity.findViewById(R.id.button_enter).performClick();
        return activity.findViewById(R.id.text_message);
    }

    /** Opens the main screen, with the entry saved when an address is given. */
    private void openMain(String address) {
        if (address != null) {
            // Version 1.0 makes the saved entry valid, so the main screen opens it instead of
            // asking for an address.
            app.saveEntry(new WebEntry(address, "1.0"));
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = main.findViewById(R.id.webView);
        toolbar = main.findViewById(R.id.toolbar);
    }

    private void openServed() throws Exception {
        startServer("1.0");
        openMain(url);
        awaitLoaded(main);
    }

    private void drag(float fromY, float toY) {
        // Down and move are sent with no time between them; the 500 ms idle lets the toolbar
        // settle before its translation is read.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, fromY, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, toY, 0));
        idle(500);
    }

    @Test
    public void aConfirmedAddressIsSavedAndTheMainScreenLoadsIt() throws Exception {
        startServer("4.2");
        openMain(null);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EntryActivity.REQUEST_CODE, request.requestCode);
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, request.intent).setup().get();

        TextView message = enter(entry, url.substring("http://".length()));
        // The entry screen finishes only after the server has confirmed version 4.2 in the
        // background.
        await(entry::isFinishing);
        assertEquals(entry.getString(R.string.text_entry_version_format, "4.2"), message.getText().toString());
        assertEquals(entry.getColor(R.color.colorGreen), message.getCurrentTextColor());
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
        // Clearing the cached field makes getEntry rebuild the entry from the preferences, proving
        // the version was stored, not just held in memory.
        ReflectionHelpers.setField(app, "entry", null);
        assertEquals("4.2", app.getEntry().getVersion());

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        awaitLoaded(main);
        assertEquals(url, web.getUrl());
    }

    @Test
    public void theAddressIsCheckedAsItIsTyped() {
        EntryActivity activity = openEntry();
        Button button = activity.findViewById(R.id.button_enter);
        // Submitting empty text shows the required message; afterwards the button stays disabled
        // until the text has at least two characters, and typing hides the message.
        TextView message = enter(activity, "");
        assertEquals(activity.getString(R.string.text_address_required), message.getText().toString());
        ((EditText) activity.findViewById(R.id.input_address)).setText("h");
        assertFalse(button.isEnabled());
        assertEquals(View.GONE, message.getVisibility());
        ((EditText) activity.findViewById(R.id.input_address)).setText("ho");
        assertTrue(button.isEnabled());

        for (String address : new String[] {"http:///inbox", "office server"}) {
            enter(activity, address);
            assertEquals(activity.getString(R.string.text_address_error), message.getText().toString());
            assertEquals(activity.getColor(R.color.colorRed), message.getCurrentTextColor());
        }
    }

    @Test
    public void anAddressWithoutAVersionIsNotSaved() throws Exception {
        startServer(null);
        EntryActivity activity = openEntry();
        Button button = activity.findViewById(R.id.button_enter);
        // A server answering {} and a port nobody listens on both give no version; the button is
        // disabled while the check runs and enabled again once it has failed.
        for (String address : new String[] {url, closedAddress()}) {
            TextView message = enter(activity, address);
            assertFalse(button.isEnabled());
            await(button::isEnabled);
            assertEquals(activity.getString(R.string.text_address_not_valid), message.getText().toString());
        }
        assertFalse(activity.isFinishing());
        assertNull(app.getEntry());
    }

    @Test
    public void aSavedEntryIsShownAndKeptWhenLeavingWithoutOk() {
        // With nothing saved the entry screen shows no up arrow; once an entry is saved it shows
        // one and prefills the saved address.
        assertEquals(0, openEntry().getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        app.saveEntry(new WebEntry("http://127.0.0.1:8080", "1.0"));
        EntryActivity activity = openEntry();
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("http://127.0.0.1:8080", ((EditText) activity.findViewById(R.id.input_address)).getText().toString());

        enter(activity, "http:///inbox");
        // Leaving with RESULT_CANCELED after a rejected address keeps the saved entry and its
        // version unchanged.
        activity.finish(Activity.RESULT_CANCELED);
        assertEquals("http://127.0.0.1:8080", app.getEntry().getAddress().toString());
        assertTrue(app.getEntry().isValid());
    }

    @Test
    public void pagesLoadWithTheirTitleAndBackGoesThroughHistory() throws Exception {
        openServed();
        // The served title Inbox - Office is shown as Inbox, with the last dash part and the space
        // before it dropped.
        assertEquals("Inbox", toolbar.getTitle());
        assertEquals(100, ((ProgressBar) main.findViewById(R.id.progressBar)).getProgress());
        web.load(url + "/two", null);
        awaitLoaded(main);
        // Once a second page is in the history the toolbar shows a back arrow, and going back
        // removes it.
        assertEquals(R.drawable.mdi_left_arrow, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        awaitLoaded(main);
        assertEquals(url, web.getUrl());
        assertNull(toolbar.getNavigationIcon());
    }

    @Test
    public void titlesDropTheirLastDashPart() {
        openMain(null);
        // a-b-c cuts at its last dash, -abc keeps all text since its only dash is the first
        // character, and a null title falls back to the app name.
        String[][] cases = {{"a-b-c", "a-b"}, {"-abc", "-abc"}, {null, main.getString(R.string.app_name)}};
        for (String[] titleAndShown : cases) {
            main.setTitle(titleAndShown[0]);
            assertEquals(titleAndShown[1], toolbar.getTitle());
        }
    }

    @Test
    public void aFailedLoadShowsTheErrorPanelAndRefreshHidesIt() throws Exception {
        openMain(closedAddress());
        awaitLoaded(main);
        View panel = main.findViewById(R.id.container_message);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(main.getString(R.string.text_has_error), ((TextView) main.findViewById(R.id.text_title)).getText());
        // The stub's error description is the exception's text, which for a closed port includes
        // refused.
        assertTrue(((TextView) panel.findViewById(R.id.text_message)).getText().toString().contains("refused"));

        main.findViewById(R.id.button_refresh).performClick();
        // A refresh starts a new load, and every load start hides the message panel.
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void theToolbarHidesAfterStartAndFollowsDrags() {
        openMain(null);
        int height = toolbar.getMeasuredHeight();
        idle(2500);
        assertEquals(-height, toolbar.getTranslationY(), 0.1);
        // A downward drag of exactly twice the toolbar height leaves it hidden, one pixel more
        // shows it, and a small upward drag of 10 hides it again.
        drag(0, 2 * height);
        assertEquals(-height, toolbar.getTranslationY(), 0.1);
        drag(0, 2 * height + 1);
        assertEquals(0, toolbar.getTranslationY(), 0.1);
        drag(100, 90);
        assertEquals(-height, toolbar.getTranslationY(), 0.1);
    }

    @Test
    public void backWithoutHistoryExitsOnlyOnASecondPress() {
        openMain(null);
        for (int press = 0; press < 2; press++) {
            assertFalse(main.isFinishing());
            // Each press sends both down and up; the first only shows the press-again toast, the
            // second finishes the activity, and the toast is shown once.
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        assertEquals(main.getString(R.string.text_press_double_to_exit), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuActionsWorkOnTheCurrentPage() throws Exception {
        openServed();
        toolbar.getMenu().performIdentifierAction(R.id.action_share, 0);
        // Sharing goes through a chooser, so the share intent sits in EXTRA_INTENT; its subject
        // keeps the full page title.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Inbox - Office", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));
        toolbar.getMenu().performIdentifierAction(R.id.action_open_in_browser, 0);
        assertEquals(Uri.parse(url), shadowOf(main).getNextStartedActivity().getData());
        toolbar.getMenu().performIdentifierAction(R.id.action_copy_url, 0);
        assertEquals(url, main.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        toolbar.getMenu().performIdentifierAction(R.id.action_change_entry, 0);
        assertEquals(EntryActivity.REQUEST_CODE, shadowOf(main).getNextStartedActivityForResult().requestCode);

        web.load(url + "/two", null);
        awaitLoaded(main);
        // The first page set session=1 and the second request sent it back, so the view's cookie
        // store works.
        assertEquals("session=1", cookie);
        // Clearing the cache drops the back history and cookies; within 2 s the main screen loads
        // the entry's address again, now sent without a cookie.
        toolbar.getMenu().performIdentifierAction(R.id.action_clear_cache, 0);
        assertFalse(web.getNavigationHistory().canGoBack());
        idle(2000);
        awaitLoaded(main);
        assertEquals(url, web.getUrl());
        assertNull(cookie);
    }

    @Test
    public void theFileChooserAnswersEachUploadOnce() {
        // The provider's only column is the URI's last segment, so only content://files/_data has a path.
        ShadowContentResolver.registerProviderInternal("files", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[] {uri.getLastPathSegment()});
                cursor.addRow(new Object[] {"/sdcard/photo.png"});
                return cursor;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String where, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        openMain(null);
        // With no entry saved the main screen first asks for one; that request is taken out so the
        // next one is the file chooser's.
        shadowOf(main).getNextStartedActivityForResult();
        XWalkUIClient ui = ReflectionHelpers.getField(web, "uiClient");
        List<Uri> received = new ArrayList<>();
        Uri withoutPath = Uri.parse("content://files/title");
        for (Uri uri : new Uri[] {Uri.parse("content://files/_data"), withoutPath, null}) {
            // Each round opens a chooser, which starts a request with code 1, and then answers it
            // twice.
            ui.openFileChooser(web, received::add, "image/*", null);
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(1, request.requestCode);
            for (int answer = 0; answer < 2; answer++) {
                shadowOf(main).receiveResult(request.intent, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(uri));
            }
        }
        // The _data URI became a file URI of its path, the URI without a path came back unchanged,
        // and the cancelled one gave null; each second answer was ignored.
        assertEquals(Arrays.asList(Uri.parse("file:///sdcard/photo.png"), withoutPath, null), received);
    }

    @Test
    public void pageScriptsColourTheToolbarAndOtherHostsOpenInTheBrowser() throws Exception {
        openServed();
        Map<String, Object> scripts = ReflectionHelpers.getField(web, "javascriptInterfaces");
        ((AppJsInteration) scripts.get("App")).setAccentColor("#3280fc");
        // The test runs on the main thread, so runOnUiThread applies the colour at once;
        // parseColor adds full alpha, giving 0xff3280fc.
        assertEquals(0xff3280fc, ((ColorDrawable) toolbar.getBackground()).getColor());

        WebClient client = ReflectionHelpers.getField(web, "resourceClient");
        assertFalse(client.shouldOverrideUrlLoading(web, url + "/two"));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://example.org/page"));
        assertEquals(Uri.parse("http://example.org/page"), shadowOf(main).getNextStartedActivity().getData());
    }
}
