/*
 * Test helpers. start launches stubs/PlatformStub.java in a separate JVM and polls port 443 until
 * it takes connections, and stop ends that process. login and issuedToken talk to the server over
 * HTTPS as the browser would, and waitFor gives background threads time while running the main
 * looper. stop needs a process launched by start in this JVM; when start finds port 443 already
 * answering, process stays null.
 */
package com.tellanix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Runs the platform stand-in of stubs/ for the tests, and logs in there as the browser would. */
final class Platform {
    private static Process process;

    private Platform() {}

    /** Starts the stand-in unless it already answers on port 443. */
    static void start() throws Exception {
        if (answers()) return;
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Runs the single source file with the java launcher; the paths are relative, so the
        // working directory must hold stubs/ and target/.
        process = new ProcessBuilder(java, "stubs/PlatformStub.java").redirectErrorStream(true)
                .redirectOutput(new File("target/stub.log")).start();
        // Ends the child when the test JVM exits; each launch adds one hook.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls every 100 ms, at most 300 times, so about 30 s.
        for (int i = 0; i < 300 && !answers(); i++) Thread.sleep(100);
        assertTrue("the stand-in did not start", answers());
    }

    static void stop() throws Exception {
        process.destroy();
        process.waitFor();
    }

    private static boolean answers() {
        // Any listener that accepts a TCP connection counts, not only this server.
        try (Socket socket = new Socket("localhost", 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Posts the login form; returns the PHPSESSID and sl-session values the site sets. */
    static String[] login(String username, String password) throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://h5.haozhuma.com/login.php").openConnection();
        // A good login answers with a redirect; not following it keeps the Set-Cookie headers of
        // that response.
        conn.setInstanceFollowRedirects(false);
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            // The values are sent without URL encoding, so they must not contain & or =.
            out.write(("username=" + username + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        String[] cookies = new String[2];
        for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
            // Header keys may differ in case, and the status line has a null key, which
            // equalsIgnoreCase rejects.
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
            for (String cookie : header.getValue()) {
                String pair = cookie.split(";")[0];
                // Keeps only the value of the name=value part before the first ';'. For example,
                // PHPSESSID=ab12; path=/ fills slot 0 with ab12, and any other cookie fills slot
                // 1. A slot with no matching cookie stays null.
                cookies[pair.startsWith("PHPSESSID=") ? 0 : 1] = pair.substring(pair.indexOf('=') + 1);
            }
        }
        conn.disconnect();
        return cookies;
    }

    /** Logs in and fetches the token that the site issues for the account. */
    static String issuedToken() throws Exception {
        String[] cookies = login("demo", "demo123");
        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://h5.haozhuma.com/api.php").openConnection();
        conn.setRequestProperty("Cookie", "PHPSESSID=" + cookies[0] + "; sl-session=" + cookies[1]);
        String body = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        conn.disconnect();
        // getString throws when the answer has no token, as it does on code -1.
        return new JSONObject(body).getString("token");
    }

    /** Runs the main looper until the app's background work has made the condition true. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 20 ms sleep and an idle, so at least 10 s; the sleep gives
        // background threads time, and the idle runs what they posted.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
