// Stand-in for the platform's servers, for the tests and for a run of the app on this machine. It is
// not the platform: one HTTPS server on port 443 answers for every host the app calls (stubs/hosts
// maps them to this machine): the site's login.php and api.php, the token API's getSummary on each
// MainActivity.SERVERS host and the help text of PersonFragment.HELP_URL. Accounts, projects and
// numbers come from stubs/platform.txt, the help text from stubs/help.txt; sessions, tokens and
// dockings are kept in memory. The certificate (stubs/stub.p12, made by keytool on the first
// start) names those hosts. Start: java stubs/PlatformStub.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PlatformStub {
    static final Path DIR = Path.of("stubs");
    static final char[] PASSWORD = "stubpass".toCharArray();
    static final String HOSTS = "dns:h5.haozhuma.com,dns:api1-host.example,dns:api2-host.example,"
            + "dns:help-host.example,dns:localhost";

    static final Map<String, String> passwords = new HashMap<>();
    static final List<String[]> projects = new ArrayList<>();  // sid, name
    static final List<String[]> numbers = new ArrayList<>();   // sid, uid, yhj, zxky, hd, yyy
    static final Map<String, String> sessions = new ConcurrentHashMap<>();  // cookie pair -> account
    static final Map<String, String> tokens = new ConcurrentHashMap<>();    // account -> token
    static final Set<String> dockings = ConcurrentHashMap.newKeySet();     // account + " " + uid

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(DIR.resolve("platform.txt"))) {
            String[] f = line.split("\t");
            switch (f[0]) {
                case "account": passwords.put(f[1], f[2]); break;
                case "project": projects.add(new String[] {f[1], f[2]}); break;
                case "number": numbers.add(java.util.Arrays.copyOfRange(f, 1, 7)); break;
                default: break;
            }
        }

        Path keystore = DIR.resolve("stub.p12");
        if (!Files.exists(keystore)) {
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "stub",
                    "-dname", "CN=h5.haozhuma.com", "-ext", "SAN=" + HOSTS, "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", keystore.toString(),
                    "-storepass", new String(PASSWORD)).inheritIO().start().waitFor();
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", PlatformStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("PlatformStub listening on https://localhost:443");
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        try {
            switch (path) {
                case "/login.php": login(ex); break;
                case "/index.php": send(ex, 200, "text/html", "<html><body>已登录</body></html>"); break;
                case "/api.php": api(ex, query); break;
                case "/sms/": summary(ex, query); break;
                case "/raw/master/help.txt":
                    send(ex, 200, "text/plain", Files.readString(DIR.resolve("help.txt"))); break;
                default: send(ex, 404, "text/plain", "not found"); break;
            }
        } finally {
            ex.close();
        }
    }

    static void login(HttpExchange ex) throws java.io.IOException {
        String error = "";
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String username = f.getOrDefault("username", "");
            if (f.getOrDefault("password", "").equals(passwords.get(username))) {
                String phpsessid = UUID.randomUUID().toString().replace("-", "");
                String slSession = UUID.randomUUID().toString();
                sessions.put(phpsessid + " " + slSession, username);
                ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + phpsessid + "; path=/");
                ex.getResponseHeaders().add("Set-Cookie", "sl-session=" + slSession + "; path=/");
                ex.getResponseHeaders().add("Location", "/index.php");
                ex.sendResponseHeaders(302, -1);
                return;
            }
            error = "<p>账号或密码错误</p>";
        }
        send(ex, 200, "text/html", "<html><body>" + error + "<form method=\"post\" action=\"login.php\">"
                + "<input id=\"LAY-user-login-username\" name=\"username\">"
                + "<input id=\"LAY-user-login-password\" name=\"password\" type=\"password\">"
                + "<button type=\"submit\">登录</button></form></body></html>");
    }

    static void api(HttpExchange ex, Map<String, String> q) throws java.io.IOException {
        Map<String, String> cookies = new HashMap<>();
        String header = ex.getRequestHeaders().getFirst("Cookie");
        for (String c : (header == null ? "" : header).split(";\\s*")) {
            int eq = c.indexOf('=');
            if (eq > 0) cookies.put(c.substring(0, eq), c.substring(eq + 1));
        }
        String account = sessions.get(cookies.get("PHPSESSID") + " " + cookies.get("sl-session"));
        if (account == null) {
            json(ex, "{\"code\":-1,\"msg\":\"登录已失效\"}");
            return;
        }
        String type = q.getOrDefault("type", "");
        StringBuilder data = new StringBuilder();
        switch (type) {
            case "":
                String token = tokens.computeIfAbsent(account, a -> UUID.randomUUID().toString().replace("-", ""));
                json(ex, "{\"code\":1,\"token\":" + quote(token) + ",\"username\":" + quote(account) + "}");
                return;
            case "30":
                for (String[] p : projects) {
                    if (p[1].contains(q.getOrDefault("gjc", ""))) {
                        data.append(data.length() == 0 ? "" : ",")
                                .append("{\"name\":").append(quote(p[1])).append(",\"sid\":").append(quote(p[0])).append('}');
                    }
                }
                break;
            case "8":
                for (String[] n : numbers) {
                    if (n[0].equals(q.get("sid"))) {
                        data.append(data.length() == 0 ? "" : ",")
                                .append("{\"uid\":").append(quote(n[1])).append(",\"yhj\":").append(quote(n[2]))
                                .append(",\"zxky\":").append(quote(n[3])).append(",\"hd\":").append(quote(n[4]))
                                .append(",\"yyy\":").append(quote(n[5])).append('}');
                    }
                }
                break;
            case "4":
                String djm = q.getOrDefault("djm", "");
                if (numbers.stream().noneMatch(n -> n[1].equals(djm))) {
                    json(ex, "{\"code\":0,\"msg\":\"对接码不存在\"}");
                } else if (!dockings.add(account + " " + djm)) {
                    json(ex, "{\"code\":0,\"msg\":\"该号码已对接\"}");
                } else {
                    json(ex, "{\"code\":1,\"msg\":\"对接成功\"}");
                }
                return;
            default:
                json(ex, "{\"code\":0,\"msg\":\"未知类型\"}");
                return;
        }
        json(ex, "{\"code\":1,\"data\":[" + data + "]}");
    }

    static void summary(HttpExchange ex, Map<String, String> q) throws java.io.IOException {
        String token = q.getOrDefault("token", "");
        if ("getSummary".equals(q.get("api")) && tokens.containsValue(token)) {
            json(ex, "{\"code\":0,\"msg\":\"ok\"}");
        } else {
            json(ex, "{\"code\":-1,\"msg\":\"token无效\"}");
        }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void json(HttpExchange ex, String body) throws java.io.IOException {
        send(ex, 200, "application/json", body);
    }

    static void send(HttpExchange ex, int status, String type, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
