// Stand-in for the sign-in server the library talks to, which can't be had here: a small HTTP server
// on 127.0.0.1 (JDK com.sun.net.httpserver). Every answer is computed from its settings (users,
// sites, auth types, versions, mode) and the request it gets: the server-info XML, a sign-in form
// that checks a user and starts a session (workgroup_session_id and XSRF-TOKEN cookies), the
// VizPortal session and site-name answers (401 on a bad session), the web app's root page (the
// sign-in form, or once signed in a form to switch site), an HTTP Basic challenge mode, HTTPS with a
// given keystore, and a reverse-proxy mode.
// Start it with: java -Dsignin.port=8085 stubs/src/standin/SignInServer.java (see README).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SignInServer {
    /** Settings keys; each may also be given as a system property. */
    public static final String PORT = "signin.port";            // 0 picks a free port
    public static final String USERS = "signin.users";          // user:password,...
    public static final String DOMAIN = "signin.domain";        // the users' domain
    public static final String SITES = "signin.sites";          // Name:urlName,... ("" is the default site)
    public static final String AUTH_TYPES = "signin.authTypes"; // authentication_type values, comma separated
    public static final String PRODUCT_VERSION = "signin.productVersion";
    public static final String BUILD = "signin.build";
    public static final String MOBILE_API_VERSION = "signin.mobileApiVersion"; // the request's api by default
    public static final String MODE = "signin.mode";            // server or proxy
    public static final String PROXY_HOST = "signin.proxyHost"; // host the proxy sends unsigned requests to
    public static final String HTTP_AUTH = "signin.httpAuth";   // basic: the root page asks for HTTP Basic credentials
    public static final String KEYSTORE = "signin.keystore";    // PKCS12 file: serve HTTPS with its key
    public static final String KEYSTORE_PASSWORD = "signin.keystorePassword";

    private static final String SESSION_COOKIE = "workgroup_session_id";
    private static final String XSRF_COOKIE = "XSRF-TOKEN";
    private static final String PROXY_COOKIE = "proxy_session";

    private final Properties settings;
    private final HttpServer server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> proxySessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static final class Session {
        final String user;
        String site;
        final String xsrf;

        Session(String user, String site, String xsrf) {
            this.user = user;
            this.site = site;
            this.xsrf = xsrf;
        }
    }

    public SignInServer(Properties settings) throws IOException {
        this.settings = settings;
        int port = Integer.parseInt(setting(PORT, "8085"));
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        String keystore = setting(KEYSTORE, null);
        if (keystore == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore, setting(KEYSTORE_PASSWORD, "").toCharArray())));
            server = https;
        }
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The server's own origin, e.g. http://127.0.0.1:8085 */
    public String origin() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + port();
    }

    private static SSLContext sslContext(String keystore, char[] password) throws IOException {
        try (InputStream in = new java.io.FileInputStream(keystore)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("Cannot use keystore " + keystore, e);
        }
    }

    private String setting(String key, String fallback) {
        return settings.getProperty(key, System.getProperty(key, fallback));
    }

    private Map<String, String> users() {
        Map<String, String> users = new LinkedHashMap<>();
        for (String entry : list(setting(USERS, "alice:alice-password"))) {
            int colon = entry.indexOf(':');
            users.put(entry.substring(0, colon), entry.substring(colon + 1));
        }
        return users;
    }

    /** Site display name to urlName, in the order the settings give them. */
    private Map<String, String> sites() {
        Map<String, String> sites = new LinkedHashMap<>();
        for (String entry : list(setting(SITES, "Default:"))) {
            int colon = entry.lastIndexOf(':');
            sites.put(entry.substring(0, colon), entry.substring(colon + 1));
        }
        return sites;
    }

    private static List<String> list(String value) {
        List<String> items = new ArrayList<>();
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) items.add(item.trim());
        }
        return items;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("proxy".equals(setting(MODE, "server")) && !proxyAllows(exchange, path)) {
                return;
            }
            if (path.equals("/manual/auth")) {
                serverInfo(exchange);
            } else if (path.equals("/auth/login")) {
                signIn(exchange);
            } else if (path.equals("/auth/logout")) {
                signOut(exchange);
            } else if (path.equals("/vizportal/api/web/v1/getSessionInfo")) {
                sessionInfo(exchange);
            } else if (path.equals("/vizportal/api/web/v1/getSiteNamesAcrossAllPods")) {
                siteNames(exchange);
            } else if (path.equals("/auth/switchSite")) {
                switchSite(exchange);
            } else if (path.equals("/")) {
                rootPage(exchange);
            } else {
                send(exchange, 404, "text/plain", "Not found: " + path);
            }
        } finally {
            exchange.close();
        }
    }

    // ---- reverse-proxy mode ----

    /**
     * In proxy mode a request passes only with the proxy's own cookie; others are sent (302) to the
     * proxy's sign-in page on another host, with no server headers. /proxy/login signs in there.
     */
    private boolean proxyAllows(HttpExchange exchange, String path) throws IOException {
        if (path.equals("/proxy/login")) {
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = parseQuery(readBody(exchange));
                String user = form.get("username");
                if (user == null || !form.getOrDefault("password", "").equals(users().get(user))) {
                    send(exchange, 401, "text/html", "<html><body>Proxy sign-in failed</body></html>");
                    return false;
                }
                String id = token();
                proxySessions.put(id, user);
                exchange.getResponseHeaders().add("Set-Cookie", PROXY_COOKIE + "=" + id + "; Path=/");
                exchange.getResponseHeaders().add("Location", origin() + "/");
                send(exchange, 302, "text/plain", "");
            } else {
                send(exchange, 200, "text/html", loginForm("/proxy/login", "Proxy sign-in", false));
            }
            return false;
        }
        String proxySession = cookies(exchange).get(PROXY_COOKIE);
        if (proxySession != null && proxySessions.containsKey(proxySession)) {
            return true;
        }
        String loginHost = setting(PROXY_HOST, "localhost");
        exchange.getResponseHeaders().add("Location", "http://" + loginHost + ":" + port() + "/proxy/login");
        send(exchange, 302, "text/plain", "");
        return false;
    }

    // ---- server info ----

    private void serverInfo(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (!"xml".equals(query.get("format"))) {
            send(exchange, 400, "text/plain", "format=xml expected");
            return;
        }
        String api = query.getOrDefault("api", "0.31");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<authinfo>\n");
        element(xml, "http_port", String.valueOf(port()));
        element(xml, "ssl_port", "443");
        element(xml, "ssl", "false");
        element(xml, "multi_site_enabled", String.valueOf(sites().size() > 1));
        element(xml, "needs_credentials", String.valueOf(session(exchange) == null));
        xml.append("<version>\n");
        element(xml, "api_version", api);
        element(xml, "server_api_version", api);
        element(xml, "document_version", api);
        element(xml, "product_version", setting(PRODUCT_VERSION, "2023.3.0"));
        element(xml, "external_version", setting(PRODUCT_VERSION, "2023.3.0"));
        element(xml, "build", setting(BUILD, "20233.0.0000.0000"));
        element(xml, "publishing_method", "vizql");
        element(xml, "mobile_api_version", query.containsKey(":mobile") ? setting(MOBILE_API_VERSION, api) : "0");
        xml.append("</version>\n<api>\n");
        xml.append("<LoginUrl>");
        element(xml, "url", "/auth/login");
        xml.append("</LoginUrl>\n<LogoutUrl>");
        element(xml, "url", "/auth/logout");
        xml.append("</LogoutUrl>\n</api>\n<authentication>\n");
        for (String type : list(setting(AUTH_TYPES, "user-password"))) {
            element(xml, "authentication_type", type);
        }
        xml.append("</authentication>\n");
        Session session = session(exchange);
        if (session != null) {
            xml.append("<user>\n");
            element(xml, "luid", luid(session.user));
            element(xml, "domain", setting(DOMAIN, "local"));
            element(xml, "name", session.user);
            xml.append("</user>\n");
        }
        xml.append("</authinfo>\n");
        exchange.getResponseHeaders().add("X-Tableau", "Tableau Server");
        send(exchange, 200, "text/xml; charset=utf-8", xml.toString());
    }

    private static String luid(String user) {
        return UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static void element(StringBuilder xml, String name, String value) {
        String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        xml.append('<').append(name).append('>').append(escaped).append("</").append(name).append(">\n");
    }

    // ---- sign-in form ----

    private void signIn(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 200, "text/html", loginForm("/auth/login", "Sign in", true));
            return;
        }
        Map<String, String> form = parseQuery(readBody(exchange));
        String user = form.get("username");
        String site = form.getOrDefault("site", "");
        if (user == null || !form.getOrDefault("password", "").equals(users().get(user))) {
            send(exchange, 401, "text/html", "<html><body>Sign-in failed: unknown user or wrong password</body></html>");
            return;
        }
        if (!sites().containsValue(site)) {
            send(exchange, 404, "text/html", "<html><body>No site '" + site + "'</body></html>");
            return;
        }
        startSession(exchange, user, site);
    }

    /** Starts a session (its cookies) and sends the browser to the site's home. */
    private void startSession(HttpExchange exchange, String user, String site) throws IOException {
        String id = token();
        String xsrf = token();
        sessions.put(id, new Session(user, site, xsrf));
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=/; HttpOnly");
        exchange.getResponseHeaders().add("Set-Cookie", XSRF_COOKIE + "=" + xsrf + "; Path=/");
        exchange.getResponseHeaders().add("Location", site.isEmpty() ? "/#/home" : "/#/site/" + site + "/home");
        send(exchange, 302, "text/plain", "");
    }

    /**
     * The web app's page. Without a session: the sign-in form, or in HTTP Basic mode a challenge that
     * signs in on the default site once valid credentials come. With one: a form to switch site.
     */
    private void rootPage(HttpExchange exchange) throws IOException {
        if (session(exchange) != null) {
            StringBuilder html = new StringBuilder("<html><body>Signed in")
                    .append("<form method=\"post\" action=\"/auth/switchSite\"><select name=\"site\">");
            for (Map.Entry<String, String> site : sites().entrySet()) {
                html.append("<option value=\"").append(site.getValue()).append("\">")
                        .append(site.getKey().replace("&", "&amp;")).append("</option>");
            }
            send(exchange, 200, "text/html", html.append("</select><button type=\"submit\">Go</button></form></body></html>").toString());
            return;
        }
        if (!"basic".equals(setting(HTTP_AUTH, ""))) {
            send(exchange, 200, "text/html", loginForm("/auth/login", "Sign in", true));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String pair = new String(java.util.Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            if (colon > 0 && pair.substring(colon + 1).equals(users().get(pair.substring(0, colon)))) {
                startSession(exchange, pair.substring(0, colon), "");
                return;
            }
        }
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"signin\"");
        send(exchange, 401, "text/html", "<html><body>Credentials required</body></html>");
    }

    /** Moves the session to another site, as the site picker does, and goes to that site's home. */
    private void switchSite(HttpExchange exchange) throws IOException {
        Session session = session(exchange);
        String site = parseQuery(readBody(exchange)).getOrDefault("site", "");
        if (session == null || !"POST".equals(exchange.getRequestMethod()) || !sites().containsValue(site)) {
            send(exchange, 400, "text/html", "<html><body>Cannot switch site</body></html>");
            return;
        }
        session.site = site;
        exchange.getResponseHeaders().add("Location", site.isEmpty() ? "/#/home" : "/#/site/" + site + "/home");
        send(exchange, 302, "text/plain", "");
    }

    private void signOut(HttpExchange exchange) throws IOException {
        String id = cookies(exchange).get(SESSION_COOKIE);
        if (id != null) sessions.remove(id);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
        exchange.getResponseHeaders().add("Location", "/auth/login");
        send(exchange, 302, "text/plain", "");
    }

    private String loginForm(String action, String title, boolean withSites) {
        StringBuilder html = new StringBuilder("<html><body><h1>").append(title).append("</h1>")
                .append("<form method=\"post\" action=\"").append(action).append("\">")
                .append("<input name=\"username\"/><input name=\"password\" type=\"password\"/>");
        if (withSites) {
            html.append("<select name=\"site\">");
            for (Map.Entry<String, String> site : sites().entrySet()) {
                html.append("<option value=\"").append(site.getValue()).append("\">")
                        .append(site.getKey().replace("&", "&amp;")).append("</option>");
            }
            html.append("</select>");
        }
        return html.append("<button type=\"submit\">Sign in</button></form></body></html>").toString();
    }

    // ---- VizPortal ----

    /** The session named by the cookie, or null. */
    private Session session(HttpExchange exchange) {
        String id = cookies(exchange).get(SESSION_COOKIE);
        return id == null ? null : sessions.get(id);
    }

    /** A session whose XSRF token matches the request header, or null after sending a 401. */
    private Session checkedSession(HttpExchange exchange) throws IOException {
        Session session = session(exchange);
        String header = exchange.getRequestHeaders().getFirst("X-XSRF-TOKEN");
        if (!"POST".equals(exchange.getRequestMethod()) || session == null || !session.xsrf.equals(header)) {
            send(exchange, 401, "application/json", "{\"result\":{\"errors\":[{\"code\":1,\"message\":\"Not signed in\"}]}}");
            return null;
        }
        return session;
    }

    private void sessionInfo(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        Session session = checkedSession(exchange);
        if (session == null) return;
        if (!body.contains("\"getSessionInfo\"")) {
            send(exchange, 400, "application/json", "{\"error\":\"method getSessionInfo expected\"}");
            return;
        }
        String siteName = "";
        for (Map.Entry<String, String> site : sites().entrySet()) {
            if (site.getValue().equals(session.site)) siteName = site.getKey();
        }
        send(exchange, 200, "application/json",
                "{\"result\":{\"site\":{\"name\":" + json(siteName) + ",\"urlName\":" + json(session.site) + "},"
                        + "\"user\":{\"name\":" + json(session.user) + ",\"id\":" + json(luid(session.user)) + "}}}");
    }

    private void siteNames(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        if (checkedSession(exchange) == null) return;
        int start = intIn(body, "startIndex", 0);
        int max = intIn(body, "maxItems", 100);
        List<Map.Entry<String, String>> all = new ArrayList<>(sites().entrySet());
        StringBuilder names = new StringBuilder();
        int end = Math.min(all.size(), start + max);
        for (int i = start; i < end; i++) {
            if (names.length() > 0) names.append(',');
            names.append("{\"name\":").append(json(all.get(i).getKey()))
                    .append(",\"urlName\":").append(json(all.get(i).getValue())).append('}');
        }
        send(exchange, 200, "application/json",
                "{\"result\":{\"totalCount\":" + all.size() + ",\"moreItems\":" + (end < all.size())
                        + ",\"siteNames\":[" + names + "]}}");
    }

    private static int intIn(String json, String key, int fallback) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\\d+)").matcher(json);
        return m.find() ? Integer.parseInt(m.group(1)) : fallback;
    }

    private static String json(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // ---- plumbing ----

    private String token() {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static Map<String, String> cookies(HttpExchange exchange) {
        Map<String, String> cookies = new LinkedHashMap<>();
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) return cookies;
        for (String header : headers) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return cookies;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        if (args.length > 0) {
            try (InputStream in = new java.io.FileInputStream(args[0])) {
                settings.load(in);
            }
        }
        SignInServer server = new SignInServer(settings);
        server.start();
        System.out.println("Sign-in stand-in server at " + server.origin() + " (mode " + server.setting(MODE, "server") + ")");
    }
}
