/*
 * Holds one status post as received: author details, text, images, like, dislike and comment
 * counts, award figures, party fields, and video and location strings. Most setters store the
 * value as given. The exceptions are the publish and party times, which are converted through
 * DateTimeUtil, and the image list, which passes through the inherited removeNullElementInList
 * helper. Int flags are read back as booleans that are true only for 1, and the sex code is read
 * back as a text label. GoddessStatusDetail extends this class, and its refresh method uses these
 * setters and getters.
 */
package com.priritra.hongchang.entity;

import com.calvano.lib.net.BasicResponseData;
import com.calvano.lib.util.DateTimeUtil;

import java.util.List;

public class GoddessStatusItem extends BasicResponseData {
	private String userid;
	private String dynamicid;
	private String headerurl;
	private int sex;
	private String username;
	private int isauth;
	private int publishtype;
	private int isblack;
	private String content;
	/**
	 * Kept as formatted text, not a timestamp; setPublishtime builds it, and the original number
	 * cannot be read back.
	 */
	private String publishtime;
	/**
	 * Stored after conversion by DateTimeUtil.convertToMilliSeconds, so getPartytime returns the
	 * converted value, not what was passed in.
	 */
	private long partytime;
	private String city;
	private int likecount;
	private int isliked;
	private int commentcount;
	private int istop;
	private List<String> contentimg;
	private int dislikecount;
	private int isdisliked;
	private int allowview;
	private int awardusercount;
	private int awardamount;
	private int isaward;
	private int partype;
	private int partynum;
	private int partyhavepay;
	private int partyoverplus;
	private String partylng;
	private String partylat;
	private int partystatus;
	private String partycity;
	private String videourl;
	private String videoimgurl;
	private String releaselng;
	private String releaselat;
	
	
	public String getVideoimgurl() {
		return videoimgurl;
	}
	public void setVideoimgurl(String videoimgurl) {
		this.videoimgurl = videoimgurl;
	}
	public boolean getIsblack(){
		return isblack == 1;
	}
	public void setIsblack(int isblack){
		this.isblack = isblack;
	}

	public String getUserid() {
		return userid;
	}
	
	public void setUserid(String userid) {
		this.userid = userid;
	}
	
	public String getDynamicid() {
		return dynamicid;
	}
	
	public void setDynamicid(String dynamicid) {
		this.dynamicid = dynamicid;
	}
	
	public String getHeaderurl() {
		return headerurl;
	}
	
	public void setHeaderurl(String headerurl) {
		this.headerurl = headerurl;
	}
	
	/**
	 * Maps the stored code to a label: 2 and 3 each give one of two fixed strings. Any other
	 * value, including the default 0, gives null, so callers must handle null.
	 */
	public String getSex() {
		String s = null;
		switch(sex){
		case 2:s="男";break;
		case 3:s="女";break;
		}

		return s;
	}
	
	public void setSex(int sex) {
		this.sex = sex;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public int getPublishtype() {
		return publishtype;
	}
	
	public void setPublishtype(int publishtype) {
		this.publishtype = publishtype;
	}
	
	public boolean getIsauth() {
		return isauth == 1;
	}
	
	/**
	 * Gives the raw isauth value, for callers that need more than the 1-or-not answer of
	 * getIsauth.
	 */
	public int getIsauthInt(){
		return isauth;
	}
	
	public void setIsauth(int isauth) {
		this.isauth = isauth;
	}
	
	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public String getPublishtime() {
		return publishtime;
	}
	
	/**
	 * Takes a number, converts it with DateTimeUtil.convertToMilliSeconds and stores the
	 * formatDateTime text; the nested comment class uses formatDateTimeToPeriod instead.
	 */
	public void setPublishtime(long publishtime) {
		this.publishtime = DateTimeUtil.formatDateTime(DateTimeUtil.convertToMilliSeconds(publishtime));
	}
	
	public int getLikecount() {
		return likecount;
	}
	
	public void setLikecount(int likecount) {
		this.likecount = likecount;
	}
	
	/**
	 * Like the other is-flags here, true only when the stored int is exactly 1; refresh in the
	 * detail class writes these back as 1 or 0.
	 */
	public boolean getIsliked() {
		return isliked == 1;
	}
	
	public void setIsliked(int isliked) {
		this.isliked = isliked;
	}
	
	public int getCommentcount() {
		return commentcount;
	}
	
	public void setCommentcount(int commentcount) {
		this.commentcount = commentcount;
	}
	
	public int getIstop() {
		return istop;
	}
	
	public void setIstop(int istop) {
		this.istop = istop;
	}
	
	public List<String> getContentimg() {
		return contentimg;
	}
	
	public void setContentimg(List<String> contentimg) {
		// Filtered through the inherited helper, the same as the list setters in
		// GoddessStatusDetail.
		this.contentimg = removeNullElementInList(contentimg);
	}
	
	public int getDislikecount() {
		return dislikecount;
	}
	
	public void setDislikecount(int dislikecount) {
		this.dislikecount = dislikecount;
	}
	
	public boolean getIsdisliked() {
		return isdisliked == 1;
	}
	
	public void setIsdisliked(int isdisliked) {
		this.isdisliked = isdisliked;
	}

	public int getAllowview() {
		return allowview;
	}

	public void setAllowview(int allowview) {
		this.allowview = allowview;
	}
	
	public int getAwardusercount() {
		return awardusercount;
	}

	public void setAwardusercount(int awardusercount) {
		this.awardusercount = awardusercount;
	}

	public int getAwardamount() {
		return awardamount;
	}

	public void setAwardamount(int awardamount) {
		this.awardamount = awardamount;
	}

	public boolean getIsaward() {
		return isaward == 1;
	}

	public void setIsaward(int isaward) {
		this.isaward = isaward;
	}
	
	public String getVideourl() {
		return videourl;
	}
	
	public void setVideourl(String videourl) {
		this.videourl = videourl;
	}
	
	public int getPartystatus() {
		return partystatus;
	}
	
	public void setPartystatus(int partystatus) {
		this.partystatus = partystatus;
	}
	
	public String getPartycity() {
		return partycity;
	}

	public void setPartycity(String partycity) {
		this.partycity = partycity;
	}

	public long getPartytime() {
		return partytime;
	}

	/**
	 * Unlike publishtime, this is kept as a number and only converted, so it can still be compared
	 * or reformatted later.
	 */
	public void setPartytime(long partytime) {
		this.partytime = DateTimeUtil.convertToMilliSeconds(partytime);
	}
	
	public int getPartype() {
		return partype;
	}

	public void setPartype(int partype) {
		this.partype = partype;
	}

	public int getPartynum() {
		return partynum;
	}

	public void setPartynum(int partynum) {
		this.partynum = partynum;
	}

	public int getPartyhavepay() {
		return partyhavepay;
	}

	public void setPartyhavepay(int partyhavepay) {
		this.partyhavepay = partyhavepay;
	}

	public int getPartyoverplus() {
		return partyoverplus;
	}

	public void setPartyoverplus(int partyoverplus) {
		this.partyoverplus = partyoverplus;
	}

	public String getPartylng() {
		return partylng;
	}

	public void setPartylng(String partylng) {
		this.partylng = partylng;
	}

	public String getPartylat() {
		return partylat;
	}

	public void setPartylat(String partylat) {
		this.partylat = partylat;
	}
	
	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getReleaselng() {
		return releaselng;
	}

	public void setReleaselng(String releaselng) {
		this.releaselng = releaselng;
	}
	
	public String getReleaselat() {
		return releaselat;
	}

	public void setReleaselat(String releaselat) {
		this.releaselat = releaselat;
	}
}
