/*
 * Holds the full view of one status post. It extends GoddessStatusItem with image URLs, collect
 * and join flags, and lists of party participants, comments and likes, each held by a nested
 * class. Every list setter runs its input through the inherited removeNullElementInList helper
 * before storing it. The int flags are read back as booleans that are true only for 1. refresh
 * copies the changeable counters, flags and lists from a newer detail object into this one, so an
 * existing instance is updated in place.
 */
package com.priritra.hongchang.entity;

import com.calvano.lib.net.BasicResponseData;
import com.calvano.lib.util.DateTimeUtil;

import java.util.List;

public class GoddessStatusDetail extends GoddessStatusItem {
	private List<String> partimageurl;
	/**
	 * Stored as the raw int; getIscollect reports true only for 1, so 0, 2 or any other value
	 * reads as false.
	 */
	private int iscollect;
	private List<PartyJoinItem> partorderusers;
	private List<StatusCommentItem> commentdata;
	private List<StatusPraiseItem> likedata;
	private int isjoin;
	
	/**
	 * Follows the same 1-means-true rule as the other flags; setIsjoin takes the int form, which
	 * is what refresh passes back in.
	 */
	public boolean getIsjoin(){
		return isjoin == 1;
	}
	
	public void setIsjoin(int isjoin){
		this.isjoin = isjoin;
	}
	
	public List<String> getPartimageurl() {
		return partimageurl;
	}

	public void setPartimageurl(List<String> partimageurl) {
		// The list goes through the inherited helper rather than being kept as given, and the
		// other three list setters do the same.
		this.partimageurl = removeNullElementInList(partimageurl);
	}
	
	public boolean getIscollect(){
		return iscollect == 1;
	}
	
	public void setIscollect(int iscollect){
		this.iscollect = iscollect;
	}
	
	public List<PartyJoinItem> getPartorderusers() {
		return partorderusers;
	}

	public void setPartorderusers(List<PartyJoinItem> partorderusers) {
		this.partorderusers = removeNullElementInList(partorderusers);
	}
	
	public List<StatusCommentItem> getCommentdata() {
		return commentdata;
	}

	public void setCommentdata(List<StatusCommentItem> commentdata) {
		this.commentdata = removeNullElementInList(commentdata);
	}

	public List<StatusPraiseItem> getLikedata() {
		return likedata;
	}

	public void setLikedata(List<StatusPraiseItem> likedata) {
		this.likedata = removeNullElementInList(likedata);
	}
	
	/**
	 * Copies only the fields that change over a post's life: counts, the viewer's own flags, award
	 * totals, party payment state and the comment, like, participant and image lists. Identity,
	 * content, publish time and party time stay as they were. A null argument does nothing.
	 */
	public void refresh(GoddessStatusDetail sd){
		if(sd!=null){
			setLikecount(sd.getLikecount());
			// Boolean getters are turned back into 1 or 0 for the int setters, so a flag stored
			// as, say, 2 in sd arrives here as 0.
			setIsliked(sd.getIsliked()?1:0);
			setDislikecount(sd.getDislikecount());
			setIsdisliked(sd.getIsdisliked()?1:0);
			setCommentcount(sd.getCommentcount());
			// Lists pass through this class's setters, so each one is filtered by the helper again
			// on the way in.
			setCommentdata(sd.getCommentdata());
			setLikedata(sd.getLikedata());
			setAllowview(sd.getAllowview());
			setAwardamount(sd.getAwardamount());
			setAwardusercount(sd.getAwardusercount());
			setIsaward(sd.getIsaward()?1:0);
			setIscollect(sd.getIscollect()?1:0);
			setIsjoin(sd.getIsjoin()?1:0);
			setPartyhavepay(sd.getPartyhavepay());
			setPartyoverplus(sd.getPartyoverplus());
			setPartorderusers(sd.getPartorderusers());
			setPartystatus(sd.getPartystatus());
			setPartimageurl(sd.getPartimageurl());
		}
	}

	/**
	 * One participant in a party post, with the money and ticket count recorded for them and a
	 * confirm flag.
	 */
	public static class PartyJoinItem extends BasicResponseData{
		private String userid;
		private int sex;
		private String username;
		private int partymoney;
		private int redtickets;
		private String headerurl;
		private int isconfirm;
		public int getSex() {
			return sex;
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
		public int getPartymoney() {
			return partymoney;
		}
		public void setPartymoney(int partymoney) {
			this.partymoney = partymoney;
		}
		public int getRedtickets() {
			return redtickets;
		}
		public void setRedtickets(int redtickets) {
			this.redtickets = redtickets;
		}
		public String getUserid() {
			return userid;
		}
		public void setUserid(String userid) {
			this.userid = userid;
		}
		public String getHeaderurl() {
			return headerurl;
		}
		public void setHeaderurl(String headerurl) {
			this.headerurl = headerurl;
		}
		/**
		 * True only when the stored value is 1.
		 */
		public boolean getIsconfirm() {
			return isconfirm == 1;
		}
		public void setIsconfirm(int isconfirm) {
			this.isconfirm = isconfirm;
		}
	}
	/**
	 * One comment on a post, which can also name another user through the replyto fields.
	 */
	public static class StatusCommentItem extends BasicResponseData{
		private String dynamicid;
		private String commentid;
		private int commenttype;
		private String content;
		private String publishtime;
		private String commentheaderurl;
		private String commentusername;
		private String commentuserid;
		private String replytouserid;
		private String replytousername;
		private String replytoheaderurl;
		private int commentusersex;
		
		public int getCommentusersex() {
			return commentusersex;
		}
		public void setCommentusersex(int commentusersex) {
			this.commentusersex = commentusersex;
		}
		
		public String getDynamicid() {
			return dynamicid;
		}
		public void setDynamicid(String dynamicid) {
			this.dynamicid = dynamicid;
		}
		public String getCommentid() {
			return commentid;
		}
		public void setCommentid(String commentid) {
			this.commentid = commentid;
		}
		public int getCommenttype() {
			return commenttype;
		}
		public void setCommenttype(int commenttype) {
			this.commenttype = commenttype;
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
		 * Takes a numeric timestamp but stores text. The value is converted with
		 * DateTimeUtil.convertToMilliSeconds and then formatted with formatDateTimeToPeriod,
		 * unlike the parent item, which uses formatDateTime. The raw number is not kept.
		 */
		public void setPublishtime(long publishtime) {
			this.publishtime = DateTimeUtil.formatDateTimeToPeriod(DateTimeUtil.convertToMilliSeconds(publishtime));
		}
		public String getCommentheaderurl() {
			return commentheaderurl;
		}
		public void setCommentheaderurl(String commentheaderurl) {
			this.commentheaderurl = commentheaderurl;
		}
		public String getCommentusername() {
			return commentusername;
		}
		public void setCommentusername(String commentusername) {
			this.commentusername = commentusername;
		}
		public String getCommentuserid() {
			return commentuserid;
		}
		public void setCommentuserid(String commentuserid) {
			this.commentuserid = commentuserid;
		}
		public String getReplytouserid() {
			return replytouserid;
		}
		public void setReplytouserid(String replytouserid) {
			this.replytouserid = replytouserid;
		}
		public String getReplytousername() {
			return replytousername;
		}
		public void setReplytousername(String replytousername) {
			this.replytousername = replytousername;
		}
		public String getReplytoheaderurl() {
			return replytoheaderurl;
		}
		public void setReplytoheaderurl(String replytoheaderurl) {
			this.replytoheaderurl = replytoheaderurl;
		}
	}
	/**
	 * One user who liked the post; getIsauth is true only when the stored value is 1.
	 */
	public static class StatusPraiseItem extends BasicResponseData{
		private String userid;
		private String username;
		private String headerurl;
		private int isauth;
		public String getUsername() {
			return username;
		}
		public void setUsername(String username) {
			this.username = username;
		}
		public String getUserid() {
			return userid;
		}
		public void setUserid(String userid) {
			this.userid = userid;
		}
		public String getHeaderurl() {
			return headerurl;
		}
		public void setHeaderurl(String headerurl) {
			this.headerurl = headerurl;
		}
		public boolean getIsauth() {
			return isauth == 1;
		}
		public void setIsauth(int isauth) {
			this.isauth = isauth;
		}
	}
}
