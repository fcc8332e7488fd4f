/*
 * Container that keeps one radio button checked among buttons nested at any depth below it. Each
 * added child is searched recursively and its radio buttons are recorded, giving those without an
 * id their hash code as id. The first checked button found becomes the selection, and every
 * tracked button is then set to match it. A shared listener turns a user's check into
 * setCheckedView. Both paths detach the listener while setting checked states so the changes don't
 * call back into the group.
 */
package com.calvano.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

/***********
 * desc:
 *   支持多层嵌套的RadioGroup
 */
public class DepthRadioGroup extends LinearLayout {
    private View                                  mCheckedView;
    private List<RadioButton>                     mRadioButtonList;

    /**
     * Reacts only to a button becoming checked. The group unchecks the others itself.
     */
    private CompoundButton.OnCheckedChangeListener mChildOnCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                setCheckedView(buttonView);
            }
        }
    };

    public DepthRadioGroup(Context context) {
        super(context);
        init();
    }

    public DepthRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mRadioButtonList = new ArrayList<>();
    }

    /**
     * 设置当前选中项
     *
     * @param view
     */
    public void setCheckedView(View view) {
        setCheckedViewId(view.getId());
    }

    /**
     * 设置当前选中项
     *
     * @param viewId
     */
    public void setCheckedViewId(int viewId) {
        for (RadioButton radioButton : mRadioButtonList) {
            radioButton.setOnCheckedChangeListener(null);
            radioButton.setChecked(radioButton.getId() == viewId);
            radioButton.setOnCheckedChangeListener(mChildOnCheckListener);

            if (radioButton.getId() == viewId) {
                mCheckedView = radioButton;
            }
        }
    }

    /**
     * 获取选中项
     *
     * @return
     */
    public View getCheckedView() {
        return mCheckedView;
    }

    /**
     * 获取选中项ID
     *
     * @return
     */
    public int getCheckedViewId() {
        return mCheckedView == null ? -1 : mCheckedView.getId();
    }

    /**
     * Buttons must be inside the child when it is added. Buttons added to a nested layout later
     * are not tracked.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        findRadioButton(child);
        super.addView(child, index, params);
        setChildCheckState();
    }

    /**
     * 子项中查找RadioButton项
     *
     * @param parentView
     */
    private void findRadioButton(View parentView) {
        if (parentView instanceof RadioButton) {
            RadioButton radioButton = (RadioButton) parentView;
            mRadioButtonList.add(radioButton);

            // A generated id lets the id-based selection methods tell unnamed buttons apart.
            if (radioButton.getId() == View.NO_ID) {
                radioButton.setId(parentView.hashCode());
            }

            // Only the first checked button counts. Later checked buttons are unchecked by
            // setChildCheckState.
            if (mCheckedView == null && radioButton.isChecked()) {
                mCheckedView = radioButton;
            }
        } else if (parentView instanceof ViewGroup) {
            int childCount = ((ViewGroup) parentView).getChildCount();
            for (int i = 0; i < childCount; i++) {
                findRadioButton(((ViewGroup) parentView).getChildAt(i));
            }
        }
    }

    /**
     * 子项设置选中状态
     */
    private void setChildCheckState() {
        for (RadioButton radioButton : mRadioButtonList) {
            radioButton.setOnCheckedChangeListener(null);
            radioButton.setChecked(radioButton == mCheckedView);
            radioButton.setOnCheckedChangeListener(mChildOnCheckListener);
        }
    }
}
