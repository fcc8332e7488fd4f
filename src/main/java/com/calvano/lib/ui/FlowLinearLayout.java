/*
 * Lays children out in rows that wrap, like words in a paragraph. onMeasure and onLayout walk the
 * visible children with the same break rule, the first to size the view and the second to place
 * each child. Both use the spacing set by setItemSpacing, which triggers a new layout. Children
 * are top-aligned within their row, and a row is as tall as its tallest child plus margins.
 */
package com.calvano.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/***********
 * desc:
 *   流式布局: children are placed left to right and wrap to a new line when the width is used up.
 *   GONE children take no space; children added without layout params wrap their content.
 */
public class FlowLinearLayout extends LinearLayout {
    private int mHorizontalSpacing;
    private int mVerticalSpacing;

    public FlowLinearLayout(Context context) {
        super(context);
    }

    public FlowLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置子项间距
     *
     * @param horizontalSpacing px between items on a line
     * @param verticalSpacing   px between lines
     */
    public void setItemSpacing(int horizontalSpacing, int verticalSpacing) {
        this.mHorizontalSpacing = horizontalSpacing;
        this.mVerticalSpacing = verticalSpacing;
        requestLayout();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit nothing wraps, so every child goes on one line.
        int maxLineWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int usedWidth = 0;
        int lineWidth = 0;
        int lineHeight = 0;
        int height = 0;
        boolean lineEmpty = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // With nothing counted as used, each child may take the full width less padding and
            // its margins, whatever the line already holds.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // A child starts a new line only if the current line already holds one, so a child
            // wider than maxLineWidth sits alone on its line and no empty line is made. With width
            // 100 and spacing 10, children 40, 40 and 30 give 40 + 10 + 40 = 90, then 90 + 10 + 30
            // = 130 > 100, so the 30 wraps.
            if (!lineEmpty && lineWidth + mHorizontalSpacing + childWidth > maxLineWidth) {
                height += lineHeight + mVerticalSpacing;
                lineWidth = childWidth;
                lineHeight = childHeight;
            } else {
                lineWidth += (lineEmpty ? 0 : mHorizontalSpacing) + childWidth;
                lineHeight = Math.max(lineHeight, childHeight);
            }
            lineEmpty = false;
            usedWidth = Math.max(usedWidth, lineWidth);
        }
        // The last line is added here because the loop adds a line's height only when it breaks;
        // with no visible child the height stays 0.
        height += lineHeight;
        setMeasuredDimension(
                resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The same line breaks as onMeasure, against the width actually given.
        int maxLineWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int lineHeight = 0;
        boolean lineEmpty = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (!lineEmpty && x + mHorizontalSpacing + childWidth > maxLineWidth) {
                y += lineHeight + mVerticalSpacing;
                x = 0;
                lineHeight = 0;
            } else if (!lineEmpty) {
                x += mHorizontalSpacing;
            }
            int left = getPaddingLeft() + x + lp.leftMargin;
            int top = y + lp.topMargin;
            // The child's box starts inside its left and top margins; the right and bottom margins
            // only widen the step to the next child.
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
            lineEmpty = false;
        }
    }
}
