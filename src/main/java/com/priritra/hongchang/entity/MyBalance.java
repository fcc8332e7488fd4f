/*
 * Public-field holder for balance amounts, payout accounts, rates and a real name.
 */
package com.priritra.hongchang.entity;

import com.calvano.lib.net.BasicResponseData;

public class MyBalance extends BasicResponseData {
	public float amount;
	public String alipayaccout;
	public String wechataccout;
	public int rate;
	public float rmbrate;
	public float awardamount;
	public float incomerate;
	public String realname;
}
