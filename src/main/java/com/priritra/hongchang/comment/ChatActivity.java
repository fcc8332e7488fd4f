/*
 * Shows a one-to-one chat with a single target user, backed by a local ORMLite table and periodic
 * server polling. Start-up fetches the target's profile first, because every later step needs it:
 * it rewrites the stored rows with the fresh name and avatar, loads the rows, and starts a
 * 5-second timer that asks the server for messages. Server replies are deduplicated by message id,
 * saved in one transaction and merged into mMessageList, which is sorted by time before the
 * adapter redraws. On finish, the last message is returned to the caller inside the comment item
 * it passed in.
 */
package com.priritra.hongchang.comment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calvano.lib.ui.BasicRecyclerView;
import com.calvano.lib.ui.BasicRecyclerViewHolder;
import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.ToastUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.BaseRecyclerViewAdapter;
import com.priritra.hongchang.HCApplication;
import com.priritra.hongchang.R;
import com.priritra.hongchang.db.DBHelper;
import com.priritra.hongchang.entity.ChatCommentDetail;
import com.priritra.hongchang.entity.CommentItem;
import com.priritra.hongchang.entity.GoddessDetail;
import com.priritra.hongchang.net.CommentRequester;
import com.priritra.hongchang.net.HCRequester;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 聊天界面
 */
public class ChatActivity extends BaseActivity implements BasicRecyclerView.LoadDataListener, View.OnClickListener {
    public static final String EXTRA_COMMENT_ITEM = "EXTRA_COMMENT_ITEM";
    public static final String EXTRA_TARGET_USER_ID = "EXTRA_TARGET_USER_ID";
    /**
     * Request codes route each network reply through the shared callbacks onRequestSuccess and
     * onRequestFailure.
     */
    private static final int REQUEST_SEND_MSG = 1;
    private static final int REQUEST_REFRESH_MSG = 2;
    private static final int REQUEST_TARGET_GODDESS_DETAIL  = 3;
    private static final int WHAT_REFRESH_MSG = 1000;

    /**
     * Optional; when present, finish attaches the latest message to it and returns it as the
     * result.
     */
    private CommentItem mCommentItem;
    private String mSelfUserId;
    private String mTargetUserId;

    private Dao mMessageDao;//存储消息列表
    /**
     * The in-memory conversation, kept sorted by message time ascending by fillData; writes to it
     * from network replies are wrapped in synchronized blocks.
     */
    private List<ChatCommentDetail> mMessageList = new ArrayList<>();

    private HCRequester mHCRequester;
    private CommentRequester mCommentRequester;
    /**
     * Null until the profile request succeeds; sending, polling and received-row binding all
     * dereference it, so they must not run before then.
     */
    private GoddessDetail mTargetUserDetail;
    private GoddessDetail mSelfDetail;

    private EditText mEditText;

    private BasicRecyclerView mListView;
    private ChatAdapter mListAdapter;
    /**
     * Polling loop: each WHAT_REFRESH_MSG fires one refresh request, then queues the next one 5000
     * ms later, so it runs until onDestroy clears the queue.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_REFRESH_MSG:
                    onLoadMore(mListView);//定时器转发到刷新上去
                    mHandler.sendEmptyMessageDelayed(WHAT_REFRESH_MSG, 5000);
                    break;
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_chat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("聊天");

        mSelfDetail = ((HCApplication) getApplication()).getSelfDetail();
        mTargetUserId = getIntent().getStringExtra(EXTRA_TARGET_USER_ID);
        mCommentItem = (CommentItem) getIntent().getSerializableExtra(EXTRA_COMMENT_ITEM);
        // Without a target id or the signed-in user's profile there is nothing to chat with, so
        // the screen closes before any view or request setup.
        if (TextUtils.isEmpty(mTargetUserId) || mSelfDetail == null) {
            finish();
            return;
        }
        mSelfUserId = getSelfDecryptAppId();

        mHCRequester = new HCRequester(this, this);
        mCommentRequester = new CommentRequester(this, this);

        mEditText = (EditText) findViewById(R.id.comment);

        mListView = (BasicRecyclerView) findViewById(R.id.list);
        mListAdapter = new ChatAdapter(this, mListView);
        mListAdapter.setEmptyView(findViewById(R.id.empty_view));
        mListAdapter.setCanLoadMore(true);
        mListAdapter.addLoadDataListener(this);
        mListView.setAdapter(mListAdapter);

        // If the DAO cannot be obtained, mMessageDao stays null and every database step below is
        // skipped, leaving an in-memory-only chat.
        try {
            mMessageDao = OpenHelperManager.getHelper(this, DBHelper.class).getDao(ChatCommentDetail.class);//获取dao
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // This dialog is not dismissed by the profile reply; it stays until the first refresh
        // reply or any failure dismisses it.
        showProgressDialog();
        mHCRequester.requestGoddnessDetail(1, mTargetUserId, REQUEST_TARGET_GODDESS_DETAIL);
    }

    /**
     * 更新与目标用户对应的本地消息记录
     */
    private void updateLocalData() {
        if (mMessageDao != null) {
            UpdateBuilder<ChatCommentDetail, Integer> builder = mMessageDao.updateBuilder();
            try {
                builder.updateColumnValue(ChatCommentDetail.COLUMN_FROM_USER_NAME, mTargetUserDetail.getName());
                builder.updateColumnValue(ChatCommentDetail.COLUMN_FROM_USER_AUTH, mTargetUserDetail.getIsauthInt());
                builder.updateColumnValue(ChatCommentDetail.COLUMN_FROM_USER_HEADER, mTargetUserDetail.getHeader());
                builder.updateColumnValue(ChatCommentDetail.COLUMN_FROM_USER_SEX, mTargetUserDetail.getSex());
                builder.where().eq(ChatCommentDetail.COLUMN_FROM_USER_ID, mTargetUserDetail.getUserId()).and().eq(ChatCommentDetail.COLUMN_OWNER_USER_ID, mSelfUserId);
                builder.update();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 加载本地记录
     */
    private void loadLocalData() {
        // The query replaces mMessageList with a new list; on SQL failure the old list remains,
        // and a null result becomes an empty list.
        if (mMessageDao != null) {
            QueryBuilder<ChatCommentDetail, Integer> builder = mMessageDao.queryBuilder();
            try {
                builder.where().eq(ChatCommentDetail.COLUMN_FROM_USER_ID, mTargetUserDetail.getUserId()).and().eq(ChatCommentDetail.COLUMN_OWNER_USER_ID, mSelfUserId);
                mMessageList = builder.query();//已拥有的本地
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (mMessageList == null) {
                mMessageList = new ArrayList<>();
            }

            fillData(true);
        }
    }

    /**
     * Only the first call hands mMessageList to the adapter; later calls just ask it to recheck
     * its size and redraw. Pass false to keep the user's scroll position, as the polling path
     * does.
     */
    private void fillData(boolean scrollToBottom) {
        Collections.sort(mMessageList, new Comparator<ChatCommentDetail>() {//按照时间从小到大排序
            @Override
            public int compare(ChatCommentDetail lhs, ChatCommentDetail rhs) {
                return Long.compare(lhs.getMessagetime(), rhs.getMessagetime());
            }
        });

        if (mListAdapter.getDataList() == null) {
            mListAdapter.setDataList(mMessageList);
        } else {
            mListAdapter.checkDataSize();
            mListAdapter.notifyDataSetChanged();
        }
        if (scrollToBottom) {
            mListView.scrollToPosition(mListAdapter.getItemCount() - 1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_comment:
                submitComment();
                break;
        }
    }

    private void submitComment() {
        // Empty input sends nothing. The text is read again on success, so editing the box before
        // the reply arrives changes what gets stored locally.
        if (mEditText.getText().length() > 0) {
            showProgressDialog();
            mCommentRequester.sendChatMessage(mTargetUserDetail.getUserId(), mEditText.getText().toString(), REQUEST_SEND_MSG);
        }
    }

    @Override
    public void onRequestSuccess(int requestCode, int code, final String data) {
        // Any server code other than 1 is handled like a network failure with a null error, so
        // dialogs and load-more state are reset the same way.
        if (code != 1) {
            onRequestFailure(requestCode, null);
            return;
        }
        switch (requestCode) {
            case REQUEST_TARGET_GODDESS_DETAIL://获取对端用户信息成功
                mTargetUserDetail = JsonUtil.parseObject(data, GoddessDetail.class);
                // The id from the intent is set on the parsed profile so that the database filters
                // and outgoing requests below use it.
                mTargetUserDetail.setUserId(mTargetUserId);
                // Updating before loading makes the loaded rows already carry the fresh profile
                // fields; the timer starts last because onLoadMore needs mTargetUserDetail.
                updateLocalData();//更新本地消息记录，填充对方信息
                loadLocalData();//读取与对端用户的消息记录
                mHandler.sendEmptyMessage(WHAT_REFRESH_MSG);//调用刷新
                break;
            case REQUEST_SEND_MSG:
                dismissProgressDialog();
                String sendMessage = mEditText.getText().toString();
                // The local copy is built only after the server accepts the message, so a failed
                // send leaves no row behind.
                final ChatCommentDetail messageDetail = ChatCommentDetail.createMySendCommentDetail(mSelfUserId, mTargetUserDetail, sendMessage);
                mEditText.setText(null);
                if (mMessageDao != null) {
                    try {
                        mMessageDao.create(messageDetail);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                synchronized (mMessageList) {
                    mMessageList.add(messageDetail);
                }
                fillData(true);//刷新列表
                break;
            case REQUEST_REFRESH_MSG:
                dismissProgressDialog();
                mListAdapter.stopLoadMore();
                final List<ChatCommentDetail> list = JsonUtil.parseObjectList(data, "messagedata", ChatCommentDetail.class);
                if (list != null) {
                    synchronized (mMessageList) {
                        // Walking backwards lets list.remove(i) run without skipping items. For
                        // example, with replies [a, b, c] where b is already held: i=2 keeps c,
                        // i=1 removes b, i=0 keeps a.
                        for (int i = list.size() - 1; i >= 0; i--) {//将旧消息从返回消息中删除
                            for (ChatCommentDetail detail : mMessageList) {
                                if (list.get(i).getMessageid().equals(detail.getMessageid())) {
                                    list.remove(i);
                                    break;
                                }
                            }
                        }

                        //将新消息上存到本地
                        if (mMessageDao != null && list != null) {
                            try {
                                // All new rows are inserted in one transaction; each is stamped as
                                // received, owned by the current user, and given the target's
                                // profile so the query in loadLocalData finds it later.
                                TransactionManager.callInTransaction(mMessageDao.getConnectionSource(),
                                        new Callable<Void>() {
                                            @Override
                                            public Void call() throws Exception {
                                                for (ChatCommentDetail detail : list) {
                                                    detail.setFromheadurl(mTargetUserDetail.getHeader());
                                                    detail.setFromisauth(mTargetUserDetail.getIsauth() ? 1 : 0);
                                                    detail.setFromuserid(mTargetUserDetail.getUserId());
                                                    detail.setFromusername(mTargetUserDetail.getName());
                                                    detail.setFromusersex(mTargetUserDetail.getSex());
                                                    detail.setOwneruserid(mSelfUserId);
                                                    detail.setReceive(ChatCommentDetail.TYPE_RECEIVED);

                                                    mMessageDao.create(detail);
                                                }
                                                return null;
                                            }
                                        });
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }

                        mMessageList.addAll(list);
                        // No scroll here, so a poll every 5 seconds does not pull the view away
                        // from older messages the user is reading.
                        fillData(false);//刷新列表
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable error) {
        dismissProgressDialog();
        switch (requestCode) {
            case REQUEST_SEND_MSG:
                ToastUtil.showShortToast(this, "消息发送失败");
                break;
            case REQUEST_REFRESH_MSG:
                mListAdapter.stopLoadMore();
                break;
            // The chat cannot run without the target's profile, so this failure closes the screen.
            case REQUEST_TARGET_GODDESS_DETAIL:
                ToastUtil.showShortToast(this, "聊天资料获取失败");
                finish();
                break;
        }
    }

    @Override
    public void finish() {
        // The result is set only when a comment item was passed in and at least one message
        // exists; the last adapter item is the newest, because fillData sorts by time ascending.
        if (mCommentItem != null && mListAdapter != null && mListAdapter.getDataItemCount() > 0) {
            ChatCommentDetail lastDetail = mListAdapter.getDataList().get(mListAdapter.getDataItemCount() - 1);
            mCommentItem.setMessagedetail(lastDetail);
            setResult(RESULT_OK, new Intent().putExtra(TabCommentFragment.EXTRA_RETURN_COMMENT_ITEM, mCommentItem));
        }
        super.finish();
    }

    /**
     * Pull-to-refresh does nothing; new messages arrive only through onLoadMore, whether the timer
     * or the list's load-more triggers it.
     */
    @Override
    public void onRefresh(BasicRecyclerView parentView) {

    }

    @Override
    public void onLoadMore(BasicRecyclerView parentView) {
        mCommentRequester.refreshChatMessage(mTargetUserDetail.getUserId(), REQUEST_REFRESH_MSG);
    }

    private class ChatAdapter extends BaseRecyclerViewAdapter<ChatCommentDetail> {
        private static final int ITEM_SEND_MESSAGE = 10;
        private static final int ITEM_RECEIVED_MESSAGE = 11;

        public ChatAdapter(Context context, BasicRecyclerView parentView) {
            super(context, parentView, 0);
        }

        @Override
        public void onViewBindData(BasicRecyclerViewHolder holder, ChatCommentDetail item, int position) {
            // Received rows show the target's avatar and auth badge, and sent rows show the
            // signed-in user's.
            GoddessDetail detail = item.getReceive() ? mTargetUserDetail : mSelfDetail;
            holder.setFrescoImage(R.id.header, detail.getHeader());
            holder.setVisible(R.id.verify_icon, detail.getIsauth());
            holder.setText(R.id.content, item.getContent());
        }

        @Override
        public int getItemViewType(int position) {
            // Headers get 10000 plus their position and footers 20000 plus their index among
            // footers. For example, with 1 header, 5 messages and 1 footer, position 6 yields
            // 20000 + 6 - (7 - 1) = 20000, and position 3 maps to data index 2.
            if (isHeaderPosition(position)) {
                return 10000 + position;
            } else if (isFooterPosition(position)) {
                return 20000 + position - (getItemCount() - getFooterViewSize());
            } else {
                int normalizePosition = position - getHeaderViewSize();
                ChatCommentDetail detail = mDataList.get(normalizePosition);
                return detail.getReceive() ? ITEM_RECEIVED_MESSAGE : ITEM_SEND_MESSAGE;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // Only the two message types inflate chat layouts here; header and footer types fall
            // through to the base adapter.
            switch (viewType) {
                case ITEM_SEND_MESSAGE:
                    view = View.inflate(mContext, R.layout.sent_chat_message_item, null);
                    break;
                case ITEM_RECEIVED_MESSAGE:
                    view = View.inflate(mContext, R.layout.received_chat_message_item, null);
                    break;
                default:
                    return super.onCreateViewHolder(parent, viewType);
            }

            return new BasicRecyclerViewHolder(view);
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the queue stops the polling loop, which would otherwise keep sending requests
        // after the screen is gone.
        mHandler.removeCallbacksAndMessages(null);
        // A dao means onCreate took a reference to the shared database helper.
        if (mMessageDao != null) OpenHelperManager.releaseHelper();
        super.onDestroy();
    }
}
