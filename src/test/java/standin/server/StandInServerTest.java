package standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mineTro.vrcameraphone.testing.ServerAccounts;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in server's rules that the app's jobs rest on, through its HTTP API as the app calls it. */
public class StandInServerTest {
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build();
    private static String server;
    private static String api;

    @BeforeClass
    public static void start() {
        StandInServer.ensureStarted();
        server = System.getProperty("vrcamera.server");
        api = server + "/vrcam-test-api/";
    }

    @Test
    public void emailAccountSignsInOnlyVerifiedAndWithItsPassword() throws Exception {
        String email = "user-" + UUID.randomUUID() + "@example.com";
        assertEquals(1001, call(post("api/v2/users/signup/", null, "email", email, "password", "123", "country", "TW")).get("code").getAsInt());
        call(post("api/v2/users/signup/", null, "email", email, "password", "secret1", "country", "TW"));
        assertEquals(1007, call(post("api/v2/users/signup/", null, "email", email, "password", "secret1")).get("code").getAsInt());
        assertEquals(20036, call(post("api/v1/users/login/", null, "email", email, "password", "secret1")).get("code").getAsInt());

        Matcher link = Pattern.compile("href=\"([^\"]*/portal/verify[^\"]*)\"")
                .matcher(body(new Request.Builder().url(server + "/portal/mail?to=" + enc(email)).build()));
        assertTrue(link.find());
        body(new Request.Builder().url(link.group(1)).build());
        JsonObject wrong = call(post("api/v1/users/login/", null, "email", email, "password", "secret2"));
        assertTrue(wrong.get("error").getAsString().contains("password"));
        assertEquals(1012, call(post("api/v1/users/login/", null, "email", "x" + email, "password", "secret1")).get("code").getAsInt());
        JsonObject login = call(post("api/v1/users/login/", null, "email", email, "password", "secret1"));
        assertEquals("adminv2", login.get("userType").getAsString());
        assertEquals(1024, call(post("api/v2/users/signup/", null, "email", email, "password", "secret1")).get("code").getAsInt());
        assertTrue(login.get("expiredAt").getAsLong() > System.currentTimeMillis());
    }

    @Test
    public void thirdPartyAccountIsKnownByItsTokensAccountAndEmail() throws Exception {
        String email = "fb-" + UUID.randomUUID() + "@example.com";
        String facebook = jwt("{\"sub\":\"" + UUID.randomUUID() + "\",\"email\":\"" + email + "\"}");
        assertFalse(call(exist("facebook", facebook)).get("userExist").getAsBoolean());
        call(post("api/v2/users/signup/", null, "token", facebook, "tokenType", "facebook", "name", "F", "country", "TW"));
        assertEquals("facebook", call(exist("google", jwt("{\"sub\":\"g\",\"email\":\"" + email + "\"}"))).get("registerType").getAsString());
        assertEquals(email, call(new Request.Builder().url(api + "api/v2/users/profile")
                .headers(okhttp3.Headers.of("mineTro-Token", facebook, "mineTro-Token-Type", "facebook")).build()).get("email").getAsString());
        assertEquals(1035, call(post("api/v1/users/login/", null, "email", email, "password", "secret1")).get("code").getAsInt());
        assertEquals(1024, call(post("api/v2/users/signup/", null, "token", facebook, "tokenType", "facebook")).get("code").getAsInt());
    }

    @Test
    public void sessionTokenIsChecked() throws Exception {
        String[] user = signedInUser();
        assertEquals(user[1], call(get("api/v2/users/profile", user)).get("objectId").getAsString());
        assertEquals(user[1], call(post("api/v1/users/login/" + user[0], null)).get("objectId").getAsString());

        String[] forged = {"r:" + UUID.randomUUID(), user[1]};
        assertEquals(1003, call(get("api/v2/users/profile", forged)).get("code").getAsInt());
        assertEquals(1003, call(post("api/v2/buildings", forged, "name", "x")).get("code").getAsInt());
        assertEquals(1003, call(post("api/v1/users/login/" + forged[0], null)).get("code").getAsInt());
        String[] otherUser = {user[0], "someone-else"};
        assertEquals(1003, call(get("api/v2/users/checkToken", otherUser)).get("code").getAsInt());
    }

    @Test
    public void planLimitsAreReportedWithTheAppsCodes() throws Exception {
        String[] user = signedInUser();
        JsonObject plan = call(get("api/v2/users/profile", user)).getAsJsonObject("plan");
        int tours = plan.getAsJsonObject("customSetting").get("liveToursNumber").getAsInt();
        int panoramas = plan.getAsJsonObject("customSetting").get("panoramasNumberPerLiveTour").getAsInt();
        String first = null;
        for (int i = 0; i < tours; i++) {
            String id = call(post("api/v2/buildings", user, "name", "tour" + i)).get("objectId").getAsString();
            first = first == null ? id : first;
        }
        assertEquals(2023, call(post("api/v2/buildings", user, "name", "one too many")).get("code").getAsInt());

        StringBuilder list = new StringBuilder("[");
        for (int i = 0; i < panoramas; i++) {
            list.append(i == 0 ? "" : ",").append("{\"name\":\"p").append(i).append("\",\"index\":").append(i).append('}');
        }
        assertEquals(panoramas, JsonParser.parseString(body(post("api/v2/panoramas", user, "buildingId", first, "panoramas", list + "]")))
                .getAsJsonArray().size());
        assertEquals(2025, call(post("api/v2/panoramas", user, "buildingId", first, "panoramas", "[{\"name\":\"extra\"}]")).get("code").getAsInt());
    }

    @Test
    public void changesReachTheFirebaseTreeThroughTheLongPollAndTheEqualToQuery() throws Exception {
        String[] user = signedInUser();
        long before = version(-1);
        CompletableFuture<Long> poll = CompletableFuture.supplyAsync(() -> version(before));
        String tour = call(post("api/v2/buildings", user, "name", "Lobby")).get("objectId").getAsString();
        assertTrue(poll.get(20, TimeUnit.SECONDS) > before);

        String query = server + "/firebase/buildings.json?orderBy=" + enc("\"Owner\"") + "&equalTo=" + enc("\"" + user[1] + "\"");
        JsonObject mine = JsonParser.parseString(body(new Request.Builder().url(query).build())).getAsJsonObject();
        assertEquals(1, mine.size());
        assertEquals("Lobby", mine.getAsJsonObject(tour).getAsJsonObject("data").get("name").getAsString());

        String panoramas = body(post("api/v2/panoramas", user, "buildingId", tour, "panoramas", "[{\"name\":\"hall\",\"geo_latitude\":25.5}]"));
        String pano = JsonParser.parseString(panoramas).getAsJsonArray().get(0).getAsJsonObject().get("objectId").getAsString();
        JsonObject stored = tree("panoramas/" + pano).getAsJsonObject();
        assertEquals(tour, stored.get("Building").getAsString());
        assertEquals(25.5, stored.getAsJsonObject("data").get("geoLatitude").getAsDouble(), 0);
        assertTrue(tree("buildings/" + tour + "/Panoramas").getAsJsonObject().has(pano));

        Request delete = new Request.Builder().url(api + "api/v2/buildings").headers(headers(user))
                .delete(RequestBody.create(MediaType.parse("application/json"), "{\"buildings\":[\"" + tour + "\"]}")).build();
        body(delete);
        assertTrue(tree("buildings/" + tour).isJsonNull());
        assertTrue(tree("panoramas/" + pano).isJsonNull());
    }

    @Test
    public void signedUploadIsServedByTheCdnAndATamperedOneIsRefused() throws Exception {
        String[] user = signedInUser();
        String name = user[1] + "/profileImage";
        String signUrl = call(get("api/v2/credential/gcsSignUrl?fileName=" + enc(name) + "&contentType=application/octet-stream", user))
                .get("signUrl").getAsString();
        RequestBody bytes = RequestBody.create(MediaType.parse("application/octet-stream"), new byte[]{1, 2, 3});
        try (Response r = HTTP.newCall(new Request.Builder().url(signUrl.replace("profileImage", "other")).put(bytes).build()).execute()) {
            assertEquals(403, r.code());
        }
        try (Response r = HTTP.newCall(new Request.Builder().url(signUrl).put(bytes).build()).execute()) {
            assertEquals(200, r.code());
        }
        try (Response r = HTTP.newCall(new Request.Builder().url(server + "/cdn/" + name).build()).execute()) {
            assertEquals(3, r.body().bytes().length);
        }
    }

    @Test
    public void cameraTakesListsServesAndDeletesPictures() throws Exception {
        String camera = "http://" + System.getProperty("vrcamera.theta.address");
        JsonObject taken = osc(camera, "{\"name\":\"camera.takePicture\"}");
        JsonObject status = JsonParser.parseString(body(new Request.Builder().url(camera + "/osc/commands/status")
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"id\":\"" + taken.get("id").getAsString() + "\"}")).build()))
                .getAsJsonObject();
        String fileUrl = status.getAsJsonObject("results").get("fileUrl").getAsString();
        JsonObject list = osc(camera, "{\"name\":\"camera.listFiles\",\"parameters\":{\"fileType\":\"image\",\"entryCount\":100,\"maxThumbSize\":0}}");
        assertTrue(list.toString().contains(fileUrl));
        try (Response r = HTTP.newCall(new Request.Builder().url(fileUrl).build()).execute()) {
            byte[] jpeg = r.body().bytes();
            assertEquals(0xD8, jpeg[1] & 0xFF);
        }
        osc(camera, "{\"name\":\"camera.delete\",\"parameters\":{\"fileUrls\":[\"" + fileUrl + "\"]}}");
        assertFalse(osc(camera, "{\"name\":\"camera.listFiles\",\"parameters\":{\"entryCount\":100}}").toString().contains(fileUrl));
        assertEquals("invalidParameterValue", osc(camera, "{\"name\":\"camera.getImage\",\"parameters\":{\"fileUri\":\"" + fileUrl + "\"}}")
                .getAsJsonObject("error").get("code").getAsString());
    }

    // ---------------------------------------------------------------- helpers

    private static Request exist(String type, String token) {
        return new Request.Builder().url(api + "api/v2/users/checkExist").headers(okhttp3.Headers.of("mineTro-Token", token, "mineTro-Token-Type", type)).build();
    }

    /** An unsigned JWT, as the stand-in Facebook and Google sign-ins give. */
    private static String jwt(String claims) {
        java.util.Base64.Encoder b64 = java.util.Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "." + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private static String[] signedInUser() throws IOException {
        return ServerAccounts.signIn(ServerAccounts.newVerifiedAccount());
    }

    private static long version(long after) {
        try {
            return Long.parseLong(body(new Request.Builder().url(server + "/firebase/.version?after=" + after).build()).trim());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonElement tree(String path) throws IOException {
        return JsonParser.parseString(body(new Request.Builder().url(server + "/firebase/" + path + ".json").build()));
    }

    private static JsonObject osc(String camera, String command) throws IOException {
        return JsonParser.parseString(body(new Request.Builder().url(camera + "/osc/commands/execute")
                .post(RequestBody.create(MediaType.parse("application/json"), command)).build())).getAsJsonObject();
    }

    private static okhttp3.Headers headers(String[] user) {
        return user == null ? okhttp3.Headers.of() : okhttp3.Headers.of("mineTro-Token", user[0], "mineTro-Token-Type", "minetro", "mineTro-User-Id", user[1]);
    }

    private static Request get(String path, String[] user) {
        return new Request.Builder().url(api + path).headers(headers(user)).build();
    }

    private static Request post(String path, String[] user, String... form) {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        return new Request.Builder().url(api + path).headers(headers(user)).post(body.build()).build();
    }

    private static JsonObject call(Request request) throws IOException {
        return JsonParser.parseString(body(request)).getAsJsonObject();
    }

    private static String body(Request request) throws IOException {
        try (Response response = HTTP.newCall(request).execute()) {
            return response.body().string();
        }
    }

    private static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
