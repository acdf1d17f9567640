// Stand-in for the backend's database: the in-memory accounts, groups, invitations and shared
// items the Backend stand-in serves, plus the JSON shapes the app parses.
package stubs.server;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class Store {

    /** Every timestamp is ISO-8601 UTC with milliseconds. */
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /** feed/partner's partner_last_online_at is the one exception. */
    static final DateTimeFormatter ONLINE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z").withZone(ZoneOffset.UTC);
    static final Duration ONLINE_WINDOW = Duration.ofMinutes(2);
    private static final SecureRandom RANDOM = new SecureRandom();

    // ------------------------------------------------------------------ records

    public static class Item {
        public int id, groupId, userId;
        public Instant createdAt = Instant.now(), updatedAt = createdAt;
    }

    public static class User {
        public int id;
        public String email, password, name, language, timeZone, country, relationshipStatus;
        public String status, mood, publicImageUrl, publicCoverUrl, publicKey, statusPhotoUrl, partnerPhotoUrl;
        public boolean isMale, remindMoment, wantsDating;
        public LocalDate birthdate;
        public Instant createdAt = Instant.now(), updatedAt = createdAt, lastSeenAt, resetRequestedAt;
        public int groupId;
        public final List<Integer> archived = new ArrayList<>();     // archived group ids, newest first
        public final Map<String, String> devices = new LinkedHashMap<>(); // GCM token -> api version
        public String battery, latitude, longitude, statusTimezone;  // last POST /v2/my/user/status
        public Instant statusUpdatedAt;
    }

    public static class Group {
        public int id;
        public String secretKey, coverUrl;
        public final List<Integer> members = new ArrayList<>();
        public LocalDate anniversary;
        public Instant createdAt = Instant.now(), updatedAt = createdAt, initializedAt, deactivatedAt;
        public Integer deactivatedBy;
    }

    public static class Invitation {
        public int id, fromUserId;
        public Integer toUserId;
        public String toEmail, toNickname, message, secretKey;
        public boolean toIsMale;
        public Instant createdAt = Instant.now(), updatedAt = createdAt, acceptedAt, declinedAt, expiredAt;

        boolean pending() { return acceptedAt == null && declinedAt == null && expiredAt == null; }
    }

    public static class Memo extends Item { public String content; public Instant date; }

    public static class Photo extends Item {
        public String imageUrl, thumbnailUrl, caption, place;
        public Double latitude, longitude;
        public Instant date;
        public final Set<Integer> albumIds = new LinkedHashSet<>();
    }

    public static class Album extends Item { public String title; }

    public static class Event extends Item {
        public String name, place, description;
        public Instant date;
        public boolean remindHour, remindDay, remindWeek, remindMonth;
        public Integer couponId;
    }

    public static class LBList extends Item { public String title; }

    public static class ListItem extends Item {
        public int listId, score, ideaId;
        public String text;
        public boolean completed;
    }

    public static class Countdown extends Item {
        public String title;
        public LocalDate date;
        public boolean recurring, alertDay, alertWeek, alertMonth, isDefault;
    }

    public static class Coupon extends Item {
        public String content, message, suggestionId;
        public Instant date;
        public boolean revealed;
    }

    public static class Comment extends Item { public String type, content; public int itemId; }

    public static class Moment extends Item { public String itemType; public int itemId; }

    public static class Activity extends Item {
        public int recipientId, itemId;
        public String action, itemType;
        public boolean pushed;
        public Map<String, Object> data;
    }

    // ------------------------------------------------------------------ tables

    private int seq;
    String s3Base = "http://127.0.0.1:18081", bucket = "calvofen";
    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, User> tokens = new HashMap<>();
    public final Map<String, User> oauthAccounts = new HashMap<>();  // "<provider>:<access_token>"
    public final Map<Integer, Group> groups = new LinkedHashMap<>();
    public final Map<Integer, Invitation> invitations = new LinkedHashMap<>();
    public final Map<Integer, Memo> memos = new LinkedHashMap<>();
    public final Map<Integer, Photo> photos = new LinkedHashMap<>();
    public final Map<Integer, Album> albums = new LinkedHashMap<>();
    public final Map<Integer, Event> events = new LinkedHashMap<>();
    public final Map<Integer, LBList> lists = new LinkedHashMap<>();
    public final Map<Integer, ListItem> listItems = new LinkedHashMap<>();
    public final Map<Integer, Countdown> countdowns = new LinkedHashMap<>();
    public final Map<Integer, Coupon> coupons = new LinkedHashMap<>();
    public final Map<Integer, Comment> comments = new LinkedHashMap<>();
    public final Map<Integer, Moment> moments = new LinkedHashMap<>();
    public final Map<Integer, Activity> activities = new LinkedHashMap<>();
    public final Map<Integer, Map<String, Object>> stickerSets = new LinkedHashMap<>();
    public final Map<Integer, List<Map<String, Object>>> stickers = new LinkedHashMap<>();
    public final List<Map<String, Object>> recommendedApps = new ArrayList<>();

    /** Tables that hold group content (moved on merge, dropped with their group). */
    private List<Map<Integer, ? extends Item>> groupTables() {
        return List.of(memos, photos, albums, events, lists, countdowns, coupons, comments, moments, activities);
    }

    synchronized void configure(String s3Base, String bucket) {
        this.s3Base = s3Base;
        this.bucket = bucket;
    }

    public synchronized void reset() {
        seq = 0;
        for (Map<?, ?> m : List.of(users, tokens, oauthAccounts, groups, invitations, memos, photos, albums, events, lists,
                listItems, countdowns, coupons, comments, moments, activities, stickerSets, stickers)) {
            m.clear();
        }
        recommendedApps.clear();
        seed();
    }

    int nextId() { return ++seq; }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String iso(Instant t) { return t == null ? null : ISO.format(t); }

    static String iso(LocalDate d) { return d == null ? null : ISO.format(d.atStartOfDay(ZoneOffset.UTC)); }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    String url(String key) { return s3Base + "/" + bucket + "/" + key; }

    /** Stores image bytes in the S3 stand-in and returns the URL the app loads them from. */
    String putImage(String key, byte[] data) {
        S3.put(bucket, key, data, "image/jpeg");
        return url(key);
    }

    // ------------------------------------------------------------------ accounts and groups

    User newUser(String email, String password, String name, boolean isMale, String language) {
        User u = new User();
        u.id = nextId();
        u.email = email;
        u.password = password;
        u.name = name;
        u.isMale = isMale;
        u.language = language;
        u.remindMoment = true;
        u.publicKey = randomHex(6);
        users.put(u.id, u);
        newGroup(u);
        return u;
    }

    String issueToken(User u) {
        String t = randomHex(16);
        tokens.put(t, u);
        return t;
    }

    User userByEmail(String email) {
        if (email == null) return null;
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    Group newGroup(User u) {
        Group g = new Group();
        g.id = nextId();
        g.secretKey = randomHex(8);
        g.members.add(u.id);
        groups.put(g.id, g);
        u.groupId = g.id;
        return g;
    }

    Group groupOf(User u) { return groups.get(u.groupId); }

    /** The other member of a group, or null. */
    User partnerIn(Group g, User u) {
        for (int id : g.members) if (id != u.id) return users.get(id);
        return null;
    }

    boolean canSee(User u, int groupId) { return u.groupId == groupId || u.archived.contains(groupId); }

    boolean hasContent(Group g) {
        for (Map<Integer, ? extends Item> t : groupTables()) {
            for (Item it : t.values()) if (it.groupId == g.id) return true;
        }
        return false;
    }

    boolean isBlank(Group g) {
        return g.members.size() == 1 && g.initializedAt == null && g.anniversary == null && g.coverUrl == null && !hasContent(g);
    }

    /** The user's pending invitation sent to someone, newest first. */
    Invitation pendingSentBy(User u) {
        Invitation last = null;
        for (Invitation i : invitations.values()) if (i.fromUserId == u.id && i.pending()) last = i;
        return last;
    }

    List<Invitation> pendingReceivedBy(User u) {
        List<Invitation> out = new ArrayList<>();
        for (Invitation i : invitations.values()) {
            boolean toMe = i.toUserId != null ? i.toUserId == u.id : u.email.equalsIgnoreCase(i.toEmail);
            if (toMe && i.pending() && i.fromUserId != u.id) out.add(0, i);
        }
        return out;
    }

    void expirePendingSentBy(User u) {
        for (Invitation i : invitations.values()) {
            if (i.fromUserId == u.id && i.pending()) i.expiredAt = i.updatedAt = Instant.now();
        }
    }

    /**
     * The user leaves the current group: a blank group is dropped, any other is kept in the
     * user's archive, and a couple's group is deactivated (if still active); a group of one stays
     * undeactivated, so the app offers to recover it. The caller gives the user a new current group.
     */
    void detach(User u) {
        Group g = groupOf(u);
        if (isBlank(g)) {
            dropGroup(g);
        } else {
            if (g.deactivatedAt == null && g.members.size() > 1) {
                g.deactivatedAt = g.updatedAt = Instant.now();
                g.deactivatedBy = u.id;
            }
            u.archived.add(0, g.id);
        }
    }

    /** Leaves the current group (see detach) and starts over in a fresh one. */
    void leaveCurrentGroup(User u) {
        detach(u);
        newGroup(u);
    }

    /** Deletes a group with all its content once no user holds it as current or archived. */
    void dropGroupIfUnused(Group g) {
        for (User u : users.values()) if (u.groupId == g.id || u.archived.contains(g.id)) return;
        dropGroup(g);
    }

    private void dropGroup(Group g) {
        for (Map<Integer, ? extends Item> t : groupTables()) t.values().removeIf(it -> it.groupId == g.id);
        listItems.values().removeIf(li -> !lists.containsKey(li.listId));
        groups.remove(g.id);
    }

    /** Moves all content of one group into another (invitation accepted with "merge"). */
    void moveContent(Group from, Group to) {
        for (Map<Integer, ? extends Item> t : groupTables()) {
            for (Item it : t.values()) if (it.groupId == from.id) it.groupId = to.id;
        }
    }

    // ------------------------------------------------------------------ group content helpers

    <T extends Item> List<T> inGroup(Map<Integer, T> table, int groupId, Comparator<T> order) {
        List<T> out = new ArrayList<>();
        for (T it : table.values()) if (it.groupId == groupId) out.add(it);
        out.sort(order);
        return out;
    }

    int count(Map<Integer, ? extends Item> table, int groupId) {
        int n = 0;
        for (Item it : table.values()) if (it.groupId == groupId) n++;
        return n;
    }

    Moment momentFor(String itemType, int itemId) {
        for (Moment m : moments.values()) if (m.itemType.equals(itemType) && m.itemId == itemId) return m;
        return null;
    }

    Moment addMoment(User u, Item item, String itemType) {
        Moment m = new Moment();
        m.id = nextId();
        m.groupId = item.groupId;
        m.userId = u.id;
        m.itemType = itemType;
        m.itemId = item.id;
        moments.put(m.id, m);
        return m;
    }

    int commentsCount(String type, int itemId) {
        int n = 0;
        for (Comment c : comments.values()) if (c.type.equals(type) && c.itemId == itemId) n++;
        return n;
    }

    /** Removes what hangs off a deleted item: its moment, comments and activities. */
    void forgetItem(String itemType, int itemId) {
        Moment m = momentFor(itemType, itemId);
        if (m != null) forgetMoment(m);
        comments.values().removeIf(c -> c.type.equalsIgnoreCase(itemType) && c.itemId == itemId);
        activities.values().removeIf(a -> a.itemId == itemId
                && (a.itemType.equals(itemType) || a.itemType.equals(itemType + "_Comment")));
    }

    void forgetMoment(Moment m) {
        moments.remove(m.id);
        activities.values().removeIf(a -> a.itemType.equals("Moment") && a.itemId == m.id);
    }

    /** Puts an entry in the activities feed of every other member of the group. */
    void notifyPartner(User actor, int groupId, String action, String itemType, int itemId, Map<String, Object> data) {
        Group g = groups.get(groupId);
        if (g == null) return;
        for (int memberId : g.members) {
            if (memberId == actor.id) continue;
            Activity a = new Activity();
            a.id = nextId();
            a.groupId = groupId;
            a.userId = actor.id;
            a.recipientId = memberId;
            a.action = action;
            a.itemType = itemType;
            a.itemId = itemId;
            a.data = data;
            activities.put(a.id, a);
        }
    }

    static <T> List<T> filter(Iterable<T> all, Predicate<T> p) {
        List<T> out = new ArrayList<>();
        for (T t : all) if (p.test(t)) out.add(t);
        return out;
    }

    // ------------------------------------------------------------------ JSON shapes

    static String timeAgo(Instant t) {
        long s = Math.max(0, Duration.between(t, Instant.now()).getSeconds());
        if (s < 60) return "just now";
        if (s < 3600) return plural(s / 60, "minute");
        if (s < 86400) return plural(s / 3600, "hour");
        return plural(s / 86400, "day");
    }

    private static String plural(long n, String unit) { return n + " " + unit + (n == 1 ? "" : "s") + " ago"; }

    boolean online(User u) {
        return u.lastSeenAt != null && u.lastSeenAt.isAfter(Instant.now().minus(ONLINE_WINDOW));
    }

    /** LBUser. The own account also carries its token, group and the photo chosen for the partner. */
    Map<String, Object> json(User u, String token) {
        Group g = groupOf(u);
        User partner = g == null ? null : partnerIn(g, u);
        Invitation waiting = partner == null ? pendingSentBy(u) : null;
        Map<String, Object> m = obj(
                "id", u.id, "email", u.email, "name", u.name, "time_zone", u.timeZone,
                "partner_nickname", partner != null ? partner.name : waiting != null ? waiting.toNickname : null,
                "partner_email", partner != null ? partner.email : waiting != null ? waiting.toEmail : null,
                "created_at", iso(u.createdAt), "updated_at", iso(u.updatedAt), "birthdate", iso(u.birthdate),
                "relationship_status", u.relationshipStatus, "country", u.country,
                "status_photo", u.statusPhotoUrl == null ? null : obj("thumbnail_url", u.statusPhotoUrl),
                "online", online(u), "is_male", u.isMale, "remind_moment", u.remindMoment, "language", u.language,
                "status", u.status, "mood", u.mood, "public_image_url", u.publicImageUrl,
                "public_cover_url", u.publicCoverUrl, "public_key", u.publicKey, "user_profile", null);
        if (token != null) {
            m.put("authentication_token", token);
            m.put("partner_photo", u.partnerPhotoUrl == null ? null : obj("thumbnail_url", u.partnerPhotoUrl));
            m.put("group", json(g));
        }
        return m;
    }

    /** LBGroup, with its members. */
    Map<String, Object> json(Group g) {
        List<Object> members = new ArrayList<>();
        for (int id : g.members) members.add(json(users.get(id), null));
        return obj("id", g.id, "secret_key", g.secretKey, "anniversary", iso(g.anniversary),
                "created_at", iso(g.createdAt), "updated_at", iso(g.updatedAt), "initialized_at", iso(g.initializedAt),
                "deactivated_at", iso(g.deactivatedAt), "deactivated_by", g.deactivatedBy, "image_url", g.coverUrl,
                "events_count", count(events, g.id), "memos_count", count(memos, g.id),
                "photos_count", count(photos, g.id), "countdowns_count", count(countdowns, g.id), "users", members);
    }

    Map<String, Object> json(Invitation i) {
        User from = users.get(i.fromUserId);
        User to = i.toUserId == null ? null : users.get(i.toUserId);
        return obj("id", i.id, "from_user_id", i.fromUserId, "to_user_id", i.toUserId, "message", i.message,
                "to_email", i.toEmail, "to_nickname", i.toNickname, "to_is_male", i.toIsMale,
                "to_public_image_url", to == null ? null : to.publicImageUrl,
                "to_public_cover_url", to == null ? null : to.publicCoverUrl,
                "from_user_name", from.name, "from_user_email", from.email, "from_user_is_male", from.isMale,
                "from_user_image_url", from.statusPhotoUrl, "from_user_public_image_url", from.publicImageUrl,
                "from_user_public_cover_url", from.publicCoverUrl,
                "created_at", iso(i.createdAt), "updated_at", iso(i.updatedAt), "accepted_at", iso(i.acceptedAt),
                "declined_at", iso(i.declinedAt), "expired_at", iso(i.expiredAt));
    }

    /** PartnerStatus: the last status a user posted (all keys present, null when never sent). */
    Map<String, Object> statusJson(User u) {
        return obj("battery", u.battery, "latitude", u.latitude, "longitude", u.longitude,
                "timezone", u.statusTimezone, "updated_at", iso(u.statusUpdatedAt));
    }

    private Integer momentId(String type, int itemId) {
        Moment m = momentFor(type, itemId);
        return m == null ? null : m.id;
    }

    Map<String, Object> json(Memo m) {
        return obj("id", m.id, "user_id", m.userId, "content", m.content, "date", iso(m.date),
                "moment_id", momentId("Memo", m.id), "comments_count", commentsCount("memo", m.id),
                "created_at", iso(m.createdAt), "updated_at", iso(m.updatedAt));
    }

    Map<String, Object> json(Photo p) {
        return obj("id", p.id, "user_id", String.valueOf(p.userId), "image_url", p.imageUrl,
                "thumbnail_url", p.thumbnailUrl, "date", iso(p.date), "caption", p.caption, "place", p.place,
                "latitude", p.latitude, "longitude", p.longitude, "moment_id", momentId("Photo", p.id),
                "comments_count", commentsCount("photo", p.id), "created_at", iso(p.createdAt),
                "updated_at", iso(p.updatedAt));
    }

    Map<String, Object> json(Album a) {
        List<Photo> in = inGroup(photos, a.groupId, newestPhotoFirst());
        in.removeIf(p -> !p.albumIds.contains(a.id));
        return obj("id", a.id, "title", a.title, "user_id", a.userId, "group_id", a.groupId,
                "created_at", iso(a.createdAt), "updated_at", iso(a.updatedAt), "photos_count", in.size(),
                "latest_photo_url", in.isEmpty() ? null : in.get(0).thumbnailUrl);
    }

    static Comparator<Photo> newestPhotoFirst() {
        return Comparator.comparing((Photo p) -> p.date).reversed().thenComparing(p -> -p.id);
    }

    Map<String, Object> json(Event e) {
        return obj("id", e.id, "user_id", String.valueOf(e.userId), "group_id", String.valueOf(e.groupId),
                "name", e.name, "place", e.place == null ? "" : e.place,
                "description", e.description == null ? "" : e.description, "date", iso(e.date),
                "remind_one_hour_before", e.remindHour, "remind_one_day_before", e.remindDay,
                "remind_one_week_before", e.remindWeek, "remind_one_month_before", e.remindMonth,
                "moment_id", momentId("Event", e.id), "comments_count", commentsCount("event", e.id),
                "created_at", iso(e.createdAt), "updated_at", iso(e.updatedAt));
    }

    Map<String, Object> json(LBList l) {
        int n = 0;
        for (ListItem li : listItems.values()) if (li.listId == l.id) n++;
        return obj("id", l.id, "title", l.title, "list_items_count", n, "user_id", l.userId, "group_id", l.groupId,
                "created_at", iso(l.createdAt), "updated_at", iso(l.updatedAt));
    }

    Map<String, Object> json(ListItem li) {
        return obj("id", li.id, "list_id", li.listId, "user_id", li.userId, "text", li.text, "score", li.score,
                "completed", li.completed, "idea_id", li.ideaId, "created_at", iso(li.createdAt),
                "updated_at", iso(li.updatedAt));
    }

    /** LBCountDown; its date is a plain day, read by the app with new DateTime(String). */
    Map<String, Object> json(Countdown c) {
        return obj("id", c.id, "title", c.title, "date", c.date.toString(), "recurring", c.recurring,
                "alert_one_day_before", c.alertDay, "alert_one_week_before", c.alertWeek,
                "alert_one_month_before", c.alertMonth, "default", c.isDefault, "user_id", c.userId,
                "group_id", c.groupId, "created_at", iso(c.createdAt), "updated_at", iso(c.updatedAt));
    }

    /** Coupon (scratch card); note the camelCase updatedAt the app reads. */
    Map<String, Object> json(Coupon c) {
        return obj("id", c.id, "user_id", c.userId, "content", c.content, "message", c.message,
                "message_base64", c.message == null ? null
                        : Base64.getEncoder().encodeToString(c.message.getBytes(java.nio.charset.StandardCharsets.UTF_8)),
                "date", iso(c.date), "revealed", c.revealed, "comments_count", commentsCount("coupon", c.id),
                "created_at", iso(c.createdAt), "updatedAt", iso(c.updatedAt));
    }

    Map<String, Object> json(Comment c) {
        return obj("id", c.id, "user_id", c.userId, "content", c.content, "commentable_type", c.type,
                "commentable_id", c.itemId, "created_at", iso(c.createdAt));
    }

    /** The JSON of whatever item a moment, comment or activity points at. */
    Map<String, Object> itemJson(String type, int id) {
        switch (type.toLowerCase()) {
            case "memo": return memos.containsKey(id) ? json(memos.get(id)) : null;
            case "photo": return photos.containsKey(id) ? json(photos.get(id)) : null;
            case "event": return events.containsKey(id) ? json(events.get(id)) : null;
            case "coupon": return coupons.containsKey(id) ? json(coupons.get(id)) : null;
            default: return null;
        }
    }

    Item item(String type, int id) {
        switch (type.toLowerCase()) {
            case "memo": return memos.get(id);
            case "photo": return photos.get(id);
            case "event": return events.get(id);
            case "coupon": return coupons.get(id);
            default: return null;
        }
    }

    /** LBMoment (POST /v2/my/moments). */
    Map<String, Object> json(Moment m) {
        Instant date = itemDate(m);
        return obj("id", m.id, "item_type", m.itemType, "item_id", m.itemId, "date", iso(date),
                "data", itemJson(m.itemType, m.itemId));
    }

    Instant itemDate(Moment m) {
        Item it = item(m.itemType, m.itemId);
        if (it instanceof Memo) return ((Memo) it).date;
        if (it instanceof Photo) return ((Photo) it).date;
        if (it instanceof Event) return ((Event) it).date;
        return m.createdAt;
    }

    /** LBNotification row. */
    Map<String, Object> json(Activity a) {
        return obj("id", a.id, "action", a.action, "item_type", a.itemType, "item_id", a.itemId, "pushed", a.pushed,
                "time_ago", timeAgo(a.createdAt), "created_at", iso(a.createdAt), "user_id", String.valueOf(a.userId),
                "data", a.data);
    }

    // ------------------------------------------------------------------ seed data

    /**
     * Seeded data: sticker sets, their stickers and the recommended apps are catalogue data the
     * app can only read, never create, so the stand-in starts with a small catalogue. Their
     * images are stored in the S3 stand-in.
     */
    private void seed() {
        String[][] sets = {
                // id, name, author, price, product id, days since release, color
                {"1", "Boy Basics", "Calvo Studio", "Free", "", "400", "4a90d9"},
                {"2", "Girl Basics", "Calvo Studio", "Free", "", "400", "e05a8a"},
                {"3", "Everyday Faces", "Calvo Studio", "Free", "", "20", "f5a623"},
                {"4", "Love Letters", "Paper Hearts", "$0.99", "sticker_set_love_letters", "5", "d0021b"},
        };
        for (String[] s : sets) {
            int id = Integer.parseInt(s[0]);
            String dir = "stickers/" + id + "/";
            boolean free = s[4].isEmpty();
            stickerSets.put(id, obj("id", id, "name", s[1], "author", s[2],
                    "description", s[1] + " by " + s[2], "price", s[3], "product_id", free ? null : s[4],
                    "free", free, "purchase", false,
                    "preview_image_url", seedImage(dir + "preview.png", s[6], 240),
                    "icon_selected_url", seedImage(dir + "icon_on.png", s[6], 48),
                    "icon_non_selected_url", seedImage(dir + "icon_off.png", "9b9b9b", 48),
                    "created_at", iso(Instant.now().minus(Duration.ofDays(Long.parseLong(s[5]))))));
            List<Map<String, Object>> list = new ArrayList<>();
            for (int n = 1; n <= 4; n++) {
                list.add(obj("id", id * 100 + n, "sticker_set_id", id,
                        "image_url", seedImage(dir + n + ".png", shade(s[6], n), 120)));
            }
            stickers.put(id, list);
        }
        String[][] apps = {
                // id, name, code name, company, priority, published, color
                {"1", "Mini Me", "minime", "Calvo Labs", "1", "true", "7ed321"},
                {"2", "Daily Notes", "dailynotes", "Calvo Labs", "2", "true", "50e3c2"},
                {"3", "Retired Game", "oldgame", "Calvo Labs", "3", "false", "9013fe"},
        };
        for (String[] a : apps) {
            String dir = "apps/" + a[2] + "/";
            Map<String, Object> app = obj("id", Integer.parseInt(a[0]), "name", a[1], "code_name", a[2],
                    "company_name", a[3], "description", a[1] + " from " + a[3] + ".",
                    "google_play_url", "market://details?id=com.calvofen." + a[2],
                    "priority", Integer.parseInt(a[4]), "published", Boolean.parseBoolean(a[5]),
                    "icon_image_url", seedImage(dir + "icon.png", a[6], 96));
            for (int n = 1; n <= 4; n++) {
                app.put("android_preview_image_" + n + "_url", seedImage(dir + "preview" + n + ".png", shade(a[6], n), 200));
            }
            recommendedApps.add(app);
        }
    }

    private static String shade(String hex, int n) {
        int rgb = Integer.parseInt(hex, 16);
        int r = Math.min(255, ((rgb >> 16) & 0xff) + 20 * n), g = Math.min(255, ((rgb >> 8) & 0xff) + 20 * n);
        return String.format("%02x%02x%02x", r, g, rgb & 0xff);
    }

    private String seedImage(String key, String hex, int size) {
        S3.put(bucket, key, S3.png(Integer.parseInt(hex, 16), size), "image/png");
        return url(key);
    }

    static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
