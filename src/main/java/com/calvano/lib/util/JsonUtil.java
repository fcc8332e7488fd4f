package com.calvano.lib.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.List;

/**
 * fastjson helpers. None of them throws: bad or missing input gives null (0 for parseInt). Lists
 * are mutable ArrayLists.
 */
public class JsonUtil {

    /**
     * With Object.class a JSON object text gives a JSONObject, whose toString() is JSON again.
     */
    public static <T> T parseObject(String json, Class<T> cls) {
        try {
            return JSON.parseObject(json, cls);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The array under key in a JSON object text.
     */
    public static <T> List<T> parseObjectList(String json, String key, Class<T> cls) {
        try {
            JSONArray array = JSON.parseObject(json).getJSONArray(key);
            return array == null ? null : JSON.parseArray(array.toJSONString(), cls);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A JSON array text.
     */
    public static <T> List<T> parseObjectList(String jsonArray, Class<T> cls) {
        try {
            return JSON.parseArray(jsonArray, cls);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Numbers and nested values come back as their text.
     */
    public static String parseString(String json, String key) {
        try {
            return JSON.parseObject(json).getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    public static int parseInt(String json, String key) {
        try {
            return JSON.parseObject(json).getIntValue(key);
        } catch (Exception e) {
            return 0;
        }
    }
}
