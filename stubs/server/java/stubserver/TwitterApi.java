package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Twitter (twitter.example; twitter4j.properties points twitter4j here) as twitter4j reaches it:
 * OAuth 1.0a sign-in (request token, the sign-in page, access token), users/show, statuses/update and
 * statuses/update_with_media.
 * Every call but the sign-in page must be signed (HMAC-SHA1) with a registered app's secret and the secret of a
 * token issued here. Accounts are made at their first sign-in; statuses are kept in memory.
 */
public final class TwitterApi {
    /** Registered apps, consumer key to secret: the app's R.string.twitter_consumer_key and _secret. */
    private static final Map<String, String> APPS = Map.of("talterix-consumer-key", "talterix-consumer-secret");

    /** A status received: who posted it, its text and its photo. */
    public static final class Tweet {
        public final String screenName;
        public final String text;
        public final byte[] media;

        Tweet(String screenName, String text, byte[] media) {
            this.screenName = screenName;
            this.text = text;
            this.media = media;
        }
    }

    private static class Token {
        final String key = random();
        final String secret = random();
        String callback;
        String verifier;
        int user;
    }

    private final Map<String, Token> requestTokens = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    /** Screen names; a user's id is its index + 1. */
    private final List<String> users = new ArrayList<>();
    private final List<Tweet> statuses = new CopyOnWriteArrayList<>();

    public List<Tweet> statuses() {
        return statuses;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        Map<String, byte[]> parts = type.startsWith("multipart/form-data") ? multipart(type, body) : null;
        Map<String, String> form = parts == null ? form(new String(body, StandardCharsets.ISO_8859_1)) : new HashMap<>();
        if (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize")) {
            signIn(exchange, requestTokens.get(query.get("oauth_token")), form.get("screen_name"));
            return;
        }
        // The signed parameters: the Authorization header's oauth_* ones, the query and a form body.
        Map<String, String> oauth = form(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"))
                .replaceFirst("^OAuth ", "").replace("\"", "").replace(",", "&").replace(" ", ""));
        String signature = oauth.remove("oauth_signature");
        oauth.remove("realm");
        String appSecret = APPS.get(oauth.get("oauth_consumer_key"));
        Token token = (path.startsWith("/oauth/") ? requestTokens : accessTokens).get(oauth.get("oauth_token"));
        TreeSet<String> params = new TreeSet<>();
        for (Map<String, String> map : List.of(oauth, query, form)) {
            map.forEach((k, v) -> params.add(encode(k) + "=" + encode(v)));
        }
        String base = exchange.getRequestMethod() + "&" + encode("https://twitter.example" + path) + "&"
                + encode(String.join("&", params));
        // Only the signature is checked here: oauth_timestamp and oauth_nonce are signed but never
        // tested, so a stale or repeated request still passes, whereas Twitter refuses timestamps
        // far from its clock.
        if (appSecret == null || (token == null) != path.equals("/oauth/request_token")
                || !hmacSha1(encode(appSecret) + "&" + (token == null ? "" : encode(token.secret)), base).equals(signature)) {
            error(exchange, 401, 32, "Could not authenticate you.");
            return;
        }
        switch (path) {
            case "/oauth/request_token": {
                Token issued = new Token();
                issued.callback = form.get("oauth_callback");
                requestTokens.put(issued.key, issued);
                send(exchange, 200, "oauth_token=" + issued.key + "&oauth_token_secret=" + issued.secret
                        + "&oauth_callback_confirmed=true");
                return;
            }
            case "/oauth/access_token": {
                if (token.verifier == null || !token.verifier.equals(form.get("oauth_verifier"))) {
                    error(exchange, 401, 32, "Invalid oauth_verifier.");
                    return;
                }
                requestTokens.remove(token.key);
                Token issued = new Token();
                issued.user = token.user;
                accessTokens.put(issued.key, issued);
                send(exchange, 200, "oauth_token=" + issued.key + "&oauth_token_secret=" + issued.secret
                        + "&user_id=" + issued.user + "&screen_name=" + encode(users.get(issued.user - 1)));
                return;
            }
            case "/1.1/users/show.json": {
                // Only user_id is read. Twitter's users/show also takes screen_name, which here
                // falls to the default 0 and gives User not found.
                int id = Integer.parseInt(query.getOrDefault("user_id", "0"));
                if (id < 1 || id > users.size()) {
                    error(exchange, 404, 50, "User not found.");
                } else {
                    StubServer.send(exchange, 200, "application/json", user(id).toString().getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            case "/1.1/statuses/update.json":
            case "/1.1/statuses/update_with_media.json": {
                // A status without a photo comes as a form, one with a photo as multipart parts.
                String text = parts == null ? form.get("status") : new String(parts.get("status"), StandardCharsets.UTF_8);
                // Any text is accepted, even a repeat of an earlier status, where Twitter answers
                // a duplicate with error 187.
                statuses.add(new Tweet(users.get(token.user - 1), text, parts == null ? null : parts.get("media[]")));
                JsonObject status = new JsonObject();
                // Status ids count up from 1 with the list's size, unlike Twitter's large ids.
                status.addProperty("id", statuses.size());
                status.addProperty("id_str", String.valueOf(statuses.size()));
                status.addProperty("text", text);
                // Formatted in the JVM's default time zone, so the offset need not be +0000 as in
                // Twitter's replies.
                status.addProperty("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()));
                status.add("user", user(token.user));
                StubServer.send(exchange, 200, "application/json", status.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            default:
                error(exchange, 404, 34, "Sorry, that page does not exist.");
        }
    }

    /** The sign-in page of a request token: a form for the screen name; signing in goes back to the app's callback. */
    private void signIn(HttpExchange exchange, Token token, String screenName) throws IOException {
        if (token == null) {
            error(exchange, 401, 89, "Invalid or expired token.");
        } else if (screenName == null || screenName.isEmpty()) {
            StubServer.send(exchange, 200, "text/html", ("<form method=\"post\">Screen name: <input name=\"screen_name\">"
                    + "<input type=\"submit\" value=\"Sign in\"></form>").getBytes(StandardCharsets.UTF_8));
        } else {
            // No password is asked or checked, unlike Twitter's sign-in page: typing a screen name
            // is enough to sign in as it.
            if (!users.contains(screenName)) {
                users.add(screenName);
            }
            token.user = users.indexOf(screenName) + 1;
            token.verifier = random();
            exchange.getResponseHeaders().set("Location", token.callback + "?oauth_token=" + token.key
                    + "&oauth_verifier=" + token.verifier);
            exchange.sendResponseHeaders(302, -1);
        }
    }

    /**
     * Only these four fields are given, with name equal to the screen name, while Twitter's user
     * object carries many more.
     */
    private JsonObject user(int id) {
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("id_str", String.valueOf(id));
        user.addProperty("name", users.get(id - 1));
        user.addProperty("screen_name", users.get(id - 1));
        return user;
    }

    private static void error(HttpExchange exchange, int code, int error, String message) throws IOException {
        StubServer.send(exchange, code, "application/json", ("{\"errors\":[{\"code\":" + error + ",\"message\":\""
                + message + "\"}]}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        StubServer.send(exchange, code, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> p = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(String type, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(boundary)) {
            int start = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (start > 0 && name > 0 && name < start) {
                parts.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                        part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    /** OAuth's percent-encoding (RFC 3986). */
    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String hmacSha1(String key, String data) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
