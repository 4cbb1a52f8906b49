/*
 * Stand-in for the Parse SDK's ParseObject (a service not rebuilt here): named fields held in
 * memory; a save gives the object its objectId.
 */
package com.parse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ParseObject {

    private final Map<String, Object> fields = new HashMap<>();
    private String objectId;

    public synchronized void put(String key, Object value) {
        fields.put(key, value);
    }

    public synchronized Object get(String key) {
        return fields.get(key);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public int getInt(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /** A copy of the list field, or null; raw, as callers both assign and cast it. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public synchronized List getList(String key) {
        Object value = fields.get(key);
        return value instanceof List ? new ArrayList<>((List) value) : null;
    }

    public synchronized void addUnique(String key, Object value) {
        @SuppressWarnings("unchecked")
        List<Object> list = getList(key);
        if (list == null) {
            list = new ArrayList<>();
        }
        if (!list.contains(value)) {
            list.add(value);
        }
        fields.put(key, list);
    }

    public synchronized void removeAll(String key, Collection<?> values) {
        @SuppressWarnings("unchecked")
        List<Object> list = getList(key);
        if (list != null) {
            list.removeAll(values);
            fields.put(key, list);
        }
    }

    public synchronized String getObjectId() {
        return objectId;
    }

    public synchronized void saveInBackground() {
        if (objectId == null) {
            objectId = UUID.randomUUID().toString().substring(0, 10);
        }
    }

    /** The stand-in keeps no server copy, so the object is already up to date. */
    public void fetch() throws ParseException {
    }
}
