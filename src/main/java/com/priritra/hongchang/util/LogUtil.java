/*
 * Forwards debug and error messages to android.util.Log only while the library's Constant.IS_DEBUG
 * flag is true; otherwise they are dropped.
 */
package com.priritra.hongchang.util;

import android.util.Log;

import com.calvano.lib.util.Constant;

/**
 * 日志，仅调试时输出
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        if (Constant.IS_DEBUG) Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (Constant.IS_DEBUG) Log.e(tag, msg);
    }
}
