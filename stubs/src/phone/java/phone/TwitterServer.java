// Stand-in for Twitter's server on 127.0.0.1 (OAuth PIN flow and status update with media), for twitter4j 4.0.7.
package phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/** Posts land in the folder as postN.txt (the text) and postN-NAME (the media file). */
public class TwitterServer {
    public static final String SCREEN_NAME = "tester";
    // twitter4j reads its configuration once per JVM, so a later server takes the same port.
    private static int lastPort;
    private final HttpServer server;
    private final File folder;
    private final Map<String, String> pins = new HashMap<>();
    private final Set<String> accessTokens = new HashSet<>();
    private int tokens, posts;

    private TwitterServer(File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", lastPort), 0);
        server.createContext("/oauth/request_token", this::requestToken);
        server.createContext("/oauth/authorize", this::authorize);
        server.createContext("/oauth/authenticate", this::authorize);
        server.createContext("/oauth/access_token", this::accessToken);
        server.createContext("/1.1/statuses/", this::update);
        server.start();
        lastPort = port();
    }

    public static TwitterServer start(File folder) throws IOException {
        TwitterServer s = new TwitterServer(folder);
        String base = "http://127.0.0.1:" + s.port();
        System.setProperty("twitter4j.oauth.consumerKey", "stand-in-key");
        System.setProperty("twitter4j.oauth.consumerSecret", "stand-in-secret");
        System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
        System.setProperty("twitter4j.oauth.authenticationURL", base + "/oauth/authenticate");
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public File folder() { return folder; }

    public void stop() { server.stop(0); }

    /**
     * The consumer key and the OAuth signature are never checked here, unlike Twitter, which
     * rejects a request whose signature does not match.
     */
    private synchronized void requestToken(HttpExchange ex) throws IOException {
        params(ex);
        String token = "request" + (++tokens);
        pins.put(token, String.valueOf(1000000 + new Random().nextInt(9000000)));
        send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + token + "secret&oauth_callback_confirmed=true");
    }

    private synchronized void authorize(HttpExchange ex) throws IOException {
        String pin = pins.get(params(ex).get("oauth_token"));
        if (pin == null) { send(ex, 403, "text/html", "<html><body>Unknown request token</body></html>"); return; }
        send(ex, 200, "text/html; charset=utf-8", "<html><body><p>Authorize app? Enter this PIN in the app:</p>"
                + "<div id=\"oauth_pin\"><code>" + pin + "</code></div></body></html>");
    }

    private synchronized void accessToken(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String pin = pins.get(p.get("oauth_token"));
        if (pin == null || !pin.equals(p.get("oauth_verifier"))) { send(ex, 401, "text/plain", "Invalid request token or verifier"); return; }
        pins.remove(p.get("oauth_token"));
        String token = "1-access" + (++tokens);
        accessTokens.add(token);
        send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + token + "secret&user_id=1&screen_name=" + SCREEN_NAME);
    }

    /**
     * Every path under /1.1/statuses/ is treated as a new post whatever the method, unlike
     * Twitter, where each endpoint there acts differently. Only the access token is checked, never
     * the signature.
     */
    private synchronized void update(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        if (!accessTokens.contains(p.get("oauth_token"))) { send(ex, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}"); return; }
        int n = ++posts;
        String type = ex.getRequestHeaders().getFirst("Content-Type"), text = p.get("status");
        if (type != null && type.startsWith("multipart/form-data")) {
            String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
            for (String part : body.split("--" + Pattern.quote(type.substring(type.indexOf("boundary=") + 9)))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0 || part.startsWith("--")) continue;
                String head = part.substring(0, split);
                byte[] value = part.substring(split + 4, part.length() - 2).getBytes(ISO_8859_1);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (file.find()) Files.write(new File(folder, "post" + n + "-" + file.group(1)).toPath(), value);
                else if (head.contains("name=\"status\"")) text = new String(value, UTF_8);
            }
        }
        Files.write(new File(folder, "post" + n + ".txt").toPath(), String.valueOf(text).getBytes(UTF_8));
        // Every post gets the same fixed created_at, unlike Twitter, which gives the time of
        // posting. The user is always id 1 with screen name SCREEN_NAME, whichever access token
        // made the post.
        send(ex, 200, "application/json; charset=utf-8", "{\"id\":" + n + ",\"id_str\":\"" + n + "\",\"created_at\":\"Mon Jan 01 00:00:00 +0000 2024\",\"text\":"
                + json(String.valueOf(text)) + ",\"user\":{\"id\":1,\"id_str\":\"1\",\"name\":\"" + SCREEN_NAME + "\",\"screen_name\":\"" + SCREEN_NAME + "\"}}");
    }

    /** The query, a form body and the OAuth Authorization header, merged. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = query(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) p.putAll(query(new String(ex.getRequestBody().readAllBytes(), ISO_8859_1)));
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth == null ? "" : auth);
        while (m.find()) p.put(m.group(1), URLDecoder.decode(m.group(2), UTF_8));
        return p;
    }

    private static Map<String, String> query(String q) {
        Map<String, String> p = new HashMap<>();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return p;
    }

    private static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
