/*
 * Drives the project search and docking views of MainActivity against the local HTTPS server that
 * Platform starts. Each test logs in there and stores the session cookies before the activity is
 * built, so its start-up check finds them valid. It then types keywords into the search box, waits
 * for background answers with Platform.waitFor and reads dialogs and toasts through Robolectric's
 * shadows.
 */
package com.tellanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Dedicated search and docking, logged in at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DedicateTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private EditText search;
    private ListView projects;

    @Before
    public void startWithAValidCookie() throws Exception {
        Platform.start();
        String[] cookies = Platform.login("demo", "demo123");
        new CookieManager(RuntimeEnvironment.getApplication()).saveCookie(cookies[0], cookies[1]);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        search = activity.findViewById(R.id.et_dedicate_search);
        projects = activity.findViewById(R.id.lv_dedicate_projects);
        // A search is refused locally while isCookieValid is false, so the start-up check must
        // have finished first.
        Platform.waitFor(() -> MainActivity.isCookieValid);
    }

    /**
     * Fires the same editor action that the keyboard's search key sends.
     */
    private void search(String keyword) {
        search.setText(keyword);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static List<String> rows(ListAdapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getItem(i).toString());
        return rows;
    }

    @Test
    public void searchListsCleanedNamesAndTappingANumberAddsTheDockingOnce() throws Exception {
        search("微信");
        Platform.waitFor(() -> projects.getVisibility() == View.VISIBLE);
        // Both projects whose names contain the keyword are listed in the order asserted, and the
        // result line counts them.
        assertEquals(List.of("微信[限对接VIP]", "微信小号"), rows(projects.getAdapter()));
        assertEquals("共找到 2 个项目，点击选择",
                ((TextView) activity.findViewById(R.id.tv_dedicate_result)).getText().toString());

        projects.performItemClick(null, 0, 0);
        // A progress dialog stays the latest dialog while the numbers load; the wait ends when the
        // list dialog has replaced it.
        Platform.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView numbers = (ListView) shadowOf(dialog).getView();
        // Each row joins a number's price, online counts and number segment; the order asserted is
        // not sorted by price.
        assertEquals(List.of("价格:0.80元 | 在线数:1 1 | 号段:186",
                "价格:2.00元 | 在线数:5 5 | 号段:138",
                "价格:1.50元 | 在线数:3 2 | 号段:170|171 [虚拟]"), rows(numbers.getAdapter()));

        numbers.performItemClick(null, 0, 0);
        Platform.waitFor(() -> search.getText().length() == 0);
        assertEquals(View.GONE, projects.getVisibility());

        // The server refuses a second docking of the same number, and the toast shows its message
        // after the failure prefix.
        numbers.performItemClick(null, 0, 0);
        Platform.waitFor(() -> "添加失败：该号码已对接".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void searchBranchesForNoKeywordNoMatchAndAnInvalidCookie() throws Exception {
        // No waitFor here: the empty keyword is rejected before any request.
        search("");
        assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());

        search("不存在的项目");
        // An empty data array gives a toast and keeps the list hidden.
        Platform.waitFor(() -> "未找到相关项目".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, projects.getVisibility());

        // The site ends the session after the last check: the search itself is answered -1.
        new CookieManager(activity).saveCookie("ended", "ended");
        // The server knows no session for these values, so the search gets code -1; the app toasts
        // and clears isCookieValid.
        search("微信");
        Platform.waitFor(() -> "Cookie已失效，请重新获取".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(MainActivity.isCookieValid);

        // With isCookieValid now false, the second search is refused at once with a different
        // toast.
        search("微信");
        assertEquals("Cookie无效，请重新获取", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWhileASearchWaitsDropsItsAnswer() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on the search's background thread would otherwise go unseen; they are
        // collected here instead.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Frees port 443 for the plain socket below; the next test's Platform.start launches the
        // server again.
        Platform.stop();
        // The site takes the connection and doesn't answer until the user has left the tab.
        try (ServerSocket site = new ServerSocket(443)) {
            // The socket never accepts, so the request connects and then waits; closing it at the
            // end of the block makes the request fail only after the activity is destroyed.
            search("微信");
            controller.pause().stop().destroy();
        }
        // Waits up to 10 s for each thread started since the snapshot that carries the default
        // name of an unnamed Thread, so their late answers have run before the check.
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(worker) && worker.getName().startsWith("Thread-")) worker.join(10000);
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(List.of(), crashes);
    }
}
