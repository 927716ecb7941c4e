/*
 * Exercises CookieLoginActivity2 by hand: MainActivity's button starts it for a result, and the
 * test builds it from that intent and calls its WebViewClient's onPageFinished itself. A WebView
 * subclass passed to those calls records every loadUrl instead of running it, so the injected
 * scripts can be checked as text. Cookies go into Android's WebView cookie store the way the
 * browser would put them there after logging in. The session values come from a login on the local
 * server, so the token request is either answered or refused there.
 */
package com.tellanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** 获取Cookie: the WebView login and the token that comes of it. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String LOGIN_URL = "https://h5.haozhuma.com/login.php";

    /**
     * The javascript: URLs passed to the recording page; index 0 is the first script run.
     */
    private final List<String> scripts = new ArrayList<>();
    private ActivityController<CookieLoginActivity2> controller;
    private CookieLoginActivity2 login;
    private WebView page;
    private WebViewClient client;

    @Before
    public void startPlatform() throws Exception {
        Platform.start();
    }

    /**
     * Building from the started intent gives the activity the same extras MainActivity sent.
     */
    private void openLoginPage(ShadowActivity.IntentForResult started) {
        controller = Robolectric.buildActivity(CookieLoginActivity2.class, started.intent).setup();
        login = controller.get();
        client = shadowOf((WebView) login.findViewById(R.id.webView)).getWebViewClient();
        // The browser's page: it records the javascript: URLs the app runs in it.
        page = new WebView(login) {
            @Override
            public void loadUrl(String url) {
                scripts.add(url);
            }
        };
    }

    /** The browser's part: the site's cookies land in the WebView's store and the next page finishes. */
    private void leaveLoginPage(String phpsessid, String slSession) {
        // Fully qualified because the app has its own CookieManager class in this package.
        android.webkit.CookieManager cookies = android.webkit.CookieManager.getInstance();
        cookies.setCookie("https://h5.haozhuma.com", "PHPSESSID=" + phpsessid);
        cookies.setCookie("https://h5.haozhuma.com", "sl-session=" + slSession);
        client.onPageFinished(page, "https://h5.haozhuma.com/index.php");
        // Runs the main-looper tasks posted up to 1.5 s ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void loginSavesTheCookiesFetchesTheTokenAndTheTabShowsBothValid() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_get_cookie).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The button must start CookieLoginActivity2 for a result, not with a plain start.
        assertEquals(CookieLoginActivity2.class.getName(), started.intent.getComponent().getClassName());

        openLoginPage(started);
        client.onPageFinished(page, LOGIN_URL);
        // Finishing the login page injects a script, and the first one must contain the hint text
        // asserted.
        assertTrue(scripts.get(0).contains("首次使用"));

        // A login the server has recorded, so the token request that follows is answered with a
        // token.
        String[] cookies = Platform.login("demo", "demo123");
        leaveLoginPage(cookies[0], cookies[1]);
        // The token is fetched in the background, and the activity finishes once it has the
        // answer.
        Platform.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(cookies[0], new CookieManager(login).getPhpsessid());
        SharedPreferences api = login.getSharedPreferences("ApiConfig", Context.MODE_PRIVATE);
        assertEquals("demo", api.getString("username", ""));
        // The saved token and the static MainActivity.token must agree.
        assertEquals(MainActivity.token, api.getString("token", ""));

        // The result is handed to MainActivity by hand; both status lines must then end in the
        // valid text.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        TextView token = main.findViewById(R.id.tv_status);
        TextView cookie = main.findViewById(R.id.tv_cookie_status);
        Platform.waitFor(() -> token.getText().toString().endsWith("有效")
                && cookie.getText().toString().endsWith("有效"));
    }

    @Test
    public void savedCredentialsAreFilledEscapedAndAnUnknownSessionGetsNoToken() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // commit writes at once, so the login activity sees these values when it fills the form;
        // the password holds a quote and a backslash.
        main.getSharedPreferences("user_credentials", Context.MODE_PRIVATE).edit()
                .putString("username", "demo").putString("password", "p'a\\ss").commit();
        main.findViewById(R.id.btn_get_cookie).performClick();
        openLoginPage(shadowOf(main).getNextStartedActivityForResult());

        client.onPageFinished(page, LOGIN_URL);
        assertTrue(scripts.get(0).contains("user.value = 'demo'"));
        // The injected string escapes both: p'a\ss becomes 'p\'a\\ss' inside the script's single
        // quotes.
        assertTrue(scripts.get(0).contains("pwd.value = 'p\\'a\\\\ss'"));

        // The server never issued these values, so the token request gets code -1, the result is
        // RESULT_CANCELED and a failure toast shows.
        leaveLoginPage("unknown", "unknown");
        Platform.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("获取失败"));
    }

    @Test
    public void backBeforeTheCookiesArriveCancelsAndEndsTheRetries() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_get_cookie).performClick();
        openLoginPage(shadowOf(main).getNextStartedActivityForResult());

        // The browser left the login page without logging in: no cookies, so the app retries.
        client.onPageFinished(page, "https://h5.haozhuma.com/index.php");
        // Idling 2.5 s lets the scheduled retries run while there are still no cookies.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        login.getOnBackPressedDispatcher().onBackPressed();
        // Back finishes the activity at once with RESULT_CANCELED.
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        controller.pause().stop().destroy();

        // Cookies that turn up later are not taken by the closed page.
        android.webkit.CookieManager.getInstance().setCookie("https://h5.haozhuma.com", "PHPSESSID=late");
        android.webkit.CookieManager.getInstance().setCookie("https://h5.haozhuma.com", "sl-session=late");
        // Two more seconds of idling give any retry still posted the chance to store the late
        // cookies, and none may be stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(new CookieManager(main).hasCookie());
    }
}
