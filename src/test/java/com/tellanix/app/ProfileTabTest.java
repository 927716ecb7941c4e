/*
 * Checks MainActivity's profile tab against the local HTTPS server. It covers a start with nothing
 * saved, a refused saved cookie and its clearing, the server switch through relogin with a good
 * and a bad token, and the help dialog with its cache and fallback text. Preferences are written
 * before the activity is built so that onCreate reads them, and background answers are awaited
 * with Platform.waitFor.
 */
package com.tellanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, clearing the cookie, the server switch and help on the profile tab. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTabTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same file MainActivity reads its token and host from.
     */
    private final SharedPreferences apiConfig = app.getSharedPreferences("ApiConfig", Context.MODE_PRIVATE);

    @Before
    public void startPlatform() throws Exception {
        Platform.start();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startShowsTheProfileTabWithNothingSaved() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what start-up posted, so the status lines are drawn before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_content) instanceof PersonFragment);
        assertEquals("", MainActivity.token);
        assertEquals(MainActivity.SERVERS[0], MainActivity.host);
        // With nothing saved, token and cookie status end the same way.
        assertTrue(text(activity, R.id.tv_status).endsWith("未获取"));
        assertTrue(text(activity, R.id.tv_cookie_status).endsWith("未获取"));
        assertEquals("服务器：" + MainActivity.SERVERS[0], text(activity, R.id.tv_server_status));
    }

    @Test
    public void aSavedCookieTheSiteRefusesShowsInvalidAndClearingItEmptiesTheStore() throws Exception {
        // Cookie values the server never issued, so the start-up check reports them as no longer
        // valid.
        new CookieManager(app).saveCookie("unknown", "unknown");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Platform.waitFor(() -> text(activity, R.id.tv_cookie_status).endsWith("已失效"));
        assertFalse(MainActivity.isCookieValid);

        activity.findViewById(R.id.btn_clear_cookie).performClick();
        // Clearing removes the stored cookie at once and puts the status back to the ending it has
        // when nothing is saved.
        assertFalse(new CookieManager(activity).hasCookie());
        assertTrue(text(activity, R.id.tv_cookie_status).endsWith("未获取"));
    }

    @Test
    public void reloginWithTheIssuedTokenSwitchesToTheChosenServer() throws Exception {
        // A token the server really issued; getSummary accepts it on every host, since one server
        // answers for all of them.
        apiConfig.edit().putString("token", Platform.issuedToken()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Platform.waitFor(() -> MainActivity.isTokenValid);

        ((Spinner) activity.findViewById(R.id.sp_server)).setSelection(1);
        // The spinner's second entry must select SERVERS[1]; relogin then switches host and writes
        // api_server.
        activity.findViewById(R.id.btn_relogin).performClick();
        Platform.waitFor(() -> MainActivity.host.equals(MainActivity.SERVERS[1]));
        assertEquals(MainActivity.SERVERS[1], apiConfig.getString("api_server", ""));
        assertTrue(text(activity, R.id.tv_status).endsWith("有效"));
        assertTrue(text(activity, R.id.tv_server_status).endsWith(MainActivity.SERVERS[1]));
    }

    @Test
    public void reloginWithoutATokenOrWithAnUnknownOneKeepsTheServer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_relogin).performClick();
        // With no token the button answers at once with a toast and sends nothing.
        assertEquals("请先获取Token", ShadowToast.getTextOfLatestToast());

        // Saved after start-up, so the button has to read it from the preferences; the server
        // never issued it, so getSummary refuses it.
        apiConfig.edit().putString("token", "never-issued").commit();
        ((Spinner) activity.findViewById(R.id.sp_server)).setSelection(1);
        activity.findViewById(R.id.btn_relogin).performClick();
        // The button is disabled while the check runs, so enabled again means the answer has
        // arrived.
        Platform.waitFor(() -> activity.findViewById(R.id.btn_relogin).isEnabled());
        assertTrue(text(activity, R.id.tv_status).endsWith("已失效"));
        // A refused token leaves the host and the saved server unchanged even though SERVERS[1]
        // was chosen.
        assertEquals(MainActivity.SERVERS[0], MainActivity.host);
        assertFalse(apiConfig.contains("api_server"));
    }

    @Test
    public void helpIsFetchedOnceThenShownFromTheCache() throws Exception {
        // The server sends the file as it is; the dialog and the cache are expected to hold it
        // without surrounding whitespace.
        String help = Files.readString(Path.of("stubs/help.txt")).trim();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.fab_help).performClick();
        Platform.waitFor(() -> help.equals(dialogMessage()));
        // The fetched text is cached under help_content in help_cache.
        assertEquals(help, app.getSharedPreferences("help_cache", 0).getString("help_content", ""));

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        activity.findViewById(R.id.fab_help).performClick();
        // No wait: the second click is answered from the cache.
        assertEquals(help, dialogMessage());
    }

    @Test
    public void helpFallsBackToTheBuiltInTextWhenTheFetchFails() throws Exception {
        // With the server down the fetch fails, so the built-in text is shown and nothing is
        // cached; the next test's start launches the server again.
        Platform.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.fab_help).performClick();
        Platform.waitFor(() -> dialogMessage().startsWith("【功能说明】"));
        assertFalse(app.getSharedPreferences("help_cache", 0).contains("help_content"));
    }
}
