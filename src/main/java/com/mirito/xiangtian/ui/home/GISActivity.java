/*
 * Shows a Baidu map centred on the application's stored latitude and longitude and labels nearby
 * places with their current weather. Zoom is snapped to four bands (province, city, county,
 * street), and each time the banded level changes, through map gestures or the band buttons,
 * addOverlay starts a GetGISListTask for that band. That task clears the map, sets the zoom,
 * fetches the place list in the background and adds one marker per place. It then starts a
 * GetRealStateTask per marker, which later redraws that marker's icon with weather and
 * temperature. mZoom is the shared record of the current band and decides whether a reload is
 * needed.
 */
package com.mirito.xiangtian.ui.home;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.mirito.xiangtian.MyApplication;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.GIS;
import com.mirito.xiangtian.bean.RealState;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.WeatherServiceCenter;
import com.mirito.xiangtian.ui.base.BaseActivity;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.util.WeatherUtils;
import com.mirito.xiangtian.view.LibToast;

import java.util.List;

/**
 * GIS 功能
 */
public class GISActivity extends BaseActivity{
	
	/**
	 * Scale keys sent with the GIS list request, chosen from the zoom by GetGISListTask's
	 * constructor.
	 */
	private final static String MODE_STREET = "scaleStreet";
	private final static String MODE_COUNTY = "scaleSubCity";
	private final static String MODE_CITY = "scaleCity";
	private final static String MODE_PROVINCE = "scaleProvince";
	// 百度地图的view
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private double mLat;
	private double mLon;
	/**
	 * Current banded zoom level, compared with each newly requested level so that a reload happens
	 * only on change.
	 */
	private float mZoom;
	/**
	 * Last started list task, kept so that a newer request can cancel it.
	 */
	private GetGISListTask mGetGISListTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gis);
		setTitle("GIS");
		// initData must run before initView, because initView centres the map and places the
		// location dot from mLat, mLon and mZoom.
		initData();
		initView();
		addOverlay(mLat, mLon, mZoom);
	}
	
	private void initData() {
		mLat = MyApplication.getInstance().getLat();
		mLon = MyApplication.getInstance().getLon();
		mZoom = 9f;
	}
	
	private void initView() {
		mMapView = (MapView) findViewById(R.id.mapview_gis);
		mMapView.showZoomControls(false);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			
			@Override
			public void onMapStatusChangeStart(MapStatus status) {
			}
			
			@Override
			public void onMapStatusChangeFinish(MapStatus status) {
				// Snaps the raw zoom to the floor of its band: 12.7 becomes 11 and 8.3 becomes 8,
				// while 15.2 stays 15.2.
				float z = status.zoom;
				
				// 地图缩放分4级：省级，地市级，区县级，街道级
				if (z >= 14f) {
					// 街道级及以上保持原缩放级别
				} else if (z >= 11f) {
					z = 11f;
				} else if (z >= 9f) {
					z = 9f;
				} else {
					z = 8f;
				}
				
				// Reload only when the snapped level differs from the current one, so panning or
				// small zoom changes within a band do not refetch. Levels above 14 are stored only
				// on entering the street band, so zooming between 15 and 18 never reloads.
				if (mZoom != z) {
					// z <= 14 covers every lower band and exactly 14, and mZoom < 14 lets a jump
					// from a lower band to, say, 16 load the street band once.
					if (z <= 14f || mZoom < 14f) {
						mZoom = z;
						addOverlay(mLat, mLon, mZoom);
					}
				}
			}
			
			@Override
			public void onMapStatusChange(MapStatus status) {
			}
			
		});
		mBaiduMap.setMyLocationEnabled(true);
		// Shows the my-location indicator at the stored coordinates, with 50 passed to the SDK as
		// the accuracy radius.
		MyLocationData locData = new MyLocationData.Builder().accuracy(50)
				.latitude(mLat)
				.longitude(mLon).build();
		mBaiduMap.setMyLocationData(locData);
		LatLng ll = new LatLng(mLat, mLon);
		MapStatus.Builder builder = new MapStatus.Builder();
		builder.target(ll).zoom(mZoom);
		mBaiduMap.animateMapStatus(MapStatusUpdateFactory
				.newMapStatus(builder.build()));
	}
	
	// click event
	public void onButtonClick(View view) {
		// The location button zooms to 16 around the stored point without reloading directly. The
		// band buttons set a fixed band level and reload only if it differs from mZoom.
		float zoom = 0.0F;
		switch (view.getId()) {
		case R.id.gis_location:
			LatLng ll = new LatLng(mLat, mLon);
			MapStatus.Builder builder = new MapStatus.Builder();
			// Setting mZoom to 16 before animating means the status-change callback snaps 16 to
			// 16, finds it equal to mZoom and does not trigger a second load.
			mZoom = 16F;
			builder.target(ll).zoom(mZoom);
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory
					.newMapStatus(builder.build()));
			return;
		case R.id.gis_street:
			zoom = 14F;
			break;
		case R.id.gis_distinct:
			zoom = 11F;
			break;
		case R.id.gis_city:
			zoom = 9F;
			break;
		case R.id.gis_province:
			zoom = 8F;
			break;
		}
		if (mZoom != zoom) {
			mZoom = zoom;
			addOverlay(mLat, mLon, mZoom);
		}
	}
	
	private void addOverlay(double lat, double lon, float zoom) {
		// A cancelled AsyncTask does not run onPostExecute, so markers from the older band are not
		// added after the map has been cleared for the new one.
		if (mGetGISListTask != null) {
			mGetGISListTask.cancel(true);
		}
		// The task always fetches around the stored coordinates, not the current map centre.
		mGetGISListTask = new GetGISListTask(lat, lon, zoom);
		mGetGISListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		mMapView.onDestroy();
		super.onDestroy();
	}
	
	/**
	 * 根据坐标位置获取周边地址
	 */
	class GetGISListTask extends AsyncTask<Void, Void, XTResult<List<GIS>>> {

		private double lat, lon;
		private float zoom;
		private String scale = "";
		
		public GetGISListTask(double lat, double lon, float zoom) {
			this.lat = lat;
			this.lon = lon;
			this.zoom = zoom;
			// The banding matches the status-change listener: 14 and up is street, 11 to below 14
			// is county, 9 to below 11 is city, and anything lower is province.
			if (zoom >= 14f) {
				scale = MODE_STREET;
			} else if (zoom >= 11f) {
				scale = MODE_COUNTY;
			} else if (zoom >= 9f) {
				scale = MODE_CITY;
			} else  {
				scale = MODE_PROVINCE;
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the request, removing all earlier markers and applying
			// the requested zoom while keeping the current centre.
			mBaiduMap.clear();
			MapStatus.Builder builder = new MapStatus.Builder();
			builder.zoom(zoom);
			MapStatus mMapStatus = builder.build();
			MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(mMapStatus);
			mBaiduMap.setMapStatus(u);
		}
		
		@Override
		protected XTResult<List<GIS>> doInBackground(Void... params) {
			return WeatherServiceCenter.getGISList(lat, lon, scale);
		}
		
		@Override
		protected void onPostExecute(XTResult<List<GIS>> result) {
			super.onPostExecute(result);
			// A null result is treated as a general failure, while a result that is not OK shows
			// its own message instead.
			if (result != null) {
				if (result.isResultOk()) {
					List<GIS> gisList = result.getInfo();
					if (gisList != null) {
						for (GIS gis : gisList) {
							// Each marker first shows the overlay layout with only the address
							// filled in; its weather fields are filled later by the per-place
							// task.
							View view = LayoutInflater.from(GISActivity.this).inflate(R.layout.overlay_gis, null);
							TextView tvAddress = (TextView) view.findViewById(R.id.tv_address_overlay_gis);
							tvAddress.setText(gis.getAddress());
							
							BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(view);
							LatLng point = new LatLng(gis.getLatitude(), gis.getLontitude());
							OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
							// The marker is kept so that the weather task can replace this icon
							// when its request finishes.
							Marker marker = (Marker) mBaiduMap.addOverlay(option);
							// 开始获取实况
							new GetRealStateTask(gis, marker).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				} else {
					LibToast.show(result.getMessage());
				}
			} else {
				Utils.showError();
			}
		}
		
	}
	
	/**
	 * 获取实况天气信息
	 */
	private class GetRealStateTask extends AsyncTask<Void, Void, XTResult<RealState>>{

		private GIS gis;
		private Marker marker;
		
		public GetRealStateTask(GIS gis, Marker marker) {
			this.gis = gis;
			this.marker = marker;
		}

		@Override
		protected XTResult<RealState> doInBackground(Void... params) {
			// Requests the live weather for the place's city code, using the cached access token.
			return WeatherServiceCenter.getRealState(CacheCenter.getAccessToken(), gis.getCityCode(), "", "", "");
		}
		
		@Override
		protected void onPostExecute(XTResult<RealState> result) {
			super.onPostExecute(result);
			// Builds a fresh overlay view because the marker holds only a bitmap rendered from a
			// view; hiding the progress bar shows that loading has ended.
			View view = LayoutInflater.from(GISActivity.this).inflate(R.layout.overlay_gis, null);
			ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress_overlay_gis);
			progress.setVisibility(View.INVISIBLE);
			TextView tvWeather = (TextView) view.findViewById(R.id.tv_weather_overlay_gis);
			TextView tvAddress = (TextView) view.findViewById(R.id.tv_address_overlay_gis);
			tvAddress.setText(gis.getAddress());
			TextView tvTemp = (TextView) view.findViewById(R.id.tv_temp_overlay_gis);
			// Only a result with an empty message counts as success. Any other result, or null,
			// shows N/A and the no-data text.
			if (result != null && result.isResultMsgEmpty()) {
				RealState realState = result.getInfo();
				if (realState != null) {
					String dOrN = WeatherUtils.getDayOrNight();
					String weatherCode = realState.getVC2_CURRENT_METEO_CODE();
					if (!TextUtils.isEmpty(weatherCode)) {
						// Single-digit weather codes are padded, so code 5 becomes 05 and the
						// drawable looked up is the day-or-night prefix followed by 05.
						if (weatherCode.length() < 2) {
							weatherCode = "0"+weatherCode;
						}
						tvWeather.setBackgroundResource(Utils.getDrawableId(GISActivity.this, dOrN+weatherCode));
					} else {
						tvWeather.setText("N/A");
					}
					String temp = realState.getN_T();
					if (TextUtils.isEmpty(temp)) {
						temp = "无数据";
					} else {
						// A temperature of 23 is shown as 23°.
						temp += "°";
					}
					tvTemp.setText(temp);
				} else {
					tvWeather.setText("N/A");
					tvTemp.setText("无数据");
				}
			} else {
				tvWeather.setText("N/A");
				tvTemp.setText("无数据");
			}
			// Replaces the marker's icon so that the place label now shows weather and
			// temperature.
			BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(view);
			marker.setIcon(bitmap);
		}
		
	}

}
