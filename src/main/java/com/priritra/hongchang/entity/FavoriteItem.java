/*
 * Carries one favorited post from a response: author identity, the post's text, images or video,
 * party location and time, and an award flag. Most members are plain accessors. Publish time is
 * the exception, because it is turned into display text when it is set.
 */
package com.priritra.hongchang.entity;

import com.calvano.lib.net.BasicResponseData;
import com.calvano.lib.util.DateTimeUtil;

public class FavoriteItem extends BasicResponseData {

    private String userid;
    private String dynamicid;
    private String headerurl;
    private String username;
    private int sex;
    private int isauth;
    private int publishtype;
    /**
     * Holds the formatted period text produced by setPublishtime, not the raw time.
     */
    private String publishtime; //发表的时间
    private String content;
    private String contentimg;

    private String videourl; /*视频地址*/
    private String videoimgurl; /*视频封面*/

    private String partycity; //所在地址
    private String partytime; //所在时间
    /**
     * Returned as the raw int by getIsaward, unlike isauth, which is read as a boolean.
     */
    private int isaward;

    public String getVideoimgurl() {
        return videoimgurl;
    }

    public void setVideoimgurl(String videoimgurl) {
        this.videoimgurl = videoimgurl;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getDynamicid() {
        return dynamicid;
    }

    public void setDynamicid(String dynamicid) {
        this.dynamicid = dynamicid;
    }

    public String getHeaderurl() {
        return headerurl;
    }

    public void setHeaderurl(String headerurl) {
        this.headerurl = headerurl;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getPublishtype() {
        return publishtype;
    }

    public void setPublishtype(int publishtype) {
        this.publishtype = publishtype;
    }

    /**
     * True only when isauth is exactly 1.
     */
    public boolean getIsauth() {
        return isauth == 1;
    }

    public void setIsauth(int isauth) {
        this.isauth = isauth;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPublishtime() {
        return publishtime;
    }

    /**
     * Takes a numeric time but stores a string: the value is converted to milliseconds and then
     * formatted by formatDateTimeToPeriod. As a result, getPublishtime returns display text and
     * the raw time is not kept.
     */
    public void setPublishtime(long publishtime) {
        this.publishtime = DateTimeUtil.formatDateTimeToPeriod(DateTimeUtil.convertToMilliSeconds(publishtime));
    }

    public String getContentimg() {
        return contentimg;
    }

    public void setContentimg(String contentimg) {
        this.contentimg = contentimg;
    }

    public String getVideourl() {
        return videourl;
    }

    public void setVideourl(String videourl) {
        this.videourl = videourl;
    }

    public String getPartycity() {
        return partycity;
    }

    public void setPartycity(String partycity) {
        this.partycity = partycity;
    }

    public String getPartytime() {
        return partytime;
    }

    /**
     * Stored as a plain string, with none of the conversion that setPublishtime applies.
     */
    public void setPartytime(String partytime) {
        this.partytime = partytime;
    }

    public int getIsaward() {
        return isaward;
    }

    public void setIsaward(int isaward) {
        this.isaward = isaward;
    }
}
