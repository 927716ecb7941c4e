/*
 * Reads the saved token and API host from the ApiConfig preferences into static fields, puts a
 * PersonFragment into fl_content on first creation and then starts both checks. The cookie check
 * answers through CookieManager's callback. The token check sends a getSummary request on a
 * background thread and posts its result to the UI thread. Each answer sets its flag first and
 * only then asks the shown PersonFragment to redraw, so the redraw always reads the new value.
 */
package com.tellanix.app;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * The start: shows the profile tab in fl_content and holds the token, server and validity flags
 * that PersonFragment and CookieLoginActivity2 read and write.
 */
public class MainActivity extends AppCompatActivity {
    // Base URLs of the token API, without a trailing slash. The first is the default server.
    public static final String[] SERVERS = {"https://api1-host.example", "https://api2-host.example"};

    /**
     * Static, so the values outlive any one activity; onCreate overwrites token and host from the
     * preferences each time, and an empty token means none is saved.
     */
    public static String token = "";
    public static String host = SERVERS[0];
    /**
     * Both flags start false; in this file they change only in the callbacks of
     * validateCookieAndToken.
     */
    public static boolean isCookieValid = false;
    public static boolean isTokenValid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SharedPreferences sp = getSharedPreferences("ApiConfig", MODE_PRIVATE);
        token = sp.getString("token", "");
        host = sp.getString("api_server", SERVERS[0]);

        // On re-creation the fragment manager restores the tab itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_content, new PersonFragment())
                    .commitNow();
        }
        validateCookieAndToken();
    }

    /**
     * Checks the cookie with CookieManager and the token with getSummary on the current host (code
     * 0 is valid). The tab's status is redrawn as each answer arrives.
     */
    public void validateCookieAndToken() {
        new CookieManager(this).validateCookie((isValid, message) -> {
            isCookieValid = isValid;
            updatePersonStatus();
        });

        // With no token no request is sent: the flag is cleared and the tab redrawn at once.
        if (token.isEmpty()) {
            isTokenValid = false;
            updatePersonStatus();
            return;
        }
        String url = host + "/sms/?api=getSummary&token=" + token;
        // Network calls are not allowed on the Android main thread, so the request runs on a new
        // thread.
        new Thread(() -> {
            boolean isValid = false;
            HttpsURLConnection conn = null;
            try {
                conn = (HttpsURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(8000);

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Only the first line of the body is parsed; a failure to connect, read or parse
                // is caught below and leaves isValid false.
                String result = reader.readLine();
                reader.close();

                // Code 0 counts as valid; any other code, such as -1, as invalid.
                isValid = (new JSONObject(result).optInt("code") == 0);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }

            final boolean finalIsValid = isValid;
            // The flag and the redraw go through the UI thread because the fragment's views may
            // only be touched there.
            runOnUiThread(() -> {
                isTokenValid = finalIsValid;
                updatePersonStatus();
            });
        }).start();
    }

    /**
     * Does nothing when fl_content holds no PersonFragment; the flags keep their values for the
     * next redraw.
     */
    private void updatePersonStatus() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_content);
        if (fragment instanceof PersonFragment) {
            ((PersonFragment) fragment).updateAllStatus();
        }
    }
}
