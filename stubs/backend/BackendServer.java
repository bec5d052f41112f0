/*
 * Stand-in for the game's back-end server, which this project cannot have: a small working
 * server (JDK HttpServer, loopback only) for CDK redemption, in-game email, the rank list and
 * cloud saves.
 */
package backend;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {
    private final HttpServer server;
    private final byte[] rankKey;
    private final Map<String, String> cdks = new HashMap<>();
    private final Set<String> usedCdks = new HashSet<>();
    private final Map<String, JsonArray> emails = new HashMap<>();
    // "gameId/rankId" -> uid -> player {uid, score, data}, in the order of first report
    private final Map<String, Map<String, JsonObject>> ranks = new HashMap<>();
    // "gameId/userId" -> the save as uploaded, and its version
    private final Map<String, byte[]> saves = new HashMap<>();
    private final Map<String, Integer> saveVersions = new HashMap<>();
    private int nextToken = 1000;

    /** port 0 picks a free one; rankKey is the AES key the rank writes are encrypted with. */
    public BackendServer(int port, String rankKey) throws IOException {
        this.rankKey = rankKey.getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public BackendServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** A one-time code the server will redeem for the reward. */
    public synchronized void addCdk(String code, String reward) {
        cdks.put(code, reward);
    }

    /** Stores a save as another device would have uploaded it (data already encoded). */
    public synchronized void putSave(String gameId, String userId, int version, byte[] data) {
        saves.put(gameId + "/" + userId, data);
        saveVersions.put(gameId + "/" + userId, version);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        JsonValue reply;
        try {
            String saveKey = query.get("gameId") + "/" + query.get("userId");
            if (path.endsWith("/getuserdatav8")) {
                send(exchange, getSave(saveKey), "application/octet-stream");
                return;
            } else if (path.endsWith("/saveuserdatav8")) {
                putSave(query.get("gameId"), query.get("userId"), Integer.parseInt(query.get("version")), body);
                reply = new JsonObject().add("code", 1);
            } else if (path.endsWith("/usecdkv8")) {
                reply = useCdk(query);
            } else if (path.endsWith("/sendEmailToUser")) {
                reply = sendEmail(Json.parse(new String(body, StandardCharsets.UTF_8)).asObject());
            } else if (path.endsWith("/getUserEmail")) {
                JsonArray list = emails.getOrDefault(query.get("gameId") + "/" + query.get("userId"), new JsonArray());
                reply = new JsonObject().add("code", 0).add("data", list);
            } else if (path.startsWith("/rank/")) {
                Map<String, String> form = type.startsWith("application/x-www-form-urlencoded")
                        ? parseForm(new String(body, StandardCharsets.UTF_8)) : new HashMap<>();
                reply = rank(path.substring("/rank/".length()), form, body);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (Exception e) {
            reply = new JsonObject().add("code", -1).add("msg", String.valueOf(e));
        }
        send(exchange, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json;charset=utf-8");
    }

    private static void send(HttpExchange exchange, byte[] out, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** code 1 (a save) or 2 (none), version and upload token as little-endian ints, the save. */
    private byte[] getSave(String key) {
        byte[] save = saves.getOrDefault(key, new byte[0]);
        ByteBuffer out = ByteBuffer.allocate(9 + save.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) (saves.containsKey(key) ? 1 : 2)).putInt(saveVersions.getOrDefault(key, 0)).putInt(nextToken++);
        return out.put(save).array();
    }

    private JsonObject useCdk(Map<String, String> query) {
        String code = query.getOrDefault("cdkStr", "");
        if (!cdks.containsKey(code)) {
            return new JsonObject().add("code", 0).add("msg", "cdk not found");
        }
        if (!usedCdks.add(code)) {
            return new JsonObject().add("code", 2).add("msg", "cdk already used");
        }
        return new JsonObject().add("code", 1).add("msg", "ok").add("cdkStr", code)
                .add("userId", query.getOrDefault("userId", "")).add("reward", cdks.get(code));
    }

    private JsonObject sendEmail(JsonObject post) {
        JsonArray userIds = post.get("userIds").asArray();
        if (userIds.isEmpty()) {
            return new JsonObject().add("code", -1).add("msg", "userIds is empty");
        }
        JsonObject email = new JsonObject().add("title", post.get("title")).add("content", post.get("content"))
                .add("attachment", post.get("attachment")).add("expiration", post.get("expiration"))
                .add("sendTime", System.currentTimeMillis());
        for (JsonValue uid : userIds) {
            emails.computeIfAbsent(post.get("gameId") + "/" + text(uid), k -> new JsonArray()).add(email);
        }
        return new JsonObject().add("code", 0).add("msg", "ok");
    }

    private JsonValue rank(String action, Map<String, String> form, byte[] body) throws Exception {
        if (action.equals("getRankInfo")) {
            String rankId = form.get("rankId");
            return ok(new JsonObject().add("rankId", rankId).add("userNum", players(form.get("gameId"), rankId).size()));
        }
        if (form.containsKey("data")) { // the queries
            JsonObject info = Json.parse(form.get("data")).asObject().get("info").asObject();
            if (action.equals("getUserNumInRank")) {
                JsonObject counts = new JsonObject();
                for (JsonValue id : info.get("rankIdArray").asArray()) {
                    counts.add(text(id), String.valueOf(players(form.get("gameId"), text(id)).size()));
                }
                return ok(counts);
            }
            List<JsonObject> ranked = ranked(form.get("gameId"), text(info.get("rankId")));
            JsonObject found = new JsonObject();
            if (action.equals("getPlayersInfoByUids")) {
                for (JsonValue uid : info.get("uidArray").asArray()) {
                    for (JsonObject player : ranked) {
                        if (player.get("uid").asString().equals(text(uid))) {
                            found.add(text(uid), player.toString());
                        }
                    }
                }
            } else if (action.equals("getPlayersInfoByRankIds")) {
                JsonArray range = info.get("rankArray").asArray();
                int from = Integer.parseInt(text(range.get(0)));
                int to = range.size() > 1 ? Integer.parseInt(text(range.get(1))) : from;
                for (int rank = Math.max(from, 1); rank <= Math.min(to, ranked.size()); rank++) {
                    JsonObject player = ranked.get(rank - 1);
                    found.add(player.get("uid").asString(), player.toString());
                }
            } else {
                throw new IllegalArgumentException("unknown action " + action);
            }
            return ok(found);
        }
        // the writes: {gameId, rankId, data: AES and Base64 of {uidArray, scoreArray, dataArray}}
        JsonObject post = Json.parse(new String(body, StandardCharsets.UTF_8)).asObject();
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rankKey, "AES"));
        JsonObject data = Json.parse(new String(cipher.doFinal(Base64.getDecoder().decode(
                post.get("data").asString())), StandardCharsets.UTF_8)).asObject();
        Map<String, JsonObject> players = players(text(post.get("gameId")), text(post.get("rankId")));
        JsonArray uids = data.get("uidArray").asArray();
        for (int i = 0; i < uids.size(); i++) {
            JsonObject player = players.computeIfAbsent(text(uids.get(i)),
                    uid -> new JsonObject().add("uid", uid).add("score", 0L).add("data", "{}"));
            if (data.get("scoreArray") != null) {
                player.set("score", Long.parseLong(text(data.get("scoreArray").asArray().get(i))));
            }
            if (data.get("dataArray") != null) {
                player.set("data", text(data.get("dataArray").asArray().get(i)));
            }
        }
        return ok(new JsonObject());
    }

    private Map<String, JsonObject> players(String gameId, String rankId) {
        return ranks.computeIfAbsent(gameId + "/" + rankId, k -> new LinkedHashMap<>());
    }

    /** The players by score, highest first, each with its 1-based "rank". */
    private List<JsonObject> ranked(String gameId, String rankId) {
        List<JsonObject> list = new ArrayList<>(players(gameId, rankId).values());
        list.sort((a, b) -> Long.compare(b.get("score").asLong(), a.get("score").asLong()));
        for (int i = 0; i < list.size(); i++) {
            list.get(i).set("rank", i + 1);
        }
        return list;
    }

    private static JsonObject ok(JsonObject msg) {
        return new JsonObject().add("code", 1).add("msg", msg);
    }

    private static String text(JsonValue value) {
        return value.isString() ? value.asString() : value.toString();
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
