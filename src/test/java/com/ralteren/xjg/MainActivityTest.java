/*
 * Robolectric tests for MainActivity, which hosts a web page and routes links, payments, image
 * uploads, the back key and cookies. Before each test, launch builds and resumes a fresh activity
 * and caches its web view plus the shadows that record what it loaded and started. Tests call the
 * installed WebViewClient, WebChromeClient, JavaScript interface and key handlers directly, then
 * read back loaded URLs, headers, started intents and toasts. Toast counts and started intents
 * accumulate within one test, so steps inside a test depend on their order.
 */
package com.ralteren.xjg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so closingDestroysTheWebView can drive the remaining lifecycle steps on the same
     * instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private XJGWebView webView;
    private ShadowWebView shadowWebView;
    private ShadowActivity shadowActivity;
    /**
     * Last value the page callback received; null until the activity answers a file chooser
     * request.
     */
    private Uri[] pageResult;
    /**
     * Stands in for the page's upload callback by storing whatever the activity passes back into
     * pageResult.
     */
    private final ValueCallback<Uri[]> pageCallback = value -> pageResult = value;

    @Before
    public void launch() {
        // setup runs create, start and resume, so the page load and client wiring have already
        // happened when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        shadowWebView = shadowOf(webView);
        shadowActivity = shadowOf(activity);
    }

    @Test
    public void opensThePageInTheWebView() {
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
        assertEquals("Android Mozilla/5.0 AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30",
                settings.getUserAgentString());
        assertTrue(CookieManager.getInstance().acceptCookie());
        // The page reaches the activity through the object registered under the name control.
        assertTrue(shadowWebView.getJavascriptInterface("control") instanceof MainActivity.MyJsInterface);
        assertEquals("https://h5.example", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void loadsOrdinaryLinksInside() {
        // Returning false lets the web view load the link itself, and no outside activity is
        // started.
        assertFalse(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://h5.example/game"));
        assertNull(shadowActivity.getNextStartedActivity());
    }

    @Test
    public void startsThePayAppsOrToldWhenNoneTakesThem() {
        WebViewClient client = shadowWebView.getWebViewClient();
        // An intent-style URL is parsed into an Intent, which must open with the URL's own scheme
        // as a browsable intent.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "alipays://platformapi/startapp?appId=20000067#Intent;scheme=alipays;component=a.b/.C;end"));
        Intent alipay = shadowActivity.getNextStartedActivity();
        assertEquals("alipays", alipay.getScheme());
        assertTrue(alipay.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The component named inside the URL is dropped, so the system picks the receiving app.
        assertNull(alipay.getComponent());

        // A plain pay-app URL is sent as a VIEW intent carrying the URL unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1"));
        Intent weixin = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, weixin.getAction());
        assertEquals(Uri.parse("weixin://wap/pay?prepayid=1"), weixin.getData());

        // From here startActivity fails when nothing resolves the intent, so each pay URL falls
        // through to the failure toast; two URLs give two toasts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startapp?appId=2"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=2"));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("跳转支付页面失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadsTenpayWithTheReferer() {
        WebViewClient client = shadowWebView.getWebViewClient();
        // The pay page is loaded in place with an extra Referer header rather than handed to
        // another app.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://wx.tenpay.com/pay?id=1"));
        assertEquals("https://wx.tenpay.com/pay?id=1", shadowWebView.getLastLoadedUrl());
        // By default the Referer is the start page's address.
        assertEquals("https://h5.example", shadowWebView.getLastAdditionalHttpHeaders().get("Referer"));

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://wx.tenpay.com/pay?back=pay.icloudgames.cn"));
        // When the URL carries a back parameter, the Referer becomes that host over plain http.
        assertEquals("http://pay.icloudgames.cn", shadowWebView.getLastAdditionalHttpHeaders().get("Referer"));
    }

    @Test
    public void rechargeOpensTheUrl() {
        ((MainActivity.MyJsInterface) shadowWebView.getJavascriptInterface("control"))
                .turnToRecharge("https://h5.example/recharge");
        // The JavaScript call opens the given URL in an outside VIEW activity rather than in the
        // web view.
        Intent intent = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://h5.example/recharge"), intent.getData());
    }

    @Test
    public void uploadAsksForPermissionThenHandsThePickedImageToThePage() {
        WebChromeClient chrome = shadowWebView.getWebChromeClient();
        // Returning true tells the web view the activity will answer the callback later; the
        // activity first asks for storage read access.
        assertTrue(chrome.onShowFileChooser(webView, pageCallback, null));
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowActivity.getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Request code 1 is the code the activity is expected to have used for its permission
        // request.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // Once permission is granted the activity starts an image picker for a result.
        Intent pick = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri image = Uri.parse("content://media/external/images/media/7");
        // A picked image comes back to the page as a one-element array.
        shadowActivity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[] {image}, pageResult);

        // Reset so the next assertion sees only what the second request delivers.
        pageResult = null;
        assertTrue(chrome.onShowFileChooser(webView, pageCallback, null));
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // A cancelled pick answers with an empty array, not null, so the page's upload call
        // completes.
        assertEquals(0, pageResult.length);
    }

    @Test
    public void refusedPermissionGivesThePageNothing() {
        assertTrue(shadowWebView.getWebChromeClient().onShowFileChooser(webView, pageCallback, null));
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // Denial also answers the callback with an empty array instead of starting the picker.
        assertEquals(0, pageResult.length);
    }

    @Test
    public void backKeyGoesBackInThePage() {
        shadowWebView.setCanGoBack(true);
        // The key listener is read from the view's private listener info, as the view offers no
        // getter for it.
        View.OnKeyListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(listener.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // One goBack from the web view's key listener and one from the activity's onKeyDown.
        assertEquals(2, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOnTheFirstPageAsksThenExits() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press only shows the exit hint toast and keeps the activity running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        SecurityManager previous = System.getSecurityManager();
        // A second press ends in System.exit; this manager turns that exit into an exception so
        // the test runner keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertThrows(SecurityException.class, () -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        } finally {
            System.setSecurityManager(previous);
        }
        // Passes only because finish is called before the exit that threw.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sslErrorCancelsTheLoad() {
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        shadowWebView.getWebViewClient().onReceivedSslError(webView, handler,
                new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://h5.example"));
        // The client must call cancel on the handler, so the page is not loaded after a
        // certificate error.
        assertTrue(cancelled[0]);
    }

    @Test
    public void removeCookieClearsAllCookies() {
        CookieManager.getInstance().setCookie("https://h5.example", "token=1");
        activity.removeCookie(activity);
        // removeCookie removes every cookie, so the cookie set just before reads back as null.
        assertNull(CookieManager.getInstance().getCookie("https://h5.example"));
    }

    @Test
    public void closingDestroysTheWebView() {
        // Finishing the lifecycle must release the web view in onDestroy.
        controller.pause().stop().destroy();
        assertTrue(shadowWebView.wasDestroyCalled());
    }
}
