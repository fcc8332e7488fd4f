/*
 * Holds the user's own profile with plain accessors. Display helpers turn the numeric sex and star
 * sign codes into text and the verification code into a boolean, and the raw code stays available.
 */
package com.priritra.hongchang.entity;

import com.calvano.lib.net.BasicResponseData;
import com.priritra.hongchang.util.Constant;

import java.util.List;

/**
 * 用户自己的资料（编辑、认证用）
 */
public class SelfDetail extends BasicResponseData {
    private String headerurl;
    private String username;
    private String signature;
    private int sex;
    private String city;
    private int height;
    private int weight;
    private String profession;
    private String school;
    private int starsign;
    private int age;
    /**
     * The list is kept as given and is null when none was set.
     */
    private List<String> label;
    /**
     * Raw verification code: getIsauth reads it as a boolean and getIsauthInt returns it
     * unchanged.
     */
    private int isauth;

    public String getHeaderurl() {
        return headerurl;
    }

    public void setHeaderurl(String headerurl) {
        this.headerurl = headerurl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public int getStarsign() {
        return starsign;
    }

    public void setStarsign(int starsign) {
        this.starsign = starsign;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public List<String> getLabel() {
        return label;
    }

    public void setLabel(List<String> label) {
        this.label = label;
    }

    public void setIsauth(int isauth) {
        this.isauth = isauth;
    }

    /**
     * 2男 3女，未知为空
     */
    public String getSexString() {
        return sex == 2 ? "男" : sex == 3 ? "女" : "";
    }

    public String getStarsignStr() {
        // Star sign is 1-based, so 1 gives the first entry of CONSTELLATION_ARRAY and 12 the last.
        // 0, negatives and values past the array length give an empty string instead of an index
        // error.
        return starsign > 0 && starsign <= Constant.CONSTELLATION_ARRAY.length ? Constant.CONSTELLATION_ARRAY[starsign - 1] : "";
    }

    public boolean getIsauth() {
        // A profile under review, code 2, reads as false here; use getIsauthInt to tell it apart
        // from unverified.
        return isauth == 1;
    }

    /**
     * 0未认证 1已认证 2审核中
     */
    public int getIsauthInt() {
        return isauth;
    }
}
