/*
 * PopupWindow with full width and content height that keeps an anchor view, gravity and offsets,
 * so show() can reopen it at the same place. While it is shown it dims the host activity's window
 * to half alpha. The dismiss listener set in init brings alpha back to full however the window
 * closes.
 */
package com.calvano.lib.ui;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.calvano.lib.util.DensityUtil;

public class BasicPopupWindow extends PopupWindow {
    private Activity mContext;

    private View mLocationView;
    private int mGravity, mX, mY;

    public BasicPopupWindow(Activity context, View contentView, View locationView, int gravity, int x, int y) {
        super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.mContext = context;
        this.mLocationView = locationView;
        this.mGravity = gravity;
        this.mX = x;
        this.mY = y;
        init();
    }

    private void init() {
        // Being focusable and touchable outside, with a background set, lets a touch outside the
        // window or the back key dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
    }

    public void setHorizontalMargin(int margin) {
        // Width is the first value from DensityUtil.getScreenSize minus the margin passed through
        // dip2px. The margin is subtracted once, not once per side.
        setWidth((int)(DensityUtil.getScreenSize(mContext)[0] - DensityUtil.dip2px(mContext, margin)));
    }

    public void show(int gravity, int x, int y) {
        // Replaces the stored placement, so later calls to show() reuse it.
        this.mGravity = gravity;
        this.mX = x;
        this.mY = y;
        show();
    }

    public void show() {
        showAtLocation(mLocationView, mGravity, mX, mY);
        backgroundAlpha(0.5f);
    }

    public void hide() {
        dismiss();
    }

    private void backgroundAlpha(float bgAlpha) {
        // Changes the alpha of the activity's window attributes, not of the popup.
        WindowManager.LayoutParams lp = mContext.getWindow()
                .getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        mContext.getWindow().setAttributes(lp);
    }
}
