package com.calvano.lib.ui;

import android.view.View;

/**
 * Holds the item view of a BasicGridViewAdapter row.
 */
public class BasicGridViewHolder {
    public final View itemView;

    public BasicGridViewHolder(View itemView) {
        this.itemView = itemView;
    }
}
