/*
 * Stand-in for Firebase Realtime Database's DataSnapshot (com.google.firebase:firebase-database).
 * It holds one node of the JSON tree that the stand-in server serves. getValue() gives what Firebase
 * gives (Map, List, String, Long, Double, Boolean); getValue(Class) maps the node onto the app's
 * model classes by field name, with Gson.
 */
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private static final Gson GSON = new Gson();
    private final String key;
    private final JsonElement value;

    DataSnapshot(String key, JsonElement value) {
        this.key = key;
        this.value = value == null ? JsonNull.INSTANCE : value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return !value.isJsonNull();
    }

    public Object getValue() {
        return toPlain(value);
    }

    public <T> T getValue(Class<T> valueType) {
        if (value.isJsonNull()) {
            return null;
        }
        return GSON.fromJson(value, valueType);
    }

    /** The children in key order (the app's queries filter with equalTo, so their order values are equal). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value.isJsonObject()) {
            for (String childKey : FirebaseDatabase.sortedKeys(value.getAsJsonObject())) {
                children.add(new DataSnapshot(childKey, value.getAsJsonObject().get(childKey)));
            }
        }
        return children;
    }

    JsonElement json() {
        return value;
    }

    private static Object toPlain(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            Map<String, Object> map = new HashMap<>();
            JsonObject o = e.getAsJsonObject();
            for (String k : o.keySet()) {
                map.put(k, toPlain(o.get(k)));
            }
            return map;
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : e.getAsJsonArray()) {
                list.add(toPlain(item));
            }
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            double d = p.getAsDouble();
            if (d == Math.rint(d) && !p.getAsString().contains(".")) {
                return p.getAsLong();
            }
            return d;
        }
        return p.getAsString();
    }
}
