/*
 * Holds fixed values and one piece of process-wide state, the current dest time and dynamic key,
 * which are kept per login account in preferences. HCApplication loads them at start through
 * initDestTimeAndDynamicKey, updateDestTimeAndDynamicKey changes and saves them, and
 * getCurrentDestTime reads them.
 */
package com.priritra.hongchang.util;

import android.content.Context;

import com.calvano.lib.util.PreferenceUtil;
import com.priritra.hongchang.entity.DestTimeDynamicKey;

/**
 * 常量，以及当前的destime与动态密钥
 */
public class Constant {
    // 服务器地址：设置了系统属性hongchang.server时，所有接口与OSS都指向该地址
    public static final String SERVER = System.getProperty("hongchang.server");

    // HCEncryptUtil的AES密钥
    public static final String ENCRYPT_KEY = "hc2016priritra08";

    public static final String[] CONSTELLATION_ARRAY = {"白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座",
            "天秤座", "天蝎座", "射手座", "摩羯座", "水瓶座", "双鱼座"};

    /**
     * The ranges line up by index with CONSTELLATION_ARRAY, so entry i of each array describes the
     * same sign.
     */
    public static final String[] CONSTELLATION_DATE_ARRAY = {"3.21-4.19", "4.20-5.20", "5.21-6.21", "6.22-7.22",
            "7.23-8.22", "8.23-9.22", "9.23-10.23", "10.24-11.22", "11.23-12.21", "12.22-1.19", "1.20-2.18", "2.19-3.20"};

    private static final String DEST_TIME_KEY = "DEST_TIME_";

    private static DestTimeDynamicKey sDestTimeDynamicKey = new DestTimeDynamicKey();

    public static String serverUrl(String url) {
        // The override becomes the whole result, not just its host: with the property set, every
        // input yields the same string, and with it unset the url is returned unchanged.
        return SERVER == null ? url : SERVER;
    }

    public static String getCurrentDestTime() {
        // Falls back to "0" before any dest time has been loaded or saved.
        return sDestTimeDynamicKey.destTime == null ? "0" : sDestTimeDynamicKey.destTime;
    }

    public static void initDestTimeAndDynamicKey(Context context, String account) {
        DestTimeDynamicKey saved = PreferenceUtil.readObject(context, DEST_TIME_KEY + account, DestTimeDynamicKey.class);
        // When nothing is saved for this account, a fresh empty holder replaces the previous
        // account's values.
        sDestTimeDynamicKey = saved == null ? new DestTimeDynamicKey() : saved;
    }

    public static void updateDestTimeAndDynamicKey(Context context, String account, String destTime, String dynamicKey) {
        sDestTimeDynamicKey.userId = account;
        sDestTimeDynamicKey.destTime = destTime;
        sDestTimeDynamicKey.dynamicKey = dynamicKey;
        PreferenceUtil.save(context, DEST_TIME_KEY + account, sDestTimeDynamicKey);
    }
}
