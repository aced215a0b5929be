/*
 * Converts objects to and from JSON with one Gson in default configuration.
 */
package com.alvolio.android.open.tool;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.lang.reflect.Type;

/**
 * JSON conversion through one shared Gson.
 */
public final class JsonUtils {

    /**
     * Gson instances are thread-safe, so every caller shares this one.
     */
    private static final Gson gson = new Gson();

    private JsonUtils() {
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    /**
     * Use for generic targets such as a List of beans, passing a TypeToken's getType().
     */
    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public static <T> T fromJson(JsonReader reader, Type type) {
        return gson.fromJson(reader, type);
    }
}
