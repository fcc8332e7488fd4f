/*
 * Plain holder of medal, audit and link values from a response.
 */
package com.priritra.hongchang.entity;

import com.calvano.lib.net.BasicResponseData;

public class MedalInfo extends BasicResponseData {
	public int medal;
	public int isaudit;
	public String linkurl;
}
