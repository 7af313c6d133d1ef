/*
 * Reads optional values from an org.json object, returning null when a key or nested object is
 * absent.
 */
package com.pelvevik.autorunmarket.tool;

import org.json.JSONObject;

/**
 * json读取
 */
public class JsonUtil {

    /**
     * @return 字符串值，key不存在时返回null
     */
    public static String getString(String key, JSONObject json){
        // has() is checked first because optString alone would return a default instead of null
        // for a missing key.
        return json.has(key) ? json.optString(key) : null;
    }

    public static JSONObject getJsonObject(String key, JSONObject json){
        return json.optJSONObject(key);
    }
}
