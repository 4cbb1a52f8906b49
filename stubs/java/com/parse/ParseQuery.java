/*
 * Stand-in for the Parse SDK's ParseQuery (a data service not rebuilt here): it reads the rows of
 * its class from stubs/data/parse.json (or the folder that -Dstandin.data names) and keeps those
 * whose fields equal the given values.
 */
package com.parse;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParseQuery<T extends ParseObject> {

    public enum CachePolicy { NETWORK_ELSE_CACHE }

    private final String className;
    private final Map<String, Object> constraints = new LinkedHashMap<>();
    private int limit = -1;

    private ParseQuery(String className) {
        this.className = className;
    }

    public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
        return new ParseQuery<>(className);
    }

    /**
     * Ignored here, unlike Parse, where the policy chooses between network and cached results.
     */
    public void setCachePolicy(CachePolicy policy) {
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public ParseQuery<T> whereEqualTo(String key, Object value) {
        constraints.put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public List<T> find() throws ParseException {
        List<T> result = new ArrayList<>();
        JsonObject data;
        try {
            data = StandInData.read("parse.json");
        } catch (IOException e) {
            throw new ParseException("The Parse data can't be read: " + e.getMessage());
        }
        if (!data.has(className)) {
            return result;
        }
        for (JsonElement element : data.getAsJsonArray(className)) {
            JsonObject row = element.getAsJsonObject();
            // Without setLimit every matching row comes back, unlike Parse, which returns at most
            // 100 by default.
            if (matches(row) && (limit < 0 || result.size() < limit)) {
                ParseObject object = new ParseObject();
                for (Map.Entry<String, JsonElement> field : row.entrySet()) {
                    JsonPrimitive value = field.getValue().getAsJsonPrimitive();
                    object.put(field.getKey(), value.isNumber() ? (Object) value.getAsInt() : value.getAsString());
                }
                result.add((T) object);
            }
        }
        return result;
    }

    private boolean matches(JsonObject row) {
        for (Map.Entry<String, Object> constraint : constraints.entrySet()) {
            JsonElement value = row.get(constraint.getKey());
            // Compared as strings, so a stored 5 matches 5 and "5", unlike Parse, which needs the
            // same type.
            if (value == null || !value.getAsString().equals(String.valueOf(constraint.getValue()))) {
                return false;
            }
        }
        return true;
    }

    public void findInBackground(final FindCallback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<T> objects = null;
                ParseException error = null;
                try {
                    objects = find();
                } catch (ParseException e) {
                    error = e;
                }
                final List<T> found = objects;
                final ParseException failure = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.done(found, failure);
                    }
                });
            }
        }).start();
    }
}
