/*
 * Keeps two session cookie values and a has_cookie flag in a private preferences file, and checks
 * them against the site. saveCookie writes all three entries, getCookieString joins the values
 * into a Cookie header, and clear wipes the file, flag included. validateCookie is gated on the
 * flag: it sends a request on a background thread and hands (isValid, message) to the callback on
 * the main thread.
 */
package com.tellanix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class CookieManager {
    private static final String PREF_NAME = "haozhuma_cookie";
    private SharedPreferences prefs;
    private Context context;

    public CookieManager(Context context) {
        // The application context is kept so holding this object does not retain an Activity; both
        // contexts resolve to the same preferences file.
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * apply() updates memory at once and writes to disk asynchronously, so getters called right
     * after see the new values.
     */
    public void saveCookie(String phpsessid, String slSession) {
        prefs.edit()
                .putString("phpsessid", phpsessid)
                .putString("sl_session", slSession)
                .putBoolean("has_cookie", true)
                .apply();
    }

    public String getPhpsessid() {
        return prefs.getString("phpsessid", "");
    }

    public String getSlSession() {
        return prefs.getString("sl_session", "");
    }

    /**
     * Returns "" unless both values are non-empty. Example: abc and def give "PHPSESSID=abc;
     * sl-session=def".
     */
    public String getCookieString() {
        String phpsessid = getPhpsessid();
        String slSession = getSlSession();
        if (!phpsessid.isEmpty() && !slSession.isEmpty()) {
            return "PHPSESSID=" + phpsessid + "; sl-session=" + slSession;
        }
        return "";
    }

    /**
     * Reads the flag, not the values; only saveCookie sets it and only clear removes it.
     */
    public boolean hasCookie() {
        return prefs.getBoolean("has_cookie", false);
    }

    public void clear() {
        prefs.edit().clear().apply();
    }

    /**
     * With no cookie, the callback runs synchronously on the caller's thread before return;
     * otherwise it runs later on the main thread. A null callback is allowed.
     */
    public void validateCookie(CookieValidationCallback callback) {
        if (!hasCookie()) {
            if (callback != null) callback.onResult(false, "未获取Cookie");
            return;
        }

        new Thread(() -> {
            boolean isValid = false;
            String message = "";
            HttpsURLConnection conn = null;

            try {
                String cookieString = getCookieString();
                conn = (HttpsURLConnection) new URL("https://h5.haozhuma.com/api.php?type=30&gjc=test").openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Cookie", cookieString);
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
                conn.setRequestProperty("Referer", "https://h5.haozhuma.com/views/duanxin/xmlist.html");
                conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 6.0) AppleWebKit/537.36");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);

                // A non-200 status yields a message carrying the code. Network, timeout and JSON
                // errors all land in the catch block with one fixed message.
                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    JSONObject json = new JSONObject(response.toString());
                    // 1 means valid and -1 means expired; anything else, including a missing code
                    // read as 0, is reported as abnormal.
                    int code = json.optInt("code");

                    if (code == 1) {
                        isValid = true;
                        message = "有效";
                    } else if (code == -1) {
                        message = "已失效";
                    } else {
                        message = "异常";
                    }
                } else {
                    message = "验证失败(" + responseCode + ")";
                }

            } catch (Exception e) {
                message = "验证异常";
            } finally {
                if (conn != null) conn.disconnect();
            }

            // These are final copies because the lambda below can only capture effectively final
            // locals.
            final boolean finalIsValid = isValid;
            final String finalMessage = message;

            if (callback != null) {
                // A Handler on the main looper delivers the result on the UI thread whatever
                // thread ran the request.
                new Handler(Looper.getMainLooper()).post(() -> callback.onResult(finalIsValid, finalMessage));
            }
        }).start();
    }

    public interface CookieValidationCallback {
        void onResult(boolean isValid, String message);
    }
}
