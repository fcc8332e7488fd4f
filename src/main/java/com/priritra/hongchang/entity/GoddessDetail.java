/*
 * Extends the list-level user item with full profile data: age, star sign, hometown, verification
 * entries, counts, album and background images. Some getters derive display values. The star-sign
 * number is mapped into Constant.CONSTELLATION_ARRAY, and the verification entries are joined into
 * one cached line. The album and top-user setters pass incoming lists through
 * removeNullElementInList.
 */
package com.priritra.hongchang.entity;

import android.text.TextUtils;

import com.priritra.hongchang.util.Constant;

import java.util.List;

/*目标用户的详细信息，targetuserid 与 GoddessItem 的 userId 共用同一个值，设置其中一个会同步另一个*/
public class GoddessDetail extends GoddessItem {

    private String targetuserid;
    private int age; //年龄
    private int starsign; //星座
    private String hometown; //家乡
    private String signature; //签名
    private String profession; //职业
    private List<String> authinfo; //认证信息
    private String authinfoValue;
    private int isblack;
    private String backimage; //背景图
    private String taobaoicon; //淘宝图标
    private String weiboicon; //微博图标
    private String roomicon; //房间图标
    private int focusnum; //我关注的人数
    private int fannum; //关注我的人数
    private int articlenum; //发文数
    private int redtickets; //红票
    private List<String> album; //相册
    private List<String> topuserurl;
    /**
     * Kept as a string, unlike redtickets, which is an int.
     */
    private String todaytickets;

    public String getTargetuserid() {
        return targetuserid;
    }

    /**
     * Assigns the field, then calls the overridden setUserId, which writes the inherited userId
     * and assigns the same value here again.
     */
    public void setTargetuserid(String targetuserid) {
        this.targetuserid = targetuserid;
        setUserId(targetuserid);
    }

    /**
     * Overriding the inherited setter keeps targetuserid in step when only setUserId is called;
     * without it, getTargetuserid would stay null in that case.
     */
    @Override
    public void setUserId(String userId) {
        super.setUserId(userId);
        targetuserid = userId;
    }

    public void setAuthinfoValue(String authinfoValue) {
        this.authinfoValue = authinfoValue;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    /**
     * starsign is 1-based: 1 maps to index 0 of CONSTELLATION_ARRAY and the array length maps to
     * the last element, while 0, negatives or values past the length give an empty string.
     */
    public String getStarsign() {
        if (starsign > 0 && starsign <= Constant.CONSTELLATION_ARRAY.length) {
            int index = starsign - 1;
            return Constant.CONSTELLATION_ARRAY[index];
        }
        return "";
    }

    public void setStarsign(int starsign) {
        this.starsign = starsign;
    }

    public String getHometown() {
        return hometown;
    }

    public void setHometown(String hometown) {
        this.hometown = hometown;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public List<String> getAuthinfo() {
        return authinfo;
    }

    /**
     * Joins the entries with two spaces, e.g. ["A", "B"] gives "A  B", and caches the result. An
     * empty list yields an empty string, so it is rebuilt on each call, and setAuthinfo does not
     * clear a cached value. When authinfo is null, the stored authinfoValue, possibly null, is
     * returned.
     */
    public String getAuthinfoValue() {
        if (TextUtils.isEmpty(authinfoValue) && authinfo != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < authinfo.size(); i++) {
                sb.append(authinfo.get(i));
                if (i < authinfo.size() - 1) {
                    sb.append("  ");
                }
            }
            authinfoValue = sb.toString();
        }
        return authinfoValue;
    }

    /**
     * Stored as given, without the removeNullElementInList pass applied to album and topuserurl.
     */
    public void setAuthinfo(List<String> authinfo) {
        this.authinfo = authinfo;
    }

    /**
     * True only when isblack is exactly 1.
     */
    public boolean getIsblack() {
        return isblack == 1;
    }

    public void setIsblack(int isblack) {
        this.isblack = isblack;
    }

    public String getBackimage() {
        return backimage;
    }

    public void setBackimage(String backimage) {
        this.backimage = backimage;
    }

    public String getTaobaoicon() {
        return taobaoicon;
    }

    public void setTaobaoicon(String taobaoicon) {
        this.taobaoicon = taobaoicon;
    }

    public String getWeiboicon() {
        return weiboicon;
    }

    public void setWeiboicon(String weiboicon) {
        this.weiboicon = weiboicon;
    }

    public String getRoomicon() {
        return roomicon;
    }

    public void setRoomicon(String roomicon) {
        this.roomicon = roomicon;
    }

    public int getFocusnum() {
        return focusnum;
    }

    public void setFocusnum(int focusnum) {
        this.focusnum = focusnum;
    }

    public int getFannum() {
        return fannum;
    }

    public void setFannum(int fannum) {
        this.fannum = fannum;
    }

    public int getArticlenum() {
        return articlenum;
    }

    public void setArticlenum(int articlenum) {
        this.articlenum = articlenum;
    }

    public int getRedtickets() {
        return redtickets;
    }

    public void setRedtickets(int redtickets) {
        this.redtickets = redtickets;
    }

    public List<String> getAlbum() {
        return album;
    }

    public void setAlbum(List<String> album) {
        this.album = removeNullElementInList(album);
    }

    public List<String> getTopuserurl() {
        return topuserurl;
    }

    public void setTopuserurl(List<String> topuserurl) {
        this.topuserurl = removeNullElementInList(topuserurl);
    }

    public String getTodaytickets() {
        return todaytickets;
    }

    public void setTodaytickets(String todaytickets) {
        this.todaytickets = todaytickets;
    }
}
