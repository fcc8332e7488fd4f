/*
 * Wraps small platform queries: integer parsing with a zero fallback, two connectivity checks that
 * share one active-network lookup, the GPS provider state, and opening the system location
 * settings.
 */
package com.calvano.lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class SystemUtil {

    /**
     * 0 for null or a text that is not an integer.
     */
    public static int string2Int(String value) {
        // Out-of-range text also lands in the catch, so "3000000000" gives 0 just like "12a",
        // while "-5" parses to -5.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // disconnected.
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWIFIConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A connected mobile network returns false here; only an active Wi-Fi connection passes.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    public static boolean isGpsEnable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Checks the GPS provider alone, so network-based location being on does not make this
        // true.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 打开GPS设置页面
     */
    public static void startGpsSettingActivity(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
