package com.mineTro.vrcameraphone.testing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Reads the stand-in server's Firebase tree (its REST form), as the app's data ends up there. */
public final class ServerTree {
    private ServerTree() {
    }

    public static JsonElement get(String pathAndQuery) throws IOException {
        try (InputStream in = new URL(System.getProperty("vrcamera.server") + "/firebase/" + pathAndQuery).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The id of the tour with this name. */
    public static String tourNamed(String name) throws IOException {
        JsonElement tours = get("buildings.json");
        for (Map.Entry<String, JsonElement> e : tours.isJsonObject() ? tours.getAsJsonObject().entrySet() : new JsonObject().entrySet()) {
            JsonElement data = e.getValue().getAsJsonObject().get("data");
            if (data != null && name.equals(data.getAsJsonObject().get("name").getAsString())) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The data of the tour's panoramas. */
    public static List<JsonObject> panoramasOf(String tourId) throws IOException {
        JsonElement found = get("panoramas.json?orderBy=" + URLEncoder.encode("\"Building\"", "UTF-8")
                + "&equalTo=" + URLEncoder.encode("\"" + tourId + "\"", "UTF-8"));
        List<JsonObject> data = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : found.isJsonObject() ? found.getAsJsonObject().entrySet() : new JsonObject().entrySet()) {
            data.add(e.getValue().getAsJsonObject().getAsJsonObject("data"));
        }
        return data;
    }
}
