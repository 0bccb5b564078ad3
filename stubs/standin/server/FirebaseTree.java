/*
 * Stand-in for Firebase Realtime Database, server side: the JSON tree that the REST handlers write
 * (buildings, properties, panoramas, userProfile, plan), served like Firebase's REST API:
 * GET /firebase/<path>.json[?orderBy="<child>"&equalTo=<json>] gives the value (null when absent);
 * GET /firebase/.version?after=N answers the tree's change counter once it is greater than N, or after
 * 20 s; GET /firebase/.auth?token=T answers {"uid": ...} for a custom token that the server issued.
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class FirebaseTree implements StandInServer.Route {
    private final JsonObject root = new JsonObject();
    private final Map<String, String> customTokens = new ConcurrentHashMap<>();
    private long version;

    /** The value at a "/"-separated path (a deep copy), or null. */
    synchronized JsonElement get(String path) {
        JsonElement node = root;
        for (String key : keys(path)) {
            node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(key) : null;
        }
        return node == null ? null : node.deepCopy();
    }

    /** Sets the value at a path (null removes it, and parents left empty go too) and wakes the long polls. */
    synchronized void set(String path, JsonElement value) {
        String[] keys = keys(path);
        JsonObject[] parents = new JsonObject[keys.length];
        JsonObject node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            parents[i] = node;
            JsonElement child = node.get(keys[i]);
            if (child == null || !child.isJsonObject()) {
                if (value == null) {
                    return;
                }
                child = new JsonObject();
                node.add(keys[i], child);
            }
            node = child.getAsJsonObject();
        }
        parents[keys.length - 1] = node;
        if (value == null || value.isJsonNull()) {
            node.remove(keys[keys.length - 1]);
            for (int i = keys.length - 1; i > 0 && parents[i].size() == 0; i--) {
                parents[i - 1].remove(keys[i - 1]);
            }
        } else {
            node.add(keys[keys.length - 1], value.deepCopy());
        }
        version++;
        notifyAll();
    }

    String issueToken(String uid) {
        String token = UUID.randomUUID().toString();
        customTokens.put(token, uid);
        return token;
    }

    private static String[] keys(String path) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
    }

    @Override
    public void handle(StandInServer.Call call) throws Exception {
        String path = call.path.substring("/firebase/".length());
        if (path.equals(".version")) {
            long after = Long.parseLong(call.query.getOrDefault("after", "-1"));
            call.json(200, awaitChange(after, 20000));
        } else if (path.equals(".auth")) {
            String uid = customTokens.get(String.valueOf(call.query.get("token")));
            if (uid == null) {
                throw new StandInServer.Fail(401, 401, "invalid custom token");
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("uid", uid);
            call.json(200, answer);
        } else if (path.endsWith(".json")) {
            path = path.substring(0, path.length() - ".json".length());
            JsonElement value = get(path);
            String orderBy = call.query.get("orderBy");
            String equalTo = call.query.get("equalTo");
            if (orderBy != null && value != null && value.isJsonObject()) {
                value = filter(value.getAsJsonObject(), JsonParser.parseString(orderBy).getAsString(),
                        equalTo == null ? null : JsonParser.parseString(equalTo));
            }
            call.json(200, value == null ? JsonNull.INSTANCE : value);
        } else {
            throw new StandInServer.Fail(404, 404, "not found");
        }
    }

    private synchronized long awaitChange(long after, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; version <= after && left > 0; left = end - System.currentTimeMillis()) {
            wait(left);
        }
        return version;
    }

    /** The children whose child named orderBy equals equalTo (all children when equalTo is absent). */
    private static JsonObject filter(JsonObject children, String orderBy, JsonElement equalTo) {
        JsonObject result = new JsonObject();
        for (Map.Entry<String, JsonElement> e : children.entrySet()) {
            JsonElement v = e.getValue();
            JsonElement child = v.isJsonObject() ? v.getAsJsonObject().get(orderBy) : null;
            if (equalTo == null || equalTo.equals(child)) {
                result.add(e.getKey(), v);
            }
        }
        return result;
    }
}
