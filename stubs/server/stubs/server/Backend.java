// Stand-in for the app's backend REST server: routes every call the app makes to a
// handler that answers from the in-memory Store, following the backend's conventions (token in
// query or body, 200 for success, 400/403 {"error"|"errors"}, 401 bad token, 404 unknown ids).
package stubs.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.Store.Album;
import stubs.server.Store.Comment;
import stubs.server.Store.Countdown;
import stubs.server.Store.Coupon;
import stubs.server.Store.Event;
import stubs.server.Store.Group;
import stubs.server.Store.Invitation;
import stubs.server.Store.Item;
import stubs.server.Store.LBList;
import stubs.server.Store.ListItem;
import stubs.server.Store.Memo;
import stubs.server.Store.Moment;
import stubs.server.Store.Photo;
import stubs.server.Store.User;

import static stubs.server.Store.obj;

public class Backend {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Store STORE = new Store();
    private static final int PAGE = 20;
    private static HttpServer server;

    /** The in-memory data behind the stand-in (tests may read or arrange it). */
    public static Store store() { return STORE; }

    /**
     * Each start configures the in-memory Store and resets it, so accounts, groups and content
     * live only as long as this process and begin empty every time.
     */
    static synchronized void start(int port, String s3Base, String bucket) throws IOException {
        if (server != null) return;
        synchronized (STORE) {
            STORE.configure(s3Base, bucket);
            STORE.reset();
        }
        // The server binds to the loopback address only, so only clients on the same machine can
        // reach it, for example an emulator's host or a test on that machine.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", Backend::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    // ================================================================== HTTP plumbing

    /** An error answer: status plus JSON body. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Object body;

        Fail(int status, Object body) {
            super(String.valueOf(body), null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    static Fail fail(int status, String error) { return new Fail(status, obj("error", error)); }

    static Fail invalid(String... errors) { return new Fail(400, obj("errors", Arrays.asList(errors))); }

    static Fail notFound(String what) { return fail(404, what + " not found"); }

    /** A parsed request: query parameters and body fields (multipart, urlencoded or JSON) together. */
    static final class Req {
        final String method, path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        Map<String, Object> json = Map.of();
        String token;

        Req(String method, String path) {
            this.method = method;
            this.path = path;
        }

        String get(String key) {
            List<String> v = params.get(key);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> all(String key) { return params.getOrDefault(key, List.of()); }

        /** Empty or bare fields count as absent. */
        String opt(String key) {
            String v = get(key);
            return v == null || v.isEmpty() ? null : v;
        }

        int getInt(String key, int fallback) {
            String v = opt(key);
            if (v == null) return fallback;
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                throw fail(400, key + " is not a number");
            }
        }

        /** "1"/"true" and "0"/"false"; absent keeps the fallback. */
        boolean getBool(String key, boolean fallback) {
            String v = opt(key);
            return v == null ? fallback : v.equals("1") || v.equalsIgnoreCase("true");
        }

        void add(String key, String value) { params.computeIfAbsent(key, k -> new ArrayList<>()).add(value); }

        static Req read(HttpExchange ex) throws IOException {
            Req r = new Req(ex.getRequestMethod(), percentDecode(ex.getRequestURI().getRawPath()));
            parseQuery(ex.getRequestURI().getRawQuery()).forEach((k, v) -> v.forEach(x -> r.add(k, x)));
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
            if (body.length == 0) return r;
            if (type.startsWith("multipart/form-data")) {
                r.readMultipart(body, param(ex.getRequestHeaders().getFirst("Content-Type"), "boundary"));
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                String cs = param(type, "charset");
                Charset charset = cs == null ? StandardCharsets.ISO_8859_1 : Charset.forName(cs);
                for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    r.add(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset),
                            eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), charset));
                }
            } else {
                try {
                    r.json = JSON.readValue(body, new TypeReference<Map<String, Object>>() {});
                } catch (IOException e) {
                    throw fail(400, "Request body is not valid JSON");
                }
                r.json.forEach((k, v) -> {
                    if (v != null && !(v instanceof Map) && !(v instanceof List)) r.add(k, String.valueOf(v));
                });
            }
            return r;
        }

        private void readMultipart(byte[] body, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
                start += 2;
                int next = indexOf(body, delimiter, start);
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headerEnd < 0) break;
                String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
                byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    if (headers.contains("filename=")) {
                        files.put(name.group(1), content);
                    } else {
                        String cs = param(headers.toLowerCase(), "charset");
                        add(name.group(1), new String(content, cs == null ? StandardCharsets.UTF_8 : Charset.forName(cs.trim())));
                    }
                }
                pos = next;
            }
        }

        /** Query values arrive unencoded from the app's URL builders, so decode leniently. */
        static Map<String, List<String>> parseQuery(String raw) {
            Map<String, List<String>> out = new LinkedHashMap<>();
            if (raw == null) return out;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = lenientDecode(eq < 0 ? pair : pair.substring(0, eq));
                out.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? null : lenientDecode(pair.substring(eq + 1)));
            }
            return out;
        }

        private static String lenientDecode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        private static String param(String header, String name) {
            if (header == null) return null;
            Matcher m = Pattern.compile(name + "=\"?([^\";\r\n]+)\"?", Pattern.CASE_INSENSITIVE).matcher(header);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    static String percentDecode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    interface Handler {
        Object handle(Req r, String[] path) throws Exception;
    }

    private record Route(String method, Pattern pattern, Handler handler) {}

    private static final List<Route> ROUTES = new ArrayList<>();

    private static void on(String method, String regex, Handler h) {
        ROUTES.add(new Route(method, Pattern.compile(regex), h));
    }

    private static void serve(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            Req r = Req.read(ex);
            synchronized (STORE) {
                body = dispatch(r);
            }
        } catch (Fail f) {
            status = f.status;
            body = f.body;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = obj("error", String.valueOf(e));
        }
        if (System.getProperty("stubs.log") != null) {
            System.out.println("[backend] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        }
        byte[] out = JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        ex.close();
    }

    private static Object dispatch(Req r) throws Exception {
        for (Route route : ROUTES) {
            Matcher m = route.pattern.matcher(r.path);
            if (route.method.equals(r.method) && m.matches()) {
                String[] groups = new String[m.groupCount()];
                for (int i = 0; i < groups.length; i++) groups[i] = m.group(i + 1);
                return route.handler.handle(r, groups);
            }
        }
        throw fail(404, "No route for " + r.method + " " + r.path);
    }

    // ================================================================== shared helpers

    /** The signed-in user named by auth_token (query, form, multipart or JSON), or 401. */
    static User me(Req r) {
        String token = r.get("auth_token");
        User u = token == null ? null : STORE.tokens.get(token);
        if (u == null) throw fail(401, "Invalid authentication token");
        r.token = token;
        u.lastSeenAt = Instant.now();
        return u;
    }

    /** The group an "our" read looks at: group_id when given (current or archived), else the current one. */
    static Group viewGroup(Req r, User me) {
        int id = r.getInt("group_id", 0);
        if (id == 0) return STORE.groupOf(me);
        if (!STORE.canSee(me, id) || !STORE.groups.containsKey(id)) throw fail(403, "Not a member of this group");
        return STORE.groups.get(id);
    }

    /** An item of one of the user's groups (current or archived), or 404. */
    static <T extends Item> T find(Map<Integer, T> table, String id, User me, String what) {
        T it;
        try {
            it = table.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            it = null;
        }
        if (it == null || !STORE.canSee(me, it.groupId)) throw notFound(what);
        return it;
    }

    /** The items after the one whose id is index (0: from the start), PAGE at most. */
    static <T extends Item> List<T> page(List<T> ordered, int index) {
        int start = 0;
        if (index != 0) {
            start = ordered.size();
            for (int i = 0; i < ordered.size(); i++) {
                if (ordered.get(i).id == index) {
                    start = i + 1;
                    break;
                }
            }
        }
        return new ArrayList<>(ordered.subList(start, Math.min(ordered.size(), start + PAGE)));
    }

    static List<Object> jsonList(List<?> items) {
        List<Object> out = new ArrayList<>();
        for (Object it : items) out.add(toJson(it));
        return out;
    }

    static Map<String, Object> toJson(Object it) {
        if (it instanceof Memo) return STORE.json((Memo) it);
        if (it instanceof Photo) return STORE.json((Photo) it);
        if (it instanceof Album) return STORE.json((Album) it);
        if (it instanceof Event) return STORE.json((Event) it);
        if (it instanceof LBList) return STORE.json((LBList) it);
        if (it instanceof ListItem) return STORE.json((ListItem) it);
        if (it instanceof Countdown) return STORE.json((Countdown) it);
        if (it instanceof Coupon) return STORE.json((Coupon) it);
        if (it instanceof Comment) return STORE.json((Comment) it);
        if (it instanceof Moment) return STORE.json((Moment) it);
        if (it instanceof Store.Activity) return STORE.json((Store.Activity) it);
        if (it instanceof Invitation) return STORE.json((Invitation) it);
        if (it instanceof Group) return STORE.json((Group) it);
        throw new IllegalArgumentException(String.valueOf(it));
    }

    static <T extends Item> T created(T it, User me) {
        it.id = STORE.nextId();
        it.groupId = me.groupId;
        it.userId = me.id;
        return it;
    }

    /** Dates the app sends: ISO-8601 with offset (Joda toString), UTC, or a plain day. */
    static Instant time(String s) {
        if (s == null || s.isBlank()) return null;
        String v = s.trim();
        try {
            return OffsetDateTime.parse(v).toInstant();
        } catch (RuntimeException e1) {
            try {
                return LocalDateTime.parse(v).toInstant(ZoneOffset.UTC);
            } catch (RuntimeException e2) {
                return day(v).atStartOfDay(ZoneOffset.UTC).toInstant();
            }
        }
    }

    static LocalDate day(String s) {
        if (s == null || s.isBlank()) return null;
        try {
            return LocalDate.parse(s.trim().length() > 10 ? s.trim().substring(0, 10) : s.trim());
        } catch (RuntimeException e) {
            throw fail(400, "Invalid date: " + s);
        }
    }

    static ZoneId zone(String tz) {
        if (tz == null || tz.isBlank()) return null;
        try {
            return ZoneId.of(tz.trim().replace(' ', '+'));
        } catch (RuntimeException e) {
            return null;
        }
    }

    static Double number(String s) {
        if (s == null || s.isBlank()) return null;
        try {
            return Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            throw fail(400, "Invalid number: " + s);
        }
    }

    static String required(Req r, String key, String label) {
        String v = r.get(key);
        if (v == null || v.trim().isEmpty()) throw invalid(label + " can't be blank");
        return v;
    }

    static int ids(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String capitalized(String type) { return type.substring(0, 1).toUpperCase() + type.substring(1).toLowerCase(); }

    // ================================================================== routes

    static {
        // 1.1 auth & account
        on("POST", "/v2/auth/login", Backend::signIn);
        on("POST", "/v2/oauth/(facebook|migme)/login", Backend::oauthSignIn);
        on("POST", "/v2/my/user", Backend::signUp);
        on("GET", "/v2/my/user", (r, p) -> { User me = me(r); return STORE.json(me, r.token); });
        on("PUT", "/v2/my/user", Backend::updateUser);
        on("POST", "/v2/auth/forgot_password", Backend::forgotPassword);
        on("POST", "/my/user/autoconnect", Backend::autoconnect);
        on("GET", "/v2/auth/session_credentials", Backend::sessionCredentials);
        on("GET", "/v2/time", (r, p) -> obj("time", Store.iso(Instant.now())));
        on("PUT", "/v2/my/user/reset", (r, p) -> {
            User me = me(r);
            STORE.expirePendingSentBy(me);
            STORE.leaveCurrentGroup(me);
            return STORE.json(me, r.token);
        });
        // The answer is fixed at version code 1 with a fixed message, so the app is always told it
        // has the latest version, whatever it sends.
        on("GET", "/version.json", (r, p) -> obj("version_code", 1, "content", "<p>You have the latest version.</p>"));
        // 1.2 devices
        on("POST", "/v2/my/devices", Backend::addDevice);
        on("DELETE", "/v2/my/devices/(.+)", Backend::removeDevice);
        // 1.3 users, partner, dashboard, status
        on("GET", "/v2/my/user/dashboard", Backend::dashboard);
        on("GET", "/v2/my/user/partner", Backend::partnerProfile);
        on("GET", "/v2/users/search", Backend::searchUser);
        on("GET", "/v2/users/([^/]+)", Backend::userByPublicKey);
        on("POST", "/v2/my/user/status", Backend::postStatus);
        on("GET", "/v2/our/feed/partner", Backend::partnerFeed);
        on("GET", "/v2/our/feed/group", Backend::groupFeed);
        // 1.4 invitations
        on("GET", "/v2/my/invitations/received", (r, p) -> jsonList(STORE.pendingReceivedBy(me(r))));
        on("GET", "/v2/my/invitations/sent", (r, p) -> {
            Invitation i = STORE.pendingSentBy(me(r));
            return i == null ? null : STORE.json(i);
        });
        on("POST", "/v2/my/invitations", Backend::invite);
        on("PUT", "/v2/my/invitations/accept/(\\d+)", Backend::acceptInvitation);
        on("PUT", "/v2/my/invitations/decline/(\\d+)", Backend::declineInvitation);
        // 1.5 group lifecycle and pictures
        on("PUT", "/v2/my/group/initialize", Backend::initializeGroup);
        on("PUT", "/v2/my/group/disconnect", Backend::disconnectGroup);
        on("PUT", "/v2/my/group/delete/(\\d+)", Backend::deleteGroup);
        on("PUT", "/v2/my/group/reconnect/(\\d+)", Backend::reconnectGroup);
        on("PUT", "/v2/my/group/deactivate", Backend::deactivateGroup);
        on("PUT", "/v2/my/group/reactivate", Backend::reactivateGroup);
        on("POST", "/v2/my/group/update_anniversary", Backend::updateAnniversary);
        on("POST", "/v2/my/group/update_cover", (r, p) -> picture(r, "cover"));
        on("DELETE", "/v2/my/group/update_cover", (r, p) -> removePicture(r, "cover"));
        on("POST", "/v2/my/status_photo", (r, p) -> picture(r, "true".equals(r.get("for_partner")) ? "partner_photo" : "status_photo"));
        on("DELETE", "/v2/my/status_photo", (r, p) -> removePicture(r, "true".equals(r.get("for_partner")) ? "partner_photo" : "status_photo"));
        on("POST", "/v2/my/user/public_image", (r, p) -> picture(r, "public_image"));
        on("DELETE", "/v2/my/user/public_image", (r, p) -> removePicture(r, "public_image"));
        on("POST", "/v2/my/user/public_cover", (r, p) -> picture(r, "public_cover"));
        on("DELETE", "/v2/my/user/public_cover", (r, p) -> removePicture(r, "public_cover"));
        // 1.6 moments
        on("GET", "/v2/our/moments/grouped", Backend::groupedMoments);
        on("POST", "/v2/my/moments", Backend::addMoment);
        on("DELETE", "/v2/my/moments/(\\d+)", Backend::deleteMoment);
        // 1.7 photos and albums
        on("GET", "/v2/our/photos", Backend::listPhotos);
        on("GET", "/v2/our/albums/(\\d+)/photos", Backend::listPhotos);
        on("POST", "/v2/my/photos/multiple", Backend::addPhotos);
        on("PUT", "/v2/my/photos/(\\d+)", Backend::updatePhoto);
        on("DELETE", "/v2/my/photos/(\\d+)", (r, p) -> deletePhotos(r, List.of(p[0])).get(0));
        on("DELETE", "/v2/my/photos", (r, p) -> deletePhotos(r, r.all("ids[]")));
        on("GET", "/v2/our/albums", Backend::albumSet);
        on("POST", "/v2/my/albums", Backend::saveAlbum);
        on("PUT", "/v2/my/albums/(\\d+)", Backend::saveAlbum);
        on("DELETE", "/v2/my/albums/(\\d+)", Backend::deleteAlbum);
        on("PUT", "/v2/my/albums/(\\d+)/photos", (r, p) -> albumPhotos(r, p[0], r.all("ids[]"), true));
        on("DELETE", "/v2/my/albums/(\\d+)/photos", (r, p) -> albumPhotos(r, p[0], r.all("ids[]"), false));
        on("PUT", "/v2/my/albums/(\\d+)/photos/(\\d+)", (r, p) -> onePhoto(albumPhotos(r, p[0], List.of(p[1]), true)));
        on("DELETE", "/v2/my/albums/(\\d+)/photos/(\\d+)", (r, p) -> onePhoto(albumPhotos(r, p[0], List.of(p[1]), false)));
        // 1.8 memos
        on("GET", "/v2/our/memos", Backend::listMemos);
        on("POST", "/v2/my/memos", Backend::saveMemo);
        on("PUT", "/v2/my/memos/(\\d+)", Backend::saveMemo);
        on("DELETE", "/v2/my/memos/(\\d+)", (r, p) -> deleteItem(r, STORE.memos, p[0], "Memo"));
        // 1.9 events
        on("GET", "/v2/our/events", Backend::listEvents);
        on("POST", "/v2/my/events", Backend::saveEvent);
        on("PUT", "/v2/my/events/(\\d+)", Backend::saveEvent);
        on("DELETE", "/v2/my/events/(\\d+)", (r, p) -> deleteItem(r, STORE.events, p[0], "Event"));
        // 1.10 lists and list items
        on("GET", "/v2/our/lists", (r, p) -> {
            Group g = viewGroup(r, me(r));
            return jsonList(STORE.inGroup(STORE.lists, g.id, Comparator.comparing((LBList l) -> l.updatedAt).reversed()));
        });
        on("GET", "/v2/our/lists/(\\d+)", (r, p) -> STORE.json(find(STORE.lists, p[0], me(r), "List")));
        on("POST", "/v2/my/lists", Backend::saveList);
        on("PUT", "/v2/my/lists/(\\d+)", Backend::saveList);
        on("DELETE", "/v2/my/lists/(\\d+)", Backend::deleteList);
        on("GET", "/v2/our/lists/(\\d+)/list_items", Backend::listItems);
        on("GET", "/v2/our/list_items/(\\d+)", (r, p) -> STORE.json(listItem(p[0], me(r))));
        on("POST", "/v2/my/lists/(\\d+)/list_items", Backend::saveListItem);
        on("PUT", "/v2/my/lists/(\\d+)/list_items/(\\d+)", Backend::saveListItem);
        on("DELETE", "/v2/my/lists/(\\d+)/list_items/(\\d+)", Backend::deleteListItem);
        // 1.11 countdowns
        on("GET", "/v2/our/countdowns", (r, p) -> {
            Group g = viewGroup(r, me(r));
            return jsonList(STORE.inGroup(STORE.countdowns, g.id, Comparator.comparing((Countdown c) -> c.date)));
        });
        on("POST", "/v2/my/countdowns", Backend::saveCountdown);
        on("PUT", "/v2/my/countdowns/(\\d+)", Backend::saveCountdown);
        on("DELETE", "/v2/my/countdowns/(\\d+)", (r, p) -> deleteItem(r, STORE.countdowns, p[0], "Countdown"));
        // 1.12 coupons (legacy paths; the app's delete URL keeps a literal ":id")
        on("GET", "/our/coupons/", (r, p) -> {
            Group g = viewGroup(r, me(r));
            return jsonList(page(STORE.inGroup(STORE.coupons, g.id, Comparator.comparing((Coupon c) -> -c.id)), r.getInt("index", 0)));
        });
        on("POST", "/my/coupons/", Backend::addCoupon);
        on("PUT", "/my/coupons/(\\d+)", Backend::updateCoupon);
        on("DELETE", "/my/coupons/(?::id)?(\\d+)", (r, p) -> deleteItem(r, STORE.coupons, p[0], "Coupon"));
        // 1.13 comments
        on("GET", "/v2/our/comments", Backend::listComments);
        on("POST", "/v2/my/comments", Backend::addComment);
        on("DELETE", "/v2/my/comments/(\\d+)", Backend::deleteComment);
        // 1.14 activities
        on("GET", "/our/activities", Backend::listActivities);
        on("PUT", "/v2/my/activities/(\\d+)", Backend::markActivityRead);
        on("PUT", "/v2/my/activities", Backend::markAllActivitiesRead);
        // 1.15 stickers, recommended apps
        on("GET", "/v2/sticker_sets", Backend::stickerSets);
        on("GET", "/v2/sticker_sets/(\\d+)/stickers", (r, p) -> {
            me(r);
            List<Map<String, Object>> list = STORE.stickers.get(Integer.parseInt(p[0]));
            if (list == null) throw notFound("Sticker set");
            return list;
        });
        on("GET", "/v2/recommended_apps", (r, p) -> {
            List<Map<String, Object>> apps = Store.filter(STORE.recommendedApps, a -> Boolean.TRUE.equals(a.get("published")));
            apps.sort(Comparator.comparing(a -> (Integer) a.get("priority")));
            return apps;
        });
    }

    // ================================================================== 1.1 auth & account

    static Object signIn(Req r, String[] p) {
        User u = STORE.userByEmail(r.get("email"));
        if (u == null || !u.password.equals(r.get("password"))) throw fail(401, "Invalid email or password.");
        u.lastSeenAt = Instant.now();
        return STORE.json(u, STORE.issueToken(u));
    }

    /** The provider's access token names an external account; its first use links (or creates) the account by email. */
    static Object oauthSignIn(Req r, String[] p) {
        String accessToken = r.opt("access_token");
        if (accessToken == null) throw new Fail(400, obj("error", "Access token missing", "error_type", "access_token_missing"));
        // The provider is never asked to check the access token: any non-empty string is accepted.
        // The provider name plus the token string is the key, so the same provider and token
        // always give back the same linked account, while a new token with the same email links
        // that email's existing account.
        String key = p[0] + ":" + accessToken;
        User u = STORE.oauthAccounts.get(key);
        if (u == null) {
            String email = r.opt("email");
            if (email == null) throw new Fail(400, obj("error", "Email required", "error_type", "email_missing"));
            u = STORE.userByEmail(email);
            if (u == null) {
                // An account made here gets a random 16-hex-character password the user is never
                // told, so it can only be reached again through this provider route, not through
                // email sign-in.
                u = STORE.newUser(email.trim(), Store.randomHex(8), email.trim().replaceAll("@.*", ""), true, r.opt("language"));
            }
            STORE.oauthAccounts.put(key, u);
        }
        u.lastSeenAt = Instant.now();
        return STORE.json(u, STORE.issueToken(u));
    }

    static User register(String name, String email, String password, String confirmation, boolean isMale, String language) {
        List<String> errors = new ArrayList<>();
        if (name == null || name.trim().isEmpty()) errors.add("Name can't be blank");
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+")) errors.add("Email is invalid");
        else if (STORE.userByEmail(email) != null) errors.add("Email has already been taken");
        if (password == null || password.length() < 6) errors.add("Password is too short (minimum is 6 characters)");
        else if (confirmation != null && !confirmation.equals(password)) errors.add("Password confirmation doesn't match Password");
        if (!errors.isEmpty()) throw new Fail(400, obj("errors", errors));
        return STORE.newUser(email.trim(), password, name.trim(), isMale, language);
    }

    static Object signUp(Req r, String[] p) {
        User u = register(r.get("name"), r.get("email"), r.get("password"), null, r.getBool("is_male", true), r.opt("language"));
        u.lastSeenAt = Instant.now();
        return STORE.json(u, STORE.issueToken(u));
    }

    /** PUT /v2/my/user: whichever user[...] fields the screen sends (six request shapes in all). */
    static Object updateUser(Req r, String[] p) {
        User me = me(r);
        String email = r.get("user[email]"), password = r.get("user[password]");
        List<String> errors = new ArrayList<>();
        if (r.get("user[name]") != null && r.get("user[name]").trim().isEmpty()) errors.add("Name can't be blank");
        if (email != null) {
            User other = STORE.userByEmail(email);
            if (!email.trim().matches("[^@\\s]+@[^@\\s]+")) errors.add("Email is invalid");
            else if (other != null && other != me) errors.add("Email has already been taken");
        }
        if (password != null) {
            String confirmation = r.get("user[password_confirmation]");
            if (password.length() < 6) errors.add("Password is too short (minimum is 6 characters)");
            else if (confirmation != null && !confirmation.equals(password)) errors.add("Password confirmation doesn't match Password");
        }
        if (!errors.isEmpty()) throw new Fail(400, obj("errors", errors));
        if (r.get("user[name]") != null) me.name = r.get("user[name]").trim();
        if (email != null) me.email = email.trim();
        if (password != null) me.password = password;
        me.isMale = r.getBool("user[is_male]", me.isMale);
        me.remindMoment = r.getBool("user[remind_moment]", me.remindMoment);
        me.wantsDating = r.getBool("user[wants_dating]", me.wantsDating);
        if (r.get("user[time_zone]") != null) me.timeZone = r.opt("user[time_zone]");
        if (r.get("user[country]") != null) me.country = r.opt("user[country]");
        if (r.get("user[relationship_status]") != null) me.relationshipStatus = r.opt("user[relationship_status]");
        if (r.get("user[birthdate]") != null) me.birthdate = day(r.opt("user[birthdate]"));
        if (r.get("user[language]") != null) me.language = r.opt("user[language]");
        if (r.get("user[status]") != null) me.status = r.get("user[status]");
        if (r.get("user[mood]") != null) me.mood = r.opt("user[mood]");
        me.updatedAt = Instant.now();
        return STORE.json(me, r.token);
    }

    static Object forgotPassword(Req r, String[] p) {
        User u = STORE.userByEmail(r.get("email"));
        if (u == null) throw notFound("Email");
        // Only the request time is recorded. No mail goes out, although the answer says
        // instructions were sent to the address.
        u.resetRequestedAt = Instant.now();
        return obj("message", "Reset password instructions have been sent to " + u.email);
    }

    /** Deep link from an invitation mail: the secret key names the invitation; sign up or use the token, then connect. */
    static Object autoconnect(Req r, String[] p) {
        Invitation inv = null;
        for (Invitation i : STORE.invitations.values()) {
            if (i.pending() && i.secretKey.equals(r.get("secret_key"))) inv = i;
        }
        if (inv == null) throw notFound("Invitation");
        User me;
        String token;
        if (r.get("auth_token") != null) {
            me = me(r);
            token = r.token;
        } else {
            User existing = STORE.userByEmail(r.get("email"));
            if (existing != null && existing.password.equals(r.get("password"))) {
                me = existing;
            } else {
                me = register(r.get("name"), r.get("email"), r.get("password"), r.get("password_confirmation"),
                        r.getBool("is_male", true), null);
            }
            token = STORE.issueToken(me);
        }
        if (inv.fromUserId == me.id) throw fail(400, "You cannot accept your own invitation");
        if (r.opt("device_token") != null) me.devices.put(r.get("device_token"), r.get("device_type"));
        connect(inv, me, false);
        User partner = STORE.users.get(inv.fromUserId);
        return obj("user", obj("authentication_token", token, "name", me.name, "partner_nickname", partner.name,
                "email", me.email, "partner_email", partner.email, "is_male", me.isMale));
    }

    /** Temporary S3 credentials (the S3 stand-in does not check them). */
    static Object sessionCredentials(Req r, String[] p) {
        me(r);
        return obj("access_key_id", "ASIA" + Store.randomHex(8).toUpperCase(), "secret_access_key", Store.randomHex(20),
                "session_token", Store.randomHex(32), "expiration", Store.iso(Instant.now().plus(Duration.ofHours(1))));
    }

    // ================================================================== 1.2 devices

    static Object addDevice(Req r, String[] p) {
        User me = me(r);
        String token = r.opt("device[token]");
        if (token == null) throw invalid("Token can't be blank");
        me.devices.put(token, r.get("device[api_version]"));
        return obj("user_id", me.id, "token", token, "device_type", r.get("device[device_type]"),
                "api_version", r.get("device[api_version]"));
    }

    static Object removeDevice(Req r, String[] p) {
        User me = me(r);
        if (!me.devices.containsKey(p[0])) throw notFound("Device");
        me.devices.remove(p[0]);
        return obj("user_id", me.id, "token", p[0]);
    }

    // ================================================================== 1.3 users, partner, dashboard, status

    static Object dashboard(Req r, String[] p) {
        User me = me(r);
        Group g = STORE.groupOf(me);
        User partner = STORE.partnerIn(g, me);
        Invitation waiting = partner == null ? STORE.pendingSentBy(me) : null;
        List<Object> archived = new ArrayList<>();
        for (int id : me.archived) archived.add(STORE.json(STORE.groups.get(id)));
        return obj("user", STORE.json(me, r.token), "partner", partner == null ? null : STORE.json(partner, null),
                "group", STORE.json(g), "invitation", waiting == null ? null : STORE.json(waiting), "groups", archived);
    }

    static Object partnerProfile(Req r, String[] p) {
        User me = me(r);
        User partner = STORE.partnerIn(STORE.groupOf(me), me);
        if (partner == null) throw notFound("Partner");
        return STORE.json(partner, null);
    }

    static Object searchUser(Req r, String[] p) {
        me(r);
        User u = STORE.userByEmail(r.get("email"));
        if (u == null) throw notFound("User");
        return STORE.json(u, null);
    }

    static Object userByPublicKey(Req r, String[] p) {
        me(r);
        for (User u : STORE.users.values()) if (p[0].equals(u.publicKey)) return STORE.json(u, null);
        throw notFound("User");
    }

    static Object postStatus(Req r, String[] p) {
        User me = me(r);
        me.battery = r.opt("status[battery]");
        me.latitude = r.opt("status[latitude]");
        me.longitude = r.opt("status[longitude]");
        me.statusTimezone = r.opt("status[timezone]");
        me.statusUpdatedAt = Instant.now();
        return STORE.statusJson(me);
    }

    static Object partnerFeed(Req r, String[] p) {
        User me = me(r);
        User partner = STORE.partnerIn(STORE.groupOf(me), me);
        return obj("partner_id", partner == null ? 0 : partner.id,
                "partner_is_online", partner != null && STORE.online(partner) ? "true" : null,
                "partner_last_online_at", partner == null || partner.lastSeenAt == null ? null : Store.ONLINE.format(partner.lastSeenAt),
                "partner_status", STORE.statusJson(partner == null ? new User() : partner));
    }

    static Object groupFeed(Req r, String[] p) {
        User me = me(r);
        Group g = viewGroup(r, me);
        User partner = STORE.partnerIn(g, me);
        Map<String, Object> feed = STORE.json(g);
        List<Object> users = new ArrayList<>();
        users.add(STORE.json(me, null));
        if (partner != null) users.add(STORE.json(partner, null));
        feed.put("users", users);
        feed.put("user_photo_url", me.statusPhotoUrl);
        feed.put("partner_photo_url", me.partnerPhotoUrl != null ? me.partnerPhotoUrl : partner == null ? null : partner.statusPhotoUrl);
        feed.put("partner_last_online_at", partner == null || partner.lastSeenAt == null ? null : Store.ONLINE.format(partner.lastSeenAt));
        if (r.getBool("with_messages", false)) feed.put("messages", List.of()); // chat goes over MQTT; nothing archived here
        return feed;
    }

    // ================================================================== 1.4 invitations

    static Object invite(Req r, String[] p) {
        User me = me(r);
        Group g = STORE.groupOf(me);
        if (STORE.partnerIn(g, me) != null && g.deactivatedAt == null) throw fail(400, "You are already connected with a partner");
        Invitation inv = new Invitation();
        User target;
        if (r.get("invitation[to_user_id]") != null) {
            target = STORE.users.get(r.getInt("invitation[to_user_id]", 0));
            if (target == null) throw notFound("User");
            inv.toEmail = target.email;
            inv.toNickname = target.name;
            inv.toIsMale = target.isMale;
        } else {
            inv.toEmail = required(r, "invitation[to_email]", "To email").trim();
            inv.toNickname = r.get("invitation[to_nickname]");
            inv.toIsMale = r.getBool("invitation[to_is_male]", false);
            inv.message = r.get("invitation[message]");
            target = STORE.userByEmail(inv.toEmail);
        }
        if (target == me) throw fail(400, "You cannot invite yourself");
        inv.toUserId = target == null ? null : target.id;
        inv.fromUserId = me.id;
        inv.secretKey = Store.randomHex(10);
        STORE.expirePendingSentBy(me);
        inv.id = STORE.nextId();
        STORE.invitations.put(inv.id, inv);
        return STORE.json(inv);
    }

    static Invitation invitationFor(User me, String id) {
        Invitation inv = STORE.invitations.get(ids(id));
        if (inv == null || !inv.pending() || !STORE.pendingReceivedBy(me).contains(inv)) throw notFound("Invitation");
        return inv;
    }

    static Object acceptInvitation(Req r, String[] p) {
        User me = me(r);
        Invitation inv = invitationFor(me, p[0]);
        connect(inv, me, r.getBool("archive", false));
        return STORE.json(inv);
    }

    /**
     * Joins the invitee to the inviter's group. The invitee's own group is merged into it, or, with
     * archive (or when it is shared with an earlier partner), kept in the invitee's archive.
     */
    static void connect(Invitation inv, User me, boolean archive) {
        User from = STORE.users.get(inv.fromUserId);
        Group target = STORE.groupOf(from);
        User fromPartner = STORE.partnerIn(target, from);
        if (fromPartner != null && target.deactivatedAt == null) throw fail(400, from.name + " is already connected with a partner");
        Group mine = STORE.groupOf(me);
        User myPartner = STORE.partnerIn(mine, me);
        if (myPartner != null && mine.deactivatedAt == null) throw fail(400, "Disconnect from your partner first");
        if (fromPartner != null) {
            STORE.leaveCurrentGroup(from);
            target = STORE.groupOf(from);
        }
        if (archive || myPartner != null) {
            STORE.detach(me);
        } else {
            STORE.moveContent(mine, target);
            me.groupId = target.id;
            STORE.dropGroupIfUnused(mine);
        }
        target.members.add(me.id);
        me.groupId = target.id;
        Instant now = Instant.now();
        if (target.initializedAt == null) target.initializedAt = now;
        target.updatedAt = now;
        inv.acceptedAt = inv.updatedAt = now;
        inv.toUserId = me.id;
        STORE.expirePendingSentBy(from);
        STORE.expirePendingSentBy(me);
        STORE.notifyPartner(me, target.id, "create", "User", me.id, STORE.json(me, null));
    }

    static Object declineInvitation(Req r, String[] p) {
        User me = me(r);
        Invitation inv = invitationFor(me, p[0]);
        inv.declinedAt = inv.updatedAt = Instant.now();
        return STORE.json(inv);
    }

    // ================================================================== 1.5 group lifecycle

    static Object initializeGroup(Req r, String[] p) {
        Group g = STORE.groupOf(me(r));
        if (g.initializedAt == null) g.initializedAt = g.updatedAt = Instant.now();
        return STORE.json(g);
    }

    /** Archives the current group (the partner, if any, now sees it disconnected) and starts a fresh one. */
    static Object disconnectGroup(Req r, String[] p) {
        User me = me(r);
        STORE.expirePendingSentBy(me);
        STORE.leaveCurrentGroup(me);
        return STORE.json(STORE.groupOf(me));
    }

    static Group archivedGroup(User me, String id) {
        int gid = ids(id);
        if (!me.archived.contains(gid)) throw notFound("Group");
        return STORE.groups.get(gid);
    }

    static Object deleteGroup(Req r, String[] p) {
        User me = me(r);
        Group g = archivedGroup(me, p[0]);
        Map<String, Object> json = STORE.json(g);
        me.archived.remove(Integer.valueOf(g.id));
        STORE.dropGroupIfUnused(g);
        return json;
    }

    /** Makes an archived group current again; it is active again once every member is back in it. */
    static Object reconnectGroup(Req r, String[] p) {
        User me = me(r);
        Group g = archivedGroup(me, p[0]);
        Group current = STORE.groupOf(me);
        if (STORE.partnerIn(current, me) != null && current.deactivatedAt == null) throw fail(400, "Disconnect from your partner first");
        STORE.expirePendingSentBy(me);
        STORE.detach(me);
        me.archived.remove(Integer.valueOf(g.id));
        me.groupId = g.id;
        boolean allBack = true;
        for (int id : g.members) allBack &= STORE.users.get(id).groupId == g.id;
        if (allBack) {
            g.deactivatedAt = null;
            g.deactivatedBy = null;
        }
        g.updatedAt = Instant.now();
        return STORE.json(g);
    }

    static Object deactivateGroup(Req r, String[] p) {
        User me = me(r);
        Group g = STORE.groupOf(me);
        if (STORE.partnerIn(g, me) == null) throw fail(400, "You have no partner to disconnect from");
        if (g.deactivatedAt == null) {
            g.deactivatedAt = g.updatedAt = Instant.now();
            g.deactivatedBy = me.id;
        }
        return STORE.json(g);
    }

    /** Ends a deactivation, provided every member is still in the group. */
    static Object reactivateGroup(Req r, String[] p) {
        Group g = STORE.groupOf(me(r));
        for (int id : g.members) {
            if (STORE.users.get(id).groupId != g.id) throw fail(400, "Your partner has left this group");
        }
        g.deactivatedAt = null;
        g.deactivatedBy = null;
        g.updatedAt = Instant.now();
        return STORE.json(g);
    }

    static Object updateAnniversary(Req r, String[] p) {
        Group g = STORE.groupOf(me(r));
        g.anniversary = day(required(r, "anniversary", "Anniversary"));
        g.updatedAt = Instant.now();
        // The group's anniversary countdown (default, yearly) follows the anniversary.
        Countdown c = null;
        for (Countdown x : STORE.countdowns.values()) if (x.groupId == g.id && x.isDefault) c = x;
        if (c == null) {
            c = created(new Countdown(), me(r));
            c.title = "Anniversary";
            c.isDefault = c.recurring = true;
            STORE.countdowns.put(c.id, c);
        }
        c.date = g.anniversary;
        c.updatedAt = Instant.now();
        return STORE.json(g);
    }

    /** Multipart "file" (or the text "nil" to clear) for a cover, status or public picture; answers {"url"}. */
    static Object picture(Req r, String kind) {
        User me = me(r);
        byte[] image = r.files.get("file");
        int owner = kind.equals("cover") ? me.groupId : me.id;
        String url = image == null ? null
                : STORE.putImage("pictures/" + kind + "/" + owner + "/" + System.currentTimeMillis() + ".jpeg", image);
        setPicture(me, kind, url);
        if (url != null && kind.equals("status_photo")) {
            STORE.notifyPartner(me, me.groupId, "update", "StatusPhoto", me.id,
                    obj("id", me.id, "user_id", String.valueOf(me.id), "image_url", url, "thumbnail_url", url));
        }
        return obj("url", url);
    }

    static Object removePicture(Req r, String kind) {
        setPicture(me(r), kind, null);
        return obj("url", null);
    }

    private static void setPicture(User me, String kind, String url) {
        switch (kind) {
            case "cover": STORE.groupOf(me).coverUrl = url; break;
            case "status_photo": me.statusPhotoUrl = url; break;
            case "partner_photo": me.partnerPhotoUrl = url; break;
            case "public_image": me.publicImageUrl = url; break;
            default: me.publicCoverUrl = url;
        }
        me.updatedAt = Instant.now();
    }

    // ================================================================== 1.6 moments

    /** Timeline moments grouped by day in the given time zone, newest first; paging by next_moment_id. */
    static Object groupedMoments(Req r, String[] p) {
        User me = me(r);
        Group g = viewGroup(r, me);
        ZoneId asked = zone(r.get("time_zone")) != null ? zone(r.get("time_zone")) : zone(me.timeZone);
        ZoneId zone = asked != null ? asked : ZoneOffset.UTC;
        List<Moment> all = STORE.inGroup(STORE.moments, g.id,
                Comparator.comparing((Moment m) -> STORE.itemDate(m)).reversed().thenComparing(m -> -m.id));
        int index = r.getInt("index", 0), start = 0;
        if (index != 0) {
            start = all.size();
            for (int i = 0; i < all.size(); i++) if (all.get(i).id == index) start = i;
        }
        int end = Math.min(all.size(), start + PAGE);
        while (end > start && end < all.size()
                && STORE.itemDate(all.get(end)).atZone(zone).toLocalDate().equals(STORE.itemDate(all.get(end - 1)).atZone(zone).toLocalDate())) {
            end++;
        }
        Map<LocalDate, Map<String, Object>> days = new LinkedHashMap<>();
        for (Moment m : all.subList(start, end)) {
            LocalDate d = STORE.itemDate(m).atZone(zone).toLocalDate();
            Map<String, Object> day = days.computeIfAbsent(d, k -> obj("date", Store.iso(k.atStartOfDay(zone).toInstant()),
                    "Event", new ArrayList<>(), "Memo", new ArrayList<>(), "Photo", new ArrayList<>()));
            @SuppressWarnings("unchecked")
            List<Object> bucket = (List<Object>) day.get(m.itemType);
            bucket.add(obj("id", m.id, "data", STORE.itemJson(m.itemType, m.itemId)));
        }
        return obj("moments", new ArrayList<>(days.values()), "next_moment_id", end < all.size() ? String.valueOf(all.get(end).id) : null);
    }

    static Object addMoment(Req r, String[] p) {
        User me = me(r);
        String type = required(r, "moment[item_type]", "Item type");
        if (!List.of("Photo", "Memo", "Event").contains(type)) throw invalid("Item type is not included in the list");
        Item item = STORE.item(type, r.getInt("moment[item_id]", 0));
        if (item == null || !STORE.canSee(me, item.groupId)) throw notFound(type);
        if (STORE.momentFor(type, item.id) != null) throw fail(500, type + " is already in the timeline");
        Moment m = STORE.addMoment(me, item, type);
        STORE.notifyPartner(me, m.groupId, "create", "Moment", m.id,
                obj("id", m.id, "item_type", type, "data", STORE.itemJson(type, item.id)));
        return STORE.json(m);
    }

    static Object deleteMoment(Req r, String[] p) {
        Moment m = find(STORE.moments, p[0], me(r), "Moment");
        Map<String, Object> json = STORE.json(m);
        STORE.forgetMoment(m);
        return json;
    }

    // ================================================================== 1.7 photos and albums

    static Object listPhotos(Req r, String[] p) {
        User me = me(r);
        List<Photo> list;
        if (p.length == 1) {
            Album a = find(STORE.albums, p[0], me, "Album");
            list = STORE.inGroup(STORE.photos, a.groupId, Store.newestPhotoFirst());
            list.removeIf(ph -> !ph.albumIds.contains(a.id));
        } else {
            list = STORE.inGroup(STORE.photos, viewGroup(r, me).id, Store.newestPhotoFirst());
        }
        return jsonList(page(list, r.getInt("index", 0)));
    }

    /** Photos already uploaded to S3 under image_temp_key: each image moves to a permanent key. */
    @SuppressWarnings("unchecked")
    static Object addPhotos(Req r, String[] p) {
        User me = me(r);
        Album album = r.getInt("album_id", 0) == 0 ? null : find(STORE.albums, r.get("album_id"), me, "Album");
        Object listed = r.json.get("photos");
        if (!(listed instanceof List)) throw invalid("Photos can't be blank");
        List<Map<String, Object>> specs = (List<Map<String, Object>>) listed;
        for (Map<String, Object> spec : specs) {
            Object key = spec.get("image_temp_key");
            if (key != null && S3.get(STORE.bucket, key.toString()) == null) throw notFound("Uploaded image " + key);
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> spec : specs) {
            Photo ph = created(new Photo(), me);
            Object date = spec.get("date"), key = spec.get("image_temp_key");
            ph.date = date == null ? Instant.now() : time(date.toString());
            ph.caption = spec.get("caption") == null ? "" : spec.get("caption").toString();
            ph.place = spec.get("place") == null ? null : spec.get("place").toString();
            if (key != null) {
                byte[] image = S3.remove(STORE.bucket, key.toString());
                ph.imageUrl = ph.thumbnailUrl = STORE.putImage("photos/" + ph.groupId + "/" + ph.id + ".jpeg", image);
            }
            if (album != null) ph.albumIds.add(album.id);
            STORE.photos.put(ph.id, ph);
            if ("1".equals(String.valueOf(spec.get("is_moment")))) STORE.addMoment(me, ph, "Photo");
            STORE.notifyPartner(me, ph.groupId, "create", "Photo", ph.id, STORE.json(ph));
            Map<String, Object> json = STORE.json(ph);
            json.put("image_temp_key", key); // the app matches the created photos to its uploads by this key
            out.add(json);
        }
        return out;
    }

    static Object updatePhoto(Req r, String[] p) {
        User me = me(r);
        Photo ph = find(STORE.photos, p[0], me, "Photo");
        if (r.get("photo[date]") != null) ph.date = time(r.get("photo[date]"));
        if (r.get("photo[caption]") != null) ph.caption = r.get("photo[caption]");
        if (r.get("photo[place]") != null) ph.place = r.get("photo[place]");
        if (r.get("photo[latitude]") != null) ph.latitude = number(r.get("photo[latitude]"));
        if (r.get("photo[longitude]") != null) ph.longitude = number(r.get("photo[longitude]"));
        ph.updatedAt = Instant.now();
        STORE.notifyPartner(me, ph.groupId, "update", "Photo", ph.id, STORE.json(ph));
        return STORE.json(ph);
    }

    static List<Object> deletePhotos(Req r, List<String> photoIds) {
        User me = me(r);
        List<Object> out = new ArrayList<>();
        for (String id : photoIds) {
            Photo ph = STORE.photos.get(ids(id));
            if (ph == null || !STORE.canSee(me, ph.groupId)) continue;
            out.add(STORE.json(ph));
            STORE.photos.remove(ph.id);
            STORE.forgetItem("Photo", ph.id);
        }
        if (out.isEmpty()) throw notFound("Photo");
        return out;
    }

    static Object albumSet(Req r, String[] p) {
        Group g = viewGroup(r, me(r));
        List<Photo> all = STORE.inGroup(STORE.photos, g.id, Store.newestPhotoFirst());
        return obj("photos_count", all.size(), "latest_photo_url", all.isEmpty() ? null : all.get(0).thumbnailUrl,
                "albums", jsonList(STORE.inGroup(STORE.albums, g.id, Comparator.comparing((Album a) -> -a.id))));
    }

    static Object saveAlbum(Req r, String[] p) {
        User me = me(r);
        Album a = p.length == 0 ? created(new Album(), me) : find(STORE.albums, p[0], me, "Album");
        a.title = required(r, "album[title]", "Title");
        a.updatedAt = Instant.now();
        STORE.albums.put(a.id, a);
        return STORE.json(a);
    }

    static Object deleteAlbum(Req r, String[] p) {
        Album a = find(STORE.albums, p[0], me(r), "Album");
        Map<String, Object> json = STORE.json(a);
        STORE.albums.remove(a.id);
        for (Photo ph : STORE.photos.values()) ph.albumIds.remove(a.id);
        return json;
    }

    /** Adds photos to (or removes them from) an album; answers the photos that changed. */
    static List<Object> albumPhotos(Req r, String albumId, List<String> photoIds, boolean add) {
        User me = me(r);
        Album a = find(STORE.albums, albumId, me, "Album");
        List<Object> changed = new ArrayList<>();
        for (String id : photoIds) {
            Photo ph = STORE.photos.get(ids(id));
            if (ph == null || ph.groupId != a.groupId) continue;
            if (add ? ph.albumIds.add(a.id) : ph.albumIds.remove(a.id)) changed.add(STORE.json(ph));
        }
        a.updatedAt = Instant.now();
        return changed;
    }

    static Object onePhoto(List<Object> changed) {
        if (changed.isEmpty()) throw notFound("Photo");
        return changed.get(0);
    }

    // ================================================================== 1.8 memos, 1.9 events

    static Object listMemos(Req r, String[] p) {
        Group g = viewGroup(r, me(r));
        Comparator<Memo> order = "created_at".equals(r.get("order_by"))
                ? Comparator.comparing((Memo m) -> m.createdAt) : Comparator.comparing((Memo m) -> m.updatedAt);
        return jsonList(page(STORE.inGroup(STORE.memos, g.id, order.reversed().thenComparing(m -> -m.id)), r.getInt("index", 0)));
    }

    static Object saveMemo(Req r, String[] p) {
        User me = me(r);
        boolean isNew = p.length == 0;
        Memo m = isNew ? created(new Memo(), me) : find(STORE.memos, p[0], me, "Memo");
        m.content = required(r, "memo[content]", "Content");
        Instant date = time(r.get("memo[date]"));
        m.date = date != null ? date : m.date != null ? m.date : Instant.now();
        m.updatedAt = Instant.now();
        STORE.memos.put(m.id, m);
        if (isNew && r.getBool("memo[is_moment]", false)) STORE.addMoment(me, m, "Memo");
        STORE.notifyPartner(me, m.groupId, isNew ? "create" : "update", "Memo", m.id, STORE.json(m));
        return STORE.json(m);
    }

    static Object listEvents(Req r, String[] p) {
        Group g = viewGroup(r, me(r));
        return jsonList(page(STORE.inGroup(STORE.events, g.id,
                Comparator.comparing((Event e) -> e.date).reversed().thenComparing(e -> -e.id)), r.getInt("index", 0)));
    }

    static Object saveEvent(Req r, String[] p) {
        User me = me(r);
        boolean isNew = p.length == 0;
        Event e = isNew ? created(new Event(), me) : find(STORE.events, p[0], me, "Event");
        e.name = required(r, "event[name]", "Name");
        if (r.get("event[place]") != null) e.place = r.get("event[place]");
        if (r.get("event[description]") != null) e.description = r.get("event[description]");
        Instant date = time(r.get("event[date]"));
        e.date = date != null ? date : e.date != null ? e.date : Instant.now();
        e.remindHour = r.getBool("event[remind_one_hour_before]", e.remindHour);
        e.remindDay = r.getBool("event[remind_one_day_before]", e.remindDay);
        e.remindWeek = r.getBool("event[remind_one_week_before]", e.remindWeek);
        e.remindMonth = r.getBool("event[remind_one_month_before]", e.remindMonth);
        if (isNew && r.opt("coupon_id") != null) e.couponId = find(STORE.coupons, r.get("coupon_id"), me, "Coupon").id;
        e.updatedAt = Instant.now();
        STORE.events.put(e.id, e);
        if (isNew && r.getBool("event[is_moment]", false)) STORE.addMoment(me, e, "Event");
        STORE.notifyPartner(me, e.groupId, isNew ? "create" : "update", "Event", e.id, STORE.json(e));
        return STORE.json(e);
    }

    /** Deletes a memo, event, countdown or coupon with what hangs off it; answers the deleted item. */
    static <T extends Item> Object deleteItem(Req r, Map<Integer, T> table, String id, String type) {
        T it = find(table, id, me(r), type);
        Map<String, Object> json = toJson(it);
        table.remove(it.id);
        STORE.forgetItem(type, it.id);
        return json;
    }

    // ================================================================== 1.10 lists and list items

    static Object saveList(Req r, String[] p) {
        User me = me(r);
        boolean isNew = p.length == 0;
        LBList l = isNew ? created(new LBList(), me) : find(STORE.lists, p[0], me, "List");
        l.title = required(r, "list[title]", "Title");
        l.updatedAt = Instant.now();
        STORE.lists.put(l.id, l);
        STORE.notifyPartner(me, l.groupId, isNew ? "create" : "update", "List", l.id, STORE.json(l));
        return STORE.json(l);
    }

    static Object deleteList(Req r, String[] p) {
        LBList l = find(STORE.lists, p[0], me(r), "List");
        Map<String, Object> json = STORE.json(l);
        STORE.lists.remove(l.id);
        for (ListItem li : Store.filter(STORE.listItems.values(), li -> li.listId == l.id)) {
            STORE.listItems.remove(li.id);
            STORE.forgetItem("ListItem", li.id);
        }
        STORE.forgetItem("List", l.id);
        return json;
    }

    static Object listItems(Req r, String[] p) {
        LBList l = find(STORE.lists, p[0], me(r), "List");
        List<ListItem> items = Store.filter(STORE.listItems.values(), li -> li.listId == l.id);
        items.sort(Comparator.comparing((ListItem li) -> -li.score).thenComparing(li -> -li.id));
        return jsonList(items);
    }

    static ListItem listItem(String id, User me) {
        ListItem li = STORE.listItems.get(ids(id));
        if (li == null || !STORE.canSee(me, STORE.lists.get(li.listId).groupId)) throw notFound("List item");
        return li;
    }

    static Object saveListItem(Req r, String[] p) {
        User me = me(r);
        LBList l = find(STORE.lists, p[0], me, "List");
        boolean isNew = p.length == 1;
        ListItem li;
        if (isNew) {
            li = created(new ListItem(), me);
            li.listId = l.id;
        } else {
            li = listItem(p[1], me);
            if (li.listId != l.id) throw notFound("List item");
        }
        li.groupId = l.groupId;
        li.text = required(r, "list_item[text]", "Text");
        li.score = r.getInt("list_item[score]", li.score);
        li.completed = r.getBool("list_item[completed]", li.completed);
        li.ideaId = r.getInt("list_item[idea_id]", li.ideaId);
        li.updatedAt = l.updatedAt = Instant.now();
        STORE.listItems.put(li.id, li);
        STORE.notifyPartner(me, l.groupId, isNew ? "create" : "update", "ListItem", li.id, STORE.json(li));
        return STORE.json(li);
    }

    static Object deleteListItem(Req r, String[] p) {
        User me = me(r);
        LBList l = find(STORE.lists, p[0], me, "List");
        ListItem li = listItem(p[1], me);
        if (li.listId != l.id) throw notFound("List item");
        STORE.listItems.remove(li.id);
        STORE.forgetItem("ListItem", li.id);
        return STORE.json(li);
    }

    // ================================================================== 1.11 countdowns, 1.12 coupons

    static Object saveCountdown(Req r, String[] p) {
        User me = me(r);
        boolean isNew = p.length == 0;
        Countdown c = isNew ? created(new Countdown(), me) : find(STORE.countdowns, p[0], me, "Countdown");
        c.title = required(r, "countdown[title]", "Title");
        c.date = day(required(r, "countdown[date]", "Date"));
        c.recurring = r.getBool("countdown[recurring]", c.recurring);
        c.alertDay = r.getBool("countdown[alert_one_day_before]", c.alertDay);
        c.alertWeek = r.getBool("countdown[alert_one_week_before]", c.alertWeek);
        c.alertMonth = r.getBool("countdown[alert_one_month_before]", c.alertMonth);
        c.isDefault = r.getBool("countdown[default]", c.isDefault);
        if (c.isDefault) {
            for (Countdown other : STORE.countdowns.values()) if (other.groupId == c.groupId && other != c) other.isDefault = false;
        }
        c.updatedAt = Instant.now();
        STORE.countdowns.put(c.id, c);
        return STORE.json(c);
    }

    static Object addCoupon(Req r, String[] p) {
        User me = me(r);
        Coupon c = created(new Coupon(), me);
        c.content = required(r, "content", "Content");
        c.message = r.opt("message");
        c.suggestionId = r.opt("suggestion_id");
        Instant date = time(r.get("created_at"));
        c.date = date == null ? c.createdAt : date;
        STORE.coupons.put(c.id, c);
        STORE.notifyPartner(me, c.groupId, "create", "Coupon", c.id, STORE.json(c));
        return STORE.json(c);
    }

    static Object updateCoupon(Req r, String[] p) {
        User me = me(r);
        Coupon c = find(STORE.coupons, p[0], me, "Coupon");
        c.revealed = r.getBool("revealed", c.revealed);
        c.updatedAt = Instant.now();
        STORE.notifyPartner(me, c.groupId, "update", "Coupon", c.id, STORE.json(c));
        return STORE.json(c);
    }

    // ================================================================== 1.13 comments, 1.14 activities

    static Item commentable(String type, String id, User me) {
        if (type == null || !List.of("photo", "memo", "event", "coupon").contains(type)) throw invalid("Commentable type is invalid");
        Item it = STORE.item(type, ids(id));
        if (it == null || !STORE.canSee(me, it.groupId)) throw notFound(capitalized(type));
        return it;
    }

    static Object listComments(Req r, String[] p) {
        User me = me(r);
        String type = r.get("commentable_type");
        Item it = commentable(type, r.get("commentable_id"), me);
        List<Comment> list = Store.filter(STORE.comments.values(), c -> c.type.equals(type) && c.itemId == it.id);
        list.sort(Comparator.comparing((Comment c) -> -c.id));
        return jsonList(page(list, r.getInt("index", 0)));
    }

    static Object addComment(Req r, String[] p) {
        User me = me(r);
        String type = r.get("comment[commentable_type]");
        Item it = commentable(type, r.get("comment[commentable_id]"), me);
        Comment c = created(new Comment(), me);
        c.groupId = it.groupId;
        c.type = type;
        c.itemId = it.id;
        c.content = required(r, "comment[content]", "Content");
        STORE.comments.put(c.id, c);
        STORE.notifyPartner(me, it.groupId, "create", capitalized(type) + "_Comment", it.id, STORE.itemJson(type, it.id));
        return STORE.json(c);
    }

    static Object deleteComment(Req r, String[] p) {
        User me = me(r);
        Comment c = find(STORE.comments, p[0], me, "Comment");
        if (c.userId != me.id) throw fail(403, "You can only delete your own comments");
        STORE.comments.remove(c.id);
        return STORE.json(c);
    }

    static Object listActivities(Req r, String[] p) {
        User me = me(r);
        Group g = viewGroup(r, me);
        List<Store.Activity> list = Store.filter(STORE.activities.values(), a -> a.recipientId == me.id && a.groupId == g.id);
        list.sort(Comparator.comparing((Store.Activity a) -> -a.id));
        return jsonList(page(list, r.getInt("index", 0)));
    }

    /** Answers the bare JSON true the app expects. */
    static Object markActivityRead(Req r, String[] p) {
        User me = me(r);
        Store.Activity a = STORE.activities.get(ids(p[0]));
        if (a == null || a.recipientId != me.id) throw notFound("Activity");
        a.pushed = true;
        return true;
    }

    /** Answers the number of activities marked read (a bare integer). */
    static Object markAllActivitiesRead(Req r, String[] p) {
        User me = me(r);
        int n = 0;
        for (Store.Activity a : STORE.activities.values()) {
            if (a.recipientId == me.id && !a.pushed) {
                a.pushed = true;
                n++;
            }
        }
        return n;
    }

    // ================================================================== 1.15 stickers

    /** All sets by id, or with mode=new the sets released in the last 30 days, newest first. */
    static Object stickerSets(Req r, String[] p) {
        if (r.get("auth_token") != null) me(r);
        List<Map<String, Object>> sets = new ArrayList<>(STORE.stickerSets.values());
        if ("new".equals(r.get("mode"))) {
            String since = Store.iso(Instant.now().minus(Duration.ofDays(30)));
            sets.removeIf(s -> s.get("created_at").toString().compareTo(since) < 0);
            sets.sort(Comparator.comparing((Map<String, Object> s) -> s.get("created_at").toString()).reversed());
        }
        return sets;
    }
}
