package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the app's web API (R.string.url_webservice + endpoint): every call is a form POST carrying
 * R.string.api_key_webservice; members, friends, workouts, histories and device tokens are kept in memory.
 * Replies are {"status":"success"|"error","errors":{field:message}} as the app reads them.
 */
final class WebApi {
    static final String API_KEY = "talterix-android-key";
    /** The member fields get_member answers and update_member takes. */
    private static final String[] FIELDS = {"name", "email", "postcode", "country", "gender", "user_type",
            "date_of_birth", "weight", "ftw_result", "heart_rate_max", "color_mode"};

    private static class Member {
        final String id;
        final String hash = UUID.randomUUID().toString().replace("-", "");
        String password;
        final JsonObject data = new JsonObject();
        /** Each friend with the workouts sent to them: [{uuid, sent_date}]. */
        final Map<Member, JsonArray> friends = new LinkedHashMap<>();
        final List<Workout> assigned = new ArrayList<>();
        final Map<String, JsonObject> histories = new LinkedHashMap<>();
        final Set<String> tokens = new HashSet<>();

        Member(String id) {
            this.id = id;
        }

        String get(String field) {
            return data.get(field).getAsString();
        }
    }

    private static class Workout {
        final String uuid;
        final Member owner;
        String csv;
        String updatedAt;

        Workout(String uuid, Member owner) {
            this.uuid = uuid;
            this.owner = owner;
        }

        JsonObject toJson(boolean details) {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", uuid);
            o.addProperty("updated_at", updatedAt);
            o.addProperty("member_name", owner.get("name"));
            if (details) {
                o.addProperty("csv", csv);
            }
            return o;
        }
    }

    private final Map<String, Member> byEmail = new HashMap<>();
    private final Map<String, Member> byHash = new HashMap<>();
    private final Map<String, Workout> workouts = new LinkedHashMap<>();
    private int lastId;

    void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(1);
        JsonObject reply;
        int code = 200;
        if (!exchange.getRequestMethod().equals("POST")) {
            code = 405;
            reply = fail("method", "Only POST is accepted.");
        } else {
            Map<String, String> p = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!API_KEY.equals(p.get("api_key"))) {
                reply = fail("api_key", "Invalid API key.");
            } else {
                reply = call(endpoint, p);
                if (reply == null) {
                    code = 404;
                    reply = fail("endpoint", "Unknown endpoint: " + endpoint);
                }
            }
        }
        StubServer.send(exchange, code, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private JsonObject call(String endpoint, Map<String, String> p) {
        switch (endpoint) {
            case "create_member":
                return createMember(p);
            case "login":
                return login(p);
            case "password_reset":
                return byEmail.containsKey(key(p.get("email"))) ? ok()
                        : fail("email", "We can't find a user with that e-mail address.");
            default:
        }
        Member me = byHash.get(p.get("member_hash"));
        if (me == null) {
            return fail("member_hash", "Unknown member.");
        }
        switch (endpoint) {
            case "get_member": {
                JsonObject reply = ok();
                reply.add("member", me.data.deepCopy());
                return reply;
            }
            case "update_member":
                return updateMember(me, p);
            case "get_friends":
                return getFriends(me);
            case "add_friend":
                return addFriend(me, byEmail.get(key(p.get("friends_email"))));
            case "delete_friend":
                return me.friends.remove(byEmail.get(key(p.get("friends_email")))) != null ? ok()
                        : fail("friends_email", "This member is not your friend.");
            case "get_workouts":
                return getWorkouts(me, "true".equals(p.get("get_details")));
            case "get_workout":
                return getWorkout(me, workouts.get(p.get("uuid")));
            case "save_workout":
                return saveWorkout(me, p.get("uuid"), p.get("csv"));
            case "delete_workout":
                return deleteWorkout(me, workouts.get(p.get("uuid")));
            case "assign_workout":
                return assignWorkout(me, workouts.get(p.get("uuid")), p.get("friends_id"));
            case "save_history":
                return saveHistory(me, p);
            case "get_history": {
                JsonArray list = new JsonArray();
                me.histories.values().forEach(list::add);
                JsonObject reply = ok();
                reply.add("history", list);
                return reply;
            }
            case "add_device_token":
            case "remove_device_token":
                return deviceToken(me, endpoint.startsWith("add"), p.get("device_token"));
            default:
                return null;
        }
    }

    private JsonObject createMember(Map<String, String> p) {
        JsonObject errors = new JsonObject();
        String email = p.getOrDefault("email", "").trim();
        String password = p.getOrDefault("password", "");
        if (p.getOrDefault("name", "").trim().isEmpty()) {
            errors.addProperty("name", "The name field is required.");
        }
        String emailError = emailError(email, null);
        if (emailError != null) {
            errors.addProperty("email", emailError);
        }
        if (password.isEmpty()) {
            errors.addProperty("password", "The password field is required.");
        } else if (!password.equals(p.get("confirm_password"))) {
            errors.addProperty("password", "The password confirmation does not match.");
        }
        if (errors.size() > 0) {
            return fail(errors);
        }
        Member m = new Member(String.valueOf(++lastId));
        m.password = password;
        for (String field : FIELDS) {
            m.data.addProperty(field, p.getOrDefault(field, ""));
        }
        m.data.addProperty("email", email);
        m.data.addProperty("color_mode", "0");
        byEmail.put(key(email), m);
        byHash.put(m.hash, m);
        return ok();
    }

    private JsonObject login(Map<String, String> p) {
        Member m = byEmail.get(key(p.get("email")));
        if (m == null || !m.password.equals(p.get("password"))) {
            return fail("email", "These credentials do not match our records.");
        }
        JsonObject reply = ok();
        reply.addProperty("member_hash", m.hash);
        return reply;
    }

    private JsonObject updateMember(Member me, Map<String, String> p) {
        JsonObject errors = new JsonObject();
        String email = p.get("email");
        String emailError = email == null ? null : emailError(email.trim(), me);
        if (emailError != null) {
            errors.addProperty("email", emailError);
        }
        if (p.containsKey("ftw_result") && !p.get("ftw_result").matches("\\d*")) {
            errors.addProperty("ftw_result", "The ftw result must be a whole number.");
        }
        if (errors.size() > 0) {
            return fail(errors);
        }
        if (email != null) {
            byEmail.remove(key(me.get("email")));
            byEmail.put(key(email), me);
        }
        for (String field : FIELDS) {
            if (p.containsKey(field)) {
                me.data.addProperty(field, p.get(field).trim());
            }
        }
        return ok();
    }

    private JsonObject getFriends(Member me) {
        JsonArray list = new JsonArray();
        for (Map.Entry<Member, JsonArray> friend : me.friends.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", friend.getKey().id);
            o.addProperty("name", friend.getKey().get("name"));
            o.addProperty("email", friend.getKey().get("email"));
            o.addProperty("country", friend.getKey().get("country"));
            o.add("sent_workouts", friend.getValue().deepCopy());
            list.add(o);
        }
        JsonObject reply = ok();
        reply.add("friends", list);
        return reply;
    }

    private JsonObject addFriend(Member me, Member friend) {
        if (friend == null) {
            return fail("friends_email", "No member has this email.");
        } else if (friend == me) {
            return fail("friends_email", "You can't add yourself as a friend.");
        } else if (me.friends.containsKey(friend)) {
            return fail("friends_email", "This member is already your friend.");
        }
        me.friends.put(friend, new JsonArray());
        return ok();
    }

    private JsonObject getWorkouts(Member me, boolean details) {
        JsonArray created = new JsonArray();
        for (Workout w : workouts.values()) {
            if (w.owner == me) {
                created.add(w.toJson(details));
            }
        }
        JsonArray assigned = new JsonArray();
        me.assigned.forEach(w -> assigned.add(w.toJson(details)));
        JsonObject lists = new JsonObject();
        lists.add("created", created);
        lists.add("assigned", assigned);
        JsonObject reply = ok();
        reply.add("workouts", lists);
        return reply;
    }

    private JsonObject getWorkout(Member me, Workout w) {
        if (w == null || (w.owner != me && !me.assigned.contains(w))) {
            return fail("uuid", "No such workout.");
        }
        JsonObject reply = ok();
        reply.add("workout", w.toJson(true));
        return reply;
    }

    private JsonObject saveWorkout(Member me, String uuid, String csv) {
        if (uuid == null || uuid.isEmpty() || csv == null || csv.isEmpty()) {
            return fail(uuid == null || uuid.isEmpty() ? "uuid" : "csv", "This field is required.");
        }
        Workout w = workouts.get(uuid);
        if (w != null && w.owner != me) {
            return fail("uuid", "This workout belongs to another member.");
        } else if (w == null) {
            w = new Workout(uuid, me);
            workouts.put(uuid, w);
        }
        w.csv = csv;
        w.updatedAt = now();
        return ok();
    }

    private JsonObject deleteWorkout(Member me, Workout w) {
        if (w == null || w.owner != me) {
            return fail("uuid", "No such workout.");
        }
        workouts.remove(w.uuid);
        byHash.values().forEach(m -> m.assigned.remove(w));
        return ok();
    }

    private JsonObject assignWorkout(Member me, Workout w, String friendsIds) {
        if (w == null || w.owner != me) {
            return fail("uuid", "No such workout.");
        }
        List<Member> to = new ArrayList<>();
        for (String id : (friendsIds == null ? "" : friendsIds).split(",")) {
            Member friend = me.friends.keySet().stream().filter(f -> f.id.equals(id.trim())).findFirst().orElse(null);
            if (friend == null) {
                return fail("friends_id", "Not one of your friends: " + id);
            }
            to.add(friend);
        }
        for (Member friend : to) {
            if (!friend.assigned.contains(w)) {
                friend.assigned.add(w);
            }
            JsonObject sent = new JsonObject();
            sent.addProperty("uuid", w.uuid);
            sent.addProperty("sent_date", now());
            me.friends.get(friend).add(sent);
        }
        return ok();
    }

    private JsonObject saveHistory(Member me, Map<String, String> p) {
        String uuid = p.get("uuid");
        if (uuid == null || uuid.isEmpty()) {
            return fail("uuid", "This field is required.");
        }
        JsonObject history = new JsonObject();
        p.forEach((k, v) -> {
            if (!k.equals("api_key") && !k.equals("member_hash")) {
                history.addProperty(k, v);
            }
        });
        me.histories.put(uuid, history);
        return ok();
    }

    private synchronized JsonObject deviceToken(Member me, boolean add, String token) {
        JsonObject reply;
        if (token == null || token.isEmpty()) {
            reply = fail("device_token", "This field is required.");
        } else if (!add && !me.tokens.remove(token)) {
            reply = fail("device_token", "This device is not registered.");
        } else {
            if (add) {
                me.tokens.add(token);
            }
            reply = ok();
        }
        reply.addProperty("status_code", reply.get("status").getAsString().equals("success") ? 200 : 400);
        return reply;
    }

    synchronized Set<String> deviceTokens(String email) {
        return new HashSet<>(byEmail.get(key(email)).tokens);
    }

    private String emailError(String email, Member self) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "The email must be a valid email address.";
        }
        Member holder = byEmail.get(key(email));
        return holder != null && holder != self ? "The email has already been taken." : null;
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    private static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "success");
        return reply;
    }

    private static JsonObject fail(String field, String message) {
        JsonObject errors = new JsonObject();
        errors.addProperty(field, message);
        return fail(errors);
    }

    private static JsonObject fail(JsonObject errors) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "error");
        reply.add("errors", errors);
        return reply;
    }
}
