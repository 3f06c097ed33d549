package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves: describes a Marker.
 */
public class MarkerOptions extends OverlayOptions {

	private BitmapDescriptor mIcon;

	public MarkerOptions position(LatLng position) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	@Override
	Overlay createOverlay() {
		return new Marker(mIcon);
	}
}
