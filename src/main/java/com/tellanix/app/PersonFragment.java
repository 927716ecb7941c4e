package com.tellanix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Profile tab: shows token and cookie status, switches the API server, searches and adds dedicated
 * dockings through the cookie-based API, and lists usage records. Validity flags live in static
 * MainActivity fields, so this page and other screens read and write the same state.
 */
public class PersonFragment extends Fragment {
    private SharedPreferences sp;
    private CookieManager cookieManager;

    // Views
    private TextView tvStatus, tvCookieStatus, tvServerStatus;
    private Spinner spServer;
    private Button btnGetCookie, btnClearCookie, btnReLogin;

    // Dedicated docking views
    private EditText etDedicateSearch;
    private TextView tvDedicateResult;
    private ListView lvDedicateProjects;
    private FloatingActionButton fabHelp;

    private static final String HELP_URL = "https://help-host.example/raw/master/help.txt";
    private static final String PREF_HELP_CACHE = "help_cache";
    private static final String KEY_HELP_CONTENT = "help_content";
    /**
     * projectList and projectDisplayNames are parallel lists. Row i of the project ListView is
     * projectList.get(i), so both must always be cleared and filled together and in the same
     * order.
     */
    private ArrayList<Map<String, String>> projectList = new ArrayList<>();
    private ArrayList<String> projectDisplayNames = new ArrayList<>();
    private ArrayAdapter<String> projectAdapter;
    /**
     * Stays empty until a project row is clicked. Each click overwrites it along with
     * currentProjectName, which later titles the number dialog.
     */
    private String currentSid = "";
    private String currentProjectName = "";
    /**
     * One shared, non-cancelable dialog for search, number list and add-docking. Each of those
     * paths must dismiss it on every outcome, or the screen stays blocked.
     */
    private ProgressDialog loadingDialog;

    /**
     * Points at MainActivity.SERVERS itself. Spinner positions index straight into it.
     */
    private String[] serverList;
    // Usage record list
    private ListView lvRecords;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_person, container, false);
        sp = requireContext().getSharedPreferences("ApiConfig", Context.MODE_PRIVATE);
        cookieManager = new CookieManager(requireContext());

        // Bind views
        tvStatus = view.findViewById(R.id.tv_status);
        tvCookieStatus = view.findViewById(R.id.tv_cookie_status);
        tvServerStatus = view.findViewById(R.id.tv_server_status);
        spServer = view.findViewById(R.id.sp_server);
        btnGetCookie = view.findViewById(R.id.btn_get_cookie);
        btnClearCookie = view.findViewById(R.id.btn_clear_cookie);
        btnReLogin = view.findViewById(R.id.btn_relogin);
        etDedicateSearch = view.findViewById(R.id.et_dedicate_search);
        tvDedicateResult = view.findViewById(R.id.tv_dedicate_result);
        lvDedicateProjects = view.findViewById(R.id.lv_dedicate_projects);
        fabHelp = view.findViewById(R.id.fab_help);

        // Must run before any handler below can call loadingDialog.show().
        initLoadingDialog();
        initServerSpinner();
        loadUsageRecords();
        fabHelp.setOnClickListener(v -> showHelpDialog());
        // Button click handlers
        btnGetCookie.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), CookieLoginActivity2.class);
            // 100 must match the requestCode check in onActivityResult, or the return from the
            // login page is ignored.
            startActivityForResult(intent, 100); // Open the login page, requestCode=100
        });

        btnClearCookie.setOnClickListener(v -> {
            cookieManager.clear();
            // Resetting the shared flag keeps other screens from treating the cleared cookie as
            // still valid.
            MainActivity.isCookieValid = false;
            updateCookieStatus();
            Toast.makeText(getContext(), "Cookie\u5df2\u6e05\u9664\uff0c\u4e13\u5c5e\u5bf9\u63a5\u7801\u529f\u80fd\u5c06\u4e0d\u53ef\u7528\uff0c\u63a5\u7801\u529f\u80fd\u4e0d\u53d7\u5f71\u54cd", Toast.LENGTH_LONG).show();
        });

        btnReLogin.setOnClickListener(v -> {
            String token = sp.getString("token", "");
            if (token.isEmpty()) {
                Toast.makeText(getContext(), "\u8bf7\u5148\u83b7\u53d6Token", Toast.LENGTH_SHORT).show();
                return;
            }

            // Disabled while the check runs so taps can't start overlapping validations. Both
            // result branches re-enable it.
            btnReLogin.setEnabled(false);
            btnReLogin.setText("\u9a8c\u8bc1\u4e2d...");
            // Read on the UI thread before the worker starts, because the spinner must not be
            // touched from the background thread.
            String selectedServer = serverList[spServer.getSelectedItemPosition()];

            new Thread(() -> {
                boolean isValid = false;
                HttpsURLConnection conn = null;
                try {
                    String url = selectedServer + "/sms/?api=getSummary&token=" + token;
                    conn = (HttpsURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(8000);

                    // Only the first line is read, so the summary response is expected on one
                    // line. A null or non-JSON line throws, is caught, and leaves isValid false.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String result = reader.readLine();
                    reader.close();

                    JSONObject json = new JSONObject(result);
                    // This server API treats code 0 as success. The cookie-based API below uses 1
                    // for success and -1 for an expired cookie.
                    isValid = (json.optInt("code") == 0);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) conn.disconnect();
                }

                final boolean finalIsValid = isValid;
                runOnUiThread(() -> {
                    if (finalIsValid) {
                        // The chosen server is saved as api_server and becomes MainActivity.host
                        // only after the token validates there. On failure the previous server
                        // stays active.
                        sp.edit().putString("api_server", selectedServer).apply();
                        MainActivity.host = selectedServer;
                        MainActivity.isTokenValid = true;
                        updateTokenStatus();
                        tvServerStatus.setText("\u5f53\u524d\u670d\u52a1\u5668\uff1a" + selectedServer);
                        Toast.makeText(getContext(), "\u5df2\u5207\u6362\u5230\uff1a" + selectedServer, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), "Token\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u83b7\u53d6Cookie", Toast.LENGTH_SHORT).show();
                        MainActivity.isTokenValid = false;
                        updateTokenStatus();
                    }
                    btnReLogin.setEnabled(true);
                    btnReLogin.setText("\u91cd\u65b0\u767b\u5f55");
                });
            }).start();
        });

        // Dedicated docking search - supports the keyboard search action
        etDedicateSearch.setOnEditorActionListener((v, actionId, event) -> {
            // Covers the IME search action and a hardware Enter key. event is null for IME
            // actions, hence the null check. Returning true consumes the event so it isn't handled
            // again.
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                performDedicateSearch();
                return true;
            }
            return false;
        });

        // Project list click handler
        lvDedicateProjects.setOnItemClickListener((parent, v, position, id) -> {
            // position indexes projectList directly because the adapter was built from
            // projectDisplayNames in the same order.
            Map<String, String> project = projectList.get(position);
            currentSid = project.get("sid");
            currentProjectName = project.get("name");
            getDedicatePhoneList(currentSid);
        });

        return view;
    }

    /**
     * Shows the help text, reading the cache first. Once a non-empty text is cached, later calls
     * never touch the network. Nothing on this page clears that cache.
     */
    private void showHelpDialog() {
        // Check the local cache first
        SharedPreferences cache = requireContext().getSharedPreferences(PREF_HELP_CACHE, Context.MODE_PRIVATE);
        String cachedHelp = cache.getString(KEY_HELP_CONTENT, "");

        if (!cachedHelp.isEmpty()) {
            // Cached: show it directly
            showHelpDialogWithContent(cachedHelp);
            return;
        }

        // Not cached: show a loading dialog
        ProgressDialog loadingDialog = new ProgressDialog(getContext());
        loadingDialog.setMessage("\u52a0\u8f7d\u5e2e\u52a9\u4fe1\u606f...");
        loadingDialog.setCancelable(true);
        loadingDialog.show();

        new Thread(() -> {
            String helpContent = fetchHelpContent();

            runOnUiThread(() -> {
                loadingDialog.dismiss();

                // Null or empty results fall back to the built-in text and are not cached, so the
                // next tap fetches again.
                if (helpContent != null && !helpContent.isEmpty()) {
                    // Fetched: cache and show it
                    cache.edit().putString(KEY_HELP_CONTENT, helpContent).apply();
                    showHelpDialogWithContent(helpContent);
                } else {
                    // Fetch failed: show the default help
                    showHelpDialogWithContent(getDefaultHelpContent());
                }
            });
        }).start();
    }

    private void showHelpDialogWithContent(String content) {
        new AlertDialog.Builder(getContext())
                .setTitle("\ud83d\udcd6 \u529f\u80fd\u8bf4\u660e")
                .setMessage(content)
                .setPositiveButton("\u77e5\u9053\u4e86", null)
                .show();
    }

    /**
     * Returns the trimmed body on HTTP 200 and null on any other status or exception. Lines are
     * joined with "\n" and then trimmed, e.g. lines "a" and "b" give "a\nb", not "a\nb\n".
     */
    private String fetchHelpContent() {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(HELP_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);

            if (conn.getResponseCode() == 200) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }
                return result.toString().trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Exception ignored) {}
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    private String getDefaultHelpContent() {
        return "\u3010\u529f\u80fd\u8bf4\u660e\u3011\n\n" +
                "1\ufe0f\u20e3 \u63a5\u7801\u529f\u80fd\n" +
                "   - \u641c\u7d22\u9879\u76ee\u5e76\u9009\u62e9\n" +
                "   - \u70b9\u51fb\u300c\u83b7\u53d6\u624b\u673a\u53f7\u300d\u83b7\u53d6\u53f7\u7801\n" +
                "   - \u9a8c\u8bc1\u7801\u4f1a\u81ea\u52a8\u83b7\u53d6\u5e76\u590d\u5236\n\n" +
                "2\ufe0f\u20e3 \u4e13\u5c5e\u5bf9\u63a5\u7801\n" +
                "   - \u641c\u7d22\u9879\u76ee\u5173\u952e\u8bcd\n" +
                "   - \u9009\u62e9\u9879\u76ee\u67e5\u770b\u53ef\u7528\u53f7\u7801\n" +
                "   - \u9009\u62e9\u53f7\u7801\u6dfb\u52a0\u5bf9\u63a5\n\n" +
                "3\ufe0f\u20e3 Cookie\u7ba1\u7406\n" +
                "   - \u83b7\u53d6Cookie\u7528\u4e8e\u4e13\u5c5e\u5bf9\u63a5\u7801\n" +
                "   - Cookie\u5931\u6548\u65f6\u9700\u91cd\u65b0\u83b7\u53d6\n\n" +
                "4\ufe0f\u20e3 \u670d\u52a1\u5668\u5207\u6362\n" +
                "   - \u53ef\u9009\u62e9\u4e0d\u540c\u670d\u52a1\u5668\n" +
                "   - Token\u9700\u91cd\u65b0\u9a8c\u8bc1\n\n" +
                "\u5982\u6709\u95ee\u9898\u8bf7\u8054\u7cfb\u5ba2\u670d\u3002";
    }


    // Refreshes both token and cookie status
    public void updateAllStatus() {
        updateTokenStatus();
        updateCookieStatus();
    }

    /**
     * Returns early when the view is gone, since this is public and may be called after the view
     * is destroyed. An empty stored token also forces MainActivity.isTokenValid to false.
     */
    public void updateTokenStatus() {
        if (getView() == null) return;

        MainActivity.token = sp.getString("token", "");
        if (MainActivity.token.isEmpty()) {
            tvStatus.setText("Token\u72b6\u6001\uff1a\u274c \u672a\u83b7\u53d6");
            tvStatus.setTextColor(0xFFF44336);
            MainActivity.isTokenValid = false;
        } else {
            if (!MainActivity.isTokenValid) {
                tvStatus.setText("Token\u72b6\u6001\uff1a\u274c \u5df2\u5931\u6548");
                tvStatus.setTextColor(0xFFF44336);
            } else {
                tvStatus.setText("Token\u72b6\u6001\uff1a\u2705 \u6709\u6548");
                tvStatus.setTextColor(0xFF4CAF50);
            }
        }

        // Update the server status text
        String savedServer = sp.getString("api_server", MainActivity.SERVERS[0]);
        tvServerStatus.setText("\u670d\u52a1\u5668\uff1a" + savedServer);
    }

    // Update the cookie status
    private void updateCookieStatus() {
        if (getView() == null) return;

        // With no stored cookie the shared flag is forced false. A stored cookie shows as valid
        // only while MainActivity.isCookieValid is true.
        if (!cookieManager.hasCookie()) {
            tvCookieStatus.setText("Cookie\u72b6\u6001\uff1a\u274c \u672a\u83b7\u53d6");
            tvCookieStatus.setTextColor(0xFFF44336);
            MainActivity.isCookieValid = false;
        } else {
            if (!MainActivity.isCookieValid) {
                tvCookieStatus.setText("Cookie\u72b6\u6001\uff1a\u274c \u5df2\u5931\u6548");
                tvCookieStatus.setTextColor(0xFFF44336);
            } else {
                tvCookieStatus.setText("Cookie\u72b6\u6001\uff1a\u2705 \u6709\u6548");
                tvCookieStatus.setTextColor(0xFF4CAF50);
            }
        }
    }
    // Re-validates the cookie before a search
    private void refreshCookieStatus() {
        tvCookieStatus.setText("Cookie\u72b6\u6001\uff1a\u68c0\u6d4b\u4e2d...");
        tvCookieStatus.setTextColor(0xFF666666);

        // Validation is asynchronous. The status text reads as checking until the callback updates
        // the flag and redraws.
        cookieManager.validateCookie(new CookieManager.CookieValidationCallback() {
            @Override
            public void onResult(boolean isValid, String message) {
                MainActivity.isCookieValid = isValid;
                updateCookieStatus();
            }
        });
    }

    // Dedicated docking: search projects (requires a valid cookie)
    private void performDedicateSearch() {
        refreshCookieStatus(); // Check the cookie status first
        String keyword = etDedicateSearch.getText().toString().trim();
        if (keyword.isEmpty()) {
            Toast.makeText(getContext(), "\u8bf7\u8f93\u5165\u641c\u7d22\u5173\u952e\u8bcd", Toast.LENGTH_SHORT).show();
            return;
        }

        // Both a stored cookie and a true validity flag are required before any request is sent.
        if (!cookieManager.hasCookie() || !MainActivity.isCookieValid) {
            Toast.makeText(getContext(), "Cookie\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u83b7\u53d6", Toast.LENGTH_LONG).show();
            return;
        }

        hideKeyboard();
        searchDedicateProject(keyword);
    }

    private void initLoadingDialog() {
        loadingDialog = new ProgressDialog(getActivity());
        // Not cancelable, so a running request can't be hidden behind a dismissed dialog. It
        // closes only through the dismiss calls in each request path.
        loadingDialog.setCancelable(false);
    }

    private void searchDedicateProject(String keyword) {
        loadingDialog.setMessage("\u641c\u7d22\u9879\u76ee\u4e2d...");
        loadingDialog.show();

        new Thread(() -> {
            HttpsURLConnection conn = null;
            try {
                String cookie = cookieManager.getCookieString();
                // The keyword is URL-encoded, so spaces and non-ASCII search terms reach the
                // server intact.
                String url = "https://h5.haozhuma.com/api.php?type=30&gjc=" + URLEncoder.encode(keyword, "UTF-8");

                conn = (HttpsURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Cookie", cookie);
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
                conn.setRequestProperty("Referer", "https://h5.haozhuma.com/views/duanxin/xmlist.html");
                conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 6.0) AppleWebKit/537.36");
                conn.setConnectTimeout(8000);

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                JSONObject json = new JSONObject(sb.toString());
                runOnUiThread(() -> {
                    loadingDialog.dismiss();
                    // 1 means success and -1 means the cookie expired, which flips the shared flag
                    // and redraws the status. Any other code shows the server's msg.
                    if (json.optInt("code") == 1) {
                        JSONArray data = json.optJSONArray("data");
                        if (data != null && data.length() > 0) {
                            parseProjectList(data);
                        } else {
                            Toast.makeText(getContext(), "\u672a\u627e\u5230\u76f8\u5173\u9879\u76ee", Toast.LENGTH_SHORT).show();
                            tvDedicateResult.setText("");
                            // An empty result hides the list. projectList keeps its old rows, but
                            // they can't be clicked while hidden.
                            lvDedicateProjects.setVisibility(View.GONE);
                        }
                    } else if (json.optInt("code") == -1) {
                        MainActivity.isCookieValid = false;
                        updateCookieStatus();
                        Toast.makeText(getContext(), "Cookie\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u83b7\u53d6", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getContext(), "\u641c\u7d22\u5931\u8d25\uff1a" + json.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    loadingDialog.dismiss();
                    Toast.makeText(getContext(), "\u641c\u7d22\u5931\u8d25\uff1a" + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Rebuilds both parallel lists from scratch and skips entries that aren't objects. Names are
     * cleaned in three passes. Full-width bracketed numbers are removed. Square-bracket groups are
     * removed, except ones starting with the text in the lookahead. Leftover "[]" is removed.
     * Example: "【12】[abc] Foo" becomes "Foo". If cleaning leaves nothing, the raw name is kept.
     */
    private void parseProjectList(JSONArray data) {
        projectList.clear();
        projectDisplayNames.clear();

        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (item != null) {
                String name = item.optString("name");
                String sid = item.optString("sid");
                // Strip bracketed prefix markers
                name = name.replaceAll("\u3010\\d+\u3011", "").trim();
                name = name.replaceAll("\\[(?!\u9650\u5bf9\u63a5).*?\\]", "").trim();
                name = name.replaceAll("\\[\\]", "").trim();
                if (name.isEmpty()) name = item.optString("name");

                // Brackets are stripped from sid, e.g. "[123]" becomes "123", before it is used as
                // a query value.
                sid = sid.replaceAll("[\\[\\]]", "");

                Map<String, String> project = new HashMap<>();
                project.put("name", name);
                project.put("sid", sid);
                projectList.add(project);
                projectDisplayNames.add(name);
            }
        }

        // A new adapter is created for each search, so the list always shows the freshly filled
        // projectDisplayNames.
        projectAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, projectDisplayNames);
        lvDedicateProjects.setAdapter(projectAdapter);
        lvDedicateProjects.setVisibility(View.VISIBLE);
        tvDedicateResult.setText("\u5171\u627e\u5230 " + projectList.size() + " \u4e2a\u9879\u76ee\uff0c\u70b9\u51fb\u9009\u62e9");
    }

    private void getDedicatePhoneList(String sid) {
        loadingDialog.setMessage("\u83b7\u53d6\u53f7\u7801\u5217\u8868\u4e2d...");
        loadingDialog.show();

        new Thread(() -> {
            HttpsURLConnection conn = null;
            try {
                String cookie = cookieManager.getCookieString();
                String url = "https://h5.haozhuma.com/api.php?type=8&sid=" + sid;

                conn = (HttpsURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Cookie", cookie);
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
                conn.setRequestProperty("Referer", "https://h5.haozhuma.com/views/duanxin/xmlist.html");
                conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 6.0) AppleWebKit/537.36");
                conn.setConnectTimeout(8000);

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                JSONObject json = new JSONObject(sb.toString());
                runOnUiThread(() -> {
                    loadingDialog.dismiss();
                    if (json.optInt("code") == 1) {
                        JSONArray data = json.optJSONArray("data");
                        if (data != null && data.length() > 0) {
                            showPhoneListDialog(data);
                        } else {
                            Toast.makeText(getContext(), "\u6682\u65e0\u53ef\u7528\u53f7\u7801", Toast.LENGTH_SHORT).show();
                        }
                    } else if (json.optInt("code") == -1) {
                        MainActivity.isCookieValid = false;
                        updateCookieStatus();
                        Toast.makeText(getContext(), "Cookie\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u83b7\u53d6", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getContext(), "\u83b7\u53d6\u5931\u8d25\uff1a" + json.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    loadingDialog.dismiss();
                    Toast.makeText(getContext(), "\u83b7\u53d6\u5931\u8d25\uff1a" + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Builds, sorts and shows the numbers for the selected project. Values come from optString, so
     * missing fields arrive as "" rather than null.
     */
    private void showPhoneListDialog(JSONArray phones) {
        // 1. Extract the number entries
        ArrayList<Map<String, String>> phoneDataList = new ArrayList<>();
        for (int i = 0; i < phones.length(); i++) {
            JSONObject item = phones.optJSONObject(i);
            if (item != null) {
                String uid = item.optString("uid");         // number (docking code)
                String price = item.optString("yhj");       // price
                String onlineCount = item.optString("zxky");// online count
                String phonePrefix = item.optString("hd"); // number prefix
                String operator = item.optString("yyy");    // operator (used to detect virtual operators)

                // Collected for sorting
                Map<String, String> phoneData = new HashMap<>();
                phoneData.put("uid", uid);
                phoneData.put("yhj", price);
                phoneData.put("zxky", onlineCount);
                phoneData.put("hd", phonePrefix);
                phoneData.put("yyy", operator);
                phoneDataList.add(phoneData);
            }
        }

        // 2. Sort: virtual operators last, otherwise by price ascending
        Collections.sort(phoneDataList, (p1, p2) -> {
            // Is it a virtual operator?
            boolean p1IsVirtual = p1.get("yyy") != null && p1.get("yyy").contains("\u865a\u62df\u8fd0\u8425\u5546");
            boolean p2IsVirtual = p2.get("yyy") != null && p2.get("yyy").contains("\u865a\u62df\u8fd0\u8425\u5546");

            // Virtual operators go last
            if (p1IsVirtual != p2IsVirtual) {
                return p1IsVirtual ? 1 : -1;
            }

            // Same operator kind: sort by price ascending
            try {
                double price1 = Double.parseDouble(p1.get("yhj"));
                double price2 = Double.parseDouble(p2.get("yhj"));
                return Double.compare(price1, price2);
            } catch (NumberFormatException e) {
                return 0; // unparsable price keeps the order
            }
        });

        // 3. Build display texts (price, online count, prefix, virtual tag)
        String[] displayTexts = new String[phoneDataList.size()];
        // Filled in sorted order, the same order as displayTexts. That alignment is what makes the
        // clicked position map to the right docking code.
        String[] phoneUids = new String[phoneDataList.size()]; // docking codes, aligned with the sorted rows
        for (int i = 0; i < phoneDataList.size(); i++) {
            Map<String, String> data = phoneDataList.get(i);
            String price = data.get("yhj");
            String onlineCount = data.get("zxky");
            String phonePrefix = data.get("hd");
            String operator = data.get("yyy");

            // Record the docking code for this row
            phoneUids[i] = data.get("uid");

            // Strip the labels from the online count
            if (onlineCount.contains("\u5728\u7ebf:")) {
                onlineCount = onlineCount.replace("\u5728\u7ebf:", "").replace("\u53ef\u7528:", "");
            }

            // Drop a trailing '|'
            if (phonePrefix != null && phonePrefix.endsWith("|")) {
                phonePrefix = phonePrefix.substring(0, phonePrefix.length() - 1);
            }

            // Empty prefix
            if (phonePrefix == null || phonePrefix.isEmpty()) {
                phonePrefix = "\u672a\u77e5";
            }

            // Build the display text with a virtual-operator tag
            String virtualTag = (operator != null && operator.contains("\u865a\u62df\u8fd0\u8425\u5546")) ? " [\u865a\u62df]" : "";
            displayTexts[i] = String.format("\u4ef7\u683c:%s\u5143 | \u5728\u7ebf\u6570:%s | \u53f7\u6bb5:%s%s",
                    price, onlineCount, phonePrefix, virtualTag);
        }

        // 4. Dialog with a styled list
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(currentProjectName + " - \u4e13\u5c5e\u5bf9\u63a5");

        ListView listView = new ListView(getContext());
        listView.setDivider(new ColorDrawable(0xFFDDDDDD)); // divider
        listView.setDividerHeight(1);
        listView.setPadding(8, 8, 8, 8);

        // Adapter with item padding and text size
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getContext(),
                android.R.layout.simple_list_item_1,
                displayTexts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view;
                textView.setPadding(16, 12, 16, 12); // padding
                textView.setTextSize(14); // text size
                return view;
            }
        };
        listView.setAdapter(adapter);
        builder.setView(listView);

        // Clicking a row adds the docking
        listView.setOnItemClickListener((parent, view, position, id) -> {
            addDedicate(phoneUids[position]); // docking code of the clicked row
        });

        // Cancel button
        builder.setNegativeButton("\u53d6\u6d88", null);
        builder.show();
    }

    /**
     * Adds the docking for one number code. On success, all search state is cleared (lists,
     * adapter, result text, search box) so a stale project can't be clicked again.
     */
    private void addDedicate(String djm) {
        loadingDialog.setMessage("\u6dfb\u52a0\u5bf9\u63a5\u4e2d...");
        loadingDialog.show();

        new Thread(() -> {
            HttpsURLConnection conn = null;
            try {
                String cookie = cookieManager.getCookieString();
                String url = "https://h5.haozhuma.com/api.php?type=4&djm=" + djm;

                conn = (HttpsURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Cookie", cookie);
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
                conn.setRequestProperty("Referer", "https://h5.haozhuma.com/views/duanxin/xmlist.html");
                conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 6.0) AppleWebKit/537.36");
                conn.setConnectTimeout(8000);

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                JSONObject json = new JSONObject(sb.toString());
                runOnUiThread(() -> {
                    loadingDialog.dismiss();
                    if (json.optInt("code") == 1) {
                        Toast.makeText(getContext(), "\u2705 \u6dfb\u52a0\u5bf9\u63a5\u6210\u529f", Toast.LENGTH_LONG).show();
                        // Clear the search results
                        projectList.clear();
                        projectDisplayNames.clear();
                        lvDedicateProjects.setAdapter(null);
                        lvDedicateProjects.setVisibility(View.GONE);
                        tvDedicateResult.setText("");
                        etDedicateSearch.setText("");
                    } else if (json.optInt("code") == -1) {
                        MainActivity.isCookieValid = false;
                        updateCookieStatus();
                        Toast.makeText(getContext(), "Cookie\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u83b7\u53d6", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getContext(), "\u6dfb\u52a0\u5931\u8d25\uff1a" + json.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    loadingDialog.dismiss();
                    Toast.makeText(getContext(), "\u6dfb\u52a0\u5931\u8d25\uff1a" + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Hands a worker's answer to the UI thread. Once the user has left the tab (navigated away or
     * rotated), the fragment is detached and the answer is dropped.
     */
    private void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> {
            if (isAdded()) action.run();
        });
    }

    private void hideKeyboard() {
        // With no focused view there is no window token, so the keyboard is left as is.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on the login page's RESULT_OK for request 100. The status is redrawn right
        // away from the current flags.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            MainActivity mainActivity = (MainActivity) getActivity();
            // Re-validate cookie and token
            if (mainActivity != null) {
                mainActivity.validateCookieAndToken();
            }
            updateAllStatus(); // refresh this page's status
        }
    }
    private void initServerSpinner() {
        serverList = MainActivity.SERVERS;

        // Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getContext(),
                android.R.layout.simple_spinner_item,
                serverList
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spServer.setAdapter(adapter);

        // Preselect the saved server
        String savedServer = sp.getString("api_server", serverList[0]);
        for (int i = 0; i < serverList.length; i++) {
            if (serverList[i].equals(savedServer)) {
                spServer.setSelection(i);
                break;
            }
        }

        // Remember the selection
        spServer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedServer = serverList[position];
                // Selection is only recorded under selected_server. The active server (api_server
                // and MainActivity.host) changes only after a successful re-login.
                sp.edit().putString("selected_server", selectedServer).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }


    // Loads the usage records
    public void loadUsageRecords() {
        // Nothing to fill while no record list is attached, so the calls from onCreateView and
        // onResume do nothing then.
        if (lvRecords == null) return;

        // A separate preferences file. This local sp shadows the ApiConfig field inside this
        // method.
        SharedPreferences sp = requireContext().getSharedPreferences("usage_records", Context.MODE_PRIVATE);
        String recordsStr = sp.getString("records", "[]");

        ArrayList<String> displayList = new ArrayList<>();
        ArrayList<String> codeList = new ArrayList<>();

        try {
            // Records are a JSON array of objects with projectName, phone, code and time in epoch
            // milliseconds. A malformed string, or any element that isn't an object, aborts the
            // load and leaves the list as it was.
            JSONArray recordsArray = new JSONArray(recordsStr);

            // Sort by time, newest first
            ArrayList<JSONObject> tempList = new ArrayList<>();
            for (int i = 0; i < recordsArray.length(); i++) {
                tempList.add(recordsArray.getJSONObject(i));
            }
            // Newest first. A missing time counts as 0, so such records sort last and show the
            // epoch start.
            Collections.sort(tempList, (o1, o2) -> {
                long time1 = o1.optLong("time", 0);
                long time2 = o2.optLong("time", 0);
                return Long.compare(time2, time1);
            });

            // Build the display list
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());

            for (JSONObject record : tempList) {
                String projectName = record.optString("projectName", "\u672a\u77e5");
                String phone = record.optString("phone", "");
                String code = record.optString("code", "");
                long time = record.optLong("time", 0);
                String timeStr = sdf.format(new java.util.Date(time));

                displayList.add(projectName + "\n\ud83d\udcf1 " + phone + " | \u9a8c\u8bc1\u7801: " + code + "\n\u23f0 " + timeStr);
                codeList.add(code);
            }

            // The placeholder row gets an empty code, so codeList stays aligned with displayList
            // and clicking it copies nothing.
            if (tempList.isEmpty()) {
                displayList.add("\u6682\u65e0\u4f7f\u7528\u8bb0\u5f55");
                codeList.add("");
            }

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getContext(),
                android.R.layout.simple_list_item_1,
                displayList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view;
                textView.setPadding(16, 12, 16, 12);
                return view;
            }
        };
        lvRecords.setAdapter(adapter);

        // Click copies the verification code
        lvRecords.setOnItemClickListener((parent, view, position, id) -> {
            // codeList is aligned with displayList, so position picks the code of the tapped row.
            String code = codeList.get(position);
            if (!code.isEmpty()) {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                        requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("code", code);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), "\u9a8c\u8bc1\u7801\u5df2\u590d\u5236\uff1a" + code, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Status and records can change while other screens are active, so both are redrawn
        // whenever the tab returns.
        updateAllStatus();
        loadUsageRecords(); // refresh the record list
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing a still-showing dialog keeps it from outliving the fragment's window.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
