/*
 * Holds one user as shown in lists, mapped from JSON keys such as userid, username and headerurl.
 * Flag fields store ints, and their getters turn them into booleans. The labels list can be joined
 * into one cached display line.
 */
package com.priritra.hongchang.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.calvano.lib.net.BasicResponseData;

import java.util.List;

public class GoddessItem extends BasicResponseData {

    /**
     * Sex codes; the sex field itself is a plain int and is not checked against them.
     */
    public static final int SEX_ALL = 1;
    public static final int SEX_MALE = 2;
    public static final int SEX_FEMALE = 3;

    /**
     * Focus states, with NOT_ATTENTION as the field's default, so an unset isfocus reads as not
     * followed.
     */
    public static final int NOT_ATTENTION = 2;
    public static final int ATTENTIONED = 1;

    @JSONField(name = "isfocus")
    private int isFocus = NOT_ATTENTION; //1是 2否

    @JSONField(name = "userid")
    private String userId;
    @JSONField(name = "username")
    private String name;
    @JSONField(name = "headerurl")
    private String header;
    private int sex;
    private int isauth;
    private String city;
    private String distant;
    private List<String> label;
    private String labelValue;

    /**
     * True only for 1; getIsauthInt returns the raw value for copying into other objects, as
     * createMySendCommentDetail does.
     */
    public boolean getIsauth() {
        return isauth == 1;
    }

    public int getIsauthInt() {
        return isauth;
    }

    public void setIsauth(int isauth) {
        this.isauth = isauth;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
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

    /**
     * True only for ATTENTIONED, so 2 or any other value reads as not followed.
     */
    public boolean getIsFocus() {
        return isFocus == 1;
    }

    public void setIsFocus(int isFocus) {
        this.isFocus = isFocus;
    }

    public List<String> getLabel() {
        return label;
    }

    /**
     * Joins entries with two spaces, e.g. ["x", "y", "z"] gives "x  y  z"; a non-empty result is
     * cached and setLabel does not reset it.
     */
    public String getLabelValue() {
        if (TextUtils.isEmpty(labelValue) && label != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < label.size(); i++) {
                sb.append(label.get(i));
                if (i < label.size() - 1) {
                    sb.append("  ");
                }
            }
            labelValue = sb.toString();
        }
        return labelValue;
    }

    public void setLabel(List<String> label) {
        this.label = removeNullElementInList(label);
    }

    public String getDistant() {
        return distant;
    }

    public void setDistant(String distant) {
        this.distant = distant;
    }
}
