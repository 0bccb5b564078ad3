/*
 * Stand-in for the app's own back end (Globals.BASE_URL = <server>/vrcam-test-api/), its file storage
 * (GCS signed upload at /gcs/, public files at /cdn/), and its web portal (/portal/: the plan page, a
 * billing stand-in that answers unpaid, the e-mail verification and password reset links, and /portal/mail,
 * the outbox where the mails it would send are kept). Users, sessions and plans live here; tours
 * (buildings), groups (properties) and panoramas live in the Firebase tree, which every change is written to.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import standin.server.StandInServer.Call;
import standin.server.StandInServer.Fail;

final class RestApi {
    /** A new account's trial: 14 days by the server's clock. */
    private static final long TRIAL = 14 * 24L * 3600 * 1000;
    private static final String NEW_ACCOUNT_PLAN = "basic";

    private final FirebaseTree tree;
    private final File storage;
    private final String base;
    private final byte[] signingKey = new byte[32];
    private final SecureRandom random = new SecureRandom();
    private final JsonObject plans;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Verification and password-reset link tokens: token -> user id. */
    private final Map<String, String> links = new ConcurrentHashMap<>();
    private final Map<String, List<String>> outbox = new ConcurrentHashMap<>();

    static final class User {
        String id, email, name, country, phone = "", company = "", profileUrl = "", occupationCustom = "";
        /** thirdPartyId: "<provider>:<account id>" of an account signed up with Facebook or Google. */
        String userType = "adminv2", registerType = "email", thirdPartyId, plan, hqId, hqTitle, hqColor;
        byte[] salt, hash;
        long expiredAt;
        int occupationCode;
        boolean verified;
    }

    RestApi(FirebaseTree tree, File storage, String base) throws Exception {
        this.tree = tree;
        this.storage = storage;
        this.base = base;
        random.nextBytes(signingKey);
        File planFile = new File("stubs/standin/server/plans.json");
        if (!planFile.isFile() && RestApi.class.getProtectionDomain().getCodeSource() != null) {
            // started from elsewhere: the catalogue beside the sources of target/classes
            File classes = new File(RestApi.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            planFile = new File(classes, "../../stubs/standin/server/plans.json");
        }
        plans = JsonParser.parseString(Files.readString(planFile.toPath())).getAsJsonObject();
        for (Map.Entry<String, JsonElement> plan : plans.entrySet()) {
            plan.getValue().getAsJsonObject().addProperty("objectId", plan.getKey());
            tree.set("plan/" + plan.getKey(), plan.getValue());
        }
        // Seeded users: "email:password[:headquarter title[:main colour]]", separated by commas or lines,
        // inline or in the file that the setting names. They count as verified.
        String seed = StandInServer.setting("vrcamera.server.users", "");
        if (new File(seed).isFile()) {
            seed = Files.readString(new File(seed).toPath());
        }
        for (String line : seed.split("[,\\n]")) {
            String[] f = line.trim().split(":");
            if (f.length >= 2 && byEmail(f[0]) == null) {
                User u = newUser(f[0], f[0], "TW");
                setPassword(u, f[1]);
                u.verified = true;
                if (f.length >= 3) {
                    u.hqId = newId();
                    u.hqTitle = f[2];
                    u.hqColor = f.length >= 4 ? f[3] : "#1E88E5";
                }
                publish(u);
            }
        }
    }

    // ---------------------------------------------------------------- REST API

    void api(Call c) throws Exception {
        String p = c.path.substring("/vrcam-test-api/".length()).replaceAll("/+$", "");
        String[] seg = p.split("/");
        synchronized (this) {
            if (p.equals("api/v1/system")) {
                system(c);
            } else if (p.startsWith("api/v1/users/login")) {
                login(c, seg.length > 4 ? seg[4] : "");
            } else if (p.equals("api/v2/users/signup")) {
                signup(c);
            } else if (p.equals("api/v2/users/checkExist")) {
                checkExist(c);
            } else if (p.equals("api/v1/users/password/forget")) {
                forget(c);
            } else if (p.equals("api/v2/users/signup/email/resend")) {
                resend(c);
            } else if (p.equals("api/v2/users/checkToken")) {
                auth(c);
                c.json(200, JsonParser.parseString("{\"valid\":true}"));
            } else if (p.matches("api/v[12]/users/profile")) {
                profile(c, auth(c));
            } else if (p.equals("api/v2/credential/firebaseToken")) {
                User u = auth(c);
                if (!u.id.equals(c.query.get("userId"))) {
                    throw new Fail(403, 1003, "the token belongs to another user");
                }
                JsonObject answer = new JsonObject();
                // The firebaseToken here is a random UUID that only this server's /firebase/.auth
                // resolves, not a signed JWT as Firebase custom tokens are.
                answer.addProperty("firebaseToken", tree.issueToken(u.id));
                c.json(200, answer);
            } else if (p.equals("api/v2/credential/gcsSignUrl")) {
                signUrl(c, auth(c));
            } else if (p.startsWith("api/v2/buildings")) {
                buildings(c, auth(c), seg.length > 3 ? seg[3] : null);
            } else if (p.startsWith("api/v2/properties")) {
                properties(c, auth(c), seg.length > 3 ? seg[3] : null);
            } else if (p.equals("api/v2/panoramas/copy") && c.method.equals("POST")) {
                copyPanorama(c, auth(c));
            } else if (p.equals("api/v2/panoramas")) {
                panoramas(c, auth(c));
            } else {
                throw new Fail(404, 404, "no such API: " + p);
            }
        }
    }

    /** The version check: "Maintenance", "Force Updated" (below vrcamera.server.minVersion), "Remind Updated" (below vrcamera.server.latestVersion) or "OK". */
    private void system(Call c) throws Exception {
        String version = String.valueOf(c.param("version"));
        String latest = StandInServer.setting("vrcamera.server.latestVersion", "0");
        String status = Boolean.parseBoolean(StandInServer.setting("vrcamera.server.maintenance", "false")) ? "Maintenance"
                : older(version, StandInServer.setting("vrcamera.server.minVersion", "0")) ? "Force Updated"
                : older(version, latest) ? "Remind Updated" : "OK";
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("version", latest);
        c.json(200, answer);
    }

    static boolean older(String version, String than) {
        String[] a = version.split("\\D+"), b = than.split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    private void login(Call c, String sessionToken) throws Exception {
        User u;
        if (!sessionToken.isEmpty()) {
            u = users.get(sessions.getOrDefault(sessionToken, ""));
            if (u == null) {
                throw new Fail(401, 1003, "Invalid session token");
            }
        } else {
            u = byEmail(c.param("email"));
            if (u == null) {
                throw new Fail(404, 1012, "User does not exist");
            } else if (u.hash == null) {
                throw new Fail(400, u.registerType.equals("google") ? 1034 : 1035, "Account signed up with " + u.registerType);
            } else if (!passwordMatches(u, c.param("password"))) {
                throw new Fail(401, 1005, "Invalid email or password");
            } else if (!u.verified) {
                throw new Fail(403, 20036, "Email address not verified yet");
            }
            sessionToken = newSession(u);
        }
        c.json(200, loginAnswer(u, sessionToken));
    }

    private void signup(Call c) throws Exception {
        String token = c.param("token"), tokenType = c.param("tokenType");
        if (token != null && tokenType != null) {
            String email = thirdPartyEmail(token);
            if (byThirdParty(tokenType, token) != null || (email != null && byEmail(email) != null)) {
                throw new Fail(400, 1024, "Account already used");
            }
            User u = newUser(email, c.param("name"), c.param("country"));
            u.registerType = tokenType.toLowerCase();
            u.thirdPartyId = thirdPartyId(tokenType, token);
            u.verified = true;
            publish(u);
            c.json(200, loginAnswer(u, newSession(u)));
            return;
        }
        String email = c.param("email"), password = c.param("password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Fail(400, 11125, "Invalid email address");
        } else if (password == null || password.length() < 6) {
            throw new Fail(400, 1001, "The password must have at least 6 characters");
        }
        User existing = byEmail(email);
        if (existing != null) {
            throw existing.verified ? new Fail(400, 1024, "Account already used") : new Fail(400, 1007, "Account not verified yet");
        }
        User u = newUser(email, c.param("name") != null ? c.param("name") : email, c.param("country"));
        setPassword(u, password);
        publish(u);
        mailLink(u, "Verify your e-mail address", "verify");
        c.json(200, profileJson(u));
    }

    private void checkExist(Call c) throws Exception {
        String token = String.valueOf(c.header("mineTro-Token"));
        User u = byThirdParty(String.valueOf(c.header("mineTro-Token-Type")), token);
        u = u != null ? u : byEmail(thirdPartyEmail(token));
        JsonObject answer = new JsonObject();
        answer.addProperty("userExist", u != null);
        if (u != null) {
            answer.addProperty("registerType", u.registerType);
            answer.addProperty("userType", u.userType);
        }
        c.json(200, answer);
    }

    private void forget(Call c) throws Exception {
        User u = byEmail(c.param("email"));
        if (u == null || u.hash == null) {
            throw new Fail(404, 8008, "No account signs in with this e-mail address and a password");
        }
        mailLink(u, "Reset your password", "reset");
        c.json(200, new JsonObject());
    }

    private void resend(Call c) throws Exception {
        User u = byEmail(c.param("email"));
        if (u == null) {
            throw new Fail(404, 1012, "User does not exist");
        }
        if (!u.verified) {
            mailLink(u, "Verify your e-mail address", "verify");
        }
        c.json(200, new JsonObject());
    }

    private void profile(Call c, User u) throws Exception {
        if (c.method.equals("POST") || c.method.equals("PUT")) {
            u.name = valueOr(c.param("name"), u.name);
            u.phone = valueOr(c.param("phone"), u.phone);
            u.company = valueOr(c.param("companyDisplayName"), u.company);
            u.profileUrl = valueOr(c.param("profileUrl"), u.profileUrl);
            u.occupationCustom = valueOr(c.param("occupationCustom"), u.occupationCustom);
            if (c.param("occupationCode") != null) {
                u.occupationCode = Integer.parseInt(c.param("occupationCode"));
            }
            publish(u);
        }
        c.json(200, profileJson(u));
    }

    /** The signed-in user from the headers mineTro-Token and mineTro-Token-Type (and mineTro-User-Id when sent), else 1003. */
    private User auth(Call c) {
        String token = c.header("mineTro-Token"), type = c.header("mineTro-Token-Type");
        User u = null;
        if (token != null && (type == null || type.equalsIgnoreCase("minetro"))) {
            u = users.get(sessions.getOrDefault(token, ""));
        } else if (token != null) {
            u = byThirdParty(type, token);
        }
        String userId = c.header("mineTro-User-Id");
        if (u == null || (userId != null && !userId.isEmpty() && !userId.equals(u.id))) {
            throw new Fail(401, 1003, "Invalid session token");
        }
        return u;
    }

    // ---------------------------------------------------------------- tours, groups, panoramas

    private void buildings(Call c, User u, String id) throws Exception {
        if (c.method.equals("GET") && id != null) {
            JsonObject building = null;
            if ("productNumber".equals(c.query.get("type"))) {
                for (Map.Entry<String, JsonElement> e : children("buildings").entrySet()) {
                    JsonElement number = e.getValue().getAsJsonObject().getAsJsonObject("data").get("productNumber");
                    building = number != null && number.getAsString().equals(id) ? e.getValue().getAsJsonObject() : building;
                }
            } else {
                building = owned(u, "buildings/" + id);
            }
            if (building == null) {
                throw new Fail(404, 404, "no such tour");
            }
            JsonObject answer = building.getAsJsonObject("data").deepCopy();
            if ("markers".equals(c.query.get("fields"))) {
                JsonArray markers = new JsonArray();
                for (String pano : keys(building, "Panoramas")) {
                    JsonElement panorama = tree.get("panoramas/" + pano);
                    for (String marker : panorama == null ? new HashSet<String>() : keys(panorama.getAsJsonObject(), "Markers")) {
                        JsonObject m = new JsonObject();
                        m.addProperty("objectId", marker);
                        m.addProperty("panoramaId", pano);
                        markers.add(m);
                    }
                }
                answer.add("markers", markers);
            }
            c.json(200, answer);
        } else if (c.method.equals("POST") && id == null) {
            writable(u);
            String hq = c.query.get("minetroHeadquarterTitle");
            if (hq != null && !hq.equalsIgnoreCase(u.hqTitle)) {
                throw new Fail(403, 403, "not an account of " + hq);
            }
            JsonObject plan = plans.getAsJsonObject(u.plan);
            int limit = plan.getAsJsonObject("customSetting").get("liveToursNumber").getAsInt();
            boolean annual = "contract_year".equals(plan.get("category").getAsString());
            int count = 0;
            for (JsonElement b : children("buildings").asMap().values()) {
                JsonObject building = b.getAsJsonObject();
                count += u.id.equals(building.get("Owner").getAsString())
                        && !(annual && building.getAsJsonObject("data").get("unavailable").getAsBoolean()) ? 1 : 0;
            }
            if (limit > 0 && count >= limit) {
                throw new Fail(403, 2023, "The plan's tour limit (" + limit + ") is reached");
            }
            String newId = newId();
            long now = System.currentTimeMillis();
            JsonObject data = new JsonObject();
            data.addProperty("objectId", newId);
            data.addProperty("name", valueOr(c.param("name"), ""));
            data.addProperty("description", valueOr(c.param("description"), ""));
            data.addProperty("thumbnail", "");
            data.addProperty("logo", "");
            data.addProperty("floorplan", "");
            data.addProperty("createdAt", now);
            data.addProperty("updatedAt", now);
            data.addProperty("unavailable", Boolean.parseBoolean(c.param("unavailable")));
            if (c.param("productNumber") != null) {
                data.addProperty("productNumber", c.param("productNumber"));
            }
            JsonObject building = new JsonObject();
            building.addProperty("Owner", u.id);
            building.addProperty("AdminId", u.id);
            building.add("Panoramas", new JsonObject());
            building.add("Properties", new JsonObject());
            building.add("data", data);
            tree.set("buildings/" + newId, building);
            c.json(200, data);
        } else if (c.method.equals("PUT")) {
            writable(u);
            JsonObject body = c.json().getAsJsonObject();
            JsonArray answer = new JsonArray();
            for (Map.Entry<String, JsonElement> e : id != null ? Map.of(id, (JsonElement) body).entrySet() : body.entrySet()) {
                JsonObject data = owned(u, "buildings/" + e.getKey()).getAsJsonObject("data");
                copyGiven(e.getValue().getAsJsonObject(), data, "name", "description", "logo", "floorplan", "thumbnail", "unavailable");
                data.addProperty("updatedAt", System.currentTimeMillis());
                tree.set("buildings/" + e.getKey() + "/data", data);
                answer.add(data);
            }
            c.json(200, id != null ? answer.get(0) : answer);
        } else if (c.method.equals("DELETE") && id == null) {
            List<String> ids = idList(c, "buildings");
            for (String b : ids) {
                owned(u, "buildings/" + b);
            }
            for (String b : ids) {
                JsonObject building = tree.get("buildings/" + b).getAsJsonObject();
                for (String pano : keys(building, "Panoramas")) {
                    tree.set("panoramas/" + pano, null);
                }
                for (String group : keys(building, "Properties")) {
                    JsonElement property = tree.get("properties/" + group);
                    if (property != null) {
                        saveGroup(group, property.getAsJsonObject(), List.of(), List.of(b), null);
                    }
                }
                tree.set("buildings/" + b, null);
            }
            c.json(200, new JsonObject());
        } else {
            throw new Fail(405, 405, "method not allowed");
        }
    }

    private void properties(Call c, User u, String id) throws Exception {
        writable(u);
        if (c.method.equals("POST") && id == null) {
            JsonObject change = c.param("buildings") != null ? JsonParser.parseString(c.param("buildings")).getAsJsonObject() : new JsonObject();
            String newId = newId();
            JsonObject data = new JsonObject();
            data.addProperty("objectId", newId);
            data.addProperty("name", valueOr(c.param("name"), ""));
            data.addProperty("description", valueOr(c.param("description"), ""));
            data.addProperty("createdAt", System.currentTimeMillis());
            JsonObject group = new JsonObject();
            group.addProperty("Owner", u.id);
            group.addProperty("AdminId", u.id);
            group.add("Buildings", new JsonObject());
            group.add("data", data);
            saveGroup(newId, group, ownedIds(u, change.get("add")), List.of(), c.param("buildingIndex"));
            c.json(200, data);
        } else if (c.method.equals("PUT") && id != null) {
            JsonObject group = owned(u, "properties/" + id);
            JsonObject body = c.json().getAsJsonObject();
            copyGiven(body, group.getAsJsonObject("data"), "name", "description");
            JsonObject change = body.has("buildings") ? body.getAsJsonObject("buildings") : new JsonObject();
            saveGroup(id, group, ownedIds(u, change.get("add")), ownedIds(u, change.get("remove")),
                    body.has("buildingIndex") ? body.get("buildingIndex").getAsString() : null);
            c.json(200, group.getAsJsonObject("data"));
        } else if (c.method.equals("DELETE") && id == null) {
            List<String> ids = idList(c, "properties");
            for (String g : ids) {
                owned(u, "properties/" + g);
            }
            for (String g : ids) {
                for (String b : keys(tree.get("properties/" + g).getAsJsonObject(), "Buildings")) {
                    tree.set("buildings/" + b + "/Properties/" + g, null);
                }
                tree.set("properties/" + g, null);
            }
            c.json(200, new JsonObject());
        } else {
            throw new Fail(405, 405, "method not allowed");
        }
    }

    /**
     * Adds and removes a group's tours on both sides (properties/g/Buildings, buildings/b/Properties) and
     * keeps data.buildingIndex, the JSON string {"buildingId": position}: the given order when sent, else
     * the old positions with new tours appended.
     */
    private void saveGroup(String id, JsonObject group, List<String> add, List<String> remove, String buildingIndex) {
        JsonObject members = group.getAsJsonObject("Buildings");
        if (members == null) {
            members = new JsonObject();
            group.add("Buildings", members);
        }
        for (String b : add) {
            members.addProperty(b, "");
            tree.set("buildings/" + b + "/Properties/" + id, new com.google.gson.JsonPrimitive(""));
        }
        for (String b : remove) {
            members.remove(b);
            tree.set("buildings/" + b + "/Properties/" + id, null);
        }
        JsonElement old = group.getAsJsonObject("data").get("buildingIndex");
        JsonObject index = buildingIndex != null ? JsonParser.parseString(buildingIndex).getAsJsonObject()
                : old != null ? JsonParser.parseString(old.getAsString()).getAsJsonObject() : new JsonObject();
        List<String> order = new ArrayList<>(index.keySet());
        order.sort((a, b) -> Integer.compare(index.get(a).getAsInt(), index.get(b).getAsInt()));
        order.retainAll(members.keySet());
        for (String b : members.keySet()) {
            if (!order.contains(b)) {
                order.add(b);
            }
        }
        JsonObject newIndex = new JsonObject();
        for (int i = 0; i < order.size(); i++) {
            newIndex.addProperty(order.get(i), i);
        }
        group.getAsJsonObject("data").addProperty("buildingIndex", newIndex.toString());
        tree.set("properties/" + id, group);
    }

    private void panoramas(Call c, User u) throws Exception {
        writable(u);
        if (c.method.equals("POST")) {
            String buildingId = c.param("buildingId");
            JsonObject building = owned(u, "buildings/" + buildingId);
            JsonArray list = JsonParser.parseString(valueOr(c.param("panoramas"), "[]")).getAsJsonArray();
            checkPanoramaLimit(u, building, list.size());
            JsonArray answer = new JsonArray();
            for (JsonElement p : list) {
                answer.add(addPanorama(buildingId, p.getAsJsonObject()));
            }
            refreshBuilding(buildingId);
            c.json(200, answer);
        } else if (c.method.equals("PUT")) {
            JsonArray answer = new JsonArray();
            Set<String> touched = new HashSet<>();
            for (Map.Entry<String, JsonElement> e : c.json().getAsJsonObject().entrySet()) {
                JsonObject pano = ownedPanorama(u, e.getKey());
                JsonObject data = pano.getAsJsonObject("data");
                copyGiven(e.getValue().getAsJsonObject(), data, "name", "category", "thumbnail", "desktopUrl", "stereoUrl", "mobileUrl", "rawUrl", "adjustedRawUrl", "index");
                data.addProperty("updatedAt", System.currentTimeMillis());
                tree.set("panoramas/" + e.getKey() + "/data", data);
                touched.add(pano.get("Building").getAsString());
                answer.add(data);
            }
            touched.forEach(this::refreshBuilding);
            c.json(200, answer);
        } else if (c.method.equals("DELETE")) {
            List<String> ids = idList(c, "panoramas");
            Set<String> touched = new HashSet<>();
            for (String p : ids) {
                touched.add(ownedPanorama(u, p).get("Building").getAsString());
            }
            for (String p : ids) {
                String building = tree.get("panoramas/" + p + "/Building").getAsString();
                tree.set("buildings/" + building + "/Panoramas/" + p, null);
                tree.set("panoramas/" + p, null);
            }
            touched.forEach(this::refreshBuilding);
            c.json(200, new JsonObject());
        } else {
            throw new Fail(405, 405, "method not allowed");
        }
    }

    private void copyPanorama(Call c, User u) throws Exception {
        writable(u);
        JsonObject source = ownedPanorama(u, c.param("panoramaId")).getAsJsonObject("data");
        String buildingId = c.param("buildingId");
        JsonObject building = owned(u, "buildings/" + buildingId);
        checkPanoramaLimit(u, building, 1);
        int index = 0;
        for (String p : keys(building, "Panoramas")) {
            index = Math.max(index, tree.get("panoramas/" + p + "/data/index").getAsInt() + 1);
        }
        JsonObject copy = source.deepCopy();
        copy.addProperty("index", index);
        JsonObject data = addPanorama(buildingId, copy);
        refreshBuilding(buildingId);
        c.json(200, data);
    }

    private void checkPanoramaLimit(User u, JsonObject building, int adding) {
        int limit = plans.getAsJsonObject(u.plan).getAsJsonObject("customSetting").get("panoramasNumberPerLiveTour").getAsInt();
        if (limit > 0 && keys(building, "Panoramas").size() + adding > limit) {
            throw new Fail(403, 2025, "The plan's limit of " + limit + " panoramas per tour is reached");
        }
    }

    /** Stores one panorama (PanoramasParameters' fields, or a copied PanoramasData) as panoramas/<id> {Building, Markers, data}. */
    private JsonObject addPanorama(String buildingId, JsonObject p) {
        String id = newId();
        long now = System.currentTimeMillis();
        JsonObject data = new JsonObject();
        data.addProperty("objectId", id);
        for (String field : new String[]{"name", "category", "rawUrl", "adjustedRawUrl", "stereoUrl"}) {
            data.addProperty(field, p.has(field) && !p.get(field).isJsonNull() ? p.get(field).getAsString() : "");
        }
        String raw = data.get("rawUrl").getAsString();
        data.addProperty("mobileUrl", text(p, "mobileUrl", raw));
        data.addProperty("desktopUrl", text(p, "desktopUrl", raw));
        data.addProperty("thumbnail", text(p, "thumbnail", thumbnail(raw, id)));
        data.addProperty("index", p.has("index") ? p.get("index").getAsInt() : 0);
        data.addProperty("is720", !p.has("is720") || p.get("is720").getAsBoolean());
        data.addProperty("isTopLogo", p.has("isTopLogo") && p.get("isTopLogo").getAsBoolean());
        data.add("position", p.has("position") ? p.get("position") : JsonParser.parseString("{\"x\":0,\"y\":0}"));
        data.add("panoramaRotation", p.has("panoramaRotation") ? p.get("panoramaRotation") : JsonParser.parseString("{\"x\":0,\"y\":0,\"z\":0}"));
        data.addProperty("floorplanRotation", p.has("floorplanRotation") ? p.get("floorplanRotation").getAsFloat() : 0f);
        data.addProperty("geoLatitude", number(p, "geo_latitude", "geoLatitude"));
        data.addProperty("geoLongitude", number(p, "geo_longitude", "geoLongitude"));
        data.addProperty("poseHeadingDegrees", Math.round(number(p, "compassDegree", "poseHeadingDegrees")));
        data.addProperty("cubemapReady", false);
        data.addProperty("createdAt", now);
        data.addProperty("updatedAt", now);
        JsonObject pano = new JsonObject();
        pano.addProperty("Building", buildingId);
        pano.add("Markers", new JsonObject());
        pano.add("data", data);
        tree.set("panoramas/" + id, pano);
        tree.set("buildings/" + buildingId + "/Panoramas/" + id, new com.google.gson.JsonPrimitive(""));
        return data;
    }

    /** A tour's thumbnail is its first panorama's; its updatedAt moves with every change. */
    private void refreshBuilding(String buildingId) {
        JsonObject building = tree.get("buildings/" + buildingId).getAsJsonObject();
        JsonObject data = building.getAsJsonObject("data");
        int first = Integer.MAX_VALUE;
        String thumbnail = "";
        for (String p : keys(building, "Panoramas")) {
            JsonObject pano = tree.get("panoramas/" + p + "/data").getAsJsonObject();
            if (pano.get("index").getAsInt() < first) {
                first = pano.get("index").getAsInt();
                thumbnail = pano.get("thumbnail").getAsString();
            }
        }
        data.addProperty("thumbnail", thumbnail);
        data.addProperty("updatedAt", System.currentTimeMillis());
        tree.set("buildings/" + buildingId + "/data", data);
    }

    /** A 512-wide copy of an uploaded panorama, served from the CDN; the panorama's own URL when it is not stored here. */
    private String thumbnail(String rawUrl, String id) {
        String cdn = base + "/cdn/";
        try {
            if (rawUrl.startsWith(cdn)) {
                String name = "thumbnails/" + id + ".jpg";
                Cameras.scaledCopy(stored(rawUrl.substring(cdn.length())), stored(name), 512);
                return cdn + name;
            }
        } catch (Exception e) {
            System.err.println("stand-in server: no thumbnail for " + rawUrl + ": " + e);
        }
        return rawUrl;
    }

    private void writable(User u) {
        if (u.expiredAt <= System.currentTimeMillis()) {
            throw new Fail(403, 1025, "The account's plan has expired");
        }
    }

    private JsonObject owned(User u, String path) {
        JsonElement node = tree.get(path);
        if (node == null) {
            throw new Fail(404, 404, "not found: " + path);
        } else if (!u.id.equals(node.getAsJsonObject().get("Owner").getAsString())) {
            throw new Fail(403, 403, "not the owner of " + path);
        }
        return node.getAsJsonObject();
    }

    private JsonObject ownedPanorama(User u, String id) {
        JsonElement pano = tree.get("panoramas/" + id);
        if (pano == null) {
            throw new Fail(404, 404, "no such panorama: " + id);
        }
        owned(u, "buildings/" + pano.getAsJsonObject().get("Building").getAsString());
        return pano.getAsJsonObject();
    }

    private List<String> ownedIds(User u, JsonElement ids) {
        List<String> list = new ArrayList<>();
        if (ids != null && ids.isJsonArray()) {
            for (JsonElement b : ids.getAsJsonArray()) {
                owned(u, "buildings/" + b.getAsString());
                list.add(b.getAsString());
            }
        }
        return list;
    }

    private static List<String> idList(Call c, String name) throws Exception {
        List<String> ids = new ArrayList<>();
        JsonElement list = c.json().getAsJsonObject().get(name);
        for (JsonElement id : list == null ? new JsonArray() : list.getAsJsonArray()) {
            ids.add(id.getAsString());
        }
        return ids;
    }

    private JsonObject children(String path) {
        JsonElement node = tree.get(path);
        return node != null && node.isJsonObject() ? node.getAsJsonObject() : new JsonObject();
    }

    private static Set<String> keys(JsonObject node, String child) {
        return node.has(child) && node.get(child).isJsonObject() ? node.getAsJsonObject(child).keySet() : new HashSet<>();
    }

    /** Copies the named fields that the change gives (present and not null) into data. */
    private static void copyGiven(JsonObject change, JsonObject data, String... fields) {
        for (String field : fields) {
            JsonElement v = change.get(field);
            if (v != null && !v.isJsonNull()) {
                data.add(field, v);
            }
        }
    }

    private static String text(JsonObject o, String field, String def) {
        return o.has(field) && !o.get(field).isJsonNull() && !o.get(field).getAsString().isEmpty() ? o.get(field).getAsString() : def;
    }

    private static double number(JsonObject o, String field, String otherName) {
        JsonElement v = o.has(field) ? o.get(field) : o.get(otherName);
        return v == null || v.isJsonNull() ? 0 : v.getAsDouble();
    }

    // ---------------------------------------------------------------- file storage

    private void signUrl(Call c, User u) throws Exception {
        String name = c.query.get("fileName");
        if (name == null || name.isEmpty()) {
            throw new Fail(400, 400, "fileName is missing");
        }
        stored(name);
        long expires = System.currentTimeMillis() + 15 * 60 * 1000;
        StringBuilder path = new StringBuilder();
        for (String segment : name.split("/")) {
            path.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        JsonObject answer = new JsonObject();
        // The signed URL is this server's own form: an HMAC-SHA256 of the file name and expiry
        // time under a key drawn at start-up, valid for 15 minutes. It has no bucket in the path
        // and none of the X-Goog-* parameters of a Google Cloud Storage V4 signed URL. It only
        // works against /gcs/ of the same running server, so URLs issued before a restart fail.
        answer.addProperty("signUrl", base + "/gcs" + path + "?expires=" + expires + "&signature=" + sign(name + "\n" + expires));
        c.json(200, answer);
    }

    /** PUT /gcs/<name>?expires=&signature=: stores the body as the file that /cdn/<name> serves. */
    void upload(Call c) throws Exception {
        String name = c.path.substring("/gcs/".length());
        String expires = String.valueOf(c.query.get("expires"));
        // Only the method, the signature and the expiry are checked in this stub; no request
        // headers such as Content-Type take part in the signature, unlike Google Cloud Storage,
        // which checks the headers that were signed.
        if (!c.method.equals("PUT")) {
            throw new Fail(405, 405, "method not allowed");
        } else if (!MessageDigest.isEqual(sign(name + "\n" + expires).getBytes(), String.valueOf(c.query.get("signature")).getBytes())
                || Long.parseLong(expires.replaceAll("\\D", "0")) < System.currentTimeMillis()) {
            throw new Fail(403, 403, "the signed URL is not valid");
        }
        File file = stored(name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), c.body());
        c.send(200, "text/plain", new byte[0]);
    }

    void cdn(Call c) throws Exception {
        c.file(stored(c.path.substring("/cdn/".length())));
    }

    private File stored(String name) throws Exception {
        File file = new File(storage, name).getCanonicalFile();
        if (!file.getPath().startsWith(storage.getCanonicalPath() + File.separator)) {
            throw new Fail(400, 400, "bad file name");
        }
        return file;
    }

    private String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    // ---------------------------------------------------------------- portal

    void portal(Call c) throws Exception {
        String page = c.path.substring("/portal/".length());
        if (page.equals("m/plan")) {
            StringBuilder html = new StringBuilder("<h1>Plans</h1><table border=\"1\"><tr><th>Plan</th><th>Tours</th><th>Panoramas per tour</th><th></th></tr>");
            for (Map.Entry<String, JsonElement> e : plans.entrySet()) {
                JsonObject plan = e.getValue().getAsJsonObject(), setting = plan.getAsJsonObject("customSetting");
                html.append("<tr><td>").append(StandInServer.escape(plan.get("title").getAsString())).append("<br><small>")
                        .append(StandInServer.escape(plan.get("description").getAsString())).append("</small></td><td>")
                        .append(setting.get("liveToursNumber")).append("</td><td>").append(setting.get("panoramasNumberPerLiveTour"))
                        .append("</td><td><form method=\"post\" action=\"/portal/billing\"><input type=\"hidden\" name=\"plan\" value=\"")
                        .append(StandInServer.escape(e.getKey())).append("\"><button>Choose</button></form></td></tr>");
            }
            c.html(html.append("</table>").toString());
        } else if (page.equals("billing")) {
            c.html("<h1>Payment not completed</h1><p>No payment was taken, so the plan has not changed.</p>"
                    + "<p><a href=\"/portal/m/plan?inapp=true\">Back to the plans</a></p>");
        } else if (page.equals("verify") || page.equals("reset")) {
            User u = users.get(links.getOrDefault(String.valueOf(c.query.get("token")), ""));
            if (u == null) {
                throw new Fail(404, 404, "This link is not valid any more.");
            } else if (page.equals("verify")) {
                u.verified = true;
                links.remove(c.query.get("token"));
                c.html("<h1>E-mail address verified</h1><p>You can sign in to the app now.</p>");
            } else if (c.method.equals("POST") && c.param("password") != null && c.param("password").length() >= 6) {
                setPassword(u, c.param("password"));
                links.remove(c.query.get("token"));
                c.html("<h1>Password changed</h1><p>You can sign in to the app with the new password.</p>");
            } else {
                c.html("<h1>New password</h1><form method=\"post\"><input type=\"password\" name=\"password\" minlength=\"6\">"
                        + "<button>Save</button></form>");
            }
        } else if (page.equals("mail")) {
            StringBuilder html = new StringBuilder("<h1>Mail sent to ").append(StandInServer.escape(c.query.get("to"))).append("</h1>");
            for (String mail : outbox.getOrDefault(String.valueOf(c.query.get("to")).toLowerCase(), List.of())) {
                html.append("<p>").append(mail).append("</p>");
            }
            c.html(html.toString());
        } else {
            throw new Fail(404, 404, "no such page");
        }
    }

    /** "Sends" a mail with a link: keeps it in the outbox (/portal/mail?to=) and prints it. */
    private void mailLink(User u, String subject, String page) {
        String token = UUID.randomUUID().toString();
        links.put(token, u.id);
        String link = base + "/portal/" + page + "?token=" + token;
        outbox.computeIfAbsent(u.email, k -> new CopyOnWriteArrayList<>())
                .add(StandInServer.escape(subject) + ": <a href=\"" + link + "\">" + link + "</a>");
        System.out.println("stand-in server: mail to " + u.email + ": " + subject + ": " + link);
    }

    // ---------------------------------------------------------------- users

    private User newUser(String email, String name, String country) {
        User u = new User();
        u.id = newId();
        u.email = email == null ? null : email.trim().toLowerCase();
        u.name = valueOr(name, "");
        u.country = valueOr(country, "");
        u.plan = NEW_ACCOUNT_PLAN;
        u.expiredAt = System.currentTimeMillis() + TRIAL;
        users.put(u.id, u);
        return u;
    }

    /** Writes the public part of the account into userProfile/<id>. */
    private void publish(User u) {
        JsonObject p = new JsonObject();
        p.addProperty("objectId", u.id);
        p.addProperty("name", u.name);
        p.addProperty("phone", u.phone);
        p.addProperty("companyDisplayName", u.company);
        p.addProperty("profileUrl", u.profileUrl);
        p.addProperty("country", u.country);
        p.addProperty("userType", u.userType);
        p.addProperty("expiredAt", u.expiredAt);
        p.addProperty("plan", u.plan);
        tree.set("userProfile/" + u.id, p);
    }

    private JsonObject profileJson(User u) {
        JsonObject p = tree.get("userProfile/" + u.id).getAsJsonObject();
        p.addProperty("username", u.email != null ? u.email : u.name);
        p.addProperty("email", u.email);
        p.addProperty("registerType", u.registerType);
        p.addProperty("occupationCode", u.occupationCode);
        p.addProperty("occupationCustom", u.occupationCustom);
        p.add("plan", plans.get(u.plan));
        if (u.hqTitle != null) {
            JsonObject hq = new JsonObject();
            hq.addProperty("objectId", u.hqId);
            hq.addProperty("title", u.hqTitle);
            hq.addProperty("mainColor", u.hqColor);
            p.add("headquarter", hq);
        }
        return p;
    }

    private JsonObject loginAnswer(User u, String sessionToken) {
        JsonObject answer = profileJson(u);
        answer.addProperty("sessionToken", sessionToken);
        return answer;
    }

    private String newSession(User u) {
        String token = "r:" + UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u.id);
        return token;
    }

    private User byEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && email != null && u.email.equals(email.trim().toLowerCase())) {
                return u;
            }
        }
        return null;
    }

    private User byThirdParty(String type, String token) {
        String id = thirdPartyId(type, token);
        for (User u : users.values()) {
            if (id.equals(u.thirdPartyId)) {
                return u;
            }
        }
        return null;
    }

    /**
     * A Facebook or Google token names its account: the stand-in sign-in services give unsigned JWTs
     * whose payload holds sub (the account id), email and name; any other token is taken as the id.
     */
    private static String thirdPartyId(String type, String token) {
        JsonObject claims = claims(token);
        return type.toLowerCase() + ":" + (claims != null && claims.has("sub") ? claims.get("sub").getAsString() : token);
    }

    private static String thirdPartyEmail(String token) {
        JsonObject claims = claims(token);
        return claims != null && claims.has("email") ? claims.get("email").getAsString() : null;
    }

    private static JsonObject claims(String token) {
        String[] parts = token.split("\\.", -1);
        try {
            return parts.length == 3 ? JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8))
                    .getAsJsonObject() : null;
        } catch (RuntimeException notAJwt) {
            return null;
        }
    }

    private void setPassword(User u, String password) {
        u.salt = new byte[16];
        random.nextBytes(u.salt);
        u.hash = hash(password, u.salt);
    }

    private static boolean passwordMatches(User u, String password) {
        return password != null && MessageDigest.isEqual(u.hash, hash(password, u.salt));
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 20000, 256)).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String newId() {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            id.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return id.toString();
    }

    private static String valueOr(String value, String def) {
        return value != null ? value : def;
    }
}
