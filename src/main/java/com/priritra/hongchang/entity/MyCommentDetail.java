/*
 * ORMLite row type that adds a data type, a publish type and a message count to
 * SpecialCommentDetail. Each is a plain column with a simple getter and setter, and no value is
 * converted on read or write.
 */
package com.priritra.hongchang.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class MyCommentDetail extends SpecialCommentDetail {
	@DatabaseField
	private int datatype;
	@DatabaseField
	private int publishtype;
	@DatabaseField
	private int messagenum;
	
	public int getDatatype(){
		return datatype;
	}
	
	public void setDatatype(int datatype){
		this.datatype = datatype;
	}
	
	public int getPublishtype(){
		return publishtype; 
	}
	
	public void setPublishtype(int publishtype){
		this.publishtype = publishtype;
	}
	
	public int getMessagenum(){
		return messagenum;
	}
	
	public void setMessagenum(int messagenum){
		this.messagenum = messagenum;
	}
}
