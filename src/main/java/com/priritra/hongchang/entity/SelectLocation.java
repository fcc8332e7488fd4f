/*
 * Records a place picked on a Baidu map: city, coordinates, name and address.
 */
package com.priritra.hongchang.entity;

import com.baidu.mapapi.model.LatLng;
import com.calvano.lib.net.BasicResponseData;

public class SelectLocation extends BasicResponseData {
	public String city;
	public double latitude, longitude;
	public String name,address;
	
	/**
	 * Copies the two coordinates of the LatLng into plain doubles and returns this for chaining; a
	 * null latLng throws NullPointerException.
	 */
	public SelectLocation fill(String city, LatLng latLng, String name, String address){
		this.city = city;
		this.latitude = latLng.latitude; 
		this.longitude = latLng.longitude;
		this.name = name;
		this.address = address;
		return this;
	}
}
