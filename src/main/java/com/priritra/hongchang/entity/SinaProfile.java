/*
 * Public fields for a Sina Weibo user profile: id string, screen name, gender and avatar.
 */
package com.priritra.hongchang.entity;

import com.calvano.lib.net.BasicResponseData;

public class SinaProfile extends BasicResponseData {
	public String idstr;
	public String screen_name;
	public String gender;
	public String avatar_large;
}
