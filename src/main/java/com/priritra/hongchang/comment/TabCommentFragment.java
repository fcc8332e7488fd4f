/*
 * Shows the message tab: server statistics entries of the reward, comment and meet types, followed
 * by one row per chat partner read from the local ORMLite database. A statistics request is sent
 * when the network comes up or the tab is shown again. On success, fillStatisticsData saves new
 * chat details to the database in one transaction, takes the chat entry's per-partner unread
 * counts out of the list, and rebuilds the rows from the remaining server entries plus the locally
 * grouped chats. Tapping a row opens the special-message or chat screen, and their results update
 * counts or replace rows. Long-pressing a chat offers deletion, which asks the server first and
 * then removes that partner's local rows.
 */
package com.priritra.hongchang.comment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvano.lib.ui.BasicRecyclerView;
import com.calvano.lib.ui.BasicRecyclerViewHolder;
import com.calvano.lib.util.DateTimeUtil;
import com.calvano.lib.util.JsonUtil;
import com.calvano.lib.util.ToastUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.priritra.hongchang.BaseFragment;
import com.priritra.hongchang.BaseRecyclerViewAdapter;
import com.priritra.hongchang.MainActivity;
import com.priritra.hongchang.R;
import com.priritra.hongchang.db.DBHelper;
import com.priritra.hongchang.entity.ChatCommentDetail;
import com.priritra.hongchang.entity.ChatCommentItem;
import com.priritra.hongchang.entity.CommentItem;
import com.priritra.hongchang.entity.GoddessItem;
import com.priritra.hongchang.net.CommentRequester;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Listens to its own rows for clicks and long clicks and to the activity for network events; the
 * request codes passed to CommentRequester come back in onRequestSuccess and onRequestFailure.
 */
public class TabCommentFragment extends BaseFragment implements View.OnClickListener, MainActivity.OnNetworkAvailableListener,
        View.OnLongClickListener {

    /**
     * Only the length (3) is read here: rows at positions below it are bound as special entries,
     * so the list must keep the server's non-chat entries first.
     */
    private final int[] SPECIAL_COMMENT_TYPE = new int[] {1, 2, 3};

    /**
     * Intent extra key from which onActivityResult reads the returned CommentItem, for both
     * REQUEST_SPECIAL_MESSAGE and REQUEST_CHAT_MESSAGE.
     */
    public static final String EXTRA_RETURN_COMMENT_ITEM = "EXTRA_RETURN_COMMENT_ITEM";

    private BaseRecyclerViewAdapter mAdapter;
    /**
     * Null until the first statistics response; fillStatisticsData swaps in a new list each time,
     * and the delete and return handlers look rows up in it.
     */
    private List<CommentItem> mMessageList;

    private static final int REQUEST_COMMENT_LIST_STATISTICS = 1; // 请求评论统计数据
    private static final int REQUEST_SPECIAL_MESSAGE = 10; // 跳转到特殊消息列表界面
    private static final int REQUEST_CHAT_MESSAGE = 11; // 从聊天界面返回
    private static final int REQUEST_UPDATE_UNREAD_STATUS = 13; // 通知后台聊天消息已读
    private static final int REQUEST_DELETE_CHAT = 14; // 删除聊天消息记录

    private String mSelfUserId; // 用于数据库查询的自身用户id
    private Dao mMessageDao; // 消息数据库操作类
    private CommentRequester mCommentRequester;
    /**
     * Set by onLongClick and kept until the delete response, then cleared on success or on
     * failure.
     */
    private CommentItem mSelectedItem; // 当前操作的item

    private Dialog mMenuDialog; // 长按的操作菜单

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_comment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle("聊天");

        try {
            // If this throws, mMessageDao stays null, so fillLocalChatData returns null and delete
            // handling skips the database.
            mMessageDao = OpenHelperManager.getHelper(getContext(), DBHelper.class).getDao(ChatCommentDetail.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Owner id stamped on stored chat details and used to filter queries, so queries return
        // only rows stored for this user.
        mSelfUserId = getSelfDecryptAppId();

        BasicRecyclerView contentView = (BasicRecyclerView) getView().findViewById(R.id.content_list);
        // mMessageList may still be null here before the first response; real data reaches the
        // adapter through setDataList in fillStatisticsData.
        mAdapter = new CommentAdapter(getActivity(), contentView, mMessageList);
        mAdapter.setOnItemLongClickListener(this);
        // Both handlers read back the CommentItem that onViewBindData stores as the row's tag.
        mAdapter.setOnItemClickListener(this);
        contentView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The requester must exist before any statistics request; the network registration lets
        // onNetworkAvailable reload the list, and onDestroyView removes it.
        mCommentRequester = new CommentRequester(getContext(), this);
        ((MainActivity)getActivity()).addOnNetworkAvailableListener(this);
    }

    @Override
    public void onDestroyView() {
        ((MainActivity)getActivity()).removeOnNetworkAvailableListener(this);
        // onViewCreated takes the database helper again for the next view.
        if (mMessageDao != null) OpenHelperManager.releaseHelper();
        super.onDestroyView();
    }

    @Override
    public void onNetworkAvailable() {
        // 网络刚连接
        showProgressDialog();
        // The progress dialog opened here is closed by fillStatisticsData on success or by
        // onRequestFailure.
        requestCommentListStatistics();
    }

    /**
     * 请求消息统计数据
     */
    private void requestCommentListStatistics() {
        // The answer arrives in onRequestSuccess under REQUEST_COMMENT_LIST_STATISTICS and is
        // parsed from its messagecountdata field.
        mCommentRequester.requestCommentListStatistics(REQUEST_COMMENT_LIST_STATISTICS);
    }

    /**
     * 通知后台已读聊天消息
     */
    private void updateUnreadChatMessageStatus(String messageId) {
        // The chat message type, the same value onClick and onLongClick test for.
        mCommentRequester.updateMessageUnreadStatus(
                CommentItem.TYPE_CHAT, messageId, REQUEST_UPDATE_UNREAD_STATUS);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden) {
            // Without the user's own details, it requests those instead, and no statistics request
            // is sent from this branch.
            if(((MainActivity)getActivity()).getSelfDetail() == null) {
                ((MainActivity)getActivity()).requestSelfDetail();
            }else{
                // 切换回来需要重新请求信息
                showProgressDialog();
                requestCommentListStatistics();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the CommentItem bound in onViewBindData; a null tag is ignored.
        CommentItem commentItem = (CommentItem) v.getTag();
        if(commentItem != null) {
            // Reward, comment and meet entries share the special-message list screen; chat entries
            // open a conversation with the sender.
            switch (commentItem.getMessagetype()){
                case CommentItem.TYPE_REWARD:
                case CommentItem.TYPE_COMMENT:
                case CommentItem.TYPE_MEET:
                    // 跳转到特殊消息列表
                    Intent intent = new Intent(getActivity(), SpecialMessageActivity.class);
                    intent.putExtra(SpecialMessageActivity.EXTRA_CHAT_ITEM, commentItem);
                    startActivityForResult(intent, REQUEST_SPECIAL_MESSAGE);
                    break;
                case CommentItem.TYPE_CHAT:
                    // 将未读数目置0
                    commentItem.setUnreadcount(0);
                    // 跳转到聊天界面
                    Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
                    // The partner is identified by the detail's fromuserid, the same key used for
                    // grouping, unread matching and deletion.
                    chatIntent.putExtra(ChatActivity.EXTRA_TARGET_USER_ID, ((ChatCommentDetail) commentItem.getMessagedetail()).getFromuserid());
                    chatIntent.putExtra(ChatActivity.EXTRA_COMMENT_ITEM, commentItem);
                    startActivityForResult(chatIntent, REQUEST_CHAT_MESSAGE);
                    // The badge was cleared locally before the server is told, so
                    // notifyDataSetChanged hides the unread mark at once.
                    updateUnreadChatMessageStatus(commentItem.getMessagedetail().getMessageid());
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Kept in a field because deleteMessage and the later delete response both read it after
        // the dialog closes.
        mSelectedItem = (CommentItem) v.getTag();

        boolean result = false;

        // Only chat rows get a menu; other rows return false, leaving the long press unconsumed.
        if(mSelectedItem.getMessagetype() == CommentItem.TYPE_CHAT) {

            // The dialog is built once and reused; its click handler reads mSelectedItem at click
            // time, so it acts on the most recently long-pressed row.
            if(mMenuDialog == null) {
                // 长按弹出提示，删除聊天记录
                mMenuDialog = new Dialog(getContext(), R.style.MessageDialog);
                View dialogView = View.inflate(getContext(), R.layout.menu_dialog, null);
                mMenuDialog.setContentView(dialogView);
                ((TextView)dialogView.findViewById(R.id.title)).setText("操作");
                ListView menuListView = (ListView) dialogView.findViewById(R.id.listview);
                final String[] menuStrs = new String[]{"删除"};
                menuListView.setAdapter(new BaseAdapter() {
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
                        if(convertView == null) {
                            convertView = View.inflate(getContext(), R.layout.dialog_menu_item, null);
                        }
                        ((TextView)convertView).setText(menuStrs[position]);
                        return convertView;
                    }
                });
                menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 is the single delete entry; the dialog closes whichever
                        // position was chosen.
                        switch (position) {
                            case 0:
                                // 删除
                                deleteMessage();
                                break;
                        }
                        mMenuDialog.dismiss();
                    }
                });
            }
            mMenuDialog.show();

            result = true;
        }

        return result;
    }

    /**
     * 删除消息
     */
    private void deleteMessage() {
        // 请求后台删除消息
        showProgressDialog();
        // The server call is keyed by partner id; local rows are removed only after it answers, in
        // onRequestSuccess.
        mCommentRequester.deleteChat(((ChatCommentDetail)mSelectedItem.getMessagedetail()).getFromuserid(), REQUEST_DELETE_CHAT);
    }

    /**
     * 填充统计数据到列表
     */
    private void fillStatisticsData(final List<CommentItem> chatList) {
        // A one-element array so the anonymous Callable can write the chat entry's position back
        // to this method; -1 means no chat entry was found.
        int index[] = new int[]{-1};
        if(chatList != null) {
            // 遍历查看是否有IM消息列表，每条聊天记录存入本地数据库
            try {
                // All inserts run in one transaction, so a thrown exception undoes every insert
                // from this response; the SQLException is only logged and the list is still
                // rebuilt.
                TransactionManager.callInTransaction(mMessageDao.getConnectionSource(), new
                        Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                // Walking from the end leaves index[0] at the lowest-positioned
                                // chat entry; for chat entries at 1 and 3, both have their details
                                // stored and index[0] ends as 1.
                                for(int i = chatList.size() - 1; i >= 0; i --) {
                                    if(chatList.get(i).getMessagetype() == CommentItem.TYPE_CHAT) {
                                        List<ChatCommentItem> itemList = chatList.get(i).getChatItemList();
                                        for(int j = 0; j < itemList.size(); j ++) {
                                            ChatCommentDetail chatCommentDetail = itemList.get(j).getMessagedetail();
                                            if(chatCommentDetail != null) {
                                                // Checking by message id keeps a repeated response
                                                // from inserting the same message twice.
                                                List<ChatCommentDetail> list = mMessageDao.queryForEq(ChatCommentDetail.COLUMN_MESSAGE_ID, chatCommentDetail.getMessageid());
                                                if(list.size() == 0) {
                                                    // 表明此条消息未存入本地
                                                    chatCommentDetail.setOwneruserid(mSelfUserId);
                                                    // 设置为本人接收
                                                    chatCommentDetail.setReceive(ChatCommentDetail.TYPE_RECEIVED);
                                                    mMessageDao.create(itemList.get(j).getMessagedetail());
                                                }
                                            }
                                        }
                                        index[0] = i;
                                    }
                                }
                                return null;
                            }
                        });
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        List<ChatCommentItem> statisticsList = null;
        // The chat entry is not shown as a row: its per-partner items only supply unread counts,
        // and removing it keeps the remaining server entries at the top.
        if(index[0] >= 0) {
            statisticsList = chatList.get(index[0]).getChatItemList();
            chatList.remove(index[0]);
        }

        // 本地聊天信息列表
        List<CommentItem> localChatList = fillLocalChatData();

        mMessageList = chatList;
        // A null response list still yields a list, holding only the local chats.
        if(mMessageList == null) {
            mMessageList = new ArrayList<>();
        }

        if(localChatList != null) {
            for (CommentItem item : localChatList) {
                // For each local partner, the first statistics item with the same fromuserid
                // supplies the unread count; partners missing from the statistics keep the count
                // from convertToCommentItem.
                for (int i = 0; statisticsList != null && i < statisticsList.size(); i++) {
                    if (((ChatCommentDetail) item.getMessagedetail()).getFromuserid()
                            .equals(statisticsList.get(i).getMessagedetail().getFromuserid())) {
                        // 使用后台统计的未读数量
                        item.setUnreadcount(statisticsList.get(i).getUnreadcount());
                        break;
                    }
                }
            }

            // 填充本地聊天记录
            mMessageList.addAll(localChatList);
        }

        // 更新内容列表
        dismissProgressDialog();
        mAdapter.setDataList(mMessageList);
    }

    /**
     * 根据本地数据库填充聊天数据
     * @return 聊天列表，从数据库中按发送者分组取得
     */
    private List<CommentItem> fillLocalChatData() {
        // Returns null when the DAO is missing or the query fails, which fillStatisticsData treats
        // as having no local chats.
        if(mMessageDao != null) {
            List<ChatCommentDetail> detailList = null;
            QueryBuilder builder = mMessageDao.queryBuilder();
            try {
                builder.where().eq(ChatCommentDetail.COLUMN_OWNER_USER_ID, mSelfUserId);
                // Filtering by owner and grouping by sender gives one row per chat partner; which
                // message of each group comes back is left to the database.
                detailList = builder.groupBy(ChatCommentDetail.COLUMN_FROM_USER_ID).query();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            if(detailList != null) {
                List<CommentItem> list = new ArrayList<>();
                for(ChatCommentDetail detail : detailList) {
                    CommentItem commentItem = detail.convertToCommentItem();
                    list.add(commentItem);
                }
                return list;
            }
        }
        return null;
    }

    @Override
    public void onRequestSuccess(int requestCode, int responseCode, String responseData) {
        // Only code 1 counts as success; every other code goes to onRequestFailure, apart from the
        // delete case below.
        if(responseCode == 1) {
            switch (requestCode) {
                case REQUEST_COMMENT_LIST_STATISTICS:
                    // 获取统计数据成功
                    List<CommentItem> chatList = JsonUtil.parseObjectList(responseData, "messagecountdata", CommentItem.class);
                    // 对列表数据进行填充
                    fillStatisticsData(chatList);
                    break;
                case REQUEST_DELETE_CHAT:
                    boolean success = false;
                    // 删除数据库中的数据
                    if(mMessageDao != null && mSelectedItem != null) {
                        try {
                            DeleteBuilder deleteBuilder = mMessageDao.deleteBuilder();
                            // Removes every stored message from that partner for this user, the
                            // same rows fillLocalChatData grouped into the row.
                            deleteBuilder.where().eq(ChatCommentDetail.COLUMN_FROM_USER_ID, ((ChatCommentDetail) mSelectedItem.getMessagedetail()).getFromuserid())
                                    .and().eq(ChatCommentDetail.COLUMN_OWNER_USER_ID, mSelfUserId);
                            // Zero deleted rows is reported through onRequestFailure in the same
                            // way as a server error.
                            if(deleteBuilder.delete() > 0) {
                                success = true;
                            }else{
                                success = false;
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    if(success) {
                        // 更新UI
                        int index = mMessageList.indexOf(mSelectedItem);
                        mAdapter.removeData(index);
                        dismissProgressDialog();
                        mSelectedItem = null;
                    }else{
                        onRequestFailure(requestCode, null);
                    }
                    break;
                default:
                    break;
            }
        }else{
            // For a delete, code 10057 becomes a success call with code 1; that branch never reads
            // responseData, so null is enough.
            if(requestCode == REQUEST_DELETE_CHAT && responseCode == 10057) {
                // 删除聊天时该返回码按成功处理
                onRequestSuccess(REQUEST_DELETE_CHAT, 1, null);
            }else{
                onRequestFailure(requestCode, null);
            }
        }
    }

    @Override
    public void onRequestFailure(int requestCode, Throwable throwable) {
        // The progress dialog closes for every request code, including codes that show no message.
        dismissProgressDialog();
        switch (requestCode) {
            case REQUEST_COMMENT_LIST_STATISTICS:
                ToastUtil.showShortToast(getContext(), "更新消息列表失败");
                break;
            case REQUEST_DELETE_CHAT:
                // 删除聊天请求失败
                mSelectedItem = null;
                ToastUtil.showShortToast(getContext(), "删除聊天失败");
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK returns change the list; any other result leaves it as it was.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SPECIAL_MESSAGE:
                    // 返回特殊消息的列表进入界面
                    CommentItem commentItem = (CommentItem) data.getSerializableExtra(EXTRA_RETURN_COMMENT_ITEM);
                    if(commentItem != null) {
                        for(CommentItem item : mMessageList) {
                            // Special entries are matched by type name, and only the unread count
                            // is copied over.
                            if(item.getTypeName().equals(commentItem.getTypeName())) {
                                // 此处仅更新未读消息计数，不处理其他的消息信息
                                item.setUnreadcount(commentItem.getUnreadcount());
                                mAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                case REQUEST_CHAT_MESSAGE:
                    // 返回聊天消息的列表进入界面，需要更新列表内容
                    CommentItem chatCommentItem = (CommentItem) data.getSerializableExtra(EXTRA_RETURN_COMMENT_ITEM);
                    if(chatCommentItem != null) {
                        for(int i = 0; i < mMessageList.size(); i ++) {
                            CommentItem item = mMessageList.get(i);
                            // Chat rows are matched by partner id, and the returned item replaces
                            // the stored row whole.
                            if(item.getMessagetype() == CommentItem.TYPE_CHAT &&
                                    ((ChatCommentDetail) chatCommentItem.getMessagedetail()).getFromuserid()
                                            .equals(((ChatCommentDetail) item.getMessagedetail()).getFromuserid())) {
                                // 用返回的item替换原有的item
                                mMessageList.set(i, chatCommentItem);
                                mAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Binds rows by position: those below SPECIAL_COMMENT_TYPE.length are server type entries, and
     * later ones are chat partners.
     */
    private class CommentAdapter extends BaseRecyclerViewAdapter<CommentItem> {

        public CommentAdapter(Context context, BasicRecyclerView listView, List<CommentItem> dataList) {
            super(context, listView, R.layout.comment_item, dataList);
        }

        @Override
        public void onViewBindData(BasicRecyclerViewHolder holder, CommentItem data, int position) {
            boolean isSpecialComment;
            // For example, position 2 shows the type name and icon with content and time hidden,
            // while position 3 is cast to a chat detail.
            if(position < SPECIAL_COMMENT_TYPE.length) {
                isSpecialComment = true;
            }else{
                isSpecialComment = false;
            }
            // The && stops before the ChatCommentDetail cast on special rows, whose detail is
            // never cast.
            holder.setVisible(R.id.verify_icon, !isSpecialComment && ((ChatCommentDetail) data.getMessagedetail()).getFromisauth() == 1);
            holder.setVisible(R.id.content, !isSpecialComment);
            holder.setVisible(R.id.time, !isSpecialComment);
            holder.setVisible(R.id.unread_mark, data.getUnreadcount() > 0);
            TextView name = (TextView) holder.getView(R.id.name);
            if(isSpecialComment) {
                name.setText(data.getTypeName());
                name.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                holder.setImage(R.id.header, data.getTypeIcon());
            }else{
                // 聊天消息
                ChatCommentDetail detail = (ChatCommentDetail) data.getMessagedetail();
                // Any sex value other than male or female leaves 0, which clears the right-hand
                // drawable.
                int sexIcon = 0; // 无性别图标
                switch (detail.getFromusersex()) {
                    case GoddessItem.SEX_MALE:
                        sexIcon = R.mipmap.small_godman;
                        break;
                    case GoddessItem.SEX_FEMALE:
                        sexIcon = R.mipmap.small_goddness;
                        break;
                }
                name.setCompoundDrawablesWithIntrinsicBounds(0,0,sexIcon,0);
                name.setText(detail.getFromusername());

                holder.setFrescoImage(R.id.header, detail.getFromheadurl());

                holder.setText(R.id.time, DateTimeUtil.formatDateTimeToPeriod(detail.getMessagetime()));

                holder.setText(R.id.content, detail.getContent());
            }

            // onClick and onLongClick read this tag back to find the row's item.
            holder.itemView.setTag(data);
        }
    }
}
