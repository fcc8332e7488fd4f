/*
 * A RecyclerView row holder whose setters fetch a child by id through getView, then set text,
 * visibility or an image on it. The first getView for an id searches the item view; later calls
 * return the view kept in the SparseArray.
 */
package com.calvano.lib.ui;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Looks child views up by id once and keeps them.
 */
public class BasicRecyclerViewHolder extends RecyclerView.ViewHolder {
    private SparseArray<View> mViews = new SparseArray<>();

    public BasicRecyclerViewHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int id) {
        View view = mViews.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            mViews.put(id, view);
        }
        // The cast is unchecked: asking for the wrong view type fails with ClassCastException
        // where the caller uses the result, and the setters below fail the same way on a view of
        // another class.
        return (V) view;
    }

    public void setText(int id, CharSequence text) {
        ((TextView) getView(id)).setText(text);
    }

    /**
     * VISIBLE or GONE.
     */
    public void setVisible(int id, boolean visible) {
        getView(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setFrescoImage(int id, String url) {
        ((SimpleDraweeView) getView(id)).setImageURI(url);
    }

    public void setImage(int id, int resId) {
        ((ImageView) getView(id)).setImageResource(resId);
    }
}
