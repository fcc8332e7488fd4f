package com.calvano.lib.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DensityUtil {

    /**
     * dp 转 px, rounded to the nearest pixel.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 屏幕尺寸
     *
     * @return {width, height} in pixels
     */
    public static float[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new float[]{dm.widthPixels, dm.heightPixels};
    }
}
