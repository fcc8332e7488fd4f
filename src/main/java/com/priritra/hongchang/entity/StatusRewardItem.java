/*
 * Data holder for one user who rewarded a post: identity fields, a verification code, the reward
 * count and whether they are followed.
 */
package com.priritra.hongchang.entity;

import com.calvano.lib.net.BasicResponseData;

/**
 * 动态的打赏人
 */
public class StatusRewardItem extends BasicResponseData {
    private String userid;
    private String username;
    private String headerurl;
    private int sex;
    private int isauth;
    private int rewardnum;
    /**
     * Starts at 2, so an item whose value is never set counts as not followed.
     */
    private int isfocus = 2; //1是 2否

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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

    /**
     * Unlike the other entities here, this returns the raw verification code rather than a
     * boolean.
     */
    public int getIsauth() {
        return isauth;
    }

    public void setIsauth(int isauth) {
        this.isauth = isauth;
    }

    public int getRewardnum() {
        return rewardnum;
    }

    public void setRewardnum(int rewardnum) {
        this.rewardnum = rewardnum;
    }

    public int getIsfocus() {
        return isfocus;
    }

    public void setIsfocus(int isfocus) {
        this.isfocus = isfocus;
    }
}
