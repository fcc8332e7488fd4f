/*
 * Stores an appointment message as an ORMLite table row, adding count, type and appointment fields
 * to SpecialCommentDetail.
 */
package com.priritra.hongchang.entity;

import android.text.TextUtils;

import com.calvano.lib.util.DateTimeUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class MeetCommentDetail extends SpecialCommentDetail {

	@DatabaseField
	private int messagenum;
	@DatabaseField
	private int type;
	@DatabaseField
	private int appointmenttype;
	@DatabaseField
	private long appointmenttime;
	/**
	 * Not a database column, so it is empty after a row is loaded and getAppointmenttimeStr
	 * rebuilds it on first use.
	 */
	private String appointmenttimeStr;
	
	@DatabaseField
	private String appointmentaddress;
	
	public int getMessagenum(){
		return messagenum;
	}
	
	public void setMessagenum(int messagenum){
		this.messagenum = messagenum;
	}
	
	public int getType(){
		return type;
	}
	
	public void setType(int type){
		this.type = type;
	}
	
	public int getAppointmenttype(){
		return appointmenttype;
	}
	
	public void setAppointmenttype(int appointmenttype){
		this.appointmenttype = appointmenttype;
	}
	
	public long getAppointmenttime(){
		return appointmenttime;
	}
	
	public void setAppointmenttime(long appointmenttime){
		this.appointmenttime = DateTimeUtil.convertToMilliSeconds(appointmenttime);
		// Called for its side effect of filling appointmenttimeStr at once, from the new time.
		appointmenttimeStr = null;
		getAppointmenttimeStr();
	}

	public String getAppointmenttimeStr() {
		// A time of 0 means nothing is formatted, and the method returns whatever is cached, which
		// is null right after a reset.
		if(TextUtils.isEmpty(appointmenttimeStr) && appointmenttime!=0){
			appointmenttimeStr = DateTimeUtil.formatDateTime(appointmenttime);
		}
		return appointmenttimeStr;
	}
	
	public String getAppointmentaddress() {
		return appointmentaddress;
	}

	public void setAppointmentaddress(String appointmentaddress) {
		this.appointmentaddress = appointmentaddress;
	}
}
