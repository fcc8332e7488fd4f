/*
 * Wraps the chat-center and chat endpoints. Each method gets a request map from the inherited
 * helper with createRequestDataMap(true), adds its own parameters and posts it to a fixed relative
 * path. The caller's requestCode is passed through so that the callback given to the constructor
 * can tell the responses apart. The class keeps no state beyond what it inherits.
 */
package com.priritra.hongchang.net;

import android.content.Context;
import android.text.TextUtils;

import com.calvano.lib.net.RequestCallback;

import java.util.Map;

/**
 * 会话中心接口
 */
public class CommentRequester extends BaseRequester {

    public CommentRequester(Context context, RequestCallback requestCallback) {
        super(context, requestCallback);
    }

    /**
     * 查询评论和奖励的统计数量
     */
    public void requestCommentListStatistics(int requestCode) {
        Map<String, Object> map = mRequestHelper.createRequestDataMap(true);
        mRequestHelper.makePostRequest("User/Chatcenter/finddynamiccount", map, requestCode);
    }

    /**
     * 标记评论未读状态为已读
     *
     * @param messageType 留言类型
     * @param messageId   留言id
     */
    public void updateMessageUnreadStatus(int messageType, String messageId, int requestCode) {
        Map<String, Object> map = mRequestHelper.createRequestDataMap(true);
        map.put("messagetype", messageType);
        map.put("messageid", messageId);
        mRequestHelper.makePostRequest("User/Chatcenter/updatemessagestate", map, requestCode);
    }

    /**
     * 查询奖励列表、评论列表等特殊消息列表
     *
     * @param type 1，奖励列表 2，评论列表 3，findsyspartlists 列表
     */
    public void requestSpecialMessageList(int type, int requestCode) {
        Map<String, Object> map = mRequestHelper.createRequestDataMap(true);

        String url = null;
        // Type 1 picks the reward list, 2 the comment list and 3 the part list. Any other type
        // leaves url null, so nothing is posted and the callback never hears about that
        // requestCode.
        switch (type) {
            case 1:
                url = "User/Chatcenter/findsysrewardlists";
                break;
            case 2:
                url = "User/Chatcenter/findsyscommentlists";
                break;
            case 3:
                url = "User/Chatcenter/findsyspartlists";
                break;
        }
        if (!TextUtils.isEmpty(url)) {
            mRequestHelper.makePostRequest(url, map, requestCode);
        }
    }

    /**
     * 发送聊天信息
     *
     * @param targetuserid 到用户的ID
     * @param comment      评论内容
     */
    public void sendChatMessage(String targetuserid, String comment, int requestCode) {
        Map<String, Object> map = mRequestHelper.createRequestDataMap(true);

        // This endpoint takes the recipient under "touserid", while checkmessage and
        // deleteUserChart take it under "targetuserid".
        map.put("touserid", targetuserid); // 到用户的ID
        map.put("message", comment); // 评论内容
        mRequestHelper.makePostRequest("Message/Chat/sendmessage", map, requestCode);
    }

    /**
     * 拉取聊天信息
     *
     * @param targetuserid 到用户的ID
     */
    public void refreshChatMessage(String targetuserid, int requestCode) {
        Map<String, Object> map = mRequestHelper.createRequestDataMap(true);
        // Only the other user's ID is sent; which messages come back is decided by the
        // checkmessage endpoint.
        map.put("targetuserid", targetuserid); // 到用户的ID

        mRequestHelper.makePostRequest("Message/Chat/checkmessage", map, requestCode);
    }

    /**
     * 删除聊天记录，清空对话
     *
     * @param targetuserid 到用户的ID
     */
    public void deleteChat(String targetuserid, int requestCode) {
        Map<String, Object> map = mRequestHelper.createRequestDataMap(true);
        // messagetype固定传1
        map.put("messagetype", 1);
        map.put("targetuserid", targetuserid); // 到用户的ID

        mRequestHelper.makePostRequest("Message/Chat/deleteUserChart", map, requestCode);
    }

    /**
     * 删除评论
     *
     * @param messageType 留言类型
     * @param messageId   留言id
     */
    public void deleteMessage(int messageType, String messageId, int requestCode) {
        Map<String, Object> map = mRequestHelper.createRequestDataMap(true);
        map.put("messagetype", messageType);
        map.put("messageid", messageId);
        // Posts to the same deleteUserChart path as deleteChat, but sends the caller's messagetype
        // and a messageid instead of a targetuserid.
        mRequestHelper.makePostRequest("Message/Chat/deleteUserChart", map, requestCode);
    }
}
