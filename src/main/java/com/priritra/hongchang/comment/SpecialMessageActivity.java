/*
 * Shows one kind of message list for the current user (reward, comment or meet), chosen by the
 * CommentItem passed in the intent. On creation it reads stored rows for that type and owner from
 * a local ORMLite table, then asks the server for the list. The server reply is merged into the
 * stored rows by message id, new rows are saved, and the list is sorted newest first and handed to
 * the adapter. Tapping a row opens a detail screen and reports the row read; a long press offers
 * deletion on the server and then locally. Request codes route each asynchronous reply back to its
 * action, and unread changes on the CommentItem are returned to the caller on finish.
 */
package com.priritra.hongchang.comment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvano.lib.ui.BasicRecyclerView;
import com.calvano.lib.ui.BasicRecyclerViewHolder;
import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.ToastUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.BaseRecyclerViewAdapter;
import com.priritra.hongchang.R;
import com.priritra.hongchang.db.DBHelper;
import com.priritra.hongchang.entity.CommentItem;
import com.priritra.hongchang.entity.GoddessStatusItem;
import com.priritra.hongchang.entity.MeetCommentDetail;
import com.priritra.hongchang.entity.MyCommentDetail;
import com.priritra.hongchang.entity.RewardCommentDetail;
import com.priritra.hongchang.entity.SpecialCommentDetail;
import com.priritra.hongchang.find.MeetMessageActivity;
import com.priritra.hongchang.hongchang.GoddessDetailActivity;
import com.priritra.hongchang.hongchang.GoddnessStatusDetailActivity;
import com.priritra.hongchang.net.CommentRequester;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Serves as the click and long-click listener for every list row; handlers get the row's data item
 * from the view tag set in onViewBindData.
 */
public class SpecialMessageActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Intent extra holding the serialized CommentItem; without it onCreate finishes at once.
     */
    public static final String EXTRA_CHAT_ITEM = "EXTRA_CHAT_ITEM";

    /**
     * Request codes passed to CommentRequester and echoed back to onRequestSuccess or
     * onRequestFailure to tell the replies apart.
     */
    private static final int REQUEST_GET_LIST = 1;
    private static final int REQUEST_UPDATE_UNREAD = 2;
    private static final int REQUEST_DELETE_MSG = 3;

    private CommentRequester mCommentRequester;
    /**
     * Besides choosing the message type, its unread count is lowered here and the object is handed
     * back as the activity result.
     */
    private CommentItem mCommentItem;
    private String mSelfUserId;
    private BaseRecyclerViewAdapter mAdapter;
    private Dialog mMenuDialog;
    /**
     * Row picked by the last long press; cleared after a delete succeeds or fails.
     */
    private SpecialCommentDetail mSelectedItem;
    /**
     * Row last tapped; the unread reply updates this object.
     */
    private SpecialCommentDetail mReadItem;

    /**
     * Untyped Dao for the detail subclass chosen in onCreate; stays null if the lookup throws, and
     * then every database step is skipped.
     */
    private Dao mMessageDao;
    /**
     * Stays null until the database query or the first server reply fills it; fillData merges into
     * it.
     */
    private List mMessageList;

    /**
     * Set whenever the unread count on mCommentItem is lowered; finish only sets a result when it
     * is true.
     */
    private boolean mUnreadStatusChanged;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_special_message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCommentItem = (CommentItem) getIntent().getSerializableExtra(EXTRA_CHAT_ITEM);
        // Returning here leaves mMessageDao null, so onDestroy does not release a helper that was
        // never taken.
        if (mCommentItem == null) {
            finish();
            return;
        }

        setTitle(mCommentItem.getTypeName());

        mSelfUserId = getSelfDecryptAppId();
        mCommentRequester = new CommentRequester(this, this);

        // The message type picks both the row layout and the entity class; onRequestSuccess
        // repeats the same mapping to parse the server list.
        int itemLayoutId = -1;
        Class<? extends SpecialCommentDetail> clazz = null;
        switch (mCommentItem.getMessagetype()) {
            case CommentItem.TYPE_REWARD:
                itemLayoutId = R.layout.reward_message_item;
                clazz = RewardCommentDetail.class;
                break;
            case CommentItem.TYPE_COMMENT:
                itemLayoutId = R.layout.my_comment_message_item;
                clazz = MyCommentDetail.class;
                break;
            case CommentItem.TYPE_MEET:
                itemLayoutId = R.layout.meet_message_item;
                clazz = MeetCommentDetail.class;
                break;
        }

        try {
            // getHelper takes a reference on the shared helper that onDestroy gives back.
            mMessageDao = OpenHelperManager.getHelper(this, DBHelper.class).getDao(clazz);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        BasicRecyclerView contentView = (BasicRecyclerView) findViewById(R.id.content_list);
        mAdapter = new MessageAdapter(this, contentView, itemLayoutId);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemLongClickListener(this);
        mAdapter.setEmptyView(findViewById(R.id.empty_view));
        contentView.setAdapter(mAdapter);

        // The local query runs synchronously first, so mMessageList already holds stored rows when
        // the server reply arrives and fillData merges into them. The progress dialog is dismissed
        // in fillData or onRequestFailure.
        showProgressDialog();
        requestDataListFromDB();
        requestDataListFromNet();
    }

    /**
     * Filters on both message type and owner id, so rows saved for another account or another type
     * in the same table are not shown.
     */
    private void requestDataListFromDB() {
        if (mMessageDao == null)
            return;

        try {
            QueryBuilder queryBuilder = mMessageDao.queryBuilder();
            queryBuilder.where()
                    .eq(SpecialCommentDetail.COLUMN_MESSAGE_TYPE, mCommentItem.getMessagetype())
                    .and()
                    .eq(SpecialCommentDetail.COLUMN_OWNER_USER_ID, mSelfUserId);
            mMessageList = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void requestDataListFromNet() {
        mCommentRequester.requestSpecialMessageList(mCommentItem.getMessagetype(), REQUEST_GET_LIST);
    }

    /**
     * Merges server items into mMessageList by message id. Example: stored ids A and B, server
     * sends A and C; A is removed from dataList, C is appended to mMessageList and stays in
     * dataList, so only C is written to the database.
     */
    private void fillData(final List<? extends SpecialCommentDetail> dataList) {
        if (mMessageList != null) {
            if (dataList != null) {
                // Items already stored locally are dropped; only new ones are added and saved
                for (int i = dataList.size() - 1; i >= 0; i--) {
                    boolean exist = false;
                    SpecialCommentDetail newObj = dataList.get(i);
                    for (int j = 0; j < mMessageList.size(); j++) {
                        SpecialCommentDetail oldObj = (SpecialCommentDetail) mMessageList.get(j);
                        if (oldObj.getMessageid().equals(newObj.getMessageid())) {
                            exist = true;
                            dataList.remove(i);
                            break;
                        }
                    }
                    if (!exist) {
                        mMessageList.add(newObj);
                    }
                }
            }
        } else {
            // With no stored list, the server list becomes the list itself and every one of its
            // items is saved below.
            mMessageList = dataList;
        }

        // All inserts run in one transaction, so an exception rolls back the whole batch. Owner id
        // and message type are stamped first so requestDataListFromDB finds these rows next time.
        if (mMessageDao != null && dataList != null) {
            try {
                TransactionManager.callInTransaction(mMessageDao.getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (SpecialCommentDetail data : dataList) {
                            data.setOwneruserid(mSelfUserId);
                            data.setMessagetype(mCommentItem.getMessagetype());
                            mMessageDao.create(data);
                        }
                        return null;
                    }
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (mMessageList != null) {
            // Compares rhs before lhs, giving descending publish time: an item at 200 sorts ahead
            // of one at 100.
            Collections.sort(mMessageList, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return Long.compare(((SpecialCommentDetail) rhs).getPublishtime(), ((SpecialCommentDetail) lhs).getPublishtime());
                }
            });
        }
        mAdapter.setDataList(mMessageList);
        dismissProgressDialog();
    }

    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String data) {
        // Response code 1 is the only success code handled for every request.
        if (responseCode == 1) {
            switch (requestCode) {
                case REQUEST_GET_LIST:
                    List<? extends SpecialCommentDetail> dataList = null;
                    Class<? extends SpecialCommentDetail> clazz = null;
                    switch (mCommentItem.getMessagetype()) {
                        case CommentItem.TYPE_REWARD:
                            clazz = RewardCommentDetail.class;
                            break;
                        case CommentItem.TYPE_COMMENT:
                            clazz = MyCommentDetail.class;
                            break;
                        case CommentItem.TYPE_MEET:
                            clazz = MeetCommentDetail.class;
                            break;
                    }

                    // Parses the "messagedata" array of the reply into the entity class for this
                    // message type.
                    dataList = JsonUtil.parseObjectList(data, "messagedata", clazz);
                    fillData(dataList);
                    break;
                case REQUEST_UPDATE_UNREAD:
                    // For MyCommentDetail the message count is also reset to zero, which hides
                    // both the count badge and the unread dot in fillMyCommentDetail.
                    if (mReadItem != null) {
                        mReadItem.setIsread(1);
                        if (mReadItem instanceof MyCommentDetail) {
                            ((MyCommentDetail) mReadItem).setMessagenum(0);
                        }
                        if (mMessageDao != null) {
                            try {
                                mMessageDao.update(mReadItem);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }

                        int index = mMessageList.indexOf(mReadItem);
                        // The index is checked against the adapter's item count before notifying,
                        // so an item absent from the list or beyond the adapter range causes no
                        // notification.
                        if (index >= 0 && index < mAdapter.getDataItemCount())
                            mAdapter.notifyItemChanged(index);
                        mUnreadStatusChanged = true;
                        // One successful read report lowers the unread count by exactly one.
                        mCommentItem.setUnreadcount(mCommentItem.getUnreadcount() - 1);
                    }
                    break;
                case REQUEST_DELETE_MSG:
                    if (mSelectedItem != null && mMessageDao != null) {
                        // Removes the local row matching owner, message type and message id; the
                        // delete counts as successful only if at least one row was removed.
                        DeleteBuilder builder = mMessageDao.deleteBuilder();
                        boolean deleteSuccess = false;
                        try {
                            builder.where()
                                    .eq(SpecialCommentDetail.COLUMN_OWNER_USER_ID, mSelfUserId)
                                    .and()
                                    .eq(SpecialCommentDetail.COLUMN_MESSAGE_TYPE, mSelectedItem.getMessagetype())
                                    .and()
                                    .eq(SpecialCommentDetail.COLUMN_MESSAGE_ID, mSelectedItem.getMessageid());
                            deleteSuccess = builder.delete() > 0;
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        if (deleteSuccess) {
                            int index = mMessageList.indexOf(mSelectedItem);
                            // Deleting a still-unread message also lowers the unread count by one.
                            if (!mSelectedItem.getIsread()) {
                                mUnreadStatusChanged = true;
                                mCommentItem.setUnreadcount(mCommentItem.getUnreadcount() - 1);
                            }
                            mAdapter.removeData(index);
                            dismissProgressDialog();
                            mSelectedItem = null;
                        } else {
                            onRequestFailure(requestCode,  null);
                        }
                    } else {
                        onRequestFailure(requestCode, null);
                    }
                    break;
            }
        } else if (requestCode == REQUEST_DELETE_MSG && responseCode == 10057) {
            onRequestSuccess(REQUEST_DELETE_MSG, 1, null);
        } else {
            onRequestFailure(requestCode, null);
        }
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable e) {
        dismissProgressDialog();
        switch (requestCode) {
            case REQUEST_GET_LIST:
                ToastUtil.showShortToast(this, "获取消息列表失败");
                break;
            case REQUEST_DELETE_MSG:
                ToastUtil.showShortToast(this, "删除消息失败");
                mSelectedItem = null;
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The menu dialog is built once and reused. Its item listener reads mSelectedItem when
        // clicked, so the tag is copied into it on every long press before showing.
        if (mMenuDialog == null) {
            mMenuDialog = new Dialog(this, R.style.MessageDialog);
            View menuLayout = View.inflate(this, R.layout.menu_dialog, null);
            mMenuDialog.setContentView(menuLayout);

            TextView title = (TextView) menuLayout.findViewById(R.id.title);
            title.setText("操作");

            ListView listview = (ListView) menuLayout.findViewById(R.id.listview);
            final String[] menuStrs = new String[] {"删除"};
            listview.setAdapter(new BaseAdapter() {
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
                        convertView = View.inflate(SpecialMessageActivity.this, R.layout.dialog_menu_item, null);
                    }
                    ((TextView) convertView).setText(menuStrs[position]);
                    return convertView;
                }
            });
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the only menu entry, matching the single string in menuStrs.
                    switch (position) {
                        case 0:
                            deleteMessage();
                            break;
                    }
                    mMenuDialog.dismiss();
                }
            });
        }
        mSelectedItem = (SpecialCommentDetail) v.getTag();
        mMenuDialog.show();
        // Returning true consumes the long press so the row's normal click does not also fire.
        return true;
    }

    /**
     * Maps the local message type to the numeric type sent with the delete request: reward 2,
     * comment 3, meet 4, anything else 0.
     */
    private void deleteMessage() {
        showProgressDialog();
        final int messageType;
        switch (mCommentItem.getMessagetype()) {
            case CommentItem.TYPE_REWARD:
                messageType = 2;
                break;
            case CommentItem.TYPE_COMMENT:
                messageType = 3;
                break;
            case CommentItem.TYPE_MEET:
                messageType = 4;
                break;
            default:
                messageType = 0;
                break;
        }
        // The outcome comes back through REQUEST_DELETE_MSG, which deletes the local row and the
        // adapter entry only after the server succeeds.
        mCommentRequester.deleteMessage(messageType, mSelectedItem.getMessageid(), REQUEST_DELETE_MSG);
    }

    @Override
    public void onClick(View v) {
        SpecialCommentDetail commentDetail = (SpecialCommentDetail) v.getTag();
        switch (v.getId()) {
            case R.id.meet_message:
                // Meet messages of type 1 open MeetMessageActivity with the whole detail; the rest
                // open the status detail with publish type 4.
                if (((MeetCommentDetail) commentDetail).getType() == 1) {
                    Intent intent = new Intent(this, MeetMessageActivity.class);
                    intent.putExtra(MeetMessageActivity.EXTRA_DATA, commentDetail);
                    startActivity(intent);
                } else {
                    startStatusDetailActivity(4, commentDetail.getDynamicid());
                }
                updateUnreadStatus(v);
                break;
            case R.id.comment_message:
                startStatusDetailActivity(((MyCommentDetail) commentDetail).getPublishtype(), commentDetail.getDynamicid());
                updateUnreadStatus(v);
                break;
            case R.id.reward_message:
                // A reward with no dynamic id opens the other user's detail page: opuserid when
                // rewardtype is 1 (rewarded to me), otherwise optouserid; rewards on a post open
                // the status detail with publish type 2.
                if (TextUtils.isEmpty(((RewardCommentDetail) commentDetail).getDynamicid())) {
                    GoddessDetailActivity.start(this, ((RewardCommentDetail) commentDetail).getRewardtype() == 1
                            ? commentDetail.getOpuserid() : commentDetail.getOptouserid());
                } else {
                    startStatusDetailActivity(2, commentDetail.getDynamicid());
                }
                updateUnreadStatus(v);
                break;
        }
    }

    /**
     * Builds a GoddessStatusItem carrying only the publish type and dynamic id for the detail
     * screen.
     */
    private void startStatusDetailActivity(int publishType, String dynamicId) {
        GoddessStatusItem statusItem = new GoddessStatusItem();
        statusItem.setPublishtype(publishType);
        statusItem.setDynamicid(dynamicId);
        Intent statusDetail = new Intent(this, GoddnessStatusDetailActivity.class);
        statusDetail.putExtra(GoddnessStatusDetailActivity.EXTRA_STATUS_ITEM, statusItem);
        startActivity(statusDetail);
    }


    /**
     * mReadItem is replaced even for rows already read, but a request is sent only for an unread
     * row, so a reply updates the last unread row tapped.
     */
    private void updateUnreadStatus(View v) {
        SpecialCommentDetail commentDetail = (SpecialCommentDetail) v.getTag();
        // Kept apart from mSelectedItem, which a long click replaces before the unread reply may
        // arrive.
        mReadItem = commentDetail;
        if (commentDetail == null || commentDetail.getIsread()) {
            return;
        }
        mCommentRequester.updateMessageUnreadStatus(mCommentItem.getMessagetype(), commentDetail.getMessageid(), REQUEST_UPDATE_UNREAD);
    }



    @Override
    public void finish() {
        // Returns the updated CommentItem under the key TabCommentFragment reads only when an
        // unread count changed; otherwise no result is set.
        if (mUnreadStatusChanged) {
            setResult(RESULT_OK, new Intent().putExtra(TabCommentFragment.EXTRA_RETURN_COMMENT_ITEM, mCommentItem));
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // A dao means onCreate took a reference to the shared database helper.
        if (mMessageDao != null) OpenHelperManager.releaseHelper();
        super.onDestroy();
    }

    /**
     * Binds every row by the message type of mCommentItem, so all items in one list are cast to
     * the same detail class.
     */
    private class MessageAdapter extends BaseRecyclerViewAdapter<Object> {

        public MessageAdapter(Context context, BasicRecyclerView listView, int layoutResId) {
            super(context, listView, layoutResId, null);
        }

        @Override
        public void onViewBindData(BasicRecyclerViewHolder holder, Object data, int position) {
            // The data item goes in the plain tag for the click handlers; the position is stored
            // under the view's own id as key.
            holder.itemView.setTag(data);
            holder.itemView.setTag(holder.itemView.getId(), position);

            switch (mCommentItem.getMessagetype()) {
                case CommentItem.TYPE_REWARD:
                    RewardCommentDetail rewardDetail = (RewardCommentDetail) data;
                    fillRewardDetail(holder, rewardDetail);
                    break;
                case CommentItem.TYPE_COMMENT:
                    MyCommentDetail commentDetail = (MyCommentDetail) data;
                    fillMyCommentDetail(holder, commentDetail);
                    break;
                case CommentItem.TYPE_MEET:
                    MeetCommentDetail meetDetail = (MeetCommentDetail) data;
                    fillMeetDetail(holder, meetDetail);
                    break;
            }
        }

        /**
         * Example: rewardtype 1, opusername "X", empty dynamic id, rewardnum 5 gives "X 打赏了 我
         * 5红券". detailLength marks where the amount begins, and the colour span runs from "5" to
         * the end.
         */
        private void fillRewardDetail(BasicRecyclerViewHolder holder, RewardCommentDetail data) {
            holder.setVisible(R.id.unread_mark, !data.getIsread());

            StringBuilder builder = new StringBuilder();
            String rewardFrom = data.getRewardtype() == 1
                    ? data.getOpusername() : "我";
            String rewardTo = data.getRewardtype() == 1
                    ? "我" : data.getOptousername();
            builder.append(rewardFrom)
                    .append(" 打赏了 ")
                    .append(rewardTo)
                    .append(TextUtils.isEmpty(data.getDynamicid()) ? "  " : "的红包照片  ");
            int detailLength = builder.length();
            builder.append(data.getRewardnum())
                    .append("红券");
            SpannableString spannable = new SpannableString(builder);
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tabTextColor)),
                    detailLength, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.setText(R.id.reward_detail, spannable);
            holder.setText(R.id.time, data.getPublishtimeStr());

            // Type 1 is a home page reward, shown with fixed text that depends on the reward
            // direction instead of the content.
            if (data.getType() == 1) {
                holder.setText(R.id.content, data.getRewardtype() == 1
                        ? "来自我的主页打赏" : "主页打赏");
            } else {
                holder.setText(R.id.content, data.getContent());
            }
        }

        private void fillMyCommentDetail(BasicRecyclerViewHolder holder, MyCommentDetail data) {
            // A positive message count shows the numeric badge; the plain unread dot appears only
            // when the count is zero and the item is unread.
            holder.setVisible(R.id.unread_mark, data.getMessagenum() == 0 && !data.getIsread());
            holder.setVisible(R.id.unread_count, data.getMessagenum() > 0);
            holder.setText(R.id.unread_count, String.valueOf(data.getMessagenum()));
            holder.setText(R.id.time, data.getPublishtimeStr());
            holder.setText(R.id.content, data.getContent());

            StringBuilder builder = new StringBuilder();
            String commentFrom = checkIsMe(data.getOpuserid()) ? "我" : data.getOpusername();
            String commentTo = checkIsMe(data.getOptouserid()) ? "我" : data.getOptousername();
            // Data types 1 and 2 describe others acting on me, type 3 describes me commenting on
            // another user; any other value leaves the name text empty.
            switch (data.getDatatype()) {
                case 1:
                    builder.append(commentFrom).append("评论了我的动态");
                    break;
                case 2:
                    builder.append(commentFrom).append("回复了我的评论");
                    break;
                case 3:
                    builder.append("我评论了").append(commentTo).append("的动态/评论");
                    break;
            }
            holder.setText(R.id.name, builder);
        }

        private void fillMeetDetail(BasicRecyclerViewHolder holder, MeetCommentDetail data) {
            // The label follows type while the icon follows appointmenttype; the two fields are
            // read independently.
            holder.setText(R.id.type, data.getType() == 1 ? "约见" : "聚会");
            holder.setImage(R.id.type_icon, data.getAppointmenttype() == 1 ? R.mipmap.yuejian : R.mipmap.juhui);
            holder.setVisible(R.id.unread_mark, !data.getIsread());
            holder.setText(R.id.time, data.getPublishtimeStr());
            holder.setText(R.id.meet_date, data.getAppointmenttimeStr());
            holder.setText(R.id.location, data.getAppointmentaddress());
            holder.setText(R.id.meet_content, data.getContent());
        }

        private boolean checkIsMe(String userId) {
            // A null or empty user id never counts as the current user.
            return !TextUtils.isEmpty(userId) ? userId.equals(mSelfUserId) : false;
        }
    }
}
