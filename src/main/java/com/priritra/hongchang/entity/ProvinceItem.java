/*
 * A province with its id, name and cities; each city keeps its province id.
 */
package com.priritra.hongchang.entity;

import java.util.List;

public class ProvinceItem {
	public String id;
	public String name;
	public List<CityItem> cityList;
	
	public static class CityItem{
		public String id;
		public String name;
		public String provinceId;
	}
}
