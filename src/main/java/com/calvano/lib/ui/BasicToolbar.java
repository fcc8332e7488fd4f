/*
 * Title bar whose title, left and right action views, custom areas, divider and popup anchor are
 * looked up by id among its children, so the layout must already contain those views when a setter
 * runs. The text and drawable setters share setActionViewText, which shows a view only when given
 * a non-empty text or a positive drawable id. The popup menu is built by createPopupMenu and shown
 * and hidden through a flag that show sets and the dismiss listener clears.
 */
package com.calvano.lib.ui;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvano.lib.R;

/***********
 * desc:
 *   标题栏
 */
public class BasicToolbar extends RelativeLayout {
    private PopupMenu            mPopupMenu;
    private boolean              mIsPopupMenuShowing;

    /**
     * Each constructor calls init.
     */
    public BasicToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BasicToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BasicToolbar(Context context) {
        super(context);
        init();
    }

    /**
     * Empty, so construction adds no views of its own.
     */
    private void init() {
    }

    /**
     * 设置底部分割线是否可见
     *
     * @param visible
     */
    public void setBottomDividerVisible(boolean visible) {
        findViewById(R.id.bottom_divider).setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * 设置标题
     *
     * @param title
     */
    public void setTitle(@StringRes int title) {
        setTitle(getContext().getString(title));
    }

    /**
     * 设置标题
     *
     * @param title
     */
    public void setTitle(CharSequence title) {
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    /**
     * 设置左侧
     *
     * @param drawable
     * @param onClickListener
     */
    public void setLeftActionView(@DrawableRes int drawable, View.OnClickListener onClickListener) {
        setActionViewText(R.id.left_action, null, drawable, onClickListener, true);
    }

    /**
     * 设置TextView左侧
     *
     * @param title
     * @param onClickListener
     */
    public void setLeftActionView(CharSequence title, View.OnClickListener onClickListener) {
        setActionViewText(R.id.left_action, title, 0, onClickListener, true);
    }

    /**
     * 设置右侧
     *
     * @param drawable
     * @param onClickListener
     */
    public void setRightActionView(@DrawableRes int drawable, View.OnClickListener onClickListener) {
        setActionViewText(R.id.right_action, null, drawable, onClickListener, false);
    }

    /**
     * 设置TextView右侧
     *
     * @param title
     * @param onClickListener
     */
    public void setRightActionView(CharSequence title, View.OnClickListener onClickListener) {
        setActionViewText(R.id.right_action, title, 0, onClickListener, false);
    }

    /**
     * 设置其它内容
     *
     * @param view
     * @param onClickListener
     */
    public void setRightActionView(View view, View.OnClickListener onClickListener) {
        if (view != null) {
            LinearLayout rightLayout = (LinearLayout) findViewById(R.id.right_layout);
            rightLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.setOnClickListener(onClickListener);
        }
    }

    /**
     * Left actions put the drawable before the text and right actions after it. A drawable of 0
     * clears that slot. When both text and drawable are empty the view is left untouched,
     * including its old listener.
     */
    private void setActionViewText(int id, CharSequence text, int drawable, View.OnClickListener onClickListener, boolean isLeft) {
        if (!TextUtils.isEmpty(text) || drawable > 0) {
            TextView textView = (TextView) findViewById(id);
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
            if (isLeft) {
                textView.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
            }

            textView.setOnClickListener(onClickListener);
        }
    }

    /**
     * 设置自定义标题
     *
     * @param customTitleView
     */
    public void setCustomTitleView(View customTitleView) {
        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.title_layout);
        titleLayout.addView(customTitleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * 创建弹出菜单
     *
     * @param menuId
     * @param onMenuItemClickListener
     */
    public void createPopupMenu(int menuId, PopupMenu.OnMenuItemClickListener onMenuItemClickListener) {
        hidePopupMenu();

        mPopupMenu = new PopupMenu(getContext(), findViewById(R.id.popupmenu_location), Gravity.RIGHT);
        mPopupMenu.inflate(menuId);
        mPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // Runs however the menu closes, so the showing flag stays accurate after outside
                // taps too.
                mIsPopupMenuShowing = false;
            }
        });
        mPopupMenu.setOnMenuItemClickListener(onMenuItemClickListener);
    }

    /**
     * 显示弹出菜单
     */
    public void showPopupMenu() {
        // Without a prior createPopupMenu call this does nothing.
        if (mPopupMenu != null) {
            mPopupMenu.show();
            mIsPopupMenuShowing = true;
        }
    }

    /**
     * 隐藏弹出菜单
     */
    public void hidePopupMenu() {
        // Relies on the flag rather than the menu reference. A menu that was created but never
        // shown is not dismissed.
        if (isPopupMenuShowing()) {
            mPopupMenu.dismiss();
        }
    }

    /**
     * 弹出菜单是否正在显示
     */
    public boolean isPopupMenuShowing() {
        return mIsPopupMenuShowing;
    }
}
