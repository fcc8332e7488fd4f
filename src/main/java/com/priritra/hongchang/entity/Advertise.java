/*
 * Data holder for one advertisement: an image and a title, plus a type that decides whether the
 * url or the user id is the target.
 */
package com.priritra.hongchang.entity;

import com.calvano.lib.net.BasicResponseData;

/**
 * 广告：type为1时打开网页，否则打开用户主页
 */
public class Advertise extends BasicResponseData {
    private String image;
    private int type;
    private String title;
    private String url;
    private String userid;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The getter and setter spell the id differently, but both use the single userid field.
     */
    public String getUserId() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
