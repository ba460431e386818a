// Stand-in for the message board's backend, which cannot be had here: a small in-memory
// HTTP/JSON server, seeded from seed.json (class path root) and bound to 127.0.0.1.
// Every answer is computed from the request and the current data; nothing is canned.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class BoardServer {
    private static final int PAGE_SIZE = 10;
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Map<String, Integer> PERIODS =
            Map.of("7d", 7, "14d", 14, "30d", 30, "2m", 60, "3m", 90, "6m", 180, "1y", 365);

    // ---- data model (field names follow seed.json) ----
    static final class User { String _id, username, avatarThumb; boolean guest, obvoMexVip; int coins, level; }
    static final class Card { String id, topic, title; int unlockType; String productId; Integer coins, level; boolean restrictedByAgeOrGender; }
    static final class Topic { String slug, title, titleColor, threadImageUrl; boolean premium; Card card; }
    static final class Comment { String thread, author, body; }
    static final class Post {
        String id, slug, topic, author, title, body, threadType = "discussion";
        List<String> options;
        boolean pinned;
        int ageDays, views, likes, comments, shares;
        Integer activityDays; // absent in the seed = last activity when created
        transient long seq;   // creation order, breaks ties
        int activity() { return activityDays == null ? ageDays : activityDays; }
    }
    static final class Seed {
        String signedIn; JsonObject client, theme;
        List<User> users; List<Topic> topics; List<Post> threads; List<Comment> comments;
        Map<String, List<String>> bookmarks;
    }
    static final class ApiError extends RuntimeException {
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }
    private record Reply(int status, JsonElement body) {}

    private final HttpServer http;
    private final ExecutorService pool;
    private final JsonObject client, theme;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Topic> topics = new LinkedHashMap<>();
    private final List<Post> threads = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final Map<String, Set<String>> bookmarks = new HashMap<>(); // username -> thread slugs
    private final Map<String, Set<String>> unlocks = new HashMap<>();   // username -> topic slugs
    private String signedIn;
    private long nextSeq;
    private int nextId;

    private BoardServer(Seed seed, int port) throws IOException {
        client = seed.client;
        theme = seed.theme;
        seed.users.forEach(u -> users.put(u.username, u));
        seed.topics.forEach(t -> {
            topics.put(t.slug, t);
            if (t.card != null) t.card.topic = t.slug; // the topic a card unlocks
        });
        for (Post t : seed.threads) {
            t.seq = nextSeq++;
            nextId = Math.max(nextId, Integer.parseInt(t.id.replaceAll("\\D", "")));
            threads.add(t);
        }
        if (seed.comments != null) comments.addAll(seed.comments);
        if (seed.bookmarks != null) seed.bookmarks.forEach((u, s) -> bookmarks.put(u, new LinkedHashSet<>(s)));
        signedIn = seed.signedIn;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread th = new Thread(r, "board-server");
            th.setDaemon(true);
            return th;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    // ---- Java API ----
    public static BoardServer start(int port) throws IOException {
        Seed seed;
        try (InputStream in = BoardServer.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IOException("seed.json is not on the class path");
            seed = GSON.fromJson(new InputStreamReader(in, UTF_8), Seed.class);
        }
        BoardServer server = new BoardServer(seed, port);
        server.http.start();
        return server;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** Who the server treats as signed in; null = nobody. */
    public synchronized void signIn(String username) {
        if (username != null && !users.containsKey(username)) throw new IllegalArgumentException("No user " + username);
        signedIn = username;
    }

    public synchronized int shareCount(String threadSlug) { return post(threadSlug).shares; }
    public synchronized boolean bookmarked(String username, String threadSlug) { return hasBookmark(username, threadSlug); }
    public synchronized boolean exists(String threadSlug) { return find(threadSlug) != null; }
    public synchronized int coins(String username) { return user(username).coins; }
    public synchronized boolean unlocked(String username, String topicSlug) { return unlocks.getOrDefault(username, Set.of()).contains(topicSlug); }

    public static void main(String[] args) throws Exception {
        BoardServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("BoardServer listening on http://127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----
    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            List<String> parts = new ArrayList<>(List.of(ex.getRequestMethod()));
            for (String s : ex.getRequestURI().getRawPath().split("/"))
                if (!s.isEmpty()) parts.add(URLDecoder.decode(s, UTF_8));
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] raw = ex.getRequestBody().readAllBytes();
            synchronized (this) { reply = route(parts, query, raw); }
        } catch (ApiError e) {
            reply = new Reply(e.status, message(e.getMessage()));
        } catch (JsonParseException | IllegalStateException e) {
            reply = new Reply(400, message("Malformed JSON body"));
        } catch (RuntimeException e) {
            reply = new Reply(500, message(String.valueOf(e)));
        }
        byte[] out = GSON.toJson(reply.body()).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
        return q;
    }

    /** Matches "METHOD api/x/*" against the request; returns the wildcard values, or null. */
    private static List<String> match(String pattern, List<String> parts) {
        String[] p = pattern.split("[ /]");
        if (p.length != parts.size()) return null;
        List<String> args = new ArrayList<>();
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals("*")) args.add(parts.get(i));
            else if (!p[i].equals(parts.get(i))) return null;
        }
        return args;
    }

    private Reply route(List<String> r, Map<String, String> q, byte[] raw) {
        List<String> a;
        if ((a = match("GET api/session", r)) != null) return ok(session());
        if ((a = match("GET api/topics/*/threads", r)) != null) return ok(topicThreads(a.get(0), q));
        if ((a = match("POST api/topics/*/threads", r)) != null) return new Reply(201, create(a.get(0), body(raw)));
        if ((a = match("POST api/topics/*/unlock", r)) != null) return ok(unlock(a.get(0)));
        if ((a = match("POST api/topics/*/threads/*/bookmark", r)) != null) return ok(bookmark(a.get(0), a.get(1), body(raw)));
        if ((a = match("DELETE api/topics/*/threads/*", r)) != null) return ok(delete(a.get(0), a.get(1)));
        if ((a = match("GET api/users/*/threads", r)) != null) return ok(userThreads(a.get(0), q));
        if ((a = match("GET api/users", r)) != null) return ok(searchUsers(q.getOrDefault("search", "")));
        if ((a = match("GET api/bookmarks", r)) != null) return ok(myBookmarks(q));
        if ((a = match("GET api/threads/*", r)) != null) return ok(threadDetail(a.get(0)));
        if ((a = match("POST api/threads/*/share", r)) != null) return ok(share(a.get(0)));
        throw new ApiError(404, "Not found");
    }

    private static Reply ok(JsonElement body) { return new Reply(200, body); }

    private static JsonObject body(byte[] raw) {
        String s = new String(raw, UTF_8).trim();
        return s.isEmpty() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
    }

    private static JsonObject message(String text) { return json("message", text); }

    /** json("a", 1, "b", x) builds {"a":1,"b":x}; values go through Gson (null stays null). */
    private static JsonObject json(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            o.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        return o;
    }

    private static String blankToNull(String s) { return s == null || s.isBlank() ? null : s.trim(); }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // ---- lookups ----
    private Post find(String slug) {
        return threads.stream().filter(t -> t.slug.equals(slug)).findFirst().orElse(null);
    }
    private Post post(String slug) {
        Post t = find(slug);
        if (t == null) throw new ApiError(404, "Thread not found");
        return t;
    }
    private Post postIn(String topic, String slug) {
        Post t = find(slug);
        if (t == null || !t.topic.equals(topic)) throw new ApiError(404, "Thread not found");
        return t;
    }
    private Topic topic(String slug) {
        Topic t = topics.get(slug);
        if (t == null) throw new ApiError(404, "Topic not found");
        return t;
    }
    private User user(String name) {
        User u = users.get(name);
        if (u == null) throw new ApiError(404, "User not found");
        return u;
    }
    private User me() {
        if (signedIn == null) throw new ApiError(401, "Sign in first");
        return users.get(signedIn);
    }
    private boolean hasBookmark(String username, String slug) {
        return username != null && bookmarks.getOrDefault(username, Set.of()).contains(slug);
    }
    private boolean unlockedByMe(Topic t) {
        return t.premium && signedIn != null && unlocks.getOrDefault(signedIn, Set.of()).contains(t.slug);
    }
    private int commentCount(Post t) {
        return t.comments + (int) comments.stream().filter(c -> c.thread.equals(t.slug)).count();
    }

    // ---- JSON views ----
    private static String date(int daysAgo) { return LocalDate.now().minusDays(daysAgo).toString(); }

    private JsonObject userRef(String username) {
        User u = users.get(username);
        return json("id", u == null ? null : u._id, "username", username, "avatarThumb", u == null ? null : u.avatarThumb);
    }

    private JsonObject topicJson(Topic t) {
        return json("slug", t.slug, "title", t.title, "titleColor", t.titleColor, "threadImageUrl", t.threadImageUrl,
                "topicSettings", json("premium", t.premium, "unlocked", unlockedByMe(t), "card", t.card));
    }

    /** search = the active search text (sets searchedOn), or null. */
    private JsonObject threadJson(Post t, String search) {
        String url = "http://127.0.0.1:" + port() + "/t/" + t.slug;
        JsonObject o = json("id", t.id, "title", t.title, "slug", t.slug, "pinned", t.pinned,
                "user", userRef(t.author), "createdAt", date(t.ageDays),
                "viewsCount", String.valueOf(t.views), "commentsCount", String.valueOf(commentCount(t)),
                "likesCount", String.valueOf(t.likes), "sharesCount", String.valueOf(t.shares),
                "topic", topicJson(topics.get(t.topic)), "content", json("mdTitle", t.title, "body", t.body),
                "staticReaction", null, "canComment", true, "bookmarked", hasBookmark(signedIn, t.slug), "liked", false,
                "construct_url", url, "threadUrl", url, "shareUrl", url, "threadType", t.threadType);
        if ("poll".equals(t.threadType)) o.add("options", GSON.toJsonTree(t.options));
        o.addProperty("searchedOn", search == null ? null : contains(t.title, search) ? "title" : "content");
        return o;
    }

    private static boolean contains(String text, String part) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    private JsonObject listing(List<Post> pinned, List<Post> others, String search, Map<String, String> q) {
        int page;
        try { page = Integer.parseInt(Objects.requireNonNullElse(blankToNull(q.get("page")), "1")); }
        catch (NumberFormatException e) { throw new ApiError(400, "Bad page"); }
        if (page < 1) throw new ApiError(400, "Bad page");
        JsonArray pinnedJson = new JsonArray(), othersJson = new JsonArray();
        if (page == 1) pinned.forEach(t -> pinnedJson.add(threadJson(t, search)));
        others.stream().skip((long) (page - 1) * PAGE_SIZE).limit(PAGE_SIZE)
                .forEach(t -> othersJson.add(threadJson(t, search)));
        return json("pinnedThreads", pinnedJson, "otherThreads", othersJson,
                "totalPages", Math.max(1, (others.size() + PAGE_SIZE - 1) / PAGE_SIZE),
                "totalCount", pinned.size() + others.size());
    }

    /** Sort order; "desc" puts the most recent / largest / last-in-alphabet first. Ties follow creation order. */
    private Comparator<Post> sorting(String sortBy, String order) {
        Comparator<Post> key = switch (sortBy == null ? "last_activity_at" : sortBy) {
            case "last_activity_at" -> Comparator.comparingInt(t -> -t.activity());
            case "created_at" -> Comparator.comparingInt(t -> -t.ageDays);
            case "title" -> Comparator.comparing(t -> t.title, String.CASE_INSENSITIVE_ORDER);
            case "comments_count" -> Comparator.comparingInt(this::commentCount);
            case "views_count" -> Comparator.comparingInt(t -> t.views);
            case "reactions_score" -> Comparator.comparingInt(t -> t.likes);
            default -> throw new ApiError(400, "Unknown sort_by: " + sortBy);
        };
        key = key.thenComparingLong(t -> t.seq);
        if (order == null || order.equals("desc")) return key.reversed();
        if (order.equals("asc")) return key;
        throw new ApiError(400, "Unknown order: " + order);
    }

    // ---- endpoints ----
    private JsonObject session() {
        JsonArray list = new JsonArray();
        topics.values().forEach(t -> list.add(topicJson(t)));
        return json("user", signedIn == null ? null : users.get(signedIn), "client", client, "theme", theme, "topics", list);
    }

    private JsonObject topicThreads(String slug, Map<String, String> q) {
        topic(slug);
        String search = blankToNull(q.get("search")), author = blankToNull(q.get("author"));
        String period = blankToNull(q.get("period")), type = blankToNull(q.get("type"));
        int days = period == null || period.equals("any") ? Integer.MAX_VALUE : PERIODS.getOrDefault(period, -1);
        if (days < 0) throw new ApiError(400, "Unknown period: " + period);
        if (type != null && !List.of("all", "discussion", "poll").contains(type)) throw new ApiError(400, "Unknown type: " + type);
        boolean onlyBookmarked = "true".equalsIgnoreCase(blankToNull(q.get("bookmark")));
        Comparator<Post> order = sorting(blankToNull(q.get("sort_by")), blankToNull(q.get("order")));
        List<Post> found = threads.stream()
                .filter(t -> t.topic.equals(slug))
                .filter(t -> author == null || t.author.equals(author))
                .filter(t -> t.ageDays <= days)
                .filter(t -> type == null || type.equals("all") || t.threadType.equals(type))
                .filter(t -> !onlyBookmarked || hasBookmark(signedIn, t.slug))
                .filter(t -> search == null || contains(t.title, search) || contains(t.body, search))
                .sorted(order).toList();
        if (search != null) return listing(List.of(), found, search, q);
        return listing(found.stream().filter(t -> t.pinned).toList(),
                found.stream().filter(t -> !t.pinned).toList(), null, q);
    }

    private JsonObject userThreads(String username, Map<String, String> q) {
        user(username);
        return listing(List.of(), threads.stream().filter(t -> t.author.equals(username))
                .sorted(sorting("created_at", "desc")).toList(), null, q);
    }

    private JsonObject myBookmarks(Map<String, String> q) {
        String me = me().username;
        return listing(List.of(), threads.stream().filter(t -> hasBookmark(me, t.slug))
                .sorted(sorting(null, null)).toList(), null, q);
    }

    private JsonObject searchUsers(String search) {
        JsonArray list = new JsonArray();
        users.keySet().stream().filter(n -> contains(n, search.trim())).forEach(n -> list.add(userRef(n)));
        return json("users", list);
    }

    private JsonObject threadDetail(String slug) {
        Post t = post(slug);
        t.views++;
        JsonArray list = new JsonArray();
        for (Comment c : comments) {
            if (!c.thread.equals(slug)) continue;
            list.add(json("user", userRef(c.author), "body", c.body, "createdAt", date(t.activity())));
        }
        return json("thread", threadJson(t, null), "comments", list);
    }

    private JsonObject share(String slug) {
        Post t = post(slug);
        return json("sharesCount", ++t.shares);
    }

    private JsonObject bookmark(String topic, String slug, JsonObject body) {
        Post t = postIn(topic, slug);
        String me = me().username;
        String flag = str(body, "bookmark");
        if (flag == null) throw new ApiError(400, "bookmark is required");
        Set<String> mine = bookmarks.computeIfAbsent(me, k -> new LinkedHashSet<>());
        if (flag.equalsIgnoreCase("true")) mine.add(t.slug); else mine.remove(t.slug);
        return json("bookmarked", mine.contains(t.slug));
    }

    private JsonObject delete(String topic, String slug) {
        Post t = postIn(topic, slug);
        if (!t.author.equals(me().username)) throw new ApiError(403, "You can only delete your own threads");
        threads.remove(t);
        comments.removeIf(c -> c.thread.equals(slug));
        bookmarks.values().forEach(s -> s.remove(slug));
        return json("msg", "Thread deleted");
    }

    private JsonObject create(String topicSlug, JsonObject body) {
        Topic topic = topic(topicSlug);
        User me = me();
        if (topic.premium && !unlockedByMe(topic)) throw new ApiError(403, "Unlock this topic to post in it");
        String title = blankToNull(str(body, "title"));
        if (title == null) throw new ApiError(400, "Title is required");
        String type = Objects.requireNonNullElse(blankToNull(str(body, "threadType")), "discussion");
        if (!type.equals("discussion") && !type.equals("poll")) throw new ApiError(400, "Unknown threadType: " + type);
        List<String> options = new ArrayList<>();
        if (body.has("options") && body.get("options").isJsonArray())
            body.getAsJsonArray("options").forEach(e -> { if (!e.isJsonNull() && !e.getAsString().isBlank()) options.add(e.getAsString().trim()); });
        if (type.equals("poll") && options.size() < 2) throw new ApiError(400, "A poll needs at least 2 options");
        Post t = new Post();
        t.id = "t" + ++nextId;
        t.slug = uniqueSlug(title);
        t.topic = topic.slug;
        t.author = me.username;
        t.title = title;
        t.body = Objects.requireNonNullElse(str(body, "body"), "");
        t.threadType = type;
        t.options = type.equals("poll") ? options : null;
        t.activityDays = 0;
        t.seq = nextSeq++;
        threads.add(t);
        return json("thread", threadJson(t, null));
    }

    private String uniqueSlug(String title) {
        String base = title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        if (base.isEmpty()) base = "thread";
        String slug = base;
        for (int n = 2; find(slug) != null; n++) slug = base + "-" + n;
        return slug;
    }

    private JsonObject unlock(String topicSlug) {
        Topic topic = topic(topicSlug);
        User me = me();
        if (!topic.premium || topic.card == null) throw new ApiError(400, "This topic is free");
        Card card = topic.card;
        if (card.unlockType != 1 && card.unlockType != 3) throw new ApiError(400, "This topic is unlocked by purchase");
        Set<String> mine = unlocks.computeIfAbsent(me.username, k -> new HashSet<>());
        if (!mine.contains(topic.slug)) {
            if (card.unlockType == 1) {
                int price = card.coins == null ? 0 : card.coins;
                if (me.coins < price) {
                    String coinsName = client.has("coins_name") ? client.get("coins_name").getAsString() : "coins";
                    throw new ApiError(403, "You need " + price + " " + coinsName + "; you have " + me.coins);
                }
                me.coins -= price;
            } else {
                int level = card.level == null ? 0 : card.level;
                if (me.level < level) throw new ApiError(403, "You need level " + level + " to unlock this topic");
            }
            mine.add(topic.slug);
        }
        return json("message", "Unlocked", "coins", me.coins);
    }
}
