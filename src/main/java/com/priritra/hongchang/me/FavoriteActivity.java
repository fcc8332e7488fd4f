/*
 * Shows the user's favorited posts as a paged list. Tapping a row opens its detail screen, and a
 * long press offers share or delete. requestFavoriteList sends the last item's dynamicid as the
 * cursor, and onRequestSuccess parses the "dynamicdata" array into fillData. A long press stores
 * the pressed item in mSelectedItem, and the menu dialog's share and delete actions both act on
 * that field. Delete goes through HCRequester.favoriteStatus, and its success callback removes
 * that same object from the adapter. Both requests share the two callbacks and are told apart by
 * request code.
 */
package com.priritra.hongchang.me;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvano.lib.ui.BasicPopupWindow;
import com.calvano.lib.ui.BasicRecyclerView;
import com.calvano.lib.ui.BasicRecyclerViewHolder;
import com.calvano.lib.util.DensityUtil;
import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.BaseRecyclerViewAdapter;
import com.priritra.hongchang.R;
import com.priritra.hongchang.entity.FavoriteItem;
import com.priritra.hongchang.entity.GoddessStatusItem;
import com.priritra.hongchang.hongchang.GoddnessStatusDetailActivity;
import com.priritra.hongchang.net.HCRequester;
import com.priritra.hongchang.util.HCImageUtil;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.List;

public class FavoriteActivity extends BaseActivity implements View.OnClickListener,
        BasicRecyclerView.LoadDataListener, View.OnLongClickListener {

    /**
     * Request codes echoed back in onRequestSuccess and onRequestFailure to tell a list page apart
     * from a delete result.
     */
    private static final int REQUEST_FAVORITE_LIST = 1;
    private static final int REQUEST_STATUS_FAVORITE = 2;

    private HCRequester mHCRequester;
    private BaseRecyclerViewAdapter<FavoriteItem> mListAdapter;
    private BasicPopupWindow mSharePopupWindow;
    private Dialog mMenuDialog;
    /**
     * Set on every long press before the menu dialog shows. The share and delete actions, and the
     * removal after a successful delete, all read it.
     */
    private FavoriteItem mSelectedItem;
    private BasicRecyclerView mListView;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("收藏");
        mListView = findViewById(R.id.list);
        mListAdapter = new BaseRecyclerViewAdapter<FavoriteItem>(this,
                mListView, R.layout.favorite_item) {
            @Override
            public void onViewBindData(BasicRecyclerViewHolder holder, FavoriteItem data, int position) {
                // The row view carries its item as a tag, so onClick and onLongClick can recover
                // the data from the view alone.
                holder.itemView.setTag(data);
                holder.setFrescoImage(R.id.header, data.getHeaderurl());
                holder.setVisible(R.id.verify_icon, data.getIsauth());
                TextView nameView = holder.getView(R.id.name);
                nameView.setText(data.getUsername());
                int sexIcon = 0;
                // Only values 2 and 3 get an icon. Any other sex leaves sexIcon at 0, which sets
                // no end drawable, so a reused row does not keep the previous row's icon.
                switch (data.getSex()) {
                    case 2:
                        // 男神
                        sexIcon = R.mipmap.small_godman;
                        break;
                    case 3:
                        // 女神
                        sexIcon = R.mipmap.small_goddness;
                        break;
                }
                nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, sexIcon, 0);
                holder.setText(R.id.content, data.getContent());
                // With no content image URL the image view is hidden and no image is loaded.
                holder.setVisible(R.id.image, !TextUtils.isEmpty(data.getContentimg()));
                if (!TextUtils.isEmpty(data.getContentimg())) {
                    // Only when publishtype is 2 and isaward is not 1 is the image drawn blurred,
                    // at a 70dp square converted to pixels; otherwise it loads normally.
                    if (data.getPublishtype() == 2 && data.getIsaward() != 1) {
                        int width = DensityUtil.dip2px(mContext, 70);
                        HCImageUtil.blurView(mContext, holder.getView(R.id.image),
                                data.getContentimg(), width, width);
                    } else {
                        holder.setFrescoImage(R.id.image, data.getContentimg());
                    }
                }
                // The video layout's visibility follows videourl, while the thumbnail URL is set
                // on every row regardless.
                holder.setVisible(R.id.video_layout, !TextUtils.isEmpty(data.getVideourl()));
                holder.setFrescoImage(R.id.thumbnail, data.getVideoimgurl());
            }
        };
        // Row taps arrive in onClick and long presses in onLongClick; both read the item from the
        // tag set during binding.
        mListAdapter.setOnItemClickListener(this);
        mListAdapter.setCanLoadMore(true);
        mListAdapter.addLoadDataListener(this);
        mListAdapter.setOnItemLongClickListener(this);
        mListView.setAdapter(mListAdapter);
        mHCRequester = new HCRequester(this, this);
        requestFavoriteList();
    }

    /**
     * With items loaded, the last item's dynamicid is the cursor for the next page. With none, a
     * null cursor asks for the first page, and only then is the progress dialog shown, so
     * load-more fetches do not block the screen.
     */
    private void requestFavoriteList() {
        String favoriteId = null;
        if (mListAdapter.getDataItemCount() > 0) {
            favoriteId = mListAdapter.getDataList().get(mListAdapter.getDataItemCount() - 1).getDynamicid();
        } else {
            showProgressDialog();
        }
        mHCRequester.requestFavoriteList(favoriteId, REQUEST_FAVORITE_LIST);
    }

    private void fillData(List<FavoriteItem> favoriteItems) {
        // A null parse result leaves the list unchanged. The first non-null result replaces the
        // empty list, and later ones are appended at the end.
        if (favoriteItems != null) {
            if (mListAdapter.getDataItemCount() == 0) {
                mListAdapter.setDataList(favoriteItems);
            } else {
                mListAdapter.addDataList(mListAdapter.getDataItemCount(), favoriteItems);
            }
        }
    }

    @Override
    public void onRefresh(BasicRecyclerView parentView) {
    }

    @Override
    public void onLoadMore(BasicRecyclerView parentView) {
        requestFavoriteList();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_attention_list;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.favorite:
                // The tag is the FavoriteItem set in onViewBindData. Only publishtype, dynamicid
                // and userid are copied into the GoddessStatusItem passed as the
                // "EXTRA_STATUS_ITEM" extra.
                FavoriteItem favoriteItem = (FavoriteItem) v.getTag();
                GoddessStatusItem item = new GoddessStatusItem();
                item.setPublishtype(favoriteItem.getPublishtype());
                item.setDynamicid(favoriteItem.getDynamicid());
                item.setUserid(favoriteItem.getUserid());
                Intent intent = new Intent(this, GoddnessStatusDetailActivity.class);
                intent.putExtra("EXTRA_STATUS_ITEM", item);
                startActivity(intent);
                break;
            case R.id.share_sina:
            case R.id.share_wechat:
            case R.id.share_pyq:
            case R.id.share_qq:
            case R.id.share_qzone:
                // The share sheet is hidden first, then the tapped button's id selects the
                // platform in createShare.
                mSharePopupWindow.hide();
                createShare(v);
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The dialog and its list are built once and reused. Its click handler reads mSelectedItem
        // instead of capturing the view, so a reused dialog acts on whichever row was pressed
        // last.
        if (mMenuDialog == null) {
            mMenuDialog = new Dialog(this, R.style.MessageDialog);
            View view = View.inflate(this, R.layout.menu_dialog, null);
            mMenuDialog.setContentView(view);
            ((TextView) view.findViewById(R.id.title)).setText("操作");
            ListView listView = view.findViewById(R.id.listview);
            // The order of this array fixes the positions handled below: 0 shares and 1 deletes.
            final String[] menuStrs = {"分享", "删除"};
            listView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return menuStrs.length;
                }

                @Override
                public Object getItem(int position) {
                    return position;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        // The root of dialog_menu_item is cast to TextView below, and an inflated
                        // view is reused when the list passes one back.
                        convertView = View.inflate(FavoriteActivity.this, R.layout.dialog_menu_item, null);
                    }
                    ((TextView) convertView).setText(menuStrs[position]);
                    return convertView;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0:
                            shareFavoriteItem();
                            break;
                        case 1:
                            deleteFavoriteItem();
                            break;
                    }
                    // The dialog closes after either action, whether or not an item was selected.
                    mMenuDialog.dismiss();
                }
            });
        }
        mSelectedItem = (FavoriteItem) v.getTag();
        mMenuDialog.show();
        // Returning true consumes the long press, so the row's click handler does not also run.
        return true;
    }

    private void deleteFavoriteItem() {
        // Without a selected item nothing is sent. Otherwise favoriteStatus(false, …) is called
        // with the item's dynamicid, and its result arrives under REQUEST_STATUS_FAVORITE.
        if (mSelectedItem != null) {
            showProgressDialog();
            mHCRequester.favoriteStatus(false, mSelectedItem.getDynamicid(), REQUEST_STATUS_FAVORITE);
        }
    }

    private void shareFavoriteItem() {
        if (mSelectedItem != null) {
            // The popup is built on first use and reused. All five share buttons route their
            // clicks to onClick, and the popup is shown at the bottom of the list view with the
            // bottom-menu animation.
            if (mSharePopupWindow == null) {
                View contentView = View.inflate(this, R.layout.share, null);
                int[] ids = {R.id.share_pyq, R.id.share_qq, R.id.share_sina, R.id.share_wechat, R.id.share_qzone};
                for (int i = 0; i < ids.length; i++) {
                    contentView.findViewById(ids[i]).setOnClickListener(this);
                }
                mSharePopupWindow = new BasicPopupWindow(this, contentView,
                        mListView, Gravity.BOTTOM, 0, 0);
                mSharePopupWindow.setAnimationStyle(R.style.BottomMenuAnimation);
            }
            mSharePopupWindow.show();
        }
    }

    /**
     * Maps the tapped button's id to a social share platform; an unmatched id leaves shareMedia
     * null and nothing is shared. The shared content is the fixed title, text, link and image
     * below and does not depend on mSelectedItem. The callback only toasts the outcome.
     */
    private void createShare(View v) {
        SHARE_MEDIA shareMedia = null;
        switch (v.getId()) {
            case R.id.share_sina:
                shareMedia = SHARE_MEDIA.SINA;
                break;
            case R.id.share_wechat:
                shareMedia = SHARE_MEDIA.WEIXIN;
                break;
            case R.id.share_pyq:
                shareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
                break;
            case R.id.share_qq:
                shareMedia = SHARE_MEDIA.QQ;
                break;
            case R.id.share_qzone:
                shareMedia = SHARE_MEDIA.QZONE;
                break;
        }
        if (shareMedia != null) {
            new ShareAction(this).setPlatform(shareMedia).setCallback(new UMShareListener() {
                @Override
                public void onResult(SHARE_MEDIA share_media) {
                    ToastUtil.showShortToast(FavoriteActivity.this, "分享成功");
                }

                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                    ToastUtil.showShortToast(FavoriteActivity.this, "分享失败");
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media) {
                    ToastUtil.showShortToast(FavoriteActivity.this, "分享已取消");
                }
            }).withTitle("网红APP").withText("我正在使用网红APP，快来玩玩吧")
                    .withTargetUrl("http://www.baidu.com")
                    .withMedia(new UMImage(this, "http://mobile.umeng.com/images/pic/home/social/img-1.png")).share();
        }
    }

    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String responseData) {
        if (responseCode == 1) {
            switch (requestCode) {
                case REQUEST_FAVORITE_LIST:
                    // Load-more is stopped before parsing, so the adapter's loading state ends
                    // even when the page adds nothing.
                    mListAdapter.stopLoadMore();
                    List<FavoriteItem> favoriteItems = JsonUtil.parseObjectList(responseData,
                            "dynamicdata", FavoriteItem.class);
                    fillData(favoriteItems);
                    dismissProgressDialog();
                    break;
                case REQUEST_STATUS_FAVORITE:
                    dismissProgressDialog();
                    ToastUtil.showShortToast(this, "删除收藏成功");
                    // Removes the stored object from the adapter's list by equality, then redraws
                    // the whole list. mSelectedItem is not cleared afterwards.
                    mListAdapter.getDataList().remove(mSelectedItem);
                    mListAdapter.notifyDataSetChanged();
                    break;
            }
        } else {
            onRequestFailure(requestCode, null);
        }
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable throwable) {
        // Also reached with a null throwable when onRequestSuccess gets a response code other than
        // 1.
        dismissProgressDialog();
        switch (requestCode) {
            case REQUEST_FAVORITE_LIST:
                mListAdapter.stopLoadMore();
                ToastUtil.showShortToast(this, "获取收藏列表失败");
                // Any failed list fetch closes the screen, including a failed load-more page after
                // items are already shown.
                finish();
                break;
            case REQUEST_STATUS_FAVORITE:
                dismissProgressDialog();
                ToastUtil.showShortToast(this, "删除收藏失败");
                break;
        }
    }
}
