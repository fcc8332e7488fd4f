/*
 * Binds each status post to a recycler row: author avatar, name, verify badge, text,
 * like/dislike/comment counts, and then a photo grid, a video thumbnail, or neither. The
 * constructor works out colors and a 150dp maximum image box once, and onViewBindData reuses them
 * for every row. Like, dislike and share taps go to mPraiseStampListener, which passes them to the
 * caller's listener first and then toggles the item's flag and count in place. A photo tap opens
 * ImageDispalyActivity, or for a blurred paid photo seen by someone else, showHongbaoPhotoDialog,
 * whose buttons also pass through to the caller's listener.
 */
package com.priritra.hongchang.hongchang;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvano.lib.ui.BasicRecyclerView;
import com.calvano.lib.ui.BasicRecyclerViewHolder;
import com.calvano.lib.ui.FlowLinearLayout;
import com.calvano.lib.util.DensityUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.priritra.hongchang.BaseRecyclerViewAdapter;
import com.priritra.hongchang.R;
import com.priritra.hongchang.common.HCDraweeView;
import com.priritra.hongchang.common.ImageDispalyActivity;
import com.priritra.hongchang.common.VideoDispalyActivity;
import com.priritra.hongchang.entity.GoddessStatusItem;
import com.priritra.hongchang.util.HCImageUtil;

import java.util.List;

public class GoddnessStatusAdapter extends BaseRecyclerViewAdapter<GoddessStatusItem>{

    /**
     * Caller-supplied listener that gets header, like, dislike, share and dialog button taps; it
     * may be null, in which case the like, dislike and share views get no listener at all.
     */
    private View.OnClickListener mSpecialClickListener;
    /**
     * Size box in pixels (150dp, square) used for a lone photo and for the video thumbnail.
     */
    private int mMaxImageWidth = 0;
    private int mMaxImageHeight = 0;
    /**
     * These two colors are always opposite: inside GoddessDetailActivity rows are grey with a
     * white divider, elsewhere rows are white with a grey divider.
     */
    private int mBackground = 0;
    private int mDividerBackground = 0;
    private String mSelfUserId;

    public GoddnessStatusAdapter(Context context, BasicRecyclerView listView, View.OnClickListener clickListener, String selfUserId) {
        super(context, listView, R.layout.goddess_status_item);
        mSpecialClickListener = clickListener;
        mMaxImageWidth = DensityUtil.dip2px(mContext, 150);
        mMaxImageHeight = mMaxImageWidth;
        mBackground = mContext.getResources().getColor(context instanceof GoddessDetailActivity ? R.color.grey : R.color.white);
        mDividerBackground = mContext.getResources().getColor(!(context instanceof GoddessDetailActivity) ? R.color.grey : R.color.white);
        mSelfUserId = selfUserId;
    }

    @Override
    public void onViewBindData(BasicRecyclerViewHolder holder, final GoddessStatusItem data, int position) {
        // equals is called on the post's user id, so getUserid() must not be null here; a null
        // mSelfUserId just gives false.
        final boolean isSelf = data.getUserid().equals(mSelfUserId);
        holder.itemView.setBackgroundColor(mBackground);
        holder.getView(R.id.divider_line).setBackgroundColor(mDividerBackground);
        // The row and the views below carry the item as their tag, so click handlers can recover
        // the post from the clicked view.
        holder.itemView.setTag(data);

        //set listener
        if(mSpecialClickListener != null){
            // Share is tagged and wired like the two count views, but mPraiseStampListener only
            // changes state for the like and dislike ids; a share tap is just passed on.
            int[] viewIds = new int[]{R.id.good_count,R.id.bad_count, R.id.share_layout};
            for(int i = 0; i < viewIds.length; i++){
                holder.getView(viewIds[i]).setOnClickListener(mPraiseStampListener);
                holder.getView(viewIds[i]).setTag(data);
            }
        }
        // Each count view stores its sibling under its own id as tag key, so a handler given one
        // of the pair can reach the other.
        holder.getView(R.id.good_count).setTag(R.id.good_count, holder.getView(R.id.bad_count));
        holder.getView(R.id.bad_count).setTag(R.id.bad_count, holder.getView(R.id.good_count));

        holder.setFrescoImage(R.id.header, data.getHeaderurl());
        holder.getView(R.id.header).setOnClickListener(mSpecialClickListener);
        holder.getView(R.id.header).setTag(data);
        holder.setVisible(R.id.verify_icon, data.getIsauth());
        holder.setText(R.id.name, data.getUsername());
        holder.setText(R.id.content, data.getContent());

        holder.setText(R.id.good_count, String.valueOf(data.getLikecount()));
        holder.setText(R.id.bad_count, String.valueOf(data.getDislikecount()));
        holder.setText(R.id.msg_count, String.valueOf(data.getCommentcount()));
        holder.getView(R.id.good_count).setSelected(data.getIsliked());
        holder.getView(R.id.bad_count).setSelected(data.getIsdisliked());
        // The dislike view is always hidden in this list, though its text and selected state are
        // still kept current.
        holder.setVisible(R.id.bad_count, false);

        // Publish type 2 (paid photos) shows how many people viewed and the total earned; type 4
        // shows total, booked and remaining slots; any other type hides the extra line.
        switch(data.getPublishtype()){
            case 2:
                holder.setVisible(R.id.other_detail, true);
                holder.setText(R.id.other_detail, data.getAwardusercount() + "人看了照片，共收入" + data.getAwardamount() + "红券");
                break;
            case 4:
                holder.setVisible(R.id.other_detail, true);
                holder.setText(R.id.other_detail, "总名额" + data.getPartynum() + "名，预约" + data.getPartyhavepay() + "名，剩下" + data.getPartyoverplus() + "个名额");
                break;
            default:
                holder.setVisible(R.id.other_detail, false);
                break;
        }

        //显示图片
        FlowLinearLayout flowLayout = (FlowLinearLayout) holder.getView(R.id.photo_list_layout);
        View videoLayout = holder.getView(R.id.video_layout);
        // Photos win over video: when both are present, only the photo grid is shown.
        if(data.getContentimg() != null && data.getContentimg().size() > 0){
            videoLayout.setVisibility(View.GONE);
            flowLayout.setVisibility(View.VISIBLE);
            int space = DensityUtil.dip2px(mContext, 11);
            flowLayout.setItemSpacing(space, space);

            final int imgCount = data.getContentimg().size();
            // Rows are recycled, so the loop runs to the larger of the existing child count and
            // the image count. Example: a row that last showed 5 photos and now binds 2 rebinds
            // children 0 and 1 and hides 2 to 4; one that had 1 child and now needs 3 inflates two
            // more.
            for(int t = 0, count = Math.max(flowLayout.getChildCount(), imgCount); t < count; t++){
                View itemView = null;
                if(t < flowLayout.getChildCount()){
                    itemView = flowLayout.getChildAt(t);
                }
                if(t < imgCount){
                    // Blur applies only to paid-photo posts (type 2) whose item is not yet
                    // awarded; the owner still sees the blurred thumbnail but can open the full
                    // viewer.
                    final boolean needBlur = data.getPublishtype() == 2 && !data.getIsaward();
                    if(itemView == null){
                        itemView = View.inflate(mContext, R.layout.goddess_photo_item, null);
                        flowLayout.addView(itemView);
                    }

                    itemView.setVisibility(View.VISIBLE);
                    final int index = t;
                    // Type 4 posts turn off taps on their photos.
                    if(data.getPublishtype() == 4){
                        itemView.setClickable(false);
                    }else {
                        itemView.setClickable(true);
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Type 1 opens the viewer at the tapped photo; type 2 opens it
                                // only for the owner or once unblurred, otherwise it asks for
                                // payment; other types do nothing.
                                switch (data.getPublishtype()) {
                                    case 1:
                                        startImageDisplayActivity(data.getContentimg(), index);
                                        break;
                                    case 2:
                                        if (isSelf || !needBlur) {
                                            startImageDisplayActivity(data.getContentimg(), index);
                                        } else {
                                            showHongbaoPhotoDialog(data);
                                        }
                                        break;
                                }
                            }
                        });
                    }

                    String url = data.getContentimg().get(t);
                    HCDraweeView hcDraweeView = (HCDraweeView) itemView.findViewById(R.id.image);
                    //if one image, no narrow
                    if(imgCount > 1) {
                        int length = DensityUtil.dip2px(mContext, 70);
                        // Only child 0 has its layout params set to 70dp here; the other children
                        // are not resized in this method.
                        if (t == 0) {
                            //stupid method to set imagesize
                            ViewGroup.LayoutParams params = hcDraweeView.getLayoutParams();
                            params.width = length;
                            params.height = params.width;
                            hcDraweeView.setLayoutParams(params);
                        }
                        hcDraweeView.loadFixedSizeImage(url, length, length, needBlur);
                    }else{
                        hcDraweeView.loadNonFixedSizeImage(url, mMaxImageWidth, mMaxImageHeight, needBlur);
                    }

                    // The child view's tag is its photo URL, unlike the row-level tags, which hold
                    // the item.
                    itemView.setTag(url);
                }else{
                    itemView.setVisibility(View.GONE);
                }
            }
        }else if(!TextUtils.isEmpty(data.getVideourl())){
            flowLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.VISIBLE);
            SimpleDraweeView thumbnailView = (SimpleDraweeView) videoLayout.findViewById(R.id.thumbnail);
            HCImageUtil.realAspectRatioImage(thumbnailView, data.getVideoimgurl(), mMaxImageWidth, mMaxImageHeight);
            videoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startVideoDisplayActivity(data.getVideourl());
                }
            });
        }else{
            flowLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
        }
    }

    private void startVideoDisplayActivity(String videoUrl){
        Intent intent = new Intent(mContext, VideoDispalyActivity.class);
        intent.putExtra(VideoDispalyActivity.EXTRA_VIDEO_URL, videoUrl);
        mContext.startActivity(intent);
    }

    /**
     * The list is copied to a String array for the intent extra, along with the index the viewer
     * should open on.
     */
    private void startImageDisplayActivity(List<String> dataList, int index){
        Intent intent = new Intent(mContext, ImageDispalyActivity.class);
        intent.putExtra(ImageDispalyActivity.EXTRA_IMAGE_LIST, dataList.toArray(new String[0]));
        intent.putExtra(ImageDispalyActivity.EXTRA_IMAGE_INDEX, index);
        mContext.startActivity(intent);
    }

    /**
     * Shows how many red tickets unlock the photos (getAllowview) with send and recharge buttons.
     * Send carries the item as its tag so the caller's listener knows which post to pay for;
     * recharge is given no tag here. Both buttons forward and then close the dialog.
     */
    private void showHongbaoPhotoDialog(GoddessStatusItem data){
        final Dialog dialog = new Dialog(mContext, R.style.MessageDialog);
        dialog.setContentView(R.layout.hongbao_photo_dialog);
        TextView hongbaoCountView = (TextView) dialog.findViewById(R.id.hongbao_count);
        hongbaoCountView.setText(String.valueOf(data.getAllowview()));
        View sendHongbao = dialog.findViewById(R.id.send_hongbao);
        sendHongbao.setTag(data);
        sendHongbao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSpecialClickListener != null){
                    mSpecialClickListener.onClick(v);
                }
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.recharge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSpecialClickListener != null){
                    mSpecialClickListener.onClick(v);
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The caller is notified before local state changes, so it sees the item's flags as they were
     * before the tap.
     */
    private View.OnClickListener mPraiseStampListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mSpecialClickListener != null) {
                mSpecialClickListener.onClick(v);
            }
            GoddessStatusItem item = (GoddessStatusItem) v.getTag();
            switch(v.getId()){
                case R.id.good_count:{
                    TextView thumb = (TextView) v;
                    // The flag is set with an int (0/1) though read as a boolean; the count then
                    // moves with the new flag. Example: liked with 10 likes becomes not liked with
                    // 9, and the view is deselected; tapping again gives liked with 10.
                    item.setIsliked(item.getIsliked() ? 0 : 1);
                    item.setLikecount(item.getLikecount() + (item.getIsliked() ? 1 : -1));
                    thumb.setText(String.valueOf(item.getLikecount()));
                    thumb.setSelected(item.getIsliked());
                }
                break;
                case R.id.bad_count:{
                    TextView thumb = (TextView) v;
                    item.setIsdisliked(item.getIsdisliked() ? 0 : 1);
                    item.setDislikecount(item.getDislikecount() + (item.getIsdisliked() ? 1 : -1));
                    thumb.setText(String.valueOf(item.getDislikecount()));
                    thumb.setSelected(item.getIsdisliked());
                }
                break;
            }
        }
    };
}
