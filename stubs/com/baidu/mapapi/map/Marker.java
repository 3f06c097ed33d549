package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves: an icon on a map,
 * which the stand-in doesn't draw, so it keeps no point.
 */
public class Marker extends Overlay {

	BitmapDescriptor icon;

	Marker(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}
}
