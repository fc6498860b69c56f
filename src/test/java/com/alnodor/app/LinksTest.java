/*
 * Drives MainActivity under Robolectric to check how links reach it and how they leave it.
 * Deep-link intents become portal URLs loaded in its WebView. Taps in the page go through the
 * WebView client's shouldOverrideUrlLoading, and geolocation prompts go through its chrome client.
 * Apps are faked by registering activities and intent filters in the shadow package manager, and
 * started intents are read back from the shadow activity one at a time. Later taps in a test
 * depend on the installs made earlier in that test, so the order of install and tap calls within a
 * test matters.
 */
package com.alnodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

/** Deep links into the app, links from the page to other apps, and the page's location prompt. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    /**
     * Shared with MainActivityTest so both files expect the same portal root. The expected URLs
     * below are built by appending paths to it, so it must end with a slash.
     */
    private static final String HOME_URL = MainActivityTest.HOME_URL;

    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        // An app that nothing on the device handles makes startActivity throw, as on a phone.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // setupActivity runs create, start and resume, so the WebView and its clients exist before
        // any test reads them. The checkActivities switch is set before this so it is in force for
        // every start the activity makes.
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = MainActivityTest.webViewOf(activity);
    }

    /** Installs an app whose activity views links of the given scheme (and host, if any). */
    private static void install(String pkg, String scheme, String host) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(pkg, pkg + ".Viewer");
        // The component is registered first so the filter has an activity to attach to.
        // IfNotPresent makes a second install of the same package harmless.
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Both categories are added so the filter matches view intents passed to startActivity,
        // which need DEFAULT, and ones marked BROWSABLE, as the intent-link test expects.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        // A null host lets the filter match every link of the scheme. A host narrows it to links
        // on that host, so the wa.me installs below claim only wa.me while com.browser claims all
        // https.
        if (host != null) filter.addDataAuthority(host, null);
        pm.addIntentFilterForActivity(component, filter);
    }

    /** Taps a link in the page; returns whether the app took it out of the WebView. */
    private boolean tap(String url) {
        // Calls the client directly with a main-frame request from Pages, as the WebView would on
        // a tap. True means the activity handled the URL itself and the WebView must not load it.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(webView, Pages.request(url, true));
    }

    private String nextStartedUrl() {
        // getNextStartedActivity pops the oldest unread start, so each call consumes one. Null
        // means nothing was started since the last read.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getDataString();
    }

    private static String deepLinkTarget(String link) {
        // The manifest resolution is asserted first, so a failure points at the intent filters
        // rather than at the activity's URL mapping.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // A new activity is built from the intent, so the link is read at launch. The URL its
        // WebView last loaded is what the link turned into.
        MainActivity launched = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        return shadowOf(MainActivityTest.webViewOf(launched)).getLastLoadedUrl();
    }

    @Test
    public void deepLinksOpenTheirPortalPage() throws Exception {
        assertEquals(HOME_URL + "deeplink/upi-callback?status=SUCCESS&txn=9",
                deepLinkTarget("sara777://upi-callback?status=SUCCESS&txn=9"));
        assertEquals("https://app.partner.example/deeplink/offer?id=3",
                deepLinkTarget("https://app.partner.example/deeplink/offer?id=3"));
        String upi = "upi://pay?pa=shop@bank&am=10";
        // A upi link is not mapped by host. The whole link is URL-encoded into a raw parameter, so
        // the @, & and = in pa=shop@bank&am=10 are escaped and cannot split the outer query.
        assertEquals(HOME_URL + "deeplink/upi-callback?raw=" + URLEncoder.encode(upi, "UTF-8"), deepLinkTarget(upi));

        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        // newIntent on a running activity covers the onNewIntent path. A link without a query maps
        // to the bare path with no trailing question mark.
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sara777://upi-callback")));
        assertEquals(HOME_URL + "deeplink/upi-callback", shadowOf(MainActivityTest.webViewOf(running.get())).getLastLoadedUrl());
    }

    @Test
    public void intentLinksStartTheirAppOrFallBack() {
        install("com.bank.app", "bank", null);
        assertTrue(tap("intent://pay#Intent;scheme=bank;package=com.bank.app;end"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("bank://pay", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

        // No app handles the nobody scheme, so the decoded S.browser_fallback_url is loaded in the
        // WebView instead.
        assertTrue(tap("intent://x#Intent;scheme=nobody;S.browser_fallback_url=https%3A%2F%2Fhelp.example%2Fx;end"));
        assertEquals("https://help.example/x", shadowOf(webView).getLastLoadedUrl());

        // Without a fallback but with a package, the store page for that package opens.
        // com.android.vending is installed so the market link has a handler, which checkActivities
        // requires.
        install("com.android.vending", "market", null);
        assertTrue(tap("intent://x#Intent;scheme=nobody;package=com.missing.app;end"));
        assertEquals("market://details?id=com.missing.app", nextStartedUrl());

        // With neither a fallback nor a package, the tap is still consumed and only a toast is
        // shown. A non-numeric launchFlags makes the URI unparseable, which gets its own message.
        assertTrue(tap("intent://x#Intent;scheme=nobody;end"));
        assertEquals("No app found to handle this link.", ShadowToast.getTextOfLatestToast());
        assertTrue(tap("intent://x#Intent;launchFlags=notanumber;end"));
        assertEquals("Invalid intent link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appSchemesOpenTheirAppOrItsStorePage() {
        install("com.upi.app", "upi", null);
        // A scheme with an installed handler is started with its URL unchanged.
        assertTrue(tap("upi://pay?pa=shop@bank"));
        assertEquals("upi://pay?pa=shop@bank", nextStartedUrl());

        install("com.android.vending", "market", null);
        // No handler is installed for this scheme, so the activity is expected to open the store
        // page of the package it maps the scheme to.
        assertTrue(tap("phonepe://pay?id=1"));
        assertEquals("market://details?id=com.phonepe.app", nextStartedUrl());

        // tel has neither a handler nor a store mapping here, so nothing starts, and the toast
        // text differs from the intent-link one.
        assertTrue(tap("tel:+15550100"));
        assertNull(nextStartedUrl());
        assertEquals("No app found to open this link.", ShadowToast.getTextOfLatestToast());

        // A portal page returns false, so the WebView loads it itself and no app starts.
        assertFalse(tap(HOME_URL + "wallet"));
        assertNull(nextStartedUrl());
    }

    @Test
    public void whatsAppLinksTryWhatsAppThenBusinessThenTheStoreWebPage() {
        // A browser that handles every https link is not enough. With neither com.whatsapp nor
        // com.whatsapp.w4b claiming wa.me, the tap opens the https store page for com.whatsapp.
        install("com.browser", "https", null);
        assertTrue(tap("https://wa.me/15550100"));
        assertEquals("https://play.google.com/store/apps/details?id=com.whatsapp", nextStartedUrl());

        // Once com.whatsapp.w4b claims wa.me it gets the link, pinned by package. After
        // com.whatsapp is installed too, com.whatsapp wins, so it is tried first.
        install("com.whatsapp.w4b", "https", "wa.me");
        assertTrue(tap("https://wa.me/15550100"));
        assertEquals("com.whatsapp.w4b", shadowOf(activity).getNextStartedActivity().getPackage());

        install("com.whatsapp", "https", "wa.me");
        assertTrue(tap("https://wa.me/15550100"));
        assertEquals("com.whatsapp", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void locationPromptIsAllowedForThePortalOnlyWithoutRetaining() {
        // The one-element array lets the lambda record the callback's arguments as "origin allow
        // retain" for the assertions.
        String[] answer = new String[1];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answer[0] = origin + " " + allow + " " + retain;
        // The portal origin is granted without retaining, so the grant is not kept for later
        // prompts. Any other origin is refused.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(HOME_URL, callback);
        assertEquals(HOME_URL + " true false", answer[0]);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://elsewhere.example/", callback);
        assertEquals("https://elsewhere.example/ false false", answer[0]);
    }
}
