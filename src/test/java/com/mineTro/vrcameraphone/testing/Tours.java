package com.mineTro.vrcameraphone.testing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mineTro.vrcameraphone.Globals;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Tours, panoramas and groups of the signed-in user, made and read on the stand-in server with the
 * app's session headers (Globals.headerMap), for tests that need them ready.
 */
public final class Tours {
    private Tours() {
    }

    /** A published tour; answers its id. */
    public static String tour(String name) throws IOException {
        return call("POST", "api/v2/buildings", "{\"name\":\"" + name + "\"}").getAsJsonObject().get("objectId").getAsString();
    }

    /** Adds n panoramas to the tour, each with a thumbnail, indexes first.. and categories c0..; answers their ids. */
    public static String[] panoramas(String buildingId, int first, int n) throws IOException {
        JsonArray list = new JsonArray();
        for (int i = 0; i < n; i++) {
            JsonObject p = new JsonObject();
            p.addProperty("index", first + i);
            p.addProperty("category", "c" + i);
            p.addProperty("thumbnail", System.getProperty("vrcamera.server") + "/cdn/t" + i + ".jpg");
            p.addProperty("mobileUrl", System.getProperty("vrcamera.server") + "/cdn/m" + i + ".jpg");
            list.add(p);
        }
        Request.Builder request = request("api/v2/panoramas")
                .post(new FormBody.Builder().add("buildingId", buildingId).add("panoramas", list.toString()).build());
        JsonArray answer = send(request).getAsJsonArray();
        String[] ids = new String[n];
        for (int i = 0; i < n; i++) {
            ids[i] = answer.get(i).getAsJsonObject().get("objectId").getAsString();
        }
        return ids;
    }

    /** AppDriver.await that also moves the main looper's clock on, for the app's delayed posts. */
    public static void awaitTicking(java.util.function.BooleanSupplier condition) {
        AppDriver.await(() -> {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Picks an item of the bottom sheet that shows; it lists the menu's items in order. */
    public static void pickSheetItem(int menuRes, int itemId) {
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.view.Menu menu = new androidx.appcompat.view.menu.MenuBuilder(sheet.getContext());
        new android.view.MenuInflater(sheet.getContext()).inflate(menuRes, menu);
        int index = 0;
        while (menu.getItem(index).getItemId() != itemId) index++;
        findList(sheet.getWindow().getDecorView()).performItemClick(null, index, index);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static android.widget.ListView findList(android.view.View view) {
        if (view instanceof android.widget.ListView) return (android.widget.ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A node of the Firebase tree, e.g. "panoramas/<id>/data" (JsonNull when absent). */
    public static JsonElement firebase(String path) {
        try {
            return send(new Request.Builder().url(System.getProperty("vrcamera.server") + "/firebase/" + path + ".json"));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public static JsonElement call(String method, String path, String json) throws IOException {
        return send(request(path).method(method, RequestBody.create(MediaType.parse("application/json"), json)));
    }

    private static Request.Builder request(String path) {
        Request.Builder request = new Request.Builder().url(Globals.BASE_URL + path);
        Globals.headerMap.forEach((k, v) -> request.header(k, String.valueOf(v)));
        return request;
    }

    private static JsonElement send(Request.Builder request) throws IOException {
        try (Response response = ServerAccounts.HTTP.newCall(request.build()).execute()) {
            String body = response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException(response.code() + " " + body);
            }
            return JsonParser.parseString(body);
        }
    }
}
