/*
 * Shows the site's login page in a WebView, pre-fills the stored username and password (or asks
 * the user to type them), and once a non-login page has loaded, reads the session cookies from the
 * WebView's cookie store and trades them for an API token. onCreate reads the credentials and
 * loads the page. onPageFinished runs the fill step once and schedules cookie capture 1500 ms
 * after a non-login page finishes. saveCookieAndFetchToken stores the two cookies through the
 * app's CookieManager and passes the resulting header string to fetchTokenFromApi. That method
 * works on a background thread and ends the activity, with RESULT_OK only when the response code
 * is 1.
 */
package com.tellanix.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class CookieLoginActivity2 extends AppCompatActivity {

    private WebView webView;
    /**
     * This is the app's own class that stores two cookie values, while webCookieManager is the
     * platform WebView cookie store; the two share a simple name, hence the fully qualified type
     * below.
     */
    private CookieManager appCookieManager;
    private android.webkit.CookieManager webCookieManager;
    /**
     * Set after the first login.php page finishes, so the fill script and tip run once per
     * activity instance even if a login.php URL finishes loading again.
     */
    private boolean autoFilled = false;
    private boolean cookieSaved = false;  // 防止重复获取
    private Handler mainHandler = new Handler();

    private String savedUsername = "";
    private String savedPassword = "";
    /**
     * True only when both stored values are non-empty; a username without a password counts as no
     * credentials.
     */
    private boolean hasSavedCredentials = false;

    private static final String LOGIN_URL = "https://h5.haozhuma.com/login.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cookie_login);

        webView = findViewById(R.id.webView);
        appCookieManager = new CookieManager(this);

        // 强制开启 WebView 的 Cookie 同步
        webCookieManager = android.webkit.CookieManager.getInstance();
        webCookieManager.setAcceptCookie(true);
        webCookieManager.setAcceptThirdPartyCookies(webView, true);

        SharedPreferences credentials = getSharedPreferences("user_credentials", MODE_PRIVATE);
        savedUsername = credentials.getString("username", "");
        savedPassword = credentials.getString("password", "");
        // Example: username "u1" with password "" gives false, so the manual-input tip is shown
        // instead of filling.
        hasSavedCredentials = !savedUsername.isEmpty() && !savedPassword.isEmpty();

        setupWebView();
        webView.loadUrl(LOGIN_URL);

        // 处理返回键
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // This is a substring test, so any URL containing login.php, query string
                // included, counts as the login page.
                if (!autoFilled && url.contains("login.php")) {
                    if (hasSavedCredentials) {
                        autoFillCredentials(view);
                        showAutoFillTip(view);
                    } else {
                        showManualInputTip(view);
                    }
                    autoFilled = true;
                }

                // Several qualifying pages can finish before the first delayed call runs, so more
                // than one call may be queued; the cookieSaved check inside the method makes the
                // extra ones return.
                if (!url.contains("login.php") && !url.equals("about:blank") && !cookieSaved) {
                    mainHandler.postDelayed(() -> saveCookieAndFetchToken(), 1500);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
    }

    private void showManualInputTip(WebView view) {
        // The script adds an overlay div that removes itself after 5000 ms; it is loaded as a
        // javascript: URL into the page that has just finished.
        String tipJs = "javascript:(function() {" +
                "var tip = document.createElement('div');" +
                "tip.innerHTML = '首次使用，请手动输入账号密码后登录';" +
                "tip.style.cssText = 'position:fixed;top:80px;left:50%;transform:translateX(-50%);" +
                "background:#FF9800;color:white;padding:10px 20px;border-radius:8px;z-index:99999;font-size:14px;';" +
                "document.body.appendChild(tip);" +
                "setTimeout(function(){tip.remove();}, 5000);" +
                "})()";
        view.loadUrl(tipJs);
        Toast.makeText(this, "首次使用，请手动输入账号密码", Toast.LENGTH_LONG).show();
    }

    private void showAutoFillTip(WebView view) {
        String tipJs = "javascript:(function() {" +
                "var tip = document.createElement('div');" +
                "tip.innerHTML = '账号密码已自动填充，请点击登录并完成验证码';" +
                "tip.style.cssText = 'position:fixed;top:80px;left:50%;transform:translateX(-50%);" +
                "background:#4CAF50;color:white;padding:10px 20px;border-radius:8px;z-index:99999;font-size:14px;';" +
                "document.body.appendChild(tip);" +
                "setTimeout(function(){tip.remove();}, 4000);" +
                "})()";
        view.loadUrl(tipJs);
    }

    private void autoFillCredentials(WebView view) {
        // The fields are found by element id; if either id is absent, that field is skipped
        // silently. Values are embedded inside single-quoted JS literals, so they pass through
        // escapeJsString first.
        String fillScript = "javascript:(function() {" +
                "var user = document.getElementById('LAY-user-login-username');" +
                "if(user) user.value = '" + escapeJsString(savedUsername) + "';" +
                "var pwd = document.getElementById('LAY-user-login-password');" +
                "if(pwd) pwd.value = '" + escapeJsString(savedPassword) + "';" +
                "})()";
        view.loadUrl(fillScript);
    }

    /**
     * Backslashes are replaced first so the backslashes added for quotes are not doubled again.
     * Example: a'b\ becomes a'b\\ and then a\'b\\. A null input gives an empty string.
     */
    private String escapeJsString(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * cookieSaved is set before any work, so further delayed calls from later page loads return at
     * once. It is reset to false only on failure, so the retry 1000 ms later can run. This method
     * places no limit on retries; onDestroy drops the pending ones.
     */
    private void saveCookieAndFetchToken() {
        if (cookieSaved) return;
        cookieSaved = true;

        // 从 WebView 的 Cookie 管理器获取 Cookie
        String webviewCookies = webCookieManager.getCookie("https://h5.haozhuma.com");

        if (webviewCookies != null && !webviewCookies.isEmpty()) {
            String phpsessid = extractCookie(webviewCookies, "PHPSESSID");
            String slSession = extractCookie(webviewCookies, "sl-session");

            // Both cookies are required; if either one is missing, control falls through to the
            // retry below.
            if (phpsessid != null && slSession != null) {
                // 保存到 CookieManager
                appCookieManager.saveCookie(phpsessid, slSession);

                // 直接请求 API 获取 Token
                String cookieString = appCookieManager.getCookieString();
                fetchTokenFromApi(cookieString);
                return;
            }
        }

        // 如果获取失败，重试
        cookieSaved = false;
        mainHandler.postDelayed(() -> {
            if (!cookieSaved) {
                saveCookieAndFetchToken();
            }
        }, 1000);
    }

    /**
     * Runs on its own thread because it does blocking network I/O. A non-2xx response makes
     * getInputStream throw, and that path reaches the catch block just as a JSON parse error does.
     */
    private void fetchTokenFromApi(String cookieString) {
        new Thread(() -> {
            HttpsURLConnection conn = null;
            try {
                conn = (HttpsURLConnection) new URL("https://h5.haozhuma.com/api.php").openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Cookie", cookieString);
                conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 6.0) AppleWebKit/537.36");
                conn.setConnectTimeout(8000);

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                JSONObject json = new JSONObject(response.toString());
                // optInt gives 0 when "code" is absent, so a missing code is treated as failure.
                if (json.optInt("code") == 1) {
                    String token = json.optString("token");
                    String username = json.optString("username");

                    // 保存 Token
                    SharedPreferences apiPrefs = getSharedPreferences("ApiConfig", MODE_PRIVATE);
                    apiPrefs.edit()
                            .putString("token", token)
                            .putString("username", username)
                            .apply();
                    // The token is also assigned to the static MainActivity.token field, alongside
                    // the preferences copy.
                    MainActivity.token = token;

                    // Activity calls are posted back to the UI thread. The failure paths below
                    // finish without setResult, so the caller gets the default RESULT_CANCELED.
                    runOnUiThread(() -> {
                        setResult(RESULT_OK);
                        finish();
                    });
                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(this, "获取失败: " + json.optString("msg"), Toast.LENGTH_SHORT).show();
                        finish();
                    });
                }

            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(this, "请求失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    finish();
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Splits on exactly "; " and returns the text after the first "name=" prefix. Example: "a=1;
     * PHPSESSID=xyz" with name PHPSESSID gives "xyz". Because "=" is part of the prefix,
     * "sl-session2=v" does not match "sl-session". The result is null when no cookie matches.
     */
    private String extractCookie(String allCookies, String name) {
        String[] cookies = allCookies.split("; ");
        for (String cookie : cookies) {
            if (cookie.startsWith(name + "=")) {
                return cookie.substring(name.length() + 1);
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // Drops queued capture and retry runnables so none of them runs after the activity is
        // destroyed.
        mainHandler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }
}
