package com.calrolin.bdarenaconnector.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Named values of a request. getJSONObject turns them into the JSON sent to the ad server, a
 * nested BDParams becoming a nested object.
 */
public class BDParams {

    private LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            json.put(entry.getKey(), value instanceof BDParams ? ((BDParams) value).getJSONObject() : value);
        }
        return json;
    }
}
