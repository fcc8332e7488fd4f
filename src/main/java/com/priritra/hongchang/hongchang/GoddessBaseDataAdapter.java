/*
 * Binds each GoddessItem into a grid cell and sets the cell's content margins from its position
 * and mColumn. Outer columns get a wider edge, and the first row gets no top gap. The item itself
 * becomes the view's tag, which the item click listener in BaseHongchangItemFragment reads.
 */
package com.priritra.hongchang.hongchang;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.calvano.lib.ui.BasicRecyclerView;
import com.calvano.lib.ui.BasicRecyclerViewHolder;
import com.calvano.lib.util.DensityUtil;
import com.priritra.hongchang.BaseRecyclerViewAdapter;
import com.priritra.hongchang.R;
import com.priritra.hongchang.entity.GoddessItem;

public class GoddessBaseDataAdapter extends BaseRecyclerViewAdapter<GoddessItem> {
    public GoddessBaseDataAdapter(Context context, BasicRecyclerView listView) {
        super(context, listView, R.layout.hongchang_goddness_item);
    }

    @Override
    public void onViewBindData(BasicRecyclerViewHolder holder, GoddessItem data, int position) {
        holder.itemView.setTag(data);
        holder.setText(R.id.name, data.getName());
        holder.setFrescoImage(R.id.image, data.getHeader());
        // An empty city or distance hides the view but keeps its space, so the cells stay aligned.
        holder.getView(R.id.place).setVisibility(TextUtils.isEmpty(data.getCity())? View.INVISIBLE : View.VISIBLE);
        holder.setText(R.id.place, data.getCity());
        holder.getView(R.id.distance).setVisibility(TextUtils.isEmpty(data.getDistant())? View.INVISIBLE : View.VISIBLE);
        holder.setText(R.id.distance, "距离"+data.getDistant());
        holder.setText(R.id.label, data.getLabelValue());

        View contentLayout = holder.getView(R.id.content_layout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)contentLayout.getLayoutParams();
        int dp12 = DensityUtil.dip2px(mContext, 12);
        int dp10 = DensityUtil.dip2px(mContext, 10);
        int leftMargin = dp10;
        int rightMargin = 0;
        int topMargin = dp12;
        int bottomMargin = 0;

        // With mColumn 2 at position 3: 3 % 2 is 1, so the left margin stays 10dp; 4 % 2 is 0, so
        // the right margin becomes 12dp; 3 is not below 2, so the top margin stays 12dp.
        if (position % mColumn == 0) {
            leftMargin = dp12;
        }

        if ((position + 1) % mColumn == 0) {
            rightMargin = dp12;
        }

        if (position < mColumn) {
            topMargin = 0;
        }

        int itemCount = getItemCount();
        // itemCount is rounded down to a whole number of rows; for example, 5 items in 2 columns
        // give 4.
        itemCount = itemCount - (itemCount % mColumn);
        if (position % mColumn == 0) {
            if (position > itemCount - mColumn) {
                bottomMargin = 0;
            }
        } else {
            if (position >= itemCount) {
                bottomMargin = 0;
            }
        }

        params.leftMargin = leftMargin;
        params.rightMargin = rightMargin;
        params.topMargin = topMargin;
        params.bottomMargin = bottomMargin;

    }
}
