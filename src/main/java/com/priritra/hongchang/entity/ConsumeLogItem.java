/*
 * Holds one consumption record and derives month-day and weekday strings from its operation time
 * for display.
 */
package com.priritra.hongchang.entity;

import android.text.TextUtils;

import com.calvano.lib.net.BasicResponseData;
import com.calvano.lib.util.DateTimeUtil;

/*我的消费记录*/

public class ConsumeLogItem extends BasicResponseData {

    private String recordid;
    private int optype; //类型
    private float money;
    private float archnum;
    /**
     * Raw time value; it goes through convertToMilliSeconds before each formatting.
     */
    private long optime;

    private String optimeMonth;
    private String optimeWeek;

    /**
     * The float is cast to int, dropping the fraction toward zero, e.g. 2.9 becomes 2; getMoney
     * does the same.
     */
    public int getArchnum() {
        return (int) archnum;
    }

    public void setArchnum(int archnum) {
        this.archnum = archnum;
    }

    public int getMoney() {
        return (int) money;
    }

    public void setMoney(float money) {
        this.money = money;
    }

    public long getOptime() {
        return optime;
    }

    public int getOptype() {
        return optype;
    }

    public void setOptype(int optype) {
        this.optype = optype;
    }

    /**
     * Formatted once from optime converted to milliseconds, then cached; a later setOptime does
     * not refresh this string or the weekday string.
     */
    public String getOptimeMonth() {
        if (TextUtils.isEmpty(optimeMonth)) {
            optimeMonth = DateTimeUtil.formatNoYearDate(DateTimeUtil.convertToMilliSeconds(optime));
        }
        return optimeMonth;
    }

    public String getOptimeWeek() {
        if (TextUtils.isEmpty(optimeWeek)) {
            optimeWeek = DateTimeUtil.getWeekString(DateTimeUtil.convertToMilliSeconds(optime));
        }
        return optimeWeek;
    }

    public void setOptime(long optime) {
        this.optime = optime;
    }

    public String getRecordid() {
        return recordid;
    }

    public void setRecordid(String recordid) {
        this.recordid = recordid;
    }
}
