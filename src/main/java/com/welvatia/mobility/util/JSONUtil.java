/*
 * getMapFromJsonObject and fromJson recurse into each other, so a tree of any depth is copied into
 * HashMaps and ArrayLists. The map-to-JSON direction is a single call to the JSONObject
 * constructor.
 */
package com.welvatia.mobility.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts between JSON objects and maps; nested objects become maps and arrays become lists,
 * and back.
 */
public class JSONUtil {

    protected JSONUtil() {
    }

    public static JSONObject getJsonObjectFromMap(Map<String, Object> map) {
        return new JSONObject(map);
    }

    /**
     * Returns null for a null object.
     */
    public static Map<String, Object> getMapFromJsonObject(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(jsonObject.get(key)));
        }
        return map;
    }

    /**
     * Converts one value; strings, numbers and booleans pass through unchanged.
     */
    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return getMapFromJsonObject((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // JSON null becomes Java null, so a key with a null value stays in the map; for example
        // {"a":null} gives a map holding key a with value null.
        return value == JSONObject.NULL ? null : value;
    }
}
