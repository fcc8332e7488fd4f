/*
 * Describes one chat message, both as a row stored through OrmLite and as a detail object for the
 * message list. createMySendCommentDetail builds an outgoing message from the other user's
 * profile. convertToCommentItem wraps any instance into a chat-type CommentItem. The message text
 * lives in the inherited content, which getMessage reads and setMessage writes.
 */
package com.priritra.hongchang.entity;

import com.calvano.lib.util.DateTimeUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ChatCommentDetail extends BaseCommentDetail {

    /**
     * Values for receive; only TYPE_RECEIVED makes getReceive return true.
     */
    public static final int TYPE_RECEIVED = 1; /*我收到的消息*/
    public static final int TYPE_SENT = 2; /*我发出的消息*/
    public static final String COLUMN_FROM_USER_ID = "fromuserid";
    public static final String COLUMN_FROM_USER_AUTH = "fromisauth";
    public static final String COLUMN_FROM_USER_SEX = "fromusersex";
    public static final String COLUMN_FROM_USER_NAME = "fromusername";
    public static final String COLUMN_FROM_USER_HEADER = "fromheadurl";
    @DatabaseField
    private String fromuserid;
    @DatabaseField
    private String fromusername;
    @DatabaseField
    private String fromheadurl;
    @DatabaseField
    private int fromisauth;
    @DatabaseField
    private int fromusersex;
    @DatabaseField
    private int receive = TYPE_RECEIVED; /*表示这条消息是否是我收的，否则为我发的*/

    /**
     * Has no DatabaseField annotation, so OrmLite does not store it, and getMessage reads the
     * inherited content instead.
     */
    private String message;
    @DatabaseField
    private long messagetime; /*消息发送时间*/

    public static ChatCommentDetail createMySendCommentDetail(String myuid, GoddessDetail targetUser, String text) {
        ChatCommentDetail cd = new ChatCommentDetail();
        cd.fromuserid = targetUser.getUserId();
        cd.fromheadurl = targetUser.getHeader();
        cd.fromisauth = targetUser.getIsauthInt();
        cd.fromusersex = targetUser.getSex();
        cd.fromusername = targetUser.getName();
        cd.setOwneruserid(myuid);
        cd.receive = TYPE_SENT;
        cd.setContent(text);
        cd.messagetime = System.currentTimeMillis();
        return cd;
    }

    public String getMessage() {
        return getContent();
    }

    /**
     * Writes both the local field and content, so getMessage returns the new text.
     */
    public void setMessage(String message) {
        this.message = message;
        this.setContent(message);
    }

    public String getFromusername() {
        return fromusername;
    }

    public void setFromusername(String fromusername) {
        this.fromusername = fromusername;
    }

    public int getFromusersex() {
        return fromusersex;
    }

    public void setFromusersex(int fromsex) {
        this.fromusersex = fromsex;
    }

    public String getFromuserid() {
        return fromuserid;
    }

    public long getMessagetime() {
        return messagetime;
    }

    public void setMessagetime(long messagetime) {
        // Values given here pass through DateTimeUtil.convertToMilliSeconds before they are
        // stored.
        this.messagetime = DateTimeUtil.convertToMilliSeconds(messagetime);
    }

    public String getFromheadurl() {
        return fromheadurl;
    }

    public void setFromheadurl(String fromheadurl) {
        this.fromheadurl = fromheadurl;
    }

    public int getFromisauth() {
        return fromisauth;
    }

    public void setFromisauth(int fromisauth) {
        this.fromisauth = fromisauth;
    }

    public void setFromuserid(String fromuserid) {
        this.fromuserid = fromuserid;
    }

    /**
     * Any value other than TYPE_RECEIVED, such as TYPE_SENT or 0, reads as false.
     */
    public boolean getReceive() {
        return receive == TYPE_RECEIVED;
    }

    public void setReceive(int receive) {
        this.receive = receive;
    }

    public CommentItem convertToCommentItem() {
        CommentItem item = new CommentItem();
        // TYPE_CHAT sets no typeName or typeIcon. Setting the detail here makes getMessagedetail
        // return this row instead of null.
        item.setMessagetype(CommentItem.TYPE_CHAT);
        item.setMessagedetail(this);
        return item;
    }
}
