/*
 * ORMLite row type that adds a reward type, a type code and a reward count to
 * SpecialCommentDetail; all three are columns that are stored and returned unchanged.
 */
package com.priritra.hongchang.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class RewardCommentDetail extends SpecialCommentDetail {

	@DatabaseField
	private int rewardtype;
	/**
	 * Separate from rewardtype; both are kept as given.
	 */
	@DatabaseField
	private int type;
	@DatabaseField
	private int rewardnum;
	
	public int getRewardtype(){
		return rewardtype;
	}
	
	public void setRewardtype(int rewardtype){
		this.rewardtype = rewardtype;
	}
	
	public int getType(){
		return type;
	}
	
	public void setType(int type){
		this.type = type;
	}
	
	public int getRewardnum(){
		return rewardnum;
	}
	
	public void setRewardnum(int rewardnum){
		this.rewardnum = rewardnum;
	}
}
