package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves: the state of a
 * MapView: its status (centre and zoom) and overlays; "my location" is not drawn. A status change, set
 * in code or by a pinch on the MapView, tells the listener it starts, changes and finishes.
 */
public class BaiduMap {

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	MapStatus mStatus = new MapStatus(null, 12);
	final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private OnMapStatusChangeListener mListener;

	BaiduMap() {
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		mListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setMyLocationData(MyLocationData data) {
	}

	/** Moves at once, as setMapStatus does. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public void setMapStatus(MapStatusUpdate update) {
		started();
		moveTo(update.status.target, update.status.zoom);
		finished();
	}

	public void clear() {
		mOverlays.clear();
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay();
		mOverlays.add(overlay);
		return overlay;
	}

	void started() {
		if (mListener != null) {
			mListener.onMapStatusChangeStart(mStatus);
		}
	}

	void moveTo(LatLng target, float zoom) {
		mStatus = new MapStatus(target == null ? mStatus.target : target, zoom);
		if (mListener != null) {
			mListener.onMapStatusChange(mStatus);
		}
	}

	void finished() {
		if (mListener != null) {
			mListener.onMapStatusChangeFinish(mStatus);
		}
	}
}
