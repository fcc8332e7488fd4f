/*
 * Pairs one chat message with an unread count as parsed by fastjson; CommentItem builds a list of
 * these from its raw message data for chat-type entries.
 */
package com.priritra.hongchang.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.calvano.lib.net.BasicResponseData;

public class ChatCommentItem extends BasicResponseData {

    /**
     * Filled from the JSON key chatdata.
     */
    @JSONField(name = "chatdata")
    private ChatCommentDetail messagedetail;
    @JSONField(name = "count")
    private int unreadcount;

    public ChatCommentDetail getMessagedetail() {
        return messagedetail;
    }

    public void setMessagedetail(ChatCommentDetail messagedetail) {
        this.messagedetail = messagedetail;
    }

    public int getUnreadcount() {
        return unreadcount;
    }

    public void setUnreadcount(int unreadcount) {
        this.unreadcount = unreadcount;
    }
}
