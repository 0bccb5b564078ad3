/*
 * Stand-in for two cloud services the app calls: the Panono cloud API (Globals.PANONO_URL = <server>/panono:
 * POST /login {email, password} -> {auth_token}; GET /panoramas, paged by "next"; GET /panorama/<id>
 * with its thumbnails and equirectangular images up to 8192 wide; the image files) and Google's Street
 * View Publish API (Globals.STREETVIEW_URL = <server>/streetviewpublish: POST /v1/photo:startUpload ->
 * {uploadUrl}; the upload to that URL; POST /v1/photo with the photo's metadata; GET /v1/photos).
 *
 * Panono accounts come from the setting vrcamera.panono.users ("email:password", comma-separated); each
 * holds vrcamera.panono.panoramas (default 12) panoramas that its camera took, drawn on demand. Street View
 * requests need the API key (vrcamera.googleApiKey, default "vrcamera-android") and a bearer token: the one
 * that vrcamera.google.accessToken names, or any when that is not set.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.server.StandInServer.Call;
import standin.server.StandInServer.Fail;

final class CloudApis {
    private static final int PAGE = 10;
    private static final int[] WIDTHS = {2048, 8192};

    private final String base;
    private final File folder;
    private final Map<String, String> panonoPasswords = new LinkedHashMap<>();
    private final Map<String, String> panonoTokens = new ConcurrentHashMap<>();
    private final int panoramasPerAccount;
    /** Street View upload references -> the bearer token that asked for them. */
    private final Map<String, String> uploads = new ConcurrentHashMap<>();
    /** Published photos -> the bearer token that published them. */
    private final Map<JsonObject, String> photos = new ConcurrentHashMap<>();

    CloudApis(String base, File folder) {
        this.base = base;
        this.folder = folder;
        folder.mkdirs();
        for (String account : StandInServer.setting("vrcamera.panono.users", "").split(",")) {
            String[] f = account.trim().split(":");
            if (f.length == 2) {
                panonoPasswords.put(f[0].toLowerCase(), f[1]);
            }
        }
        panoramasPerAccount = Integer.parseInt(StandInServer.setting("vrcamera.panono.panoramas", "12"));
    }

    // ---------------------------------------------------------------- Panono

    void panono(Call c) throws Exception {
        String path = c.path.substring("/panono".length());
        if (path.equals("/login") && c.method.equals("POST")) {
            JsonObject body = c.json().getAsJsonObject();
            String email = body.has("email") ? body.get("email").getAsString().toLowerCase() : "";
            String password = panonoPasswords.get(email);
            if (password == null || !body.has("password") || !password.equals(body.get("password").getAsString())) {
                throw new Fail(401, JsonParser.parseString("{\"error\":\"invalid_credentials\"}"));
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            panonoTokens.put(token, email);
            c.json(200, JsonParser.parseString("{\"auth_token\":\"" + token + "\"}"));
        } else if (path.startsWith("/images/")) {
            // /images/<panorama id>/<width>.jpg, drawn once and kept
            String[] seg = path.split("/");
            int width = Integer.parseInt(seg[3].replace(".jpg", ""));
            File file = new File(folder, "panono-" + seg[2].replaceAll("\\W", "") + "-" + width + ".jpg");
            if (!file.isFile()) {
                Files.write(file.toPath(), Cameras.jpeg(Cameras.panorama(width, width / 2, seg[2].hashCode(), false)));
            }
            c.file(file);
        } else {
            String auth = String.valueOf(c.header("Authorization"));
            String email = panonoTokens.get(auth.replaceFirst("^token ", ""));
            if (email == null) {
                throw new Fail(401, JsonParser.parseString("{\"error\":\"invalid_token\"}"));
            }
            String owner = Integer.toHexString(email.hashCode());
            if (path.equals("/panoramas")) {
                int offset = Integer.parseInt(c.query.getOrDefault("offset", "0"));
                JsonArray items = new JsonArray();
                for (int i = offset; i < Math.min(panoramasPerAccount, offset + PAGE); i++) {
                    JsonObject item = panorama(owner + "-" + i, i);
                    item.getAsJsonObject("data").getAsJsonObject("images").remove("equirectangulars");
                    items.add(item);
                }
                JsonObject page = new JsonObject();
                page.addProperty("count", panoramasPerAccount);
                page.addProperty("offset", String.valueOf(offset));
                page.add("items", items);
                page.addProperty("next", offset + PAGE < panoramasPerAccount ? base + "/panono/panoramas?offset=" + (offset + PAGE) : null);
                c.json(200, page);
            } else if (path.startsWith("/panorama/") && path.substring("/panorama/".length()).startsWith(owner + "-")) {
                String id = path.substring("/panorama/".length());
                c.json(200, panorama(id, Integer.parseInt(id.substring(owner.length() + 1))));
            } else {
                throw new Fail(404, JsonParser.parseString("{\"error\":\"not_found\"}"));
            }
        }
    }

    /** One panorama as the Panono API describes it: {type, id, self, data {image_id, title, description, created_at, images}}. */
    private JsonObject panorama(String id, int number) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject images = new JsonObject();
        JsonArray thumbnails = new JsonArray();
        thumbnails.add(image(id, 512, "\"512\"", "\"256\""));
        images.add("thumbnails", thumbnails);
        JsonArray equirectangulars = new JsonArray();
        for (int width : WIDTHS) {
            equirectangulars.add(image(id, width, String.valueOf(width), String.valueOf(width / 2)));
        }
        images.add("equirectangulars", equirectangulars);
        JsonObject data = new JsonObject();
        data.addProperty("image_id", id);
        data.addProperty("title", "Panorama " + (number + 1));
        data.addProperty("description", "");
        data.addProperty("created_at", iso.format(new Date(1500000000000L + number * 86400000L)));
        data.add("images", images);
        JsonObject item = new JsonObject();
        item.addProperty("type", "panorama");
        item.addProperty("id", id);
        item.addProperty("self", base + "/panono/panorama/" + id);
        item.add("data", data);
        return item;
    }

    private JsonObject image(String id, int width, String widthJson, String heightJson) {
        return JsonParser.parseString("{\"url\":\"" + base + "/panono/images/" + id + "/" + width + ".jpg\",\"width\":" + widthJson
                + ",\"height\":" + heightJson + ",\"content_type\":\"image/jpeg\"}").getAsJsonObject();
    }

    // ---------------------------------------------------------------- Street View Publish

    void streetView(Call c) throws Exception {
        String path = c.path.substring("/streetviewpublish".length());
        String auth = String.valueOf(c.header("Authorization"));
        String token = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        String wanted = StandInServer.setting("vrcamera.google.accessToken", null);
        if (token.isEmpty() || (wanted != null && !wanted.equals(token))) {
            throw new Fail(401, googleError(401, "UNAUTHENTICATED", "Request had invalid authentication credentials."));
        }
        // This stub takes the upload at the upload URL with any HTTP method, while Google's Street
        // View Publish API expects the photo bytes in a POST to that URL.
        if (path.startsWith("/media/")) {
            String ref = path.substring("/media/".length());
            byte[] body = c.body();
            if (!token.equals(uploads.get(ref))) {
                throw new Fail(404, googleError(404, "NOT_FOUND", "unknown upload URL"));
            } else if (body.length < 4 || (body[0] & 0xFF) != 0xFF || (body[1] & 0xFF) != 0xD8) {
                throw new Fail(400, googleError(400, "INVALID_ARGUMENT", "the photo is not a JPEG"));
            }
            Files.write(new File(folder, "streetview-" + ref + ".jpg").toPath(), body);
            c.send(200, "text/plain", new byte[0]);
            return;
        }
        // Every call other than the upload needs the key parameter to equal vrcamera.googleApiKey
        // in this stub, even when a bearer token is sent, whereas Google's APIs accept
        // OAuth-authorized calls without an API key.
        if (!StandInServer.setting("vrcamera.googleApiKey", "vrcamera-android").equals(c.param("key"))) {
            throw new Fail(400, googleError(400, "INVALID_ARGUMENT", "API key not valid."));
        }
        if (path.equals("/v1/photo:startUpload") && c.method.equals("POST")) {
            String ref = UUID.randomUUID().toString();
            uploads.put(ref, token);
            c.json(200, JsonParser.parseString("{\"uploadUrl\":\"" + base + "/streetviewpublish/media/" + ref + "\"}"));
        } else if (path.equals("/v1/photo") && c.method.equals("POST")) {
            JsonObject photo = c.json().getAsJsonObject();
            JsonElement url = photo.has("uploadReference") ? photo.getAsJsonObject("uploadReference").get("uploadUrl") : null;
            String ref = url == null ? "" : url.getAsString().substring(url.getAsString().lastIndexOf('/') + 1);
            JsonObject latLng = photo.has("pose") && photo.getAsJsonObject("pose").has("latLngPair")
                    ? photo.getAsJsonObject("pose").getAsJsonObject("latLngPair") : null;
            if (!token.equals(uploads.get(ref)) || !new File(folder, "streetview-" + ref + ".jpg").isFile()) {
                throw new Fail(400, googleError(400, "FAILED_PRECONDITION", "nothing was uploaded to uploadReference"));
            } else if (latLng == null || !latLng.has("latitude") || !latLng.has("longitude")
                    || Math.abs(latLng.get("latitude").getAsDouble()) > 90 || Math.abs(latLng.get("longitude").getAsDouble()) > 180) {
                throw new Fail(400, googleError(400, "INVALID_ARGUMENT", "pose.latLngPair is missing or out of range"));
            }
            photo.add("photoId", JsonParser.parseString("{\"id\":\"" + ref + "\"}"));
            photo.addProperty("mapsPublishStatus", "PUBLISHED");
            uploads.remove(ref);
            photos.put(photo, token);
            c.json(200, photo);
        } else if (path.equals("/v1/photos") && c.method.equals("GET")) {
            // The answer holds every photo this bearer token published, all at once, and ignores
            // pageSize, pageToken, view and filter, while Google's photos.list pages its results
            // and hands out a nextPageToken.
            JsonArray mine = new JsonArray();
            photos.forEach((photo, owner) -> {
                if (owner.equals(token)) {
                    mine.add(photo);
                }
            });
            JsonObject answer = new JsonObject();
            answer.add("photos", mine);
            c.json(200, answer);
        } else {
            throw new Fail(404, googleError(404, "NOT_FOUND", "no such method"));
        }
    }

    private static JsonObject googleError(int code, String status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.addProperty("status", status);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }
}
