/*
 * Stand-in for the app's REST API (the server behind ActivityMain.API_URL), which cannot be had here.
 * A small HTTP server on loopback that keeps its state in memory, seeded from seed.json beside this
 * file, and answers the requests the app sends in the shapes the app parses. It sends no e-mail: the
 * registration link is printed to stdout. Orders are never marked paid here: the payment service is
 * not rebuilt, so only a test's own code can set an order paid (state(), "orders", "paid": true).
 *
 * Run: java -cp <classes>:<android-all> pl.bravaria.api.ApiServer PORT [seed.json]
 */
package pl.bravaria.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request runs under the server's lock. handle decodes the query and the JSON body, takes the
 * token from the query or the body, applies paid orders, and lets route choose a branch by method
 * and path. The {status, body} pair that route returns is written as JSON, and a JSONException or
 * RuntimeException becomes 400 undefined_error. All data lives in the one state object and is
 * changed in place. Registration stores a login_password and prints a link. An e-mail session
 * trades that password, once, for a token kept in the user's tokens, which later requests look up.
 * Marketable and transactions share checks of plan, refills, opening hours (which may cross
 * midnight) and the break since the user's last transaction.
 */
public class ApiServer implements HttpHandler {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    private static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    private final HttpServer server;
    private final JSONObject state;
    private final String lastModified;
    private final SecureRandom random = new SecureRandom();
    private String lastLoginLink;

    private ApiServer(int port, JSONObject seed) throws IOException {
        state = seed;
        lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static ApiServer start(int port, File seed) throws IOException {
        try {
            return new ApiServer(port, new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("bad seed file " + seed, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The live state (the seed as changed by requests). Hold the server's lock while using it. */
    public synchronized JSONObject state() {
        return state;
    }

    /** The login link printed by the last registration, or null. */
    public synchronized String lastLoginLink() {
        return lastLoginLink;
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/pl/bravaria/api/seed.json"));
        System.out.println("Stand-in API server listening on http://127.0.0.1:" + s.getPort() + "/");
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        int status;
        JSONObject body;
        try {
            Map<String, String> query = new HashMap<>();
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String p : rawQuery.split("&")) {
                    int i = p.indexOf('=');
                    if (i > 0) {
                        query.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
                    }
                }
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject in = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String token = query.containsKey("token") ? query.get("token") : in.optString("token", "");
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            settleOrders();
            Object[] r = route(ex.getRequestMethod(), path.split("/"), token, in, ex);
            status = (Integer) r[0];
            body = (JSONObject) r[1];
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = error("undefined_error");
        }
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The ids of the posts marked new that this user has not listed yet; read marks them read. */
    private JSONArray newPosts(JSONObject user, boolean read) throws JSONException {
        if (!user.has("read_posts")) {
            user.put("read_posts", new JSONArray());
        }
        JSONArray ids = new JSONArray();
        JSONArray posts = state.getJSONArray("posts");
        for (int i = 0; i < posts.length(); i++) {
            String id = posts.getJSONObject(i).getString("id");
            if (posts.getJSONObject(i).getBoolean("new") && !contains(user.getJSONArray("read_posts"), id)) {
                ids.put(id);
            }
        }
        if (read) {
            for (int i = 0; i < ids.length(); i++) {
                user.getJSONArray("read_posts").put(ids.get(i));
            }
        }
        return ids;
    }

    private Object[] route(String method, String[] p, String token, JSONObject in, HttpExchange ex) throws JSONException {
        String path = String.join("/", p);
        if (method.equals("POST") && path.equals("registrations")) {
            return register(in.optJSONObject("user"));
        }
        if (method.equals("POST") && path.equals("sessions")) {
            return session(in.optJSONObject("user"));
        }
        JSONObject user = null;
        if (!token.isEmpty()) {
            user = userBy("tokens", token);
            if (user == null) {
                return reply(401, error("invalid_token"));
            }
        }
        if (method.equals("GET") && (path.equals("merchants") || path.equals("drinks") || path.equals("drink_options"))) {
            if (!path.equals("merchants")) {
                return reply(200, new JSONObject().put(path, state.getJSONArray(path)));
            }
            JSONArray merchants = new JSONArray();
            for (int i = 0; i < state.getJSONArray("merchants").length(); i++) {
                JSONObject m = new JSONObject(state.getJSONArray("merchants").getJSONObject(i).toString());
                m.remove("merchant_code");
                m.put("liked", user != null && contains(user.getJSONArray("likes"), m.getString("id")));
                merchants.put(m);
            }
            ex.getResponseHeaders().set("Last-Modified", lastModified);
            return reply(200, new JSONObject().put("merchants", merchants));
        }
        if (user == null) {
            return reply(401, error("invalid_token"));
        }
        if (method.equals("GET") && path.equals("user")) {
            JSONObject u = new JSONObject();
            for (String k : new String[]{"name", "email", "plan", "plan_type", "refills", "referer_code", "credit_card"}) {
                u.put(k, user.opt(k) == null ? JSONObject.NULL : user.opt(k));
            }
            u.put("new_posts", newPosts(user, false).length());
            return reply(200, new JSONObject().put("user", u));
        }
        if (method.equals("GET") && path.equals("posts")) {
            JSONArray posts = new JSONArray(state.getJSONArray("posts").toString());
            JSONArray unread = newPosts(user, true);
            for (int i = 0; i < posts.length(); i++) {
                posts.getJSONObject(i).put("new", contains(unread, posts.getJSONObject(i).getString("id")));
            }
            return reply(200, new JSONObject().put("posts", posts));
        }
        if (method.equals("GET") && path.equals("packages")) {
            return reply(200, new JSONObject().put(path, state.get(path)));
        }
        if (method.equals("GET") && path.equals("user/transactions")) {
            JSONArray list = new JSONArray();
            JSONArray all = state.getJSONArray("transactions");
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject t = all.getJSONObject(i);
                if (t.getString("user_id").equals(user.getString("id"))) {
                    JSONObject o = new JSONObject();
                    for (String k : new String[]{"id", "merchant_id", "drink_id", "option_id", "date"}) {
                        o.put(k, t.get(k));
                    }
                    list.put(o);
                }
            }
            return reply(200, new JSONObject().put("transactions", list));
        }
        if (method.equals("GET") && p.length == 3 && p[0].equals("merchants") && p[2].equals("marketable")) {
            JSONObject m = find(state.getJSONArray("merchants"), p[1]);
            if (m == null) {
                return reply(404, error("not_found"));
            }
            JSONArray errors = checks(user, m);
            if (errors.length() > 0) {
                return reply(422, new JSONObject().put("errors", errors));
            }
            return reply(200, new JSONObject().put("message", "ok").put("datetime", ISO.format(now())));
        }
        if (method.equals("POST") && path.equals("transactions")) {
            return transaction(user, in);
        }
        if (p.length == 4 && p[0].equals("user") && p[1].equals("merchants")
                && (method.equals("POST") && p[3].equals("like") || method.equals("DELETE") && p[3].equals("unlike"))) {
            JSONObject m = find(state.getJSONArray("merchants"), p[2]);
            if (m == null) {
                return reply(404, error("not_found"));
            }
            JSONArray likes = user.getJSONArray("likes");
            for (int i = likes.length() - 1; i >= 0; i--) {
                if (likes.getString(i).equals(m.getString("id"))) {
                    likes.remove(i);
                }
            }
            if (p[3].equals("like")) {
                likes.put(m.get("id"));
            }
            return reply(200, ok());
        }
        if (p.length >= 3 && p[0].equals("user") && p[1].equals("credit_cards")) {
            JSONObject card = user.optJSONObject("credit_card");
            boolean unset = method.equals("DELETE") && p.length == 3 && p[2].equals("unset_auto_refill");
            if (card == null || !unset && !card.getString("id").equals(p[2])) {
                return reply(404, error("not_found"));
            }
            if (unset) {
                card.put("auto_refill", false);
            } else if (method.equals("DELETE") && p.length == 3) {
                user.put("credit_card", JSONObject.NULL);
            } else if (method.equals("GET") && p.length == 4 && p[3].equals("set_auto_refill")) {
                card.put("auto_refill", true);
            } else {
                return reply(404, error("not_found"));
            }
            return reply(200, ok());
        }
        if (method.equals("POST") && path.equals("orders")) {
            if (findPackage(in.optString("package_id")) == null) {
                return reply(422, new JSONObject().put("message", "unprocessable_entity"));
            }
            JSONObject order = new JSONObject().put("session_id", UUID.randomUUID().toString()).put("user_id", user.get("id"))
                    .put("package_id", in.get("package_id")).put("paid", false).put("applied", false);
            if (in.optJSONObject("gift") != null) {
                order.put("gift", in.getJSONObject("gift"));
            }
            state.getJSONArray("orders").put(order);
            return reply(200, new JSONObject().put("session_id", order.getString("session_id")));
        }
        return reply(404, error("not_found"));
    }

    private Object[] register(JSONObject u) throws JSONException {
        String email = u == null ? "" : u.optString("email", "").trim();
        if (u == null || u.optString("name", "").trim().isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return reply(422, new JSONObject().put("message", "unprocessable_entity"));
        }
        // A known e-mail (a resend, or the same user on another phone) gets a fresh link and stays one user.
        JSONObject user = userBy("email", email);
        if (user == null) {
            String code = u.getString("name").replaceAll("[^A-Za-z]", "").toUpperCase() + "XXXX";
            user = new JSONObject().put("id", nextId(state.getJSONArray("users"))).put("name", u.getString("name"))
                    .put("email", email).put("avatar", u.opt("avatar") == null ? JSONObject.NULL : u.get("avatar"))
                    .put("tokens", new JSONArray()).put("plan", "0").put("plan_type", "limited")
                    .put("refills", "0").put("referer_code", code.substring(0, 4) + (1000 + random.nextInt(9000)))
                    .put("credit_card", JSONObject.NULL).put("likes", new JSONArray());
            state.getJSONArray("users").put(user);
        }
        user.put("login_password", secret());
        lastLoginLink = "bravaria://login/" + user.getString("login_password");
        System.out.println("Login link for " + email + ": " + lastLoginLink);
        return reply(200, ok());
    }

    private Object[] session(JSONObject u) throws JSONException {
        if (u == null) {
            return reply(400, error("undefined_error"));
        }
        String uuid = u.optString("uuid", "");
        JSONObject user;
        if (!u.optString("fb_token", "").isEmpty()) {
            if (uuid.isEmpty()) {
                return reply(422, error("uuid_not_present"));
            }
            user = userBy("fb_token", u.getString("fb_token"));
            if (user == null) {
                user = new JSONObject().put("id", nextId(state.getJSONArray("users"))).put("name", "Facebook").put("email", "")
                        .put("fb_token", u.getString("fb_token")).put("tokens", new JSONArray()).put("plan", "0")
                        .put("plan_type", "limited").put("refills", "0").put("referer_code", "FB" + (1000 + random.nextInt(9000)))
                        .put("credit_card", JSONObject.NULL).put("likes", new JSONArray());
                state.getJSONArray("users").put(user);
            }
        } else {
            String email = u.optString("email", "");
            String password = u.optString("login_password", "");
            if (email.isEmpty()) {
                return reply(422, error("email_not_present"));
            }
            if (password.isEmpty()) {
                return reply(422, error("login_password_not_present"));
            }
            if (uuid.isEmpty()) {
                return reply(422, error("uuid_not_present"));
            }
            user = userBy("email", email);
            if (user == null) {
                return reply(404, error("user_not_found"));
            }
            if (!password.equals(user.optString("login_password", null))) {
                return reply(401, error("invalid_token"));
            }
            user.remove("login_password");
        }
        String token = secret();
        user.put("uuid", uuid);
        user.getJSONArray("tokens").put(token);
        return reply(200, new JSONObject().put("token", token));
    }

    private Object[] transaction(JSONObject user, JSONObject in) throws JSONException {
        JSONObject t = in.optJSONObject("transaction");
        JSONObject m = t == null ? null : find(state.getJSONArray("merchants"), t.optString("merchant_id"));
        if (m == null) {
            return reply(422, new JSONObject().put("errors", new JSONArray().put("invalid_merchant")));
        }
        JSONArray errors = new JSONArray();
        if (!m.getString("merchant_code").equals(in.optString("merchant_code"))) {
            errors.put("invalid_merchant_code");
        }
        JSONObject drink = find(state.getJSONArray("drinks"), t.optString("drink_id"));
        JSONObject option = find(state.getJSONArray("drink_options"), t.optString("option_id"));
        JSONObject entry = null;
        for (int i = 0; drink != null && i < m.getJSONArray("menu").length(); i++) {
            if (m.getJSONArray("menu").getJSONObject(i).getString("drink_id").equals(drink.getString("id"))) {
                entry = m.getJSONArray("menu").getJSONObject(i);
            }
        }
        if (drink == null) {
            errors.put("invalid_drink");
        } else if (option == null) {
            errors.put("invalid_option");
        } else if (entry == null || !contains(entry.getJSONArray("drink_options"), option.getString("id"))) {
            errors.put("invalid_drink_option");
        } else if (drink.getString("plan_id").equals("2") && user.getString("plan").equals("1")) {
            errors.put("invalid_plan");
        }
        JSONArray more = checks(user, m);
        for (int i = 0; i < more.length(); i++) {
            errors.put(more.get(i));
        }
        if (errors.length() > 0) {
            return reply(422, new JSONObject().put("errors", errors));
        }
        String date = ISO.format(now());
        JSONObject stored = new JSONObject().put("id", nextId(state.getJSONArray("transactions"))).put("user_id", user.get("id"))
                .put("merchant_id", m.get("id")).put("drink_id", drink.get("id")).put("option_id", option.get("id")).put("date", date);
        state.getJSONArray("transactions").put(stored);
        if (user.getString("plan_type").equals("limited")) {
            user.put("refills", String.valueOf(Integer.parseInt(user.getString("refills")) - 1));
        }
        return reply(200, ok().put("id", stored.getInt("id")).put("datetime", date));
    }

    /** The plan, refills, opening hours and break rules shared by marketable and transactions. */
    private JSONArray checks(JSONObject user, JSONObject m) throws JSONException {
        JSONArray errors = new JSONArray();
        if (user.getString("plan").equals("0")) {
            errors.put("no_valid_plan");
        } else if (user.getString("plan_type").equals("limited") && Integer.parseInt(user.getString("refills")) <= 0) {
            errors.put("no_coffees");
        }
        ZonedDateTime now = now();
        int d = now.getDayOfWeek().getValue() - 1;
        int minute = now.getHour() * 60 + now.getMinute();
        JSONObject hours = m.getJSONObject("business_hours");
        int[] today = span(hours.getJSONObject(DAYS[d]));
        int[] yesterday = span(hours.getJSONObject(DAYS[(d + 6) % 7]));
        boolean open = today != null && minute >= today[0] && (today[1] < today[0] || minute <= today[1])
                || yesterday != null && yesterday[1] < yesterday[0] && minute <= yesterday[1];
        if (!open) {
            errors.put("merchant_closed");
        }
        OffsetDateTime last = null;
        JSONArray all = state.getJSONArray("transactions");
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            OffsetDateTime date = OffsetDateTime.parse(t.getString("date"), ISO);
            if (t.getString("user_id").equals(user.getString("id")) && (last == null || date.isAfter(last))) {
                last = date;
            }
        }
        if (last != null) {
            long remaining = state.getJSONObject("settings").getLong("break_seconds") - Duration.between(last, now).getSeconds();
            if (remaining > 0) {
                errors.put(new JSONObject().put("too_short_break", new JSONObject().put("remaining_time", remaining)));
            }
        }
        return errors;
    }

    /** Applies each order a test has set paid: the plan and coffees go to the buyer, or to the gift's e-mail. */
    private void settleOrders() throws JSONException {
        JSONArray orders = state.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            if (!o.optBoolean("paid") || o.optBoolean("applied")) {
                continue;
            }
            JSONObject user = o.has("gift") ? userBy("email", o.getJSONObject("gift").optString("email")) : find(state.getJSONArray("users"), o.getString("user_id"));
            Object[] pkg = findPackage(o.getString("package_id"));
            if (user == null || pkg == null) {
                continue;
            }
            JSONObject p = (JSONObject) pkg[1];
            String plan = pkg[0].equals("basic") ? "1" : "2";
            int left = plan.equals(user.getString("plan")) && user.getString("plan_type").equals("limited") ? Integer.parseInt(user.getString("refills")) : 0;
            user.put("plan", plan).put("plan_type", p.isNull("coffees_count") ? "unlimited" : "limited")
                    .put("refills", p.isNull("coffees_count") ? "0" : String.valueOf(left + p.getInt("coffees_count")));
            o.put("applied", true);
        }
    }

    /** Returns {"basic"|"premium", package} or null. */
    private Object[] findPackage(String id) throws JSONException {
        for (String type : new String[]{"basic", "premium"}) {
            JSONObject p = find(state.getJSONObject("packages").getJSONArray(type), id);
            if (p != null) {
                return new Object[]{type, p};
            }
        }
        return null;
    }

    private ZonedDateTime now() throws JSONException {
        return ZonedDateTime.now(ZoneId.of(state.getJSONObject("settings").getString("time_zone")));
    }

    /** Opening and closing minute of a day, or null when closed ("null" open_at or closed_at). */
    private static int[] span(JSONObject day) {
        String open = day.optString("open_at", "null");
        String closed = day.optString("closed_at", "null");
        if (open.equals("null") || closed.equals("null")) {
            return null;
        }
        return new int[]{minutes(open), minutes(closed)};
    }

    private static int minutes(String hhmm) {
        String[] s = hhmm.split(":");
        return Integer.parseInt(s[0]) * 60 + Integer.parseInt(s[1]);
    }

    private JSONObject userBy(String key, String value) throws JSONException {
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            Object v = u.opt(key);
            if (v instanceof JSONArray ? contains((JSONArray) v, value) : value.equals(u.optString(key, null))) {
                return u;
            }
        }
        return null;
    }

    private static JSONObject find(JSONArray list, String id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean contains(JSONArray list, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static int nextId(JSONArray list) throws JSONException {
        int max = 0;
        for (int i = 0; i < list.length(); i++) {
            max = Math.max(max, list.getJSONObject(i).getInt("id"));
        }
        return max + 1;
    }

    private String secret() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static Object[] reply(int status, JSONObject body) {
        return new Object[]{status, body};
    }

    private static JSONObject error(String code) {
        return new JSONObject(Map.of("error", code));
    }

    private static JSONObject ok() {
        return new JSONObject(Map.of("message", "ok"));
    }
}
