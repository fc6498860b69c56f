/*
 * Drives MainActivity in Robolectric through its launch, its WebView and chrome client callbacks,
 * its two JavaScript bridges and its SwipeRefreshLayout. It checks the portal the activity loads,
 * what it shows while loading, when it records a login or logout in SessionManager, and when it
 * hands over to MPinActivity. Callbacks are called directly on the clients the shadow WebView
 * holds, with no real page. Private state is reached by reflection: a static unlock flag is reset
 * before each test, and bridge methods and the refresh listener are invoked directly. The lock
 * tests chain activities by building each next activity from the intent the previous one started.
 */
package com.alnodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Launch, page events, pull to refresh, session detection, lock and back on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The portal root every test expects the WebView to load. LinksTest builds its expected URLs
     * from it too.
     */
    static final String HOME_URL = "https://app.portal.example/";

    private SessionManager session;

    @Before
    public void setUp() throws Exception {
        // The unlocked state is a static of MainActivity and would outlive a test.
        Field unlocked = MainActivity.class.getDeclaredField("pinAuthorized");
        unlocked.setAccessible(true);
        // Passing null to set works because the field is static. False means a launch with a
        // logged-in session is locked again.
        unlocked.set(null, false);
        // Tests write through this manager before building activities and read the activity's
        // writes back through it, on the shared application context.
        session = new SessionManager(RuntimeEnvironment.getApplication());
    }

    static WebView webViewOf(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static void callBridge(WebView webView, String bridge, String method, boolean value) throws Exception {
        // getJavascriptInterface returns the object registered under that bridge name. The method
        // is then looked up by name with one boolean parameter, the way the page's script calls
        // it.
        Object target = shadowOf(webView).getJavascriptInterface(bridge);
        Method m = target.getClass().getMethod(method, boolean.class);
        m.setAccessible(true);
        m.invoke(target, value);
    }

    private static void touch(View view, int action, float x, float y) {
        // dispatchTouchEvent makes the event pass through the view's own touch handling and the
        // parent layout's interception, as a real touch would.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void pull(SwipeRefreshLayout refresh) {
        // A touch down near the top, a small move, then a long drag to y=400 in the same column
        // makes a vertical pull. The test shows it is long enough to start a refresh when allowed;
        // UP ends the gesture.
        touch(refresh, MotionEvent.ACTION_DOWN, 50, 10);
        touch(refresh, MotionEvent.ACTION_MOVE, 50, 40);
        touch(refresh, MotionEvent.ACTION_MOVE, 50, 400);
        touch(refresh, MotionEvent.ACTION_UP, 50, 400);
    }

    @Test
    public void launchWithNoSessionShowsThePortal() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = webViewOf(activity);
        assertEquals(HOME_URL, shadowOf(webView).getLastLoadedUrl());
        // The test expects JavaScript, DOM storage and cookies on and both bridges registered.
        // Session detection below relies on the cookies.
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertNotNull(shadowOf(webView).getJavascriptInterface("NativeBridgeTop"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("NativeBridgeGestures"));
    }

    @Test
    public void pageLoadShowsProgressAndMainFrameErrorsOnly() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = webViewOf(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ProgressBar progress = activity.findViewById(R.id.progressBar);

        client.onPageStarted(webView, HOME_URL, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Progress is fed in directly, and the bar is expected to show the same value.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 60);
        assertEquals(60, progress.getProgress());
        client.onPageFinished(webView, HOME_URL);
        assertEquals(View.GONE, progress.getVisibility());
        // Finishing a page is expected to inject script that refers to NativeBridgeGestures.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("NativeBridgeGestures"));

        // An error for a subresource (mainFrame false) shows no toast. Only a main-frame failure
        // reports its description.
        client.onReceivedError(webView, Pages.request("https://cdn.example/a.js", false), Pages.error("net::ERR_FAILED"));
        assertEquals(0, ShadowToast.shownToastCount());
        client.onReceivedError(webView, Pages.request(HOME_URL, true), Pages.error("net::ERR_INTERNET_DISCONNECTED"));
        assertEquals("Error: net::ERR_INTERNET_DISCONNECTED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullToRefreshReloadsOnlyAtTopAndNotDuringHorizontalGestures() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = webViewOf(activity);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefresh);

        // While the page reports it is not at the top, the same pull must not start a refresh.
        callBridge(webView, "NativeBridgeTop", "setAtTop", false);
        pull(refresh);
        assertFalse(refresh.isRefreshing());
        callBridge(webView, "NativeBridgeTop", "setAtTop", true);
        pull(refresh);
        assertTrue(refresh.isRefreshing());
        // The layout tells its listener once its spinner animation ends, which needs a drawn frame.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // While the page reports a horizontal area, a touch down on the WebView disables pull to
        // refresh and lifting re-enables it.
        callBridge(webView, "NativeBridgeGestures", "setInHorizontalArea", true);
        touch(webView, MotionEvent.ACTION_DOWN, 50, 10);
        assertFalse(refresh.isEnabled());
        touch(webView, MotionEvent.ACTION_UP, 50, 10);
        assertTrue(refresh.isEnabled());
    }

    @Test
    public void appPageWithSessionCookieLogsInAndAsksForANewPin() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = webViewOf(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String dashboard = HOME_URL + "dashboard";

        // An app page without a session cookie records no login and starts nothing.
        client.onPageFinished(webView, dashboard);
        assertFalse(session.isLoggedIn());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With a sessionid cookie set, the home page still does not log in but the dashboard does.
        CookieManager.getInstance().setCookie(dashboard, "sessionid=abc123");
        client.onPageFinished(webView, HOME_URL);
        assertFalse(session.isLoggedIn());
        client.onPageFinished(webView, dashboard);
        assertTrue(session.isLoggedIn());
        assertEquals("Session Secured with M-PIN", ShadowToast.getTextOfLatestToast());
        // The PIN screen it starts opens in set-up mode, because no PIN is stored yet.
        Intent pin = shadowOf(activity).getNextStartedActivity();
        MPinActivity pinScreen = Robolectric.buildActivity(MPinActivity.class, pin).setup().get();
        assertEquals("Set your Security PIN", ((TextView) pinScreen.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void loginOrLogoutPageClearsTheSessionButNotACallback() {
        // Logged in with a PIN and launched with PIN_SUCCESS, so the activity stays open and its
        // page callbacks run.
        session.setLoggedIn(true);
        session.setMPin("1234");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("PIN_SUCCESS", true)).setup().get();
        WebView webView = webViewOf(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The logout callback page keeps the session. The login page clears both the login flag
        // and the stored PIN.
        client.onPageFinished(webView, HOME_URL + "logout/callback");
        assertTrue(session.isLoggedIn());
        client.onPageFinished(webView, HOME_URL + "login");
        assertFalse(session.isLoggedIn());
        assertNull(session.getMPin());
    }

    /** Launches the logged-in app with the intent, enters the right PIN on the screen it locks with, returns the main screen that follows. */
    private MainActivity unlockedAfterLaunch(Intent launch) {
        session.setLoggedIn(true);
        session.setMPin("1234");
        // A logged-in launch without PIN_SUCCESS must finish at once and start MPinActivity. The
        // link test shows the launch's URL is carried through.
        MainActivity locked = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(locked.isFinishing());
        Intent toPin = shadowOf(locked).getNextStartedActivity();
        assertEquals(MPinActivity.class.getName(), toPin.getComponent().getClassName());

        MPinActivity pinScreen = Robolectric.buildActivity(MPinActivity.class, toPin).setup().get();
        MPinActivityTest.enter(pinScreen, "1234");
        // The new MainActivity built from the PIN screen's intent must stay open, showing
        // PIN_SUCCESS unlocked it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(pinScreen).getNextStartedActivity()).setup().get();
        assertFalse(main.isFinishing());
        return main;
    }

    @Test
    public void loggedInLaunchIsLockedUntilTheRightPin() {
        MainActivity main = unlockedAfterLaunch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals(HOME_URL, shadowOf(webViewOf(main)).getLastLoadedUrl());
    }

    @Test
    public void linkThatStartsALockedAppOpensAfterTheRightPin() {
        String link = "https://app.partner.example/deeplink/offer?id=3";
        MainActivity main = unlockedAfterLaunch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // The deep link survives the PIN round trip: the URL held back at launch is the one loaded
        // after unlocking.
        assertEquals(link, shadowOf(webViewOf(main)).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInHistoryThenLeaves() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = webViewOf(controller.get());
        // setCanGoBack fakes history. With history, back steps the WebView back and keeps the
        // activity; without it, back finishes the activity.
        shadowOf(webView).setCanGoBack(true);
        controller.get().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(controller.get().isFinishing());

        shadowOf(webView).setCanGoBack(false);
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }
}
