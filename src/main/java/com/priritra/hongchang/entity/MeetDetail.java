/*
 * Holds one meeting between a user and a target user: each side's id, nickname, URL and comment,
 * plus type, status, date, address, money and plan. Every field is stored as given except the
 * appointment date, which is also turned into display text when set.
 */
package com.priritra.hongchang.entity;

import com.calvano.lib.net.BasicResponseData;
import com.calvano.lib.util.DateTimeUtil;

public class MeetDetail extends BasicResponseData {
	private String meetuserid;
	private String meetnickname;
	private String meeturl;
	private String targetuserid;
	private String targetnickname;
	private String targeturl;
	private int userattribute;
	private int status;
	private int appointtype;
	/**
	 * Kept exactly as passed in, without the millisecond conversion used for the text, and no
	 * getter returns it.
	 */
	private long appointdate;
	/**
	 * Filled only by setAppointdate; this text is what getAppointdate returns.
	 */
	private String appointdateStr;
	private String address;
	private int appointmoney;
	private String tripplan;
	private String comment;
	private String target_comment;
	private String appointcontent;
	
	public String getMeetuserid() {
		return meetuserid;
	}
	public void setMeetuserid(String meetuserid) {
		this.meetuserid = meetuserid;
	}
	public String getMeetnickname() {
		return meetnickname;
	}
	public void setMeetnickname(String meetnickname) {
		this.meetnickname = meetnickname;
	}
	public String getMeeturl() {
		return meeturl;
	}
	public void setMeeturl(String meeturl) {
		this.meeturl = meeturl;
	}
	public String getTargetuserid() {
		return targetuserid;
	}
	public void setTargetuserid(String targetuserid) {
		this.targetuserid = targetuserid;
	}
	public String getTargetnickname() {
		return targetnickname;
	}
	public void setTargetnickname(String targetnickname) {
		this.targetnickname = targetnickname;
	}
	public String getTargeturl() {
		return targeturl;
	}
	public void setTargeturl(String targeturl) {
		this.targeturl = targeturl;
	}
	public int getUserattribute() {
		return userattribute;
	}
	public void setUserattribute(int userattribute) {
		this.userattribute = userattribute;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getAppointtype() {
		return appointtype;
	}
	public void setAppointtype(int appointtype) {
		this.appointtype = appointtype;
	}
	/**
	 * Returns the formatted text rather than the number, so the getter and setter for this
	 * property use different types.
	 */
	public String getAppointdate() {
		return appointdateStr;
	}
	/**
	 * Stores the raw number, then converts it with DateTimeUtil.convertToMilliSeconds and formats
	 * it with formatDateTime. Both fields are set in this one call, so they always come from the
	 * same input.
	 */
	public void setAppointdate(long appointdate) {
		this.appointdate = appointdate;
		this.appointdateStr = DateTimeUtil.formatDateTime(DateTimeUtil.convertToMilliSeconds(appointdate));
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public int getAppointmoney() {
		return appointmoney;
	}
	public void setAppointmoney(int appointmoney) {
		this.appointmoney = appointmoney;
	}
	public String getTripplan() {
		return tripplan;
	}
	public void setTripplan(String tripplan) {
		this.tripplan = tripplan;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	/**
	 * The getter and setter keep the underscore of the field name.
	 */
	public String getTarget_comment() {
		return target_comment;
	}
	public void setTarget_comment(String target_comment) {
		this.target_comment = target_comment;
	}
	public String getAppointcontent() {
		return appointcontent;
	}
	public void setAppointcontent(String appointcontent) {
		this.appointcontent = appointcontent;
	}
}
