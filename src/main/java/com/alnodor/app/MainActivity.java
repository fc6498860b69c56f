/*
 * Hosts the portal in a WebView, but first sends a logged-in user to MPinActivity, passing along
 * any launch link, until a PIN success extra marks this process as authorized. The WebViewClient
 * decides where each navigation goes. Portal http(s) pages stay in the WebView, while intent:,
 * payment, messaging, phone and other schemes go to external apps or to a store listing. After
 * each page load, two injected scripts report through JavaScript bridges whether the page is
 * scrolled to the top and whether a touch began in a sideways-scrolling area. The touch listener
 * reads these shared atomic flags to decide when pull-to-refresh may start. Page loads also infer
 * login from URLs and cookie names and set or clear the session flag.
 */
package com.alnodor.app;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity {

    private static final String HOME_URL = "https://app.portal.example/";
    /**
     * Static, so it outlives a single activity instance. Once the PIN succeeds, recreated
     * MainActivity instances in the same process skip the PIN redirect. It goes back to false only
     * when a login or logout page clears the session, or when the process restarts.
     */
    private static boolean pinAuthorized = false;

    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SessionManager sessionManager;

    /**
     * The three flags are written by the JavaScript bridge methods and read by the touch listener
     * and the refresh callback, so atomics keep the values visible across threads. pageAtTop
     * starts true, so pull-to-refresh works before the injected script first reports.
     */
    private final AtomicBoolean pageAtTop = new AtomicBoolean(true);
    private final AtomicBoolean inHorizontalArea = new AtomicBoolean(false);
    private final AtomicBoolean horizontalGestureActive = new AtomicBoolean(false);

    @SuppressLint({"SetJavaScriptEnabled","GetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(this);

        Log.d("LaxmiApp", "onCreate: isLoggedIn=" + sessionManager.isLoggedIn() + ", pinAuthorized=" + pinAuthorized + ", hasPin=" + (sessionManager.getMPin() != null));

        // Must run before the check below, so an activity started with the PIN success extra is
        // not sent back to the PIN screen.
        if (getIntent().getBooleanExtra("PIN_SUCCESS", false)) {
            pinAuthorized = true;
        }

        // Only a logged-in, not yet authorized user is redirected; a user who never logged in sees
        // the portal directly. finish() plus return skip all view setup, so webView stays null in
        // this instance, which is why the back and destroy handlers check for null.
        if (sessionManager.isLoggedIn() && !pinAuthorized) {
            Log.d("LaxmiApp", "Redirecting to MPinActivity");
            Intent intent = new Intent(MainActivity.this, MPinActivity.class);
            intent.setData(getIntent().getData()); // a link that started the app opens after the PIN
            startActivity(intent);
            finish();
            return;
        }

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        // With edge-to-edge on, the root view pads itself by the system bar insets so page content
        // does not sit under the status or navigation bar. Returning CONSUMED stops the children
        // from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(sys.left, sys.top, sys.right, sys.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        swipeRefreshLayout = findViewById(R.id.swipeRefresh);

        // Enable cookies
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, so this call must name the WebView created
        // by the layout.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setDisplayZoomControls(false);
        s.setAllowContentAccess(true);
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setGeolocationEnabled(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Wrapped so that any throwable from this setting cannot abort onCreate before the clients
        // and the first load are set up.
        try { s.setOffscreenPreRaster(true); } catch (Throwable ignored) {}
        webView.setOverScrollMode(WebView.OVER_SCROLL_IF_CONTENT_SCROLLS);

        // The names must match window.NativeBridgeTop and window.NativeBridgeGestures, which the
        // injected scripts look up before each call; a mismatch makes the scripts report nothing.
        webView.addJavascriptInterface(new TopStateBridge(), "NativeBridgeTop");
        webView.addJavascriptInterface(new GestureBridge(), "NativeBridgeGestures");

        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(() -> webView.reload());
        // SwipeRefreshLayout only starts a refresh when this callback says the child cannot scroll
        // up. Returning !pageAtTop means a pull-down refreshes only when the window and every
        // inner scroller the script found are at the top.
        swipeRefreshLayout.setOnChildScrollUpCallback((parent, child) -> !pageAtTop.get());

        // Scaled touch slop in pixels: finger travel below this on both axes is not yet treated as
        // a drag in either direction.
        final int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        webView.setOnTouchListener(new View.OnTouchListener() {
            float startX, startY;
            private void setSRLEnabled(boolean enabled) {
                // Calls setEnabled only when the state changes, because this runs on every move
                // event.
                if (swipeRefreshLayout.isEnabled() != enabled) swipeRefreshLayout.setEnabled(enabled);
            }
            @Override public boolean onTouch(View v, MotionEvent ev) {
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = ev.getX(); startY = ev.getY();
                        // If the page script has already flagged a sideways scroller under the
                        // finger, the whole gesture is claimed as horizontal from the first event.
                        // The parent is told not to intercept, and refresh is off.
                        if (inHorizontalArea.get()) {
                            horizontalGestureActive.set(true); v.getParent().requestDisallowInterceptTouchEvent(true); setSRLEnabled(false);
                        } else { setSRLEnabled(pageAtTop.get()); }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = Math.abs(ev.getX() - startX), dy = Math.abs(ev.getY() - startY);
                        // Worked case with touchSlop 24: dx 30 and dy 10 make the gesture
                        // horizontal. Once set, the flag is sticky until UP or CANCEL, so later
                        // vertical drift in the same gesture cannot start a refresh. dx 5 and dy
                        // 40 give the vertical branch, where the parent may intercept again and
                        // refresh is allowed only at the top.
                        if (horizontalGestureActive.get() || (dx > dy && dx > touchSlop)) {
                            horizontalGestureActive.set(true); v.getParent().requestDisallowInterceptTouchEvent(true); setSRLEnabled(false);
                        } else if (dy > dx && dy > touchSlop) { v.getParent().requestDisallowInterceptTouchEvent(false); setSRLEnabled(pageAtTop.get()); }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Both flags reset at gesture end so the next touch starts neutral, even
                        // if the page script missed its touchend.
                        horizontalGestureActive.set(false); inHorizontalArea.set(false);
                        v.getParent().requestDisallowInterceptTouchEvent(false); setSRLEnabled(pageAtTop.get());
                        break;
                }
                // Always returns false, so the WebView still receives every event; this listener
                // only adjusts the parent's interception and the refresh state.
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Lowercased with the root locale so the comparisons below do not depend on the
                // device language. A missing scheme becomes an empty string, matches none of the
                // branches and is handed off at the end.
                String scheme = (url.getScheme() != null) ? url.getScheme().toLowerCase(Locale.ROOT) : "";

                if (scheme.equals("intent")) {
                    try {
                        // The parsed intent gets the browsable category, and its component and
                        // selector are cleared, so it resolves like a link from a browser and not
                        // as a call to a named component. If no app handles it, the fallbacks are,
                        // in order: the browser_fallback_url in this WebView, then the store page
                        // of the intent's package, then a toast.
                        Intent in = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
                        if (in != null) {
                            in.addCategory(Intent.CATEGORY_BROWSABLE);
                            in.setComponent(null);
                            in.setSelector(null);
                            try {
                                startActivity(in);
                            } catch (ActivityNotFoundException e) {
                                String fb = in.getStringExtra("browser_fallback_url");
                                if (fb != null && !fb.isEmpty()) {
                                    view.loadUrl(fb);
                                } else if (in.getPackage() != null) {
                                    openInPlayStore(in.getPackage());
                                } else {
                                    Toast.makeText(MainActivity.this, "No app found to handle this link.", Toast.LENGTH_SHORT).show();
                                }
                            }
                            return true;
                        }
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "Invalid intent link.", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }

                if (isExternalAppScheme(scheme)) {
                    openExternalOrStore(url);
                    return true;
                }

                // Returning false lets the WebView load any http(s) URL itself, on any host. The
                // only exception is the messaging hosts matched by isWhatsAppHttpLink.
                if (scheme.equals("http") || scheme.equals("https")) {
                    if (isWhatsAppHttpLink(url)) {
                        openWhatsAppLink(url);
                        return true;
                    }
                    return false;
                }

                // Every remaining scheme is handed to the system, including unknown and empty
                // ones.
                openExternalOrStore(url);
                return true;
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A new page resets progress and stops the refresh spinner. It also resets the
                // gesture flags to their defaults, because the old document's scrollers are gone.
                progressBar.setProgress(0); progressBar.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
                pageAtTop.set(true); inHorizontalArea.set(false); horizontalGestureActive.set(false);
            }
            @Override public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE); swipeRefreshLayout.setRefreshing(false);
                // Both scripts run after every finished load. Each one checks its own window flag,
                // so a repeat call on the same document only re-reports the top state or does
                // nothing.
                injectTopDetector(); injectHorizontalScrollEnhancer();

                // Sync cookies
                CookieManager.getInstance().flush();

                String u = url.toLowerCase();
                Log.d("LaxmiApp", "onPageFinished: " + url);

                // Don't treat login/auth/register pages as app pages
                if (u.contains("/login") || u.contains("/auth") || u.contains("/register") || u.contains("/otp")) {
                    // do nothing
                } else {
                    // Example: HOME_URL followed by "profile" is longer than HOME_URL and counts
                    // as an app page, but HOME_URL itself does not. The startsWith check works
                    // because HOME_URL is already lowercase.
                    boolean looksLikeAppPage = u.contains("/dashboard")
                            || u.contains("/home")
                            || u.contains("/account")
                            || u.contains("/wallet")
                            || u.contains("/main")
                            || u.contains("/user")
                            || (u.startsWith(HOME_URL) && u.length() > HOME_URL.length()); // Any portal page but the home page

                    if (looksLikeAppPage) {
                        String cookies = CookieManager.getInstance().getCookie(url);
                        Log.d("LaxmiApp", "Checking cookies on: " + url);

                        // A plain substring test over the whole cookie header, names and values
                        // alike. A cookie named "sid", or any value containing "user", is enough
                        // to count as a session.
                        boolean hasSessionCookie = false;
                        if (cookies != null) {
                            // Potential session indicators
                            if (cookies.contains("session") || cookies.contains("token") ||
                                cookies.contains("user") || cookies.contains("auth") ||
                                cookies.contains("login") || cookies.contains("jwt") ||
                                cookies.contains("sid") || cookies.contains("uid") ||
                                cookies.contains("remember") || cookies.contains("connect.sid")) {
                                hasSessionCookie = true;
                            }
                        }

                        if (hasSessionCookie) {
                            // Acts only on the change from logged out to logged in. It sets the
                            // flag and shows the toast once, then starts MPinActivity for setup if
                            // no PIN is stored. This activity keeps running underneath.
                            if (!sessionManager.isLoggedIn()) {
                                Log.d("LaxmiApp", "Login Detected! Setting isLoggedIn=true");
                                sessionManager.setLoggedIn(true);
                                Toast.makeText(MainActivity.this, "Session Secured with M-PIN", Toast.LENGTH_SHORT).show();

                                if (sessionManager.getMPin() == null) {
                                    Log.d("LaxmiApp", "No PIN set, prompting for PIN setup");
                                    Intent intent = new Intent(MainActivity.this, MPinActivity.class);
                                    startActivity(intent);
                                }
                            }
                        } else {
                            Log.d("LaxmiApp", "No session cookies found.");
                        }
                    }
                }

                // A URL ending in /login or /login/, or containing /logout, clears a stored
                // session and the process-wide PIN flag. An example is HOME_URL followed by
                // "logout". Any URL that contains "callback" is left alone.
                if (u.endsWith("/login") || u.endsWith("/login/") || u.contains("/logout")) {
                    // If on login page and a session flag existed, clear it
                    if (!u.contains("callback")) {
                        if (sessionManager.isLoggedIn()) {
                            sessionManager.logout();
                            pinAuthorized = false;
                        }
                    }
                }
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors on subresources such as images or scripts are ignored; only a failed main
                // page shows a toast and hides the loading indicators.
                if (!request.isForMainFrame()) return;
                Toast.makeText(MainActivity.this, "Error: " + error.getDescription(), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE); swipeRefreshLayout.setRefreshing(false);
            }
        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override public void onProgressChanged(WebView view, int newProgress) { progressBar.setProgress(newProgress); }
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Only the portal and the partner host of the app's own links get the location, not other sites.
                Uri o = Uri.parse(origin); String host = o.getHost();
                // Location is granted only to https origins. The false retain argument means
                // WebView asks again on the next request instead of remembering the answer.
                callback.invoke(origin, "https".equalsIgnoreCase(o.getScheme()) && (Uri.parse(HOME_URL).getHost().equalsIgnoreCase(host) || "app.partner.example".equalsIgnoreCase(host)), false);
            }
        });

        // A handled deep link replaces the first load of HOME_URL, so the page is not loaded
        // twice.
        if (!handleDeeplink(getIntent())) webView.loadUrl(HOME_URL);
    }

    /**
     * setIntent makes later getIntent calls see the newest intent. The result of handleDeeplink is
     * ignored here, so an unhandled link leaves the current page as it is.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handleDeeplink(intent); }

    private boolean handleDeeplink(Intent intent) {
        if (intent == null) return false;
        Uri data = intent.getData();
        if (data == null) return false;

        if ("sara777".equalsIgnoreCase(data.getScheme()) && "upi-callback".equalsIgnoreCase(data.getHost())) {
            String qs = data.getQuery();
            String target = (qs != null && !qs.isEmpty()) ? (HOME_URL + "deeplink/upi-callback?" + qs) : (HOME_URL + "deeplink/upi-callback");
            webView.loadUrl(target);
            return true;
        }

        if ("https".equalsIgnoreCase(data.getScheme()) && "app.partner.example".equalsIgnoreCase(data.getHost())) {
            if (data.getPath() != null && data.getPath().startsWith("/deeplink")) {
                webView.loadUrl(data.toString());
                return true;
            }
        }

        if ("upi".equalsIgnoreCase(data.getScheme())) {
            webView.loadUrl(HOME_URL + "deeplink/upi-callback?raw=" + encode(data.toString()));
            return true;
        }
        return false;
    }

    /**
     * Matches case-sensitively; the caller passes an already lowercased scheme.
     */
    private static boolean isExternalAppScheme(String scheme) {
        if (scheme == null) return false;
        switch (scheme) {
            case "upi": case "phonepe": case "paytmmp": case "gpay": case "tez":
            case "googlepay": case "paytm": case "whatsapp":
            case "tel": case "sms": case "mailto": return true;
            default: return false;
        }
    }

    /**
     * Matches the short-link host exactly, plus the main domain and any subdomain of it. For
     * example, "api.whatsapp.com" matches, but a host like "notwhatsapp.com" does not, because the
     * suffix check includes the leading dot.
     */
    private boolean isWhatsAppHttpLink(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
        if (!(scheme.equals("http") || scheme.equals("https"))) return false;
        String host = (uri.getHost() != null) ? uri.getHost().toLowerCase(Locale.ROOT) : "";
        return host.equals("wa.me") || host.equals("whatsapp.com") || host.endsWith(".whatsapp.com");
    }

    /**
     * Tries the regular package first, then the business package, and only if neither is installed
     * opens the store listing of the regular package.
     */
    private void openWhatsAppLink(Uri uri) {
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.setPackage("com.whatsapp");
        try { startActivity(i); return; } catch (ActivityNotFoundException ignored) {}
        Intent i2 = new Intent(Intent.ACTION_VIEW, uri);
        i2.setPackage("com.whatsapp.w4b");
        try { startActivity(i2); return; } catch (ActivityNotFoundException ignored) {}
        openInPlayStore("com.whatsapp");
    }

    /**
     * For schemes with no mapped package, such as tel, sms or mailto, a missing handler ends in a
     * toast instead of a store page.
     */
    private void openExternalOrStore(Uri uri) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (ActivityNotFoundException e) {
            String pkg = mapPackageForScheme(uri.getScheme(), uri.getHost());
            if (pkg != null) { openInPlayStore(pkg); }
            else { Toast.makeText(this, "No app found to open this link.", Toast.LENGTH_SHORT).show(); }
        }
    }

    /**
     * Tries the store app's market: link first, and falls back to the web listing on the Play
     * Store site when no store app can open it.
     */
    private void openInPlayStore(String pkg) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg))); }
        catch (ActivityNotFoundException e) { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg))); }
    }

    private static String mapPackageForScheme(String scheme, String host) {
        // Lowercases its own input, so it does not depend on the caller having done so.
        if (scheme == null) return null; scheme = scheme.toLowerCase(Locale.ROOT);
        switch (scheme) {
            case "whatsapp": return "com.whatsapp";
            case "phonepe": return "com.phonepe.app";
            case "paytmmp": case "paytm": return "com.paytm.android";
            case "gpay": case "tez": case "googlepay": return "com.google.android.apps.nbu.paisa.user";
            default: return null;
        }
    }

    /**
     * UTF-8 is always available, so the catch only returns the input unchanged in theory. Spaces
     * become "+" and reserved characters become %XX escapes.
     */
    private static String encode(String s) { try { return URLEncoder.encode(s, "UTF-8"); } catch (UnsupportedEncodingException e) { return s; } }

    /**
     * The installed flag makes the script run once per document; later calls only re-report. It
     * collects scrollers from known ids, known selectors and every element with overflow-y auto or
     * scroll and overflowing content. It listens passively to scroll and touchmove, limits
     * reporting to one per animation frame, and reports true only when the window and every
     * collected scroller have scrollTop 0. DOM mutations rebind, and repeated addEventListener
     * calls with the same function and options are not added twice.
     */
    private void injectTopDetector() {
        String js =
                "(function(){try{" +
                        "if(window.__topDetectorInstalled){window.__reportTop&&window.__reportTop();return;}" +
                        "function isScrollable(el){if(!el||el===document.body||el===document.documentElement)return false;var cs=getComputedStyle(el);var oy=cs.overflowY;return(oy==='auto'||oy==='scroll')&&el.scrollHeight>el.clientHeight;}" +
                        "function getCandidates(){var list=[];['__next','app','root','main','content','container'].forEach(function(id){var n=document.getElementById(id);if(n)list.push(n);});['main','[role=main]','.scroll','.scrollable','.scroll-container','.content','.page','.wrapper'].forEach(function(sel){document.querySelectorAll(sel).forEach(function(n){list.push(n);});});document.querySelectorAll('*').forEach(function(n){if(isScrollable(n))list.push(n);});return Array.from(new Set(list)).filter(isScrollable);}" +
                        "var scrollables=[];function bind(){scrollables=getCandidates();var opts={passive:true};window.addEventListener('scroll',onAnyScroll,opts);window.addEventListener('touchmove',onAnyScroll,opts);scrollables.forEach(function(n){n.addEventListener('scroll',onAnyScroll,opts);});onAnyScroll();}" +
                        "var ticking=false;function onAnyScroll(){if(ticking)return;ticking=true;requestAnimationFrame(function(){ticking=false;report();});}" +
                        "function atTopWindow(){var de=document.documentElement;var se=document.scrollingElement||de;var st=(se&&typeof se.scrollTop==='number')?se.scrollTop:(window.pageYOffset||de.scrollTop||0);return(st||0)<=0;}" +
                        "function atTopAll(){if(!atTopWindow())return false;for(var i=0;i<scrollables.length;i++){if((scrollables[i].scrollTop||0)>0)return false;}return true;}" +
                        "function report(){try{if(window.NativeBridgeTop&&window.NativeBridgeTop.setAtTop){window.NativeBridgeTop.setAtTop(atTopAll());}}catch(e){}}" +
                        "window.__reportTop=report;var mo=new MutationObserver(function(){bind();});mo.observe(document.documentElement,{childList:true,subtree:true});window.addEventListener('load',bind,{once:true});bind();window.__topDetectorInstalled=true;" +
                        "}catch(e){}}" +
                        ")();";
        // The null callback means the script's result is not read; all state comes back through
        // NativeBridgeTop.
        webView.evaluateJavascript(js, null);
    }

    /**
     * Once per document, adds a stylesheet and wraps each table wider than the viewport in a div
     * that scrolls sideways. It marks elements whose content is more than 2 px wider than their
     * box and gives them capture-phase touch listeners. These tell the native side when a touch
     * starts there and when a move is more horizontal than vertical. That non-passive touchmove
     * listener stops other listeners on the event. The observer reruns only the table wrapping, at
     * most once per frame.
     */
    private void injectHorizontalScrollEnhancer() {
        String js =
                "(function(){try{"+
                        "if(window.__hzEnhancerInstalled) return;"+
                        "var HEAD=document.head||document.getElementsByTagName('head')[0];"+
                        "if(HEAD){var id='__hz_css__';if(!document.getElementById(id)){ var css='.__sara_tbl_wrap{position:relative;display:block;max-width:100%!important;overflow-x:auto!important;overflow-y:hidden;-webkit-overflow-scrolling:touch;overscroll-behavior-x:contain;touch-action:pan-x;scrollbar-width:thin;}.__sara_tbl_wrap>table{width:auto!important;max-width:none!important;border-collapse:collapse;}table.__sara_no_wrap td,table.__sara_no_wrap th{white-space:nowrap!important;}.__hz_x{overflow-x:auto;overflow-y:hidden;-webkit-overflow-scrolling:touch;overscroll-behavior-x:contain;touch-action:pan-x;scrollbar-width:thin;}'; var st=document.createElement('style');st.id=id;st.type='text/css';if(st.styleSheet){st.styleSheet.cssText=css;}else{st.innerHTML=css;}HEAD.appendChild(st);}}"+
                        "function wrapTables(scope){(scope||document).querySelectorAll('table').forEach(function(t){ if(t.closest('.__sara_tbl_wrap')) return; var vw=Math.max(document.documentElement.clientWidth,window.innerWidth||0); var rect=t.getBoundingClientRect(); var looksWide=rect.width>vw || t.scrollWidth>t.clientWidth; if(!looksWide) return; var w=document.createElement('div'); w.className='__sara_tbl_wrap'; t.parentNode.insertBefore(w,t); w.appendChild(t); t.classList.add('__sara_no_wrap'); markHorizontal(w);});}"+
                        "function markHorizontal(n){try{ var cs=getComputedStyle(n); var ox=cs.overflowX; var needs=((ox==='auto'||ox==='scroll')&&n.scrollWidth>n.clientWidth)||(n.scrollWidth>n.clientWidth+2); if(needs){ n.classList.add('__hz_x'); attachGestureGuards(n); }} catch(_e){}}"+
                        "function attachGestureGuards(node){ var sx=0, sy=0; node.addEventListener('touchstart',function(e){var t=e.touches[0];sx=t.clientX;sy=t.clientY;   try{window.NativeBridgeGestures&&window.NativeBridgeGestures.setInHorizontalArea(true);}catch(_e){} },{passive:true,capture:true}); node.addEventListener('touchmove',function(e){var t=e.touches[0];var dx=Math.abs(t.clientX-sx),dy=Math.abs(t.clientY-sy);   if(dx>dy){ e.stopImmediatePropagation(); try{window.NativeBridgeGestures&&window.NativeBridgeGestures.setHorizontalGestureActive(true);}catch(_e){} } },{passive:false,capture:true}); node.addEventListener('touchend',function(){   try{window.NativeBridgeGestures&&window.NativeBridgeGestures.setInHorizontalArea(false);window.NativeBridgeGestures.setHorizontalGestureActive(false);}catch(_e){} },{passive:true,capture:true}); node.addEventListener('touchcancel',function(){   try{window.NativeBridgeGestures&&window.NativeBridgeGestures.setInHorizontalArea(false);window.NativeBridgeGestures.setHorizontalGestureActive(false);}catch(_e){} },{passive:true,capture:true});}"+
                        "wrapTables(document);document.querySelectorAll('*').forEach(function(n){  try{ if(n!==document.documentElement && n!==document.body){    var cs=getComputedStyle(n); if((cs.overflowX==='auto'||cs.overflowX==='scroll')||n.scrollWidth>n.clientWidth+2){ markHorizontal(n); }  }}catch(_e){}});"+
                        "if(!window.__hzObs){ window.__hzObs=new MutationObserver(function(){   if(window.__hzTick) return; window.__hzTick=true; requestAnimationFrame(function(){ window.__hzTick=false; wrapTables(document); }); }); window.__hzObs.observe(document.documentElement,{childList:true,subtree:true});}"+
                        "window.__hzEnhancerInstalled=true;}catch(e){}})();";
        webView.evaluateJavascript(js, null);
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, not the UI thread, so they
     * only write the atomic flags and touch no views.
     */
    private class TopStateBridge { @JavascriptInterface public void setAtTop(boolean atTop) { pageAtTop.set(atTop); } }
    private class GestureBridge {
        @JavascriptInterface public void setInHorizontalArea(boolean inArea) { inHorizontalArea.set(inArea); }
        @JavascriptInterface public void setHorizontalGestureActive(boolean active) { horizontalGestureActive.set(active); }
    }

    /**
     * Back moves through the WebView history first and leaves the activity only when there is no
     * earlier page. webView is null when onCreate redirected to the PIN screen.
     */
    @Override public void onBackPressed() { if (webView != null && webView.canGoBack()) { webView.goBack(); } else { super.onBackPressed(); } }
    /**
     * Stops any load before destroying the WebView, and does both before super.onDestroy().
     */
    @Override protected void onDestroy() { if (webView != null) { webView.stopLoading(); webView.destroy(); } super.onDestroy(); }
}
