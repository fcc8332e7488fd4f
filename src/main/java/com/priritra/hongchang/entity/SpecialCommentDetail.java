/*
 * An abstract database record, mapped with ORMLite field annotations, holding a message between
 * the opuser and the optouser: their names, header URLs and ids, plus a message type, a
 * next-action code, a publish time, a dynamicid and a read flag. Setters and getters move the
 * values in and out one to one, with two exceptions. The publish time is stored in milliseconds
 * whatever unit it arrives in, and its display text is built lazily and cached in a field that is
 * not persisted.
 */
package com.priritra.hongchang.entity;

import android.text.TextUtils;

import com.calvano.lib.util.DateTimeUtil;
import com.j256.ormlite.field.DatabaseField;

public abstract class SpecialCommentDetail extends BaseCommentDetail {

    /**
     * The constant matches the messagetype field's name, which ORMLite uses as the column name
     * when none is given, so queries can filter on message type through it.
     */
    public static final String COLUMN_MESSAGE_TYPE = "messagetype";

    @DatabaseField
    private String opusername;
    @DatabaseField
    private String opuserheaderurl;
    @DatabaseField
    private String optousername;
    @DatabaseField
    private String optuserheaderurl;
    @DatabaseField
    private String optouserid;
    @DatabaseField
    private String opuserid;

    @DatabaseField
    private int nextaction;
    @DatabaseField
    private int messagetype;
    @DatabaseField
    private long publishtime;
    @DatabaseField
    private String dynamicid;
    @DatabaseField
    private int isread;
    /**
     * Carries no database annotation, so it is never stored; a record loaded from the database
     * starts with it null, and getPublishtimeStr fills it on first use.
     */
    private String publishtimeStr;

    public String getOptousername() {
        return optousername;
    }

    public void setOptousername(String optousername) {
        this.optousername = optousername;
    }

    public String getOpuserheaderurl() {
        return opuserheaderurl;
    }

    public void setOpuserheaderurl(String opuserheaderurl) {
        this.opuserheaderurl = opuserheaderurl;
    }

    public String getOpusername() {
        return opusername;
    }

    public void setOpusername(String opusername) {
        this.opusername = opusername;
    }

    public String getOptuserheaderurl() {
        return optuserheaderurl;
    }

    public void setOptuserheaderurl(String optuserheaderurl) {
        this.optuserheaderurl = optuserheaderurl;
    }

    public String getOptouserid() {
        return optouserid;
    }

    public void setOptouserid(String optouserid) {
        this.optouserid = optouserid;
    }

    public String getOpuserid() {
        return opuserid;
    }

    public void setOpuserid(String opuserid) {
        this.opuserid = opuserid;
    }

    public int getNextaction() {
        return nextaction;
    }

    public void setNextaction(int nextaction) {
        this.nextaction = nextaction;
    }

    public int getMessagetype() {
        return messagetype;
    }

    public void setMessagetype(int messagetype) {
        this.messagetype = messagetype;
    }

    public String getPublishtimeStr() {
        // The text is computed only while the cache is empty and a time is set; with publishtime 0
        // the cache stays empty and that empty value is returned.
        if (TextUtils.isEmpty(publishtimeStr) && publishtime != 0) {
            publishtimeStr = DateTimeUtil.formatDateTimeToPeriod(publishtime);
        }
        return publishtimeStr;
    }

    public long getPublishtime() {
        return publishtime;
    }

    public void setPublishtime(long publishtime) {
        // Stored in milliseconds whatever unit arrives. The display text is dropped and the next
        // call fills it again right away from the new time.
        this.publishtime = DateTimeUtil.convertToMilliSeconds(publishtime);
        publishtimeStr = null;
        getPublishtimeStr();
    }

    public String getDynamicid() {
        return dynamicid;
    }

    public void setDynamicid(String dynamicid) {
        this.dynamicid = dynamicid;
    }

    /**
     * Only the stored value 1 reads as read; 0, 2 or any other value returns false.
     */
    public boolean getIsread() {
        return isread == 1;
    }

    public void setIsread(int isread) {
        this.isread = isread;
    }
}
