// Stand-in for the app's REST backend, https://srv1.backend.example:443/v1/ (ApiConfig).
// A small in-memory HTTPS server (JDK HttpsServer + Gson) implementing every endpoint the app calls.
// When it creates an account it also provisions that user's XMPP account on the chat stand-in
// (prosody; username = the email escaped as chat.StringEscaper does, password = the API token).
//
// Run from the project root (stubs/servers does this):
//   java -cp gson-2.8.5.jar stubs/backend/Backend.java
// System properties (defaults in brackets):
//   backend.port [443], backend.bind [127.0.0.1], backend.keystore [stubs/certs/backend.p12],
//   backend.keystore.password [changeit], chat.domain [chat.example],
//   chat.config [none: no chat provisioning] the running prosody's config file,
//   chat.prosodyctl [prosodyctl]

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    static final Gson GSON = new Gson();
    static final SecureRandom RANDOM = new SecureRandom();

    /** One account. Pictures are kept by slot number; mainPic is the lowest slot's path. */
    static final class Account {
        final String id;            // "u1", "u2", ...: used in picture paths (emails are not URL-safe)
        final String token;         // stable API token, also the XMPP password
        String name, email, password, fbToken;
        char gender;
        int age;
        Double lat, lng;
        boolean pushEnabled = true;
        final Set<String> pushTokens = new HashSet<>();
        final TreeMap<Integer, byte[]> pics = new TreeMap<>();

        Account(String id) {
            this.id = id;
            byte[] b = new byte[16];
            RANDOM.nextBytes(b);
            this.token = HexFormat.of().formatHex(b);
        }

        String picPath(int slot) { return id + "/" + slot; }
        String mainPic() { return pics.isEmpty() ? null : picPath(pics.firstKey()); }
    }

    /** An HTTP error answered as ApiError {error, message, status}. */
    static final class ApiException extends RuntimeException {
        final int status;
        final String error;
        ApiException(int status, String error, String message) {
            super(message);
            this.status = status;
            this.error = error;
        }
    }

    /** A response: JSON (body != null), raw bytes, or no body at all (e.g. 304). */
    record Reply(int status, String contentType, byte[] body) {
        static Reply json(Object o) {
            return new Reply(200, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }
        static Reply ok() { return json(Map.of()); }
    }

    // ---- state (every request runs under the Backend.class lock) ----
    static final Map<String, Account> byEmail = new HashMap<>();
    static final Map<String, Account> byToken = new HashMap<>();
    static final Map<String, Account> byId = new HashMap<>();
    static final Map<String, Account> byFbToken = new HashMap<>();
    static int nextId = 1;

    static final String CHAT_DOMAIN = System.getProperty("chat.domain", "chat.example");
    static final String CHAT_CONFIG = System.getProperty("chat.config");
    static final String PROSODYCTL = System.getProperty("chat.prosodyctl", "prosodyctl");

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("backend.port", 443);
        String bind = System.getProperty("backend.bind", "127.0.0.1");
        String ksPath = System.getProperty("backend.keystore", "stubs/certs/backend.p12");
        char[] ksPass = System.getProperty("backend.keystore.password", "changeit").toCharArray();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ksPath)) {
            ks.load(in, ksPass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, ksPass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(bind, port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", Backend::handle);
        server.start();
        log("backend stand-in listening on https://" + bind + ":" + port + "/v1/ (chat provisioning: " + (CHAT_CONFIG == null ? "off" : CHAT_CONFIG) + ")");
    }

    static void log(String s) {
        System.out.println("[backend " + LocalTime.now().withNano(0) + "] " + s);
        System.out.flush();
    }

    // ---- HTTP plumbing ----

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath(); // decoded
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (Backend.class) {
                reply = route(ex, method, path, body);
            }
        } catch (ApiException e) {
            JsonObject err = new JsonObject();
            err.addProperty("error", e.error);
            err.addProperty("message", e.getMessage());
            err.addProperty("status", e.status);
            reply = new Reply(e.status, "application/json; charset=utf-8", GSON.toJson(err).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            JsonObject err = new JsonObject();
            err.addProperty("error", "server_error");
            err.addProperty("message", String.valueOf(e));
            err.addProperty("status", 500);
            reply = new Reply(500, "application/json; charset=utf-8", GSON.toJson(err).getBytes(StandardCharsets.UTF_8));
        }
        log(method + " " + path + " -> " + reply.status());
        if (reply.contentType() != null) {
            ex.getResponseHeaders().set("Content-Type", reply.contentType());
        }
        if (reply.body() == null || reply.status() == 304) {
            ex.sendResponseHeaders(reply.status(), -1);
        } else {
            ex.sendResponseHeaders(reply.status(), reply.body().length);
            ex.getResponseBody().write(reply.body());
        }
        ex.close();
    }

    static ApiException unauthorized(String m) { return new ApiException(401, "unauthorized", m); }
    static ApiException notFound(String m) { return new ApiException(404, "not_found", m); }
    static ApiException conflict(String m) { return new ApiException(409, "conflict", m); }
    static ApiException badRequest(String m) { return new ApiException(400, "bad_request", m); }

    static Account auth(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7)) {
            throw unauthorized("Missing bearer token");
        }
        Account a = byToken.get(h.substring(7).trim());
        if (a == null) {
            throw unauthorized("Invalid token");
        }
        return a;
    }

    static JsonObject json(byte[] body) {
        try {
            JsonElement e = GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonElement.class);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            throw badRequest("Body is not JSON: " + e.getMessage());
        }
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String required(JsonObject o, String k) {
        String s = str(o, k);
        if (s == null || s.isBlank()) {
            throw badRequest("Missing field: " + k);
        }
        return s;
    }

    static Double dbl(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsDouble();
    }

    /** {push: {token}} → the token or null. */
    static String pushToken(JsonObject o) {
        JsonElement p = o.get("push");
        return p != null && p.isJsonObject() ? str(p.getAsJsonObject(), "token") : null;
    }

    static String normEmail(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    static void expect(String method, String... allowed) {
        for (String a : allowed) {
            if (a.equals(method)) return;
        }
        throw new ApiException(405, "method_not_allowed", method + " not allowed here");
    }

    // ---- endpoints ----

    static Reply route(HttpExchange ex, String method, String path, byte[] body) {
        if (!path.startsWith("/v1/")) {
            throw notFound("No such endpoint: " + path);
        }
        String p = path.substring(4);
        String[] seg = p.split("/", 3);

        switch (p) {
            case "account/login": expect(method, "POST"); return login(json(body));
            case "account/loginFB": expect(method, "POST"); return loginFb(json(body));
            case "account/register": expect(method, "POST"); return register(json(body));
            case "account/remember": expect(method, "POST"); return remember(json(body));
            default: break;
        }
        Account me = auth(ex);
        switch (p) {
            case "account/logout":
                expect(method, "POST");
                me.pushTokens.remove(pushToken(json(body)));
                return Reply.ok();
            case "account/push": {
                expect(method, "PUT");
                String t = str(json(body), "token");
                if (t != null && !t.isEmpty()) me.pushTokens.add(t);
                return Reply.ok();
            }
            case "account/me":
                expect(method, "GET", "PUT", "DELETE");
                return switch (method) {
                    case "GET" -> Reply.json(meJson(me));
                    case "PUT" -> updateMe(me, json(body));
                    default -> deleteMe(me);
                };
            case "account/location":
                expect(method, "PUT");
                return location(me, json(body));
            case "users/nearby":
                expect(method, "POST");
                return nearby(me, json(body));
            default: break;
        }
        if (seg.length == 3 && seg[0].equals("account") && seg[1].equals("gallery")) {
            int slot = slot(seg[2]);
            expect(method, "GET", "PUT");
            if (method.equals("PUT")) return upload(me, slot, ex.getRequestHeaders().getFirst("Content-Type"), body);
            return image(me.pics.get(slot), "No picture in slot " + slot);
        }
        if (seg.length == 3 && seg[0].equals("users") && (seg[1].equals("info") || seg[1].equals("gallery"))) {
            expect(method, "GET");
            Account u = byEmail.get(normEmail(seg[2]));
            if (u == null) throw notFound("Unknown user: " + seg[2]);
            if (seg[1].equals("info")) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("name", u.name);
                m.put("mainPic", u.mainPic());
                m.put("gender", u.gender);
                m.put("age", u.age);
                return Reply.json(m);
            }
            List<String> pics = new ArrayList<>();
            u.pics.keySet().forEach(s -> pics.add(u.picPath(s)));
            return Reply.json(Map.of("pics", pics));
        }
        if (seg.length == 3 && seg[0].equals("gallery")) {   // gallery/<userId>/<slot>
            expect(method, "GET");
            Account u = byId.get(seg[1]);
            return image(u == null ? null : u.pics.get(slot(seg[2])), "No such picture: " + seg[1] + "/" + seg[2]);
        }
        throw notFound("No such endpoint: " + path);
    }

    static Reply login(JsonObject o) {
        String user = str(o, "username"), pass = str(o, "password");
        Account a = user == null ? null : byEmail.get(normEmail(user));
        if (a == null || pass == null || !pass.equals(a.password)) {
            throw unauthorized("Wrong username or password");
        }
        String push = pushToken(o);
        if (push != null) a.pushTokens.add(push);
        return Reply.json(Map.of("token", a.token));
    }

    static Reply loginFb(JsonObject o) {
        String fb = required(o, "fbToken");
        Account a = byFbToken.get(fb);
        if (a == null) {
            // The real backend reads the profile from Facebook; this one makes up a plain profile.
            a = newAccount();
            a.name = "Facebook User " + a.id.substring(1);
            a.email = "fb-" + a.id + "@facebook.example";
            a.password = null;   // no password login for Facebook accounts
            a.gender = 'M';
            a.age = 18;
            a.fbToken = fb;
            store(a);
            byFbToken.put(fb, a);
            log("created Facebook account " + a.email);
        }
        String push = pushToken(o);
        if (push != null) a.pushTokens.add(push);
        return Reply.json(Map.of("token", a.token));
    }

    static Reply register(JsonObject o) {
        String email = normEmail(required(o, "email"));
        if (byEmail.containsKey(email)) {
            throw conflict("Email already registered: " + email);
        }
        Account a = newAccount();
        a.name = required(o, "name");
        a.email = email;
        a.password = required(o, "password");
        a.gender = required(o, "gender").charAt(0);
        a.age = o.has("age") && !o.get("age").isJsonNull() ? o.get("age").getAsInt() : 0;
        store(a);
        log("registered " + a.email + " (" + a.id + ")");
        return Reply.json(Map.of("token", a.token));
    }

    static Reply remember(JsonObject o) {
        String user = required(o, "username");
        Account a = byEmail.get(normEmail(user));
        if (a == null) throw notFound("Unknown user: " + user);
        log("password reminder for " + a.email + " (would be e-mailed; password: " + a.password + ")");
        return Reply.ok();
    }

    /** The user fields that account/me and users/nearby share. */
    static Map<String, Object> userJson(Account a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", a.name);
        m.put("email", a.email);
        m.put("gender", a.gender);
        m.put("age", a.age);
        m.put("lat", a.lat);
        m.put("lng", a.lng);
        return m;
    }

    static Map<String, Object> meJson(Account a) {
        Map<String, Object> m = userJson(a);
        m.put("pushEnabled", a.pushEnabled);
        m.put("hasAvatar", !a.pics.isEmpty());
        return m;
    }

    static Reply updateMe(Account a, JsonObject o) {
        String email = str(o, "email");
        if (email != null && !email.isBlank()) {
            email = normEmail(email);
            Account other = byEmail.get(email);
            if (other != null && other != a) throw conflict("Email already registered: " + email);
            if (!email.equals(a.email)) {
                unprovision(a);
                byEmail.remove(a.email);
                a.email = email;
                byEmail.put(email, a);
                provision(a);
            }
        }
        String name = str(o, "name");
        if (name != null && !name.isBlank()) a.name = name;
        String pass = str(o, "password");
        if (pass != null && !pass.isEmpty()) a.password = pass;
        String gender = str(o, "gender");
        if (gender != null && !gender.isEmpty() && gender.charAt(0) != 0) a.gender = gender.charAt(0);
        if (o.has("age") && !o.get("age").isJsonNull()) a.age = o.get("age").getAsInt();
        if (o.has("pushEnabled") && !o.get("pushEnabled").isJsonNull()) a.pushEnabled = o.get("pushEnabled").getAsBoolean();
        return Reply.ok();
    }

    static Reply deleteMe(Account a) {
        byEmail.remove(a.email);
        byToken.remove(a.token);
        byId.remove(a.id);
        if (a.fbToken != null) byFbToken.remove(a.fbToken);
        unprovision(a);
        log("deleted account " + a.email);
        return Reply.ok();
    }

    static Reply location(Account a, JsonObject o) {
        Double lat = dbl(o, "lat"), lng = dbl(o, "lng");
        if (lat == null || lng == null) throw badRequest("lat and lng are required");
        if (lat.equals(a.lat) && lng.equals(a.lng)) {
            return new Reply(304, null, null);
        }
        a.lat = lat;
        a.lng = lng;
        return Reply.ok();
    }

    static Reply nearby(Account me, JsonObject o) {
        // A missing flag (null) does not filter; an explicit false leaves that gender out.
        boolean mens = !o.has("mens") || o.get("mens").isJsonNull() || o.get("mens").getAsBoolean();
        boolean womens = !o.has("womens") || o.get("womens").isJsonNull() || o.get("womens").getAsBoolean();
        List<Account> found = new ArrayList<>();
        for (Account u : byId.values()) {
            if (u == me || u.lat == null || u.lng == null) continue;
            if ((u.gender == 'M' && mens) || (u.gender == 'F' && womens)) found.add(u);
        }
        if (me.lat != null && me.lng != null) {
            found.sort(Comparator.comparingDouble(u -> distanceKm(me.lat, me.lng, u.lat, u.lng)));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Account u : found) {
            Map<String, Object> m = userJson(u);
            m.put("mainPic", u.mainPic());
            out.add(m);
        }
        return Reply.json(out);
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    static int slot(String s) {
        try {
            int n = Integer.parseInt(s);
            if (n >= 0 && n < 100) return n;
        } catch (NumberFormatException ignored) {
        }
        throw notFound("No such picture slot: " + s);
    }

    static Reply upload(Account a, int slot, String contentType, byte[] body) {
        String boundary = null;
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                param = param.trim();
                if (param.startsWith("boundary=")) boundary = param.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) throw badRequest("Expected multipart/form-data with a boundary");
        byte[] image = multipartPart(body, boundary, "image");
        if (image == null) throw badRequest("Missing file part 'image'");
        a.pics.put(slot, image);
        log("stored picture " + a.picPath(slot) + " (" + image.length + " bytes) for " + a.email);
        return new Reply(200, "text/plain; charset=utf-8", a.picPath(slot).getBytes(StandardCharsets.UTF_8));
    }

    /** Content of the part named {@code name}; parts are delimited by lines "--" + boundary. */
    static byte[] multipartPart(byte[] body, String boundary, String name) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing
            start += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) break;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
            if (next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            if (headers.contains("name=\"" + name + "\"")) {
                byte[] out = new byte[next - (headersEnd + 4)];
                System.arraycopy(body, headersEnd + 4, out, 0, out.length);
                return out;
            }
            pos = next + 2;
        }
        return null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static Reply image(byte[] data, String missing) {
        if (data == null) throw notFound(missing);
        String type = "application/octet-stream";
        if (data.length > 3 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8) type = "image/jpeg";
        else if (data.length > 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') type = "image/png";
        return new Reply(200, type, data);
    }

    // ---- accounts and chat provisioning ----

    static Account newAccount() {
        return new Account("u" + nextId++);
    }

    static void store(Account a) {
        byEmail.put(a.email, a);
        byToken.put(a.token, a);
        byId.put(a.id, a);
        provision(a);
    }

    /** Same escaping as the app's chat.StringEscaper.escape (XEP-0106 style). */
    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0, n = s.length(); i < n; i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case ' ' -> sb.append("\\20");
                case '"' -> sb.append("\\22");
                case '&' -> sb.append("\\26");
                case '\'' -> sb.append("\\27");
                case '/' -> sb.append("\\2f");
                case ':' -> sb.append("\\3a");
                case '<' -> sb.append("\\3c");
                case '>' -> sb.append("\\3e");
                case '@' -> sb.append("\\40");
                case '\\' -> {
                    String next2 = s.substring(i + 1, Math.min(n, i + 3));
                    boolean looksEscaped = List.of("20", "22", "26", "27", "2f", "3a", "3c", "3e", "40", "5c").contains(next2);
                    sb.append(looksEscaped ? "\\5c" : "\\");
                }
                default -> sb.append(Character.isWhitespace(ch) ? "\\20" : String.valueOf(ch));
            }
        }
        return sb.toString();
    }

    /** Creates (or resets the password of) the XMPP account escape(email)@chat.example. */
    static void provision(Account a) {
        String user = escape(a.email);
        boolean ok = prosodyctl("register", user, CHAT_DOMAIN, a.token);
        log("chat account " + user + "@" + CHAT_DOMAIN + (ok ? " provisioned" : " NOT provisioned"));
    }

    static void unprovision(Account a) {
        String user = escape(a.email);
        boolean ok = prosodyctl("deluser", user + "@" + CHAT_DOMAIN);
        log("chat account " + user + "@" + CHAT_DOMAIN + (ok ? " removed" : " NOT removed"));
    }

    static boolean prosodyctl(String... args) {
        if (CHAT_CONFIG == null) return false;
        List<String> cmd = new ArrayList<>(List.of(PROSODYCTL, "--config", CHAT_CONFIG));
        cmd.addAll(List.of(args));
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            p.getOutputStream().close();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!p.waitFor(20, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return false;
            }
            if (p.exitValue() != 0) log("prosodyctl " + args[0] + " -> " + p.exitValue() + ": " + out);
            return p.exitValue() == 0;
        } catch (IOException | InterruptedException e) {
            log("prosodyctl " + args[0] + " failed: " + e);
            return false;
        }
    }
}
