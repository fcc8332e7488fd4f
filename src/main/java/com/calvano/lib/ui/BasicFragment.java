/*
 * Base Fragment that inflates a layout chosen by the subclass, finds a BasicToolbar in it once the
 * view exists, and passes title, action-view and popup-menu calls on to that toolbar. Dialog calls
 * go to the hosting activity, which must be a BasicActivity because each of them casts
 * getActivity() to that type. One field holds the bottom popup menu: createBottomPopupMenu builds
 * it, and the show, hide and query methods act on the last window built. Toolbar helpers do
 * nothing until initToolbar has run from onViewCreated, or when the layout has no view with id
 * toolbar.
 */
package com.calvano.lib.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.MenuRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvano.lib.R;

public abstract class BasicFragment extends Fragment {

    /**
     * Layout resource that onCreateView inflates as the whole view of this fragment.
     */
    protected abstract int getContentViewId();

    /**
     * Set in initToolbar and stays null when the layout has no toolbar view, so every toolbar
     * helper below checks it before use.
     */
    protected BasicToolbar mToolbar;

    /**
     * Window built by the last createBottomPopupMenu call; null until then.
     */
    private BasicPopupWindow mPopupMenuWindow;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates with no parent view, so the container passed in is not used here.
        return LayoutInflater.from(getActivity()).inflate(getContentViewId(), null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so that getView() returns the inflated view that initToolbar searches.
        initToolbar();
    }

    public BasicToolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Subclasses may override this to find a different toolbar. getView() must be non-null, which
     * holds when this is called from onViewCreated.
     */
    protected void initToolbar() {
        mToolbar = (BasicToolbar) getView().findViewById(R.id.toolbar);
    }

    public final void setTitle(@StringRes int stringId) {
        // Resolves the string resource, then goes through the CharSequence overload and its null
        // check.
        setTitle(getString(stringId));
    }

    public final void setTitle(CharSequence title) {
        if (mToolbar != null) mToolbar.setTitle(title);
    }

    public final void setCustomTitleView(View view) {
        if (mToolbar != null) mToolbar.setCustomTitleView(view);
    }

    public final void setLeftActionView(@DrawableRes int resId, View.OnClickListener onClickListener) {
        if (mToolbar != null) mToolbar.setLeftActionView(resId, onClickListener);
    }

    public final void setLeftActionView(CharSequence actionText, View.OnClickListener onClickListener) {
        if (mToolbar != null) mToolbar.setLeftActionView(actionText, onClickListener);
    }

    public final void setRightActionView(@DrawableRes int resId, View.OnClickListener onClickListener) {
        if (mToolbar != null) mToolbar.setRightActionView(resId, onClickListener);
    }

    public final void setRightActionView(CharSequence actionText, View.OnClickListener onClickListener) {
        if (mToolbar != null) mToolbar.setRightActionView(actionText, onClickListener);
    }

    public final void showProgressDialog() {
        // Does nothing while the fragment is detached, when getActivity() is null.
        if (getActivity() != null) ((BasicActivity) getActivity()).showProgressDialog();
    }

    public final void dismissProgressDialog() {
        if (getActivity() != null) ((BasicActivity) getActivity()).dismissProgressDialog();
    }

    public final void dismissMessageDialog() {
        if (getActivity() != null) ((BasicActivity) getActivity()).dismissMessageDialog();
    }

    public final void showMessageDialog(CharSequence content) {
        showMessageDialog(null, content);
    }

    public final void showMessageDialog(CharSequence title, CharSequence content) {
        // The one-button form uses fixed default OK text and no click listener.
        showMessageDialog(title, content, "确定", null);
    }

    public final void showMessageDialog(CharSequence title, CharSequence content, CharSequence okText, DialogInterface.OnClickListener okListener) {
        showMessageDialog(title, content, okText, okListener, null, null);
    }

    public final void showMessageDialog(CharSequence title, CharSequence content, CharSequence okText, DialogInterface.OnClickListener okListener, CharSequence cancelText, DialogInterface.OnClickListener cancelListener) {
        showMessageDialog(title, content, okText, okListener, cancelText, cancelListener, null);
    }

    /**
     * Every shorter overload ends here. Null titles, cancel text and listeners are passed
     * unchanged to BasicActivity, which decides how to show them.
     */
    public final void showMessageDialog(CharSequence title, CharSequence content, CharSequence okText, DialogInterface.OnClickListener okListener, CharSequence cancelText, DialogInterface.OnClickListener cancelListener, DialogInterface.OnDismissListener dismissListener) {
        if (getActivity() != null) {
            ((BasicActivity) getActivity()).showMessageDialog(title, content, okText, okListener, cancelText, cancelListener, dismissListener);
        }
    }

    public final void createBottomPopupMenu(View popupMenuView, View parent) {
        // Hides any window still showing before the field is replaced, so an open menu is not left
        // on screen with nothing holding a reference to it.
        hideBottomPopupMenu();
        // Anchored to parent at the bottom with zero offsets. The window dims the activity itself
        // while it is shown.
        mPopupMenuWindow = new BasicPopupWindow(getActivity(), popupMenuView, parent, Gravity.BOTTOM, 0, 0);
        mPopupMenuWindow.setAnimationStyle(R.style.BottomMenuAnimation);
    }

    public final void showBottomPopupMenu() {//底部弹出的菜单
        // Only a window that was created and is not yet visible is shown, so repeated calls add
        // nothing.
        if (mPopupMenuWindow != null && !mPopupMenuWindow.isShowing()) {
            mPopupMenuWindow.show();
        }
    }

    public final boolean isBottomPopupMenuShowing() {
        return mPopupMenuWindow != null && mPopupMenuWindow.isShowing();
    }

    public final void hideBottomPopupMenu() {
        if (mPopupMenuWindow != null && mPopupMenuWindow.isShowing()) {
            mPopupMenuWindow.hide();
        }
    }

    /**
     * Builds the toolbar's popup menu from menuRes and sets rightMenuIcon as the right action,
     * which toggles the menu open and closed. Without a toolbar nothing happens. The click
     * listener reads mToolbar at click time.
     */
    public final void createPopupMenu(@DrawableRes int rightMenuIcon, @MenuRes int menuRes, PopupMenu.OnMenuItemClickListener onMenuItemClickListener) {
        if (mToolbar != null) {
            mToolbar.createPopupMenu(menuRes, onMenuItemClickListener);
            setRightActionView(rightMenuIcon, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mToolbar.isPopupMenuShowing()) {
                        mToolbar.hidePopupMenu();
                    } else {
                        mToolbar.showPopupMenu();
                    }
                }
            });
        }
    }

    public void startActivity(Class<? extends Activity> targetActivityClass) {
        // Uses the host activity as the Intent context to start the given activity class.
        Intent intent = new Intent(getActivity(), targetActivityClass);
        startActivity(intent);
    }

}
