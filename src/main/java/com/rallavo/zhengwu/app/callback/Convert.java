/*
 * Reads a JsonReader into an object of a given class or generic Type, using one shared Gson
 * instance for both.
 */
package com.rallavo.zhengwu.app.callback;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.lang.reflect.Type;

/**
 * Reads JSON into objects with Gson.
 */
public class Convert {

    /**
     * Gson is thread-safe, so one static instance serves every caller.
     */
    private static final Gson gson = new Gson();

    public static <T> T fromJson(JsonReader reader, Class<T> type) {
        return gson.fromJson(reader, type);
    }

    public static <T> T fromJson(JsonReader reader, Type type) {
        return gson.fromJson(reader, type);
    }
}
