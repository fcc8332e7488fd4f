/*
 * Holds one entry of the message list, whose typed detail arrives as a raw JSON string in
 * messagedata. setMessagetype records the type and fills a display name and icon for the reward,
 * comment and meet types. getMessagedetail and getChatItemList parse messagedata on first use into
 * the class that the type selects, and cache the result. For this reason, messagetype and
 * messagedata must be set before either getter is first called.
 */
package com.priritra.hongchang.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.calvano.lib.net.BasicResponseData;
import com.calvano.lib.util.JsonUtil;
import com.priritra.hongchang.R;

import java.util.List;

public class CommentItem extends BasicResponseData {

    public static final int TYPE_REWARD = 1; /*打赏*/
    public static final int TYPE_COMMENT = 2; /*评论*/
    public static final int TYPE_MEET = 3; /*约见or聚会*/
    public static final int TYPE_CHAT = 4; /*聊天*/
    /*访问detail的时候要先判断message的type，根据type判断具体类型*/
    private String messagedata;
    private BaseCommentDetail messagedetail;
    private int messagetype;
    @JSONField(name = "count")
    private int unreadcount;

    private List<ChatCommentItem> chatItemList; /*聊天消息的列表*/

    //以下是ui显示扩展信息
    private int typeIcon;
    private String typeName;

    public void setChatItemList(List<ChatCommentItem> chatItemList) {
        this.chatItemList = chatItemList;
    }

    public String getMessagedata() {
        return messagedata;
    }

    public void setMessagedata(String messagedata) {
        this.messagedata = messagedata;
    }

    public int getMessagetype() {
        return messagetype;
    }

    public int getTypeIcon() {
        return typeIcon;
    }

    public void setTypeIcon(int typeIcon) {
        this.typeIcon = typeIcon;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getUnreadcount() {
        return unreadcount;
    }

    public void setUnreadcount(int unreadcount) {
        this.unreadcount = unreadcount;
    }

    /**
     * TYPE_CHAT and any unlisted value leave typename null and return early, so typeName and
     * typeIcon keep what they held before; for example, setting TYPE_MEET and then TYPE_CHAT keeps
     * the meet label.
     */
    public void setMessagetype(int messagetype) {
        this.messagetype = messagetype;

        int typeicon = 0;
        String typename = null;
        switch (messagetype) {
            case TYPE_COMMENT:
                typeicon = R.mipmap.my_comment;
                typename = "我的评论";
                break;
            case TYPE_REWARD:
                typeicon = R.mipmap.contribute;
                typename = "打赏";
                break;
            case TYPE_MEET:
                typeicon = R.mipmap.meet;
                typename = "约见/聚会";
                break;
            case TYPE_CHAT:
                break;
        }
        if (typename == null) return;
        setTypeName(typename);
        setTypeIcon(typeicon);
    }

    /*需要判断类型*/
    public BaseCommentDetail getMessagedetail() {
        // A cached or explicitly set detail is returned as is, whatever the type; for TYPE_CHAT
        // with nothing cached the result is null, and the chat data comes from getChatItemList
        // instead.
        if (messagedetail == null) {
            Class cl = null;
            switch (messagetype) {
                case TYPE_COMMENT:
                    cl = MyCommentDetail.class;
                    break;
                case TYPE_REWARD:
                    cl = RewardCommentDetail.class;
                    break;
                case TYPE_MEET:
                    cl = MeetCommentDetail.class;
                    break;
                case TYPE_CHAT:
                    return null;
            }
            // The parsed object is cached, so later changes to messagedata do not show through
            // this getter.
            messagedetail = (BaseCommentDetail) JsonUtil.parseObject(messagedata, cl);
        }
        return messagedetail;
    }

    /*需要判断类型*/
    public List<ChatCommentItem> getChatItemList() {
        // Parses only for TYPE_CHAT; for other types the list stays null unless set with
        // setChatItemList.
        if (chatItemList == null && messagetype == TYPE_CHAT)
            chatItemList = JsonUtil.parseObjectList(messagedata, ChatCommentItem.class);
        return chatItemList;
    }

    public void setMessagedetail(BaseCommentDetail messagedetail) {
        this.messagedetail = messagedetail;
    }
}
