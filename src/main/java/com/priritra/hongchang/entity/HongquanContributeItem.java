/*
 * Data holder for one entry of the contribution list: user id, name, avatar url, sex, a
 * verification flag and a ticket count.
 */
package com.priritra.hongchang.entity;

import com.calvano.lib.net.BasicResponseData;

/**
 * 红券贡献榜的一项
 */
public class HongquanContributeItem extends BasicResponseData {
    private String userid;
    private String username;
    private String headerurl;
    /**
     * Sex as a numeric code; SelfDetail reads 2 as male and 3 as female.
     */
    private int sex;
    private int isauth;
    private int topusertickets;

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
     * Only the value 1 reads as true; 0, 2 and any other code give false.
     */
    public boolean getIsauth() {
        return isauth == 1;
    }

    public void setIsauth(int isauth) {
        this.isauth = isauth;
    }

    public int getTopusertickets() {
        return topusertickets;
    }

    public void setTopusertickets(int topusertickets) {
        this.topusertickets = topusertickets;
    }
}
