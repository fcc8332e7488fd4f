package com.calvano.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.Set;

/**
 * Every value lives in one SharedPreferences file.
 */
public class PreferenceUtil {

    private static final String PREFERENCE_NAME = "calvano_preference";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean readBoolean(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static String readString(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    /**
     * A mutable copy, empty when nothing is stored; change it and save it back.
     */
    public static Set<String> readStringSet(Context context, String key) {
        return new HashSet<>(getPreferences(context).getStringSet(key, new HashSet<String>()));
    }

    /**
     * Reads a value written by save(Context, String, Object); null when absent or unreadable.
     */
    public static <T> T readObject(Context context, String key, Class<T> cls) {
        return JsonUtil.parseObject(readString(context, key), cls);
    }

    public static void save(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void save(Context context, String key, Set<String> value) {
        getPreferences(context).edit().putStringSet(key, value).apply();
    }

    public static void save(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Stores the object as JSON text.
     */
    public static void save(Context context, String key, Object value) {
        save(context, key, JSON.toJSONString(value));
    }

    public static void remove(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }
}
