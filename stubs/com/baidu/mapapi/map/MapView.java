package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves: a view holding a
 * BaiduMap; a pinch zooms it (doubling the span is one zoom level). No tiles are drawn and nothing
 * is loaded, so the lifecycle calls have nothing to do.
 */
public class MapView extends View {

	private final BaiduMap mMap = new BaiduMap();
	private final ScaleGestureDetector mDetector;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				mMap.started();
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The zoom has no bounds here. Baidu keeps it within its minimum and maximum
				// levels.
				mMap.moveTo(null, mMap.mStatus.zoom + (float) (Math.log(detector.getScaleFactor()) / Math.log(2)));
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				mMap.finished();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}

	/** No zoom controls are drawn. */
	public void showZoomControls(boolean show) {
	}

	public BaiduMap getMap() {
		return mMap;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}
}
