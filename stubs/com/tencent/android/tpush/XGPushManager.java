// Stand-in for the Tencent XG push SDK: no push server is reached; it records whether the device
// is registered for push, kept in the app's preferences.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushManager {

    private static final String PREFERENCES = "stub_xgpush";
    private static final String KEY_REGISTERED = "registered";

    public static void registerPush(Context context) {
        setRegistered(context, true);
    }

    public static void unregisterPush(Context context) {
        setRegistered(context, false);
    }

    public static boolean isRegistered(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_REGISTERED, false);
    }

    private static void setRegistered(Context context, boolean registered) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(KEY_REGISTERED, registered).apply();
    }
}
