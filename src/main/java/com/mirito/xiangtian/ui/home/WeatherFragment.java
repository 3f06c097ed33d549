/*
 * Drives the home weather screen: it resolves a code for the current city, runs background
 * AsyncTasks against the weather services, and writes each result into the first screen, the week
 * and hourly forecasts, the current conditions, the hot-news block and the air-quality chart.
 * onCreateView reads the located city, starts the Baidu location client, binds the views and then
 * calls getCityWeather. That method either looks up the city code through GetCityInfoTask or
 * starts the get* loaders. Each get* method cancels the previous task of its kind before starting
 * a new one, and each task clears its views in onPreExecute, retries with a lower count on failure
 * and ends the pull-to-refresh spinner. Local broadcasts can rerun one task by its request code or
 * switch the city, and mCurrentCity is the shared state that all of these paths read and change.
 */
package com.mirito.xiangtian.ui.home;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.baidu.location.Address;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollViewObservable;
import com.handmark.pulltorefresh.library.custom.ObservableScrollView;
import com.ixnelio.framework.LibConfig;
import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.MyApplication;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.AirQuality;
import com.mirito.xiangtian.bean.ChartYLabelFormatter;
import com.mirito.xiangtian.bean.City;
import com.mirito.xiangtian.bean.FeelingTemperature;
import com.mirito.xiangtian.bean.FineForecast;
import com.mirito.xiangtian.bean.Forecast;
import com.mirito.xiangtian.bean.ForecastContrast;
import com.mirito.xiangtian.bean.HotWeather;
import com.mirito.xiangtian.bean.MultiWeather;
import com.mirito.xiangtian.bean.NextRain;
import com.mirito.xiangtian.bean.RealState;
import com.mirito.xiangtian.bean.SunTime;
import com.mirito.xiangtian.bean.TemperatureFormatter;
import com.mirito.xiangtian.bean.User;
import com.mirito.xiangtian.bean.WarningInfo;
import com.mirito.xiangtian.bean.WeatherCalendar;
import com.mirito.xiangtian.bean.WeatherInfo;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.CityServiceCenter;
import com.mirito.xiangtian.service.PushServiceCenter;
import com.mirito.xiangtian.service.ServiceCenter;
import com.mirito.xiangtian.service.WeatherServiceCenter;
import com.mirito.xiangtian.task.BaseGetWeatherTask;
import com.mirito.xiangtian.ui.MainActivity;
import com.mirito.xiangtian.ui.WebViewActivity;
import com.mirito.xiangtian.util.FastBlur;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.util.WeatherUtils;
import com.mirito.xiangtian.view.ForecastScrollView;
import com.mirito.xiangtian.view.InnerListView;
import com.mirito.xiangtian.view.LibToast;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class WeatherFragment extends Fragment implements View.OnLongClickListener, View.OnClickListener {

	/**
	 * Placeholder texts reused by every task's onPreExecute and failure branches, so changing one
	 * constant changes every section at once.
	 */
	private static final String STR_NO_WEATHER = "";
	private static final String STR_LOADING = "加载中";
	/**
	 * STR_LOADING marks an update-time label while its task runs; STR_NO_DATA replaces it once
	 * retries run out or the response has nothing to show.
	 */
	private static final String STR_NO_DATA = "无数据";

	/**
	 * Current temperature with a trailing degree sign, built from the real-state N_T value by both
	 * GetMultiWeatherTask and GetRealStateTask.
	 */
	private String mCurrentTemperature;
	/**
	 * City whose weather is shown. Tasks read its code, GetCityInfoTask and the location listener
	 * write into it, and the change-city broadcast replaces it. initFirstScreen reads it without a
	 * null check, so initData must set it first.
	 */
	private City mCurrentCity;
	/**
	 * Set on the first getCityWeather call that already has a city code, so that path registers
	 * JPush tags once per fragment instance.
	 */
	private boolean jpushRegistered;
	/**
	 * Last fragment that ran onCreate, returned by getInstance; it stays set until another
	 * instance is created.
	 */
	private static WeatherFragment INSTANCE;

	private FrameLayout mFlRootFirstScreen;
	private RelativeLayout mRlFirstScreen;
	private LinearLayout mLlRealStateMain;
	private LinearLayout mLlForecastMain;
	/**
	 * These three pixel heights define the scroll window in which the sun-arc animation starts.
	 * The forecast and real-state heights are measured once during init; the first-screen height
	 * is computed from the display size.
	 */
	private int mLlRealStateHeightPx;
	private int mLlForecastHeightPx;
	private int mRlFirstScreenHeightPx;
	/**
	 * Built by initAnim once sun times arrive, and set back to null in
	 * GetSunTimesTask.onPreExecute, so null means no animation is ready yet.
	 */
	private RotateAnimation mSunAnimation;
	private ImageView mIvSun;

	private TextView mTvCurCity;
	private TextView mTvFirstScreenUpdateTime;
	private TextView mTvAqi;
	private TextView mTvPM25Top;
	private TextView mTvWeatherDesc;
	private TextView mTvTempNow;
	private TextView mTvTempMax;
	private TextView mTvTempMin;
	private TextView mTvNextRainLeft;
	private TextView mTvNextRainRight;
	private TextView mTvWindSpeed;
	private TextView mTvWindDir;
	private TextView mTvRain;
	private TextView mTvHumid;
	private TextView mTvAirPressure;
	private TextView mTvVisibility;
	private TextView mTvFeelingTemperature;
	private TextView mTvForecatContrast;
	private ImageView mIvReport;

	private TextView mTvForecastUpdateTime;
	private TextView mTvRealStateUpdateTime;
	private WarningAdapter mWarningAdapter;
	private TextView mTvHourlyForecastStatus;

	private LineChart mWeekChart;
	private LineChart mAqiChart;

	private LinearLayout mLlWeekWeather;
	private LinearLayout mLlTopWeekChart;
	private LinearLayout mLlBottomWeekChart;
	private LinearLayout mLlHourlyForecast;
	private ForecastScrollView mHSvWeekWeather;
	private TextView mTvRiseTime;
	private TextView mTvSetTime;
	private TextView mTvTempNowRealState;
	private RelativeLayout mRlArc;

	private LocationClient mLocClient;

	private LinearLayout mLlHotWeather;
	private ImageView mIvTitleHotWeather;
	private TextView mTvHotWeatherUpdateTime;
	private TextView mTvHotWeather;
	private ImageView mIvArrowHotWeather;
	private NewsAdapter mLvAdapter;
	private LinearLayout mLLHotWeatherMain;

	private TextView mTvAqiUpdateTime;
	private TextView mTvAqiBottom;
	private LinearLayout mLlAirQuality;
	private LinearLayout mLlAQIMain;

	/**
	 * Latest vertical scroll offset, kept so GetSunTimesTask can tell whether the sun section is
	 * already on screen when its data arrives.
	 */
	private int mY;
	/**
	 * True once the sun animation has started for the current sun-times result;
	 * GetSunTimesTask.onPreExecute resets it so each reload can animate again.
	 */
	private boolean mSunAnimIsExecuted;
	/**
	 * Tracks whether the blur overlay holds a blurred bitmap. Blurring then runs once when the
	 * scroll passes 100 px, and clearing runs once when the scroll returns above it.
	 */
	private boolean isBlurred;

	private PullToRefreshScrollViewObservable mMainRefreshView;
	/**
	 * Calendar entry from the last getCalendarForecast call, kept so a 2010 re-request broadcast
	 * can run the same lookup again.
	 */
	private WeatherCalendar mLastCalendar;

	/**
	 * One field per task kind. The matching get* method cancels the stored task before replacing
	 * it, so a superseded AsyncTask that has not finished goes to onCancelled instead of
	 * onPostExecute.
	 */
	private GetMultiWeatherTask mGetMultiWeatherTask;
	private GetFineForecastTask mGetFineForecastTask;
	private GetCityInfoTask mGetCityInfoTask;
	private GetForecastTask mGetForecastTask;
	private GetSunTimesTask mGetSunTimesTask;
	private GetHotWeatherTask mGetHotWeatherTask;
	private GetNextRainTask mGetNextRainTask;
	private GetRealStateTask mGetRealStateTask;
	private GetWarningTask mGetWarningTask;
	private GetFeelingTemperatureTask mGetFeelingTemperatureTask;
	private GetForecastContrastTask mGetForecastContrastTask;
	private GetAqiTask mGetAqiTask;
	private GetCalendarForecast mGetCalendarForecastTask;

	/**
	 * What code for the delayed JPush tag retry that mTagsCallback posts and mHandler handles.
	 */
	private static final int MSG_SET_TAGS = 1002;

	/**
	 * Receives the outcome of a JPush tag call. Code 0 is logged as success. Code 6002, a timeout
	 * per its log text, reposts the same tag set through mHandler after 60 s when the network is
	 * available. Any other code is only logged.
	 */
	private final TagAliasCallback mTagsCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {

			switch (code) {
			case 0:
				String logs = "Set tag success";
				Logger.i("leo", logs);
				break;

			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				Logger.i("leo", logs);
				if (MyApplication.getInstance().isNetworkAvailable()) {
					// 1000 * 60 ms = 60 000 ms; the tag set travels as msg.obj and handleMessage
					// casts it back to a Set.
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_TAGS, tags), 1000 * 60);
				} else {
					Logger.i("leo", "No network");
				}

				break;

			default:
				logs = "Failed with errorCode = " + code;
				Logger.e("leo", logs);
			}

		}

	};

	/**
	 * Handles only MSG_SET_TAGS, resubmitting the stored tag set with a null alias and the same
	 * callback, so a second timeout schedules yet another retry. Created as a field initializer,
	 * it uses the looper of the thread that constructs the fragment.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_SET_TAGS:
				Logger.d("leo", "Set tags in handler.");
				JPushInterface.setAliasAndTags(MyApplication.getInstance(), null, (Set<String>) msg.obj,
						mTagsCallback);
				break;

			default:
				Logger.i("leo", "Unhandled msg - " + msg.what);
			}
		}

	};

	/**
	 * Registers the receiver for home_retrieve_weather and home_change_city here; onDestroy
	 * removes it, so broadcasts are handled between these two callbacks.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		INSTANCE = this;

		IntentFilter intentFilter = new IntentFilter("home_retrieve_weather");
		intentFilter.addAction("home_change_city");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, intentFilter);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * 返回最近创建的实例
	 */
	public static WeatherFragment getInstance() {
		return INSTANCE;
	}

	/**
	 * The call order matters. initData must set mCurrentCity before initView reads it, and
	 * initView must bind mMainRefreshView and the text views before getCityWeather or any location
	 * callback uses them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_weather, container, false);

		initData();
		initLocating();
		initView(view);
		getCityWeather();

		return view;
	}

	private void initData() {

		// Takes the located city from MyApplication; isLocCity later decides whether the label
		// shows a location address or a saved city name.
		mCurrentCity = MyApplication.getInstance().getLocCity();

	}

	/**
	 * Sweeps the sun image along the arc: percent in 0..1 maps to 0..180 degrees, minus 6 degrees,
	 * so percent 0.5 gives 90 - 6 = 84 degrees. The pivot is the parent's horizontal centre and
	 * the image's bottom edge, and fillAfter keeps the sun at its final angle after the 3 s run.
	 */
	private void initAnim(float percent) {

		float degree = 180 * percent;
		float offset = 6;
		mSunAnimation = new RotateAnimation(0, degree - offset, Animation.RELATIVE_TO_PARENT, 0.5f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		mSunAnimation.setDuration(3000);
		mSunAnimation.setFillAfter(true);

	}

	/**
	 * Starts one Baidu location request with addresses enabled and bd09ll coordinates.
	 * MyLocationListener fills mCurrentCity from the fix and stops the client; the change-city
	 * broadcast restarts it for a city that has no code.
	 */
	private void initLocating() {

		mLocClient = new LocationClient(getActivity());
		LocationClientOption option = new LocationClientOption();
		option.setIsNeedAddress(true);
		option.setCoorType("bd09ll");
		mLocClient.setLocOption(option);
		MyLocationListener locationListener = new MyLocationListener();
		mLocClient.registerLocationListener(locationListener);
		mLocClient.start();

	}

	private void initView(View view) {

		// The city button and the city label both toggle the side menu through
		// MainActivity.getInstance().
		ImageButton btnCustomCity = (ImageButton) view.findViewById(R.id.btn_custom_city);
		btnCustomCity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				MainActivity.getInstance().toggleMenu();
			}
		});

		// Each init method binds one section. initWeekForecast and initRealState also measure
		// their sections, and the scroll listener needs those heights for the sun-animation
		// window.
		initFirstScreen(view);
		initWeekForecast(view);
		initHourlyForecast(view);
		initRealState(view);
		initHotWeather(view);
		initAqi(view);
	}

	private void initFirstScreen(View view) {

		mMainRefreshView = (PullToRefreshScrollViewObservable) view.findViewById(R.id.refresh_scroll_view_home);
		ObservableScrollView scrollView = mMainRefreshView.getRefreshableView();
		scrollView.setOnScrollListener(new ObservableScrollView.OnScrollListener() {

			@Override
			public void onScrollChanged(ScrollView scrollView, int l, int y, int oldl, int oldy) {

				// Saved for GetSunTimesTask, which repeats this window check when the animation is
				// ready after the user has stopped scrolling.
				mY = y;

				// The window opens once the scroll passes 4/7 of the forecast block below the
				// first screen, and closes at the end of the real-state block. Example: first
				// screen 1566, forecast 700 and real state 800 give 1566 + 400 = 1966 < y < 3066.
				float startY = mRlFirstScreenHeightPx + mLlForecastHeightPx * (4f / 7);
				float endY = mRlFirstScreenHeightPx + mLlForecastHeightPx + mLlRealStateHeightPx;
				if (startY < y && y < endY) {
					// Runs at most once per sun-times load; mSunAnimation stays null until
					// GetSunTimesTask builds it.
					if (!mSunAnimIsExecuted) {
						if (mSunAnimation != null) {
							mSunAnimIsExecuted = true;
							mIvSun.setVisibility(View.VISIBLE);
							mIvSun.startAnimation(mSunAnimation);
						}
					}
				}

				// Below 100 px of scroll the overlay is cleared. Beyond it, applyBlur paints a
				// blurred copy of the first-screen background, and isBlurred keeps this from
				// repeating on every scroll event.
				if (y < 100) {
					if (isBlurred) {
						// setBackgroundColor takes a color value, not a resource id.
						mRlFirstScreenBlur.setBackgroundColor(Color.TRANSPARENT);
						isBlurred = false;
					}
				} else {
					if (!isBlurred) {
						applyBlur(mRlFirstScreen, mRlFirstScreenBlur);
						isBlurred = true;
					}
				}
			}
		});
		// Pull-to-refresh reloads the whole city; every task later calls onRefreshComplete.
		mMainRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ObservableScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ObservableScrollView> refreshView) {

				getCityWeather();

			}
		});

		// The first screen fills the display minus the top title, MainActivity's tab bar and 20
		// dp. Example: 1920 - 144 - 150 - 60 = 1566 px at 3x density.
		int screenHeightPx = MyApplication.getDisplayMetrics().heightPixels;
		int titleContainerHeightPx = (int) getActivity().getResources().getDimension(R.dimen.top_title_height);
		int padding = Utils.dip2px(getActivity(), 20);
		mRlFirstScreenHeightPx = screenHeightPx - titleContainerHeightPx - MainActivity.tabContainerHeightPx - padding;

		mRlFirstScreen = (RelativeLayout) view.findViewById(R.id.rl_first_screen);
		mRlFirstScreenBlur = (RelativeLayout) view.findViewById(R.id.rl_first_screen_blur);
		int screenWidthPx = MyApplication.getDisplayMetrics().widthPixels;
		// Padding on the blur overlay uses a fifth of the screen width. On a 1080 px screen that
		// is 216, so left and bottom get 108 px and top and right get 72 px.
		int tabWidthPx = screenWidthPx / 5;

		mRlFirstScreenBlur.setPadding(tabWidthPx / 2, tabWidthPx / 3, tabWidthPx / 3, tabWidthPx / 2);

		mFlRootFirstScreen = (FrameLayout) view.findViewById(R.id.fl_root_first_screen);
		mFlRootFirstScreen.setOnLongClickListener(this);
		LinearLayout.LayoutParams paramFl = (LinearLayout.LayoutParams) mFlRootFirstScreen.getLayoutParams();
		// Forcing the root frame to the computed height makes the first screen fill the viewport
		// whatever its content measures.
		paramFl.height = mRlFirstScreenHeightPx;
		mFlRootFirstScreen.setLayoutParams(paramFl);

		mTvFirstScreenUpdateTime = (TextView) view.findViewById(R.id.tv_first_screen_update_time);
		mTvCurCity = (TextView) view.findViewById(R.id.tv_cur_city);
		mTvCurCity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				MainActivity.getInstance().toggleMenu();
			}
		});
		// A located city shows its street-level address and the location marker; a saved city
		// shows its full name.
		if (mCurrentCity.isLocCity()) {
			mTvCurCity.setText(mCurrentCity.getLocAddress());
		} else {
			mTvCurCity.setText(mCurrentCity.getCityFullName());
		}
		mIvLocCityFirstScreen = (ImageView) view.findViewById(R.id.iv_loc_city_first_screen);
		if (mCurrentCity.isLocCity()) {
			mIvLocCityFirstScreen.setVisibility(View.VISIBLE);
		} else {
			mIvLocCityFirstScreen.setVisibility(View.GONE);
		}
		mTvAqi = (TextView) view.findViewById(R.id.tv_aqi);
		mTvPM25Top = (TextView) view.findViewById(R.id.tv_pm25_top);
		mTvWeatherDesc = (TextView) view.findViewById(R.id.tv_weather_desc);
		mTvTempNow = (TextView) view.findViewById(R.id.tv_temp_now);
		mTvTempMax = (TextView) view.findViewById(R.id.tv_temp_max);
		mTvTempMin = (TextView) view.findViewById(R.id.tv_temp_min);
		mTvNextRainLeft = (TextView) view.findViewById(R.id.tv_next_rain_left);
		mTvNextRainRight = (TextView) view.findViewById(R.id.tv_next_rain_right);
		mTvFeelingTemperature = (TextView) view.findViewById(R.id.tv_feeling_temp);
		mTvForecatContrast = (TextView) view.findViewById(R.id.tv_forecat_contrast);
		mIvReport = (ImageView) view.findViewById(R.id.iv_report);

		ListView lvWarning = (ListView) view.findViewById(R.id.lv_warning);
		mWarningAdapter = new WarningAdapter(getActivity());
		lvWarning.setAdapter(mWarningAdapter);
		lvWarning.setOnLongClickListener(this);
		// With more than three warnings the list scrolls itself: during a move it stops the parent
		// scroll view from intercepting, and releases that on up or cancel. With three or fewer,
		// the parent keeps scrolling. Returning false lets the list still handle the event.
		lvWarning.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				ListView lv = (ListView) v;
				if (lv.getCount() > 3) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					case MotionEvent.ACTION_MOVE:
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					}
				} else {
					v.getParent().requestDisallowInterceptTouchEvent(false);
				}
				return false;
			}
		});
		lvWarning.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Only items with a non-empty description open a dialog, and that text passes
				// through Utils.ToSBC before display.
				WarningInfo.WarningItem item = (WarningInfo.WarningItem) parent.getItemAtPosition(position);
				if (item != null) {
					if (!TextUtils.isEmpty(item.getDescription())) {
						final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
						dialog.show();
						// The window's layout is replaced after show(); the finish button and the
						// text view are then looked up inside that new layout.
						Window window = dialog.getWindow();
						window.setContentView(R.layout.warning_dialog);
						window.findViewById(R.id.btn_finish).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
								}
							}
						});
						TextView tvSummary = (TextView) window.findViewById(R.id.tv_warning_content);
						tvSummary.setText(Utils.ToSBC(item.getDescription()));
					}
				}

			}
		});

	}

	/**
	 * Overlay above the first screen that receives the blurred background; initFirstScreen sets
	 * its padding.
	 */
	private RelativeLayout mRlFirstScreenBlur;

	/**
	 * Scales the source background to screen width by first-screen height and passes it to
	 * blurFast. The cast requires the source background to be a BitmapDrawable, such as the
	 * weather image set by GetWeatherBackgroundTask.
	 */
	private void applyBlur(View source, View target) {

		BitmapDrawable drawable = (BitmapDrawable) source.getBackground();
		Bitmap srcBmp = drawable.getBitmap();
		Bitmap blurredBitmap = Bitmap.createScaledBitmap(srcBmp, MyApplication.getDisplayMetrics().widthPixels,
				mRlFirstScreenHeightPx, true);
		blurFast(blurredBitmap, target);
	}

	/**
	 * 模糊处理，结果设为view的背景
	 */
	public void blurFast(Bitmap bkg, View view) {

		// Draws the bitmap at 1/8 scale into a small ARGB_8888 overlay sized from the target's
		// measured size, blurs it with FastBlur.doBlur at radius 2, and sets it as the target's
		// background, which stretches it back to full size. Example: a 1080 x 1566 target gives a
		// 135 x 195 overlay. A zero measured size would make createBitmap throw.
		float scaleFactor = 8;
		float radius = 2;

		Bitmap overlay = Bitmap.createBitmap((int) (view.getMeasuredWidth() / scaleFactor),
				(int) (view.getMeasuredHeight() / scaleFactor), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(overlay);
		// Translating by the target's offset before scaling lines the drawn bitmap up with where
		// the target sits in its parent.
		canvas.translate(-view.getLeft() / scaleFactor, -view.getTop() / scaleFactor);
		canvas.scale(1 / scaleFactor, 1 / scaleFactor);
		Paint paint = new Paint();
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(bkg, 0, 0, paint);

		overlay = FastBlur.doBlur(overlay, (int) radius, true);
		view.setBackground(new BitmapDrawable(getResources(), overlay));
	}

	/**
	 * Location marker next to the city name, shown only for a located city.
	 */
	private ImageView mIvLocCityFirstScreen;

	private void initWeekForecast(View view) {

		// Measured with UNSPECIFIED specs because layout has not run yet; the height feeds the
		// sun-animation scroll window.
		mLlForecastMain = (LinearLayout) view.findViewById(R.id.ll_week_hour_weather);
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		mLlForecastMain.measure(w, h);
		mLlForecastHeightPx = mLlForecastMain.getMeasuredHeight();

		mTvForecastUpdateTime = (TextView) view.findViewById(R.id.tv_forecast_update_time);
		mHSvWeekWeather = (ForecastScrollView) view.findViewById(R.id.hsv_week_weather);
		mLlWeekWeather = (LinearLayout) view.findViewById(R.id.ll_week_weather);
		mLlWeekWeather.setOnLongClickListener(this);
		mLlTopWeekChart = (LinearLayout) view.findViewById(R.id.ll_top_week_hour);
		mLlBottomWeekChart = (LinearLayout) view.findViewById(R.id.ll_bottom_week_hour);

		mWeekChart = (LineChart) view.findViewById(R.id.home_chart_week);
		// Empty no-data texts keep the chart blank while GetForecastTask is loading and after
		// clear().
		mWeekChart.setNoDataText("");
		mWeekChart.setNoDataTextDescription("");
		mWeekChart.getLegend().setEnabled(false);

	}

	private void initHourlyForecast(View view) {

		// This status label shows the loading, empty or no-data text for the hourly strip that
		// GetFineForecastTask fills.
		mTvHourlyForecastStatus = (TextView) view.findViewById(R.id.tv_hourly_forecast_status);
		mLlHourlyForecast = (LinearLayout) view.findViewById(R.id.ll_hourly_forecast);
		mLlHourlyForecast.setOnLongClickListener(this);

	}

	private void initRealState(View view) {

		// Measured the same way as the forecast block; its height closes the sun-animation window.
		mLlRealStateMain = (LinearLayout) view.findViewById(R.id.ll_real_state_main);
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		mLlRealStateMain.measure(w, h);
		mLlRealStateHeightPx = mLlRealStateMain.getMeasuredHeight();
		mTvRealStateUpdateTime = (TextView) view.findViewById(R.id.tv_real_state_update_time);

		mIvSun = (ImageView) view.findViewById(R.id.iv_sun);

		LinearLayout llRealState = (LinearLayout) view.findViewById(R.id.ll_real_state);
		int screenWidthPx = MyApplication.getDisplayMetrics().widthPixels;
		// Each real-state item is a fifth of the screen wide, e.g. 216 px on a 1080 px screen.
		int tvWidthPx = screenWidthPx / 5;
		int childCount = llRealState.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View childView = llRealState.getChildAt(i);
			childView.getLayoutParams().width = tvWidthPx;
		}

		mRlArc = (RelativeLayout) view.findViewById(R.id.rl_arc);
		int screenWidth = MyApplication.getDisplayMetrics().widthPixels;
		ViewGroup.LayoutParams arcParms = mRlArc.getLayoutParams();
		// The arc area is half the screen width minus 15 dp tall, e.g. 540 - 45 = 495 px at 3x
		// density.
		int deltaY = Utils.dip2px(getActivity(), 15);
		arcParms.height = screenWidth / 2 - deltaY;
		mRlArc.setLayoutParams(arcParms);

		mTvTempNowRealState = (TextView) view.findViewById(R.id.tv_temp_real_state);
		mTvWindDir = (TextView) view.findViewById(R.id.tv_wind_dir_real_state);
		mTvWindSpeed = (TextView) view.findViewById(R.id.tv_wind_speed_real_state);
		mTvHumid = (TextView) view.findViewById(R.id.tv_humidity_real_state);
		mTvAirPressure = (TextView) view.findViewById(R.id.tv_air_pressure_real_state);
		mTvVisibility = (TextView) view.findViewById(R.id.tv_visibility_real_state);
		mTvRain = (TextView) view.findViewById(R.id.tv_rain_real_state);

		mTvRiseTime = (TextView) view.findViewById(R.id.tv_rise_time);
		mTvSetTime = (TextView) view.findViewById(R.id.tv_set_time);

		// All five tabs share this fragment's onClick.
		TextView tvGIS = (TextView) view.findViewById(R.id.tv_gis);
		tvGIS.setOnClickListener(this);
		TextView tvRadar = (TextView) view.findViewById(R.id.tv_radar);
		tvRadar.setOnClickListener(this);
		TextView tvThunder = (TextView) view.findViewById(R.id.tv_thunder);
		tvThunder.setOnClickListener(this);
		TextView tvCloud = (TextView) view.findViewById(R.id.tv_cloud);
		tvCloud.setOnClickListener(this);
		TextView tvTyphoon = (TextView) view.findViewById(R.id.tv_typhoon);
		tvTyphoon.setOnClickListener(this);

	}

	/**
	 * Four of the five tabs open WebViewActivity with a fixed page address in the intent data; the
	 * GIS tab opens GISActivity. Any other id leaves intent null, and nothing starts.
	 */
	@Override
	public void onClick(View v) {

		Intent intent = null;
		switch (v.getId()) {
		case R.id.tv_cloud:
			intent = new Intent(getActivity(), WebViewActivity.class);
			intent.setData(Uri.parse("http://weather-share.example/share/live/cloud"));
			break;
		case R.id.tv_radar:
			intent = new Intent(getActivity(), WebViewActivity.class);
			intent.setData(Uri.parse("http://weather-share.example/share/live/radar"));
			break;
		case R.id.tv_typhoon:
			intent = new Intent(getActivity(), WebViewActivity.class);
			intent.setData(Uri.parse("http://weather-share.example/share/live/typhoon"));
			break;
		case R.id.tv_gis:
			intent = new Intent(getActivity(), GISActivity.class);
			break;
		case R.id.tv_thunder:
			intent = new Intent(getActivity(), WebViewActivity.class);
			intent.setData(Uri.parse("http://weather-share.example/share/live/light"));
			break;

		default:
			break;
		}

		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * Binds the hot-weather block. The container and the headline text send long presses to
	 * onLongClick, and tapping a list item opens its url in WebViewActivity when the url is
	 * non-empty.
	 */
	private void initHotWeather(View view) {

		mLLHotWeatherMain = (LinearLayout) view.findViewById(R.id.ll_hot_weather_main);
		mLlHotWeather = (LinearLayout) view.findViewById(R.id.ll_hot_weather);
		mLlHotWeather.setOnLongClickListener(this);
		mIvTitleHotWeather = (ImageView) view.findViewById(R.id.iv_title_hot_weather);
		mTvHotWeatherUpdateTime = (TextView) view.findViewById(R.id.tv_hot_weather_update_time);
		mTvHotWeather = (TextView) view.findViewById(R.id.tv_hot_weather);
		mTvHotWeather.setOnLongClickListener(this);
		mIvArrowHotWeather = (ImageView) view.findViewById(R.id.iv_arrow_hot_weather);

		InnerListView lvNews = (InnerListView) view.findViewById(R.id.home_lv_news);
		lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				HotWeather.HotInfo item = (HotWeather.HotInfo) parent.getItemAtPosition(position);
				String url = item.getUrl();
				if (!TextUtils.isEmpty(url)) {
					Intent intent = new Intent(getActivity(), WebViewActivity.class);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}
			}
		});
		mLvAdapter = new NewsAdapter(getActivity());
		lvNews.setAdapter(mLvAdapter);

	}

	/**
	 * The AQI chart keeps its legend, in white and shifted left by 10, so the AQI and PM2.5 lines
	 * can be told apart; the week chart hides its legend instead.
	 */
	private void initAqi(View view) {

		mLlAQIMain = (LinearLayout) view.findViewById(R.id.ll_aqi_main);
		mLlAirQuality = (LinearLayout) view.findViewById(R.id.ll_air_quality);
		mLlAirQuality.setOnLongClickListener(this);
		mTvAqiUpdateTime = (TextView) view.findViewById(R.id.tv_aqi_update_time);
		mTvAqiBottom = (TextView) view.findViewById(R.id.tv_aqi_bottom);

		mAqiChart = (LineChart) view.findViewById(R.id.home_chart_aqi);
		mAqiChart.setNoDataText("");
		mAqiChart.setNoDataTextDescription("");
		Legend l = mAqiChart.getLegend();
		l.setEnabled(true);
		l.setTextColor(Color.WHITE);
		l.setXOffset(-10f);
		mAqiChart.setOnLongClickListener(this);
	}

	/**
	 * Fetches a 7-day forecast for a calendar entry's city and writes the matching day's
	 * temperature range and weather text into that WeatherCalendar object. Any absent piece
	 * becomes N/A, and no view is changed here.
	 */
	private class GetCalendarForecast extends BaseGetWeatherTask<Void, Void, XTResult<Forecast>> {
		private static final String NO_TEMPERATURE = "N/A";
		private WeatherCalendar weatherCalendar;

		public GetCalendarForecast(int requestCode, WeatherCalendar weatherCalendar) {
			super(requestCode);
			this.weatherCalendar = weatherCalendar;
		}

		@Override
		protected XTResult<Forecast> doInBackground(Void... params) {

			return WeatherServiceCenter.getForecast(weatherCalendar.getCityCode(), "", "", "",
					CacheCenter.getAccessToken(), "7");
		}

		@Override
		protected void onPostExecute(XTResult<Forecast> result) {
			super.onPostExecute(result);

			if (result != null) {
				Forecast forecast = result.getInfo();
				List<WeatherInfo> weatherList = forecast != null ? forecast.getWeatherInfo() : null;
				if (weatherList != null && weatherList.size() > 0) {
					String orderDate = weatherCalendar.getFormattedOrderDate();
					// WeatherUtils.getForecast picks the entry for the calendar's formatted order
					// date; null means no day in the list matched.
					WeatherInfo weather = WeatherUtils.getForecast(orderDate, weatherList);
					if (weather != null) {
						if (!TextUtils.isEmpty(weather.getN_MINT())
								&& !TextUtils.isEmpty(weather.getN_MAXT())) {
							// Both values are truncated to whole degrees, so 3.8 and 11.2 give
							// 3~11°.
							float tempLow = Float.valueOf(weather.getN_MINT());
							float tempHigh = Float.valueOf(weather.getN_MAXT());
							weatherCalendar.setTemperature((int) tempLow + "~" + (int) tempHigh + "°");
						} else {
							weatherCalendar.setTemperature(NO_TEMPERATURE);
						}

						// If the getter yields null, String.valueOf produces the text null, which
						// is why that literal is checked as well as emptiness.
						String weatherCode = String.valueOf(weather.getVC2_CURRENT_METEO_CODE());
						if (!TextUtils.isEmpty(weatherCode) && !"null".equals(weatherCode)) {
							weatherCalendar.setWeather(WeatherUtils.getWeatherDescription(weatherCode));
						} else {
							weatherCalendar.setWeather(NO_TEMPERATURE);
						}
					} else {
						weatherCalendar.setTemperature(NO_TEMPERATURE);
						weatherCalendar.setWeather(NO_TEMPERATURE);
					}

				} else {
					weatherCalendar.setTemperature(NO_TEMPERATURE);
					weatherCalendar.setWeather(NO_TEMPERATURE);
				}
			} else {
				weatherCalendar.setTemperature(NO_TEMPERATURE);
				weatherCalendar.setWeather(NO_TEMPERATURE);
				Utils.showError();
			}

		}
	}

	/**
	 * Fills the real-state grid. Each field is written only when its source string is non-empty,
	 * so an absent value keeps the placeholder from onPreExecute; rain is the exception and falls
	 * back to a no-rain text. Numeric fields go through Float.valueOf or Integer.valueOf, which
	 * throw on non-numeric text.
	 */
	private void setupRealState(RealState state) {

		// 风向
		if (!TextUtils.isEmpty(state.getN_WD10DD())) {
			// WeatherUtils.getWindDirection turns the direction in degrees into text; the speed
			// keeps its raw m/s value followed by WeatherUtils.getWindSpeed's label.
			float windDir = Float.valueOf(state.getN_WD10DD());
			mTvWindDir.setText("风向：" + WeatherUtils.getWindDirection(windDir));
		}

		// 风速
		if (!TextUtils.isEmpty(state.getN_WD10DF())) {
			float windSpeed = Float.valueOf(state.getN_WD10DF());
			mTvWindSpeed.setText("风速：" + windSpeed + " m/s " + WeatherUtils.getWindSpeed(windSpeed));
		}

		// 湿度
		if (!TextUtils.isEmpty(state.getN_U())) {
			float humidF = Float.valueOf(state.getN_U());
			// Humidity is truncated, so 67.9 shows as 67%.
			mTvHumid.setText("湿度：" + (int) humidF + "%");
		}

		// 气压
		if (!TextUtils.isEmpty(state.getN_P())) {
			mTvAirPressure.setText("气压：" + state.getN_P() + " hpa");
		}

		// 能见度
		if (!TextUtils.isEmpty(state.getN_VV1HMIN())) {
			int vInt = Integer.valueOf(state.getN_VV1HMIN());
			// Below 1000 m, visibility stays in metres; from 1000 up it is shown in km with one
			// decimal, so 1500 gives 1.5 km and 12000 gives 12.0 km.
			if (vInt < 1000) {
				mTvVisibility.setText("能见度：" + vInt + " 米");
			} else {
				float vKmFloat = (float) vInt / 1000;
				DecimalFormat decimalFormat = new DecimalFormat(".0");// 构造方法的字符格式这里如果小数不足1位,会以0补足
				String formattedV = decimalFormat.format(vKmFloat);
				mTvVisibility.setText("能见度：" + formattedV + " km");

			}
		}

		// 雨量
		if (!TextUtils.isEmpty(state.getN_HOURR())) {
			mTvRain.setText("雨量：" + state.getN_HOURR() + " mm");
		} else {
			mTvRain.setText("雨量：" + "无雨");
		}

	}

	/**
	 * Applies the shared chart style: no axis lines, grid or description; both y axes formatted by
	 * ChartYLabelFormatter and offset by xOffset; white 10 px x labels; dragging on but scaling
	 * and pinch zoom off; widthRatio as the minimum x scale. The data is set last, and
	 * animateXY(0, 0) draws it without animation.
	 */
	private void setupChart(LineChart chart, LineData data, int color, float widthRatio, int xOffset,
			boolean touchEnabled) {

		// Y轴
		YAxis leftAxis = chart.getAxisLeft();
		// 隐藏y轴轴线
		leftAxis.setDrawAxisLine(false);
		// 隐藏网格
		leftAxis.setDrawGridLines(false);
		leftAxis.setXOffset(xOffset);
		ChartYLabelFormatter formatter = new ChartYLabelFormatter();
		leftAxis.setValueFormatter(formatter);

		YAxis rightAxis = chart.getAxisRight();
		// 隐藏y轴轴线
		rightAxis.setDrawAxisLine(false);
		// 隐藏网格
		rightAxis.setDrawGridLines(false);
		rightAxis.setXOffset(xOffset);
		rightAxis.setValueFormatter(formatter);

		// X轴
		XAxis xAxis = chart.getXAxis();
		xAxis.setYOffset(20f);
		xAxis.setTextSize(10f);
		xAxis.setTextColor(Color.WHITE);
		// 隐藏x轴网格
		xAxis.setDrawGridLines(false);
		// 隐藏x轴轴线
		xAxis.setDrawAxisLine(false);
		// 设置x轴显示间隔
		xAxis.setSpaceBetweenLabels(1);

		// no description text
		chart.setDescription("");
		// 不绘制网格背景
		chart.setDrawGridBackground(false);

		// enable touch gestures
		chart.setTouchEnabled(touchEnabled);

		// dragging on, scaling off
		chart.setDragEnabled(true);
		chart.setScaleEnabled(false);

		// if disabled, scaling can be done on x- and y-axis separately
		chart.setPinchZoom(false);
		// A minimum x scale of 1 shows every point at its natural spacing; the callers widen the
		// chart view itself rather than zooming.
		chart.setScaleMinima(widthRatio, 1);

		// add data
		chart.setData(data);
		chart.animateXY(0, 0);

	}

	/**
	 * Builds the high and low temperature lines; every day has an x label, days with neither value
	 * get no point, and entries use their index in the full list.
	 */
	private LineData getWeekData(List<WeatherInfo> weatherList) {

		// Every day adds an empty x label, so the axis spans the whole list and lines up with the
		// day columns built in GetForecastTask. A day with only one value adds a point to that
		// line only.
		ArrayList<String> xVals = new ArrayList<String>();

		ArrayList<Entry> yMaxVals = new ArrayList<Entry>();
		ArrayList<Entry> yMinVals = new ArrayList<Entry>();

		for (WeatherInfo item : weatherList) {

			// The list position becomes the entry's x index, keeping each point under its day
			// column.
			int index = weatherList.indexOf(item);

			String maxTemp = item.getN_MAXT();
			String minTemp = item.getN_MINT();

			xVals.add("");
			if (TextUtils.isEmpty(maxTemp) && TextUtils.isEmpty(minTemp)) {
				continue;
			}
			if (!TextUtils.isEmpty(maxTemp)) {
				yMaxVals.add(new Entry(Float.valueOf(maxTemp), index));
			}

			if (!TextUtils.isEmpty(minTemp)) {
				yMinVals.add(new Entry(Float.valueOf(minTemp), index));
			}

		}

		// The high line is pale yellow and the low line cyan. Both use the left axis and show
		// white value labels from the same TemperatureFormatter.
		LineDataSet set1 = new LineDataSet(yMaxVals, "tempHigh");
		set1.setAxisDependency(YAxis.AxisDependency.LEFT);
		set1.setColor(Color.parseColor("#FBF799"));
		set1.setCircleColor(Color.WHITE);
		set1.setLineWidth(2f);
		set1.setCircleRadius(3f);
		set1.setDrawCircleHole(false);
		set1.setHighlightEnabled(false);
		set1.setDrawValues(true);
		set1.setValueTextSize(9f);
		set1.setValueTextColor(Color.WHITE);
		TemperatureFormatter formatter = new TemperatureFormatter();
		set1.setValueFormatter(formatter);

		LineDataSet set2 = new LineDataSet(yMinVals, "tempLow");
		set2.setAxisDependency(YAxis.AxisDependency.LEFT);

		set2.setColor(Color.parseColor("#4EF0FF"));
		set2.setCircleColor(Color.WHITE);
		set2.setLineWidth(2f);
		set2.setCircleRadius(3f);
		set2.setDrawCircleHole(false);
		set2.setHighlightEnabled(false);
		set2.setDrawValues(true);
		set2.setValueTextSize(9f);
		set2.setValueTextColor(Color.WHITE);
		set2.setValueFormatter(formatter);

		ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
		dataSets.add(set1);
		dataSets.add(set2);

		return new LineData(xVals, dataSets);
	}

	/**
	 * Builds AQI and PM2.5 lines over the same x positions, labelled with each item's formatted
	 * time. Values print as whole numbers, so 57.6 prints 57. Both callers sort the list first,
	 * and that order sets the x order.
	 */
	private LineData getAqiData(List<AirQuality> aqiList) {

		ArrayList<String> xVals = new ArrayList<String>();

		ArrayList<Entry> yValsAqi = new ArrayList<Entry>();
		ArrayList<Entry> yValsPm25 = new ArrayList<Entry>();

		for (AirQuality aqi : aqiList) {

			int index = aqiList.indexOf(aqi);
			xVals.add(aqi.getFormattedTime());

			yValsAqi.add(new Entry(Float.valueOf(aqi.getAqi()), index));

			yValsPm25.add(new Entry(Float.valueOf(aqi.getPm2_5()), index));

		}

		LineDataSet set1 = new LineDataSet(yValsAqi, "AQI");
		set1.setAxisDependency(YAxis.AxisDependency.LEFT);
		set1.setColor(Color.parseColor("#FBF799"));
		set1.setCircleColor(Color.parseColor("#F8C90F"));
		set1.setValueTextColor(Color.WHITE);
		set1.setLineWidth(2f);
		set1.setCircleRadius(3f);
		set1.setDrawCircleHole(false);
		set1.setHighlightEnabled(false);
		set1.setDrawValues(true);
		set1.setValueTextSize(9f);
		set1.setValueFormatter(new ValueFormatter() {

			@Override
			public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
				return String.valueOf((int) value);
			}
		});

		LineDataSet set2 = new LineDataSet(yValsPm25, "PM2.5");
		set2.setAxisDependency(YAxis.AxisDependency.LEFT);
		set2.setColor(Color.parseColor("#4EF0FF"));
		set2.setCircleColor(Color.parseColor("#418AFF"));
		set2.setValueTextColor(Color.WHITE);
		set2.setLineWidth(2f);
		set2.setCircleRadius(3f);
		set2.setDrawCircleHole(false);
		set2.setHighlightEnabled(false);
		set2.setDrawValues(true);
		set2.setValueTextSize(9f);
		set2.setValueFormatter(new ValueFormatter() {

			@Override
			public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
				return String.valueOf((int) value);
			}
		});

		ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
		dataSets.add(set1);
		dataSets.add(set2);

		return new LineData(xVals, dataSets);
	}

	/**
	 * Full reload of mCurrentCity: it scrolls to the top and shows the spinner. Without a usable
	 * city code it resolves one through GetCityInfoTask from the district and city names; with a
	 * code it starts the direct loads. A city with neither a code nor both names ends the refresh,
	 * and for a located city it asks the user to enable location permission.
	 */
	private void getCityWeather() {

		String cityCode = mCurrentCity.getCityCode();
		mMainRefreshView.getRefreshableView().scrollTo(0, 0);
		mMainRefreshView.setRefreshing();
		// A code stored as the text null counts as absent, like an empty one.
		if (TextUtils.isEmpty(cityCode) || "null".equals(cityCode)) {
			// The previous lookup is cancelled so an older city's code is not written into
			// mCurrentCity after a newer request.
			if (mGetCityInfoTask != null) {
				mGetCityInfoTask.cancel(true);
			}
			String parentCity = mCurrentCity.getDistrictNameCn();
			String childCity = mCurrentCity.getCityName();
			if (!TextUtils.isEmpty(parentCity) && !TextUtils.isEmpty(childCity)) {
				mGetCityInfoTask = new GetCityInfoTask(parentCity, childCity);
				mGetCityInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mMainRefreshView.onRefreshComplete();
				if (mCurrentCity.isLocCity()) {
					LibToast.show("为了获取定位位置天气，请开启定位权限");
				}
			}

		} else {
			mMainRefreshView.setRefreshing();
			getCityWeather(cityCode);
			// Tags are registered only once along this path; GetCityInfoTask registers them again
			// on each successful lookup.
			if (!jpushRegistered) {
				jpushRegistered = true;
				registerJPushTags(cityCode);
			}
		}

	}

	/**
	 * Replaces the shown city and reloads everything for it.
	 */
	public void refreshLocation(City city) {
		mCurrentCity = city;
		getCityWeather();
	}

	/**
	 * Starts next rain, the combined first-screen data, the 7-day and hourly forecasts, sun times
	 * and hot weather, each with 3 retries, i.e. up to 4 attempts. Real state, warnings, feeling
	 * temperature, forecast contrast and AQI are not fetched here; the combined multi-weather
	 * response fills those views.
	 */
	private void getCityWeather(String cityCode) {

		getNextRain(cityCode, 3);
		getMultiWeather(cityCode, 3);
		getForecast(cityCode, 3);
		getFineForecast(cityCode, 3);
		// Sun times use the app's stored latitude and longitude even when a saved city is shown.
		getSunTimes(cityCode, MyApplication.getInstance().getLat(), MyApplication.getInstance().getLon());
		getHotWeather(cityCode, 3);

	}

	/**
	 * Every get* below follows the same pattern: cancel the stored task of that kind, store a new
	 * one with its fixed request code and retry count, and run it on the thread pool so the loads
	 * proceed in parallel. The request code is the one a home_retrieve_weather broadcast uses to
	 * ask for that task again.
	 */
	private void getMultiWeather(String cityCode, int retryCount) {

		if (mGetMultiWeatherTask != null) {
			mGetMultiWeatherTask.cancel(true);
		}
		mGetMultiWeatherTask = new GetMultiWeatherTask(2011, cityCode, retryCount);
		mGetMultiWeatherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	private void getForecast(String cityCode, int retryCount) {

		if (mGetForecastTask != null) {
			mGetForecastTask.cancel(true);
		}
		mGetForecastTask = new GetForecastTask(2001, cityCode, retryCount);
		mGetForecastTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	private void getRealState(String cityCode, int retryCount) {

		if (mGetRealStateTask != null) {
			mGetRealStateTask.cancel(true);
		}
		mGetRealStateTask = new GetRealStateTask(2002, cityCode, retryCount);
		mGetRealStateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	private void getNextRain(String cityCode, int retryCount) {

		if (mGetNextRainTask != null) {
			mGetNextRainTask.cancel(true);
		}
		mGetNextRainTask = new GetNextRainTask(2003, cityCode, retryCount);
		mGetNextRainTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	private void getFeelingTemperature(String cityCode, int retryCount) {

		if (mGetFeelingTemperatureTask != null) {
			mGetFeelingTemperatureTask.cancel(true);
		}
		mGetFeelingTemperatureTask = new GetFeelingTemperatureTask(2005, cityCode, retryCount);
		mGetFeelingTemperatureTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	private void getWarning(String cityCode, int retryCount) {

		if (mGetWarningTask != null) {
			mGetWarningTask.cancel(true);
		}
		mGetWarningTask = new GetWarningTask(2004, cityCode, retryCount);
		mGetWarningTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	private void getForecastContrast(String cityCode, int retryCount) {

		if (mGetForecastContrastTask != null) {
			mGetForecastContrastTask.cancel(true);
		}
		mGetForecastContrastTask = new GetForecastContrastTask(2006, cityCode, retryCount);
		mGetForecastContrastTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	private void getFineForecast(String cityCode, int retryCount) {

		if (mGetFineForecastTask != null) {
			mGetFineForecastTask.cancel(true);
		}
		mGetFineForecastTask = new GetFineForecastTask(2007, cityCode, retryCount);
		mGetFineForecastTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	private void getHotWeather(String cityCode, int retryCount) {

		if (mGetHotWeatherTask != null) {
			mGetHotWeatherTask.cancel(true);
		}
		mGetHotWeatherTask = new GetHotWeatherTask(2008, cityCode, retryCount);
		mGetHotWeatherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	private void getAqi(String cityCode, int retryCount) {

		if (mGetAqiTask != null) {
			mGetAqiTask.cancel(true);
		}
		mGetAqiTask = new GetAqiTask(2009, cityCode, retryCount);
		mGetAqiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Sun times have no retry count and no request code; a null result only shows an error.
	 */
	private void getSunTimes(String cityCode, double lat, double lon) {

		if (mGetSunTimesTask != null) {
			mGetSunTimesTask.cancel(true);
		}
		mGetSunTimesTask = new GetSunTimesTask(cityCode, lat, lon);
		mGetSunTimesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Stores the entry before starting, so a 2010 broadcast can repeat the same lookup.
	 */
	private void getCalendarForecast(WeatherCalendar weatherCalendar) {

		mLastCalendar = weatherCalendar;
		if (mGetCalendarForecastTask != null) {
			mGetCalendarForecastTask.cancel(true);
		}
		mGetCalendarForecastTask = new GetCalendarForecast(2010, weatherCalendar);
		mGetCalendarForecastTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Loads the AQI series for the city. On success the list is sorted, its last element fills the
	 * headline, bottom text and update time, and the chart is sized and filled. Empty or null
	 * results retry until retryCount reaches 0, after which the AQI block is hidden.
	 */
	private class GetAqiTask extends BaseGetWeatherTask<Void, Void, XTResult<List<AirQuality>>> {
		private String cityCode;
		private int retryCount;

		public GetAqiTask(int requestCode, String cityCode, int retryCount) {
			super(requestCode);
			this.cityCode = cityCode;
			this.retryCount = retryCount;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Blanks the AQI texts and chart so the previous values do not stay on screen while
			// this load runs.
			mTvAqi.setText(STR_NO_WEATHER);
			mTvAqiUpdateTime.setText(STR_LOADING);
			mTvAqiBottom.setText(STR_NO_WEATHER);
			mAqiChart.clear();
		}

		@Override
		protected XTResult<List<AirQuality>> doInBackground(Void... params) {
			return WeatherServiceCenter.getAirQuality(CacheCenter.getAccessToken(),
					cityCode, "", "", "");
		}

		@Override
		protected void onPostExecute(XTResult<List<AirQuality>> result) {
			super.onPostExecute(result);

			// Every task calls onRefreshComplete when it finishes, so the spinner stops at the
			// first response, not the last.
			mMainRefreshView.onRefreshComplete();

			if (result != null) {

				List<AirQuality> aqiList = result.getInfo();
				if (aqiList != null && aqiList.size() > 0) {

					// Sorting uses AirQuality's natural order; the headline takes the last element
					// of that order and the chart follows it left to right.
					Collections.sort(aqiList);

					mLlAQIMain.setVisibility(View.VISIBLE);

					AirQuality aqi = aqiList.get(aqiList.size() - 1);
					String aqiStr = "AQI " + aqi.getAqi() + " " + aqi.getQuality();
					String pm25Str = "PM2.5 " + aqi.getPm2_5();

					mTvAqi.setText(aqiStr);
					mTvAqiUpdateTime.setText(aqi.getArea() + " " + WeatherUtils.getAQIFormattedUpdateTime(aqi.getTime_point()) + "更新");
					mTvAqiBottom.setText(aqiStr + " " + pm25Str);

					// Chart width grows by 55 dp per point, so 24 points give 1320 dp; the height
					// is fixed at 150 dp.
					LinearLayout.LayoutParams paramsChart = new LinearLayout.LayoutParams(
							Utils.dip2px(WeatherFragment.this.getActivity(), aqiList.size() * 55), Utils.dip2px(WeatherFragment.this.getActivity(),
									150));
					mAqiChart.setLayoutParams(paramsChart);

					LineData aqiData = getAqiData(aqiList);
					setupChart(mAqiChart, aqiData, 0, 1f, 10, false);

				} else {
					if (retryCount > 0) {
						// The prefix decrement hands one fewer retry to the new task: 3, 2, 1, and
						// then 0 stops retrying.
						getAqi(cityCode, --retryCount);
					} else {
						mLlAQIMain.setVisibility(View.GONE);
						mTvAqiUpdateTime.setText(STR_NO_DATA);
						LibToast.show(result.getMessage());
					}
				}
			} else {
				if (retryCount > 0) {
					getAqi(cityCode, --retryCount);
				} else {
					mLlAQIMain.setVisibility(View.GONE);
					mTvAqiUpdateTime.setText(STR_NO_DATA);
					Utils.showError();
				}
			}
		}
	}

	/**
	 * Fetches the user's tags from the push server and merges in the location tag before setting
	 * them on JPush. A failed or null result sets only the location tag.
	 */
	private class GetJPushTagsTask extends AsyncTask<Void, Void, XTResult<Set<String>>> {

		private String locTag;
		private String uuid;

		public GetJPushTagsTask(String uuid, String locTag) {
			this.uuid = uuid;
			this.locTag = locTag;
		}

		@Override
		protected XTResult<Set<String>> doInBackground(Void... params) {
			return PushServiceCenter.getJPushTag(uuid);
		}

		@Override
		protected void onPostExecute(XTResult<Set<String>> result) {
			super.onPostExecute(result);

			// LinkedHashSet drops duplicates and keeps the server's order, with the location tag
			// added last if it was absent.
			Set<String> tagSet = new LinkedHashSet<String>();
			if (result != null && result.isResultOk()) {
				tagSet.addAll(result.getInfo());
				if (!tagSet.contains(locTag)) {
					tagSet.add(locTag);
				}
			} else {
				tagSet.add(locTag);
			}

			JPushInterface.setTags(getActivity().getApplicationContext(), tagSet, mTagsCallback);
		}
	}

	/**
	 * Builds the warning tag as the city code followed by warning. A signed-in user with a uuid
	 * goes through the server merge in GetJPushTagsTask. Otherwise the tags are the location tag
	 * plus one warning tag per custom city, with duplicates removed by the set.
	 */
	private void registerJPushTags(String locCityCode) {

		String uuid = null;
		User user = CacheCenter.getCurrentUser();
		if (user != null) {
			uuid = user.getUuid();
		}
		String locTag = locCityCode + "warning";

		if (!TextUtils.isEmpty(uuid)) {
			new GetJPushTagsTask(uuid, locTag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			Set<String> tagSet = new LinkedHashSet<String>();
			tagSet.add(locTag);

			List<City> customCityList = CacheCenter.getCustomCity();
			if (customCityList != null && customCityList.size() > 0) {
				for (City city : customCityList) {
					String tag = city.getCityCode() + "warning";
					tagSet.add(tag);
				}
			}
			JPushInterface.setTags(getActivity().getApplicationContext(), tagSet, mTagsCallback);
		}

	}

	/**
	 * Long-pressing a section shares a screenshot of it; the warning list shares the whole first
	 * screen it sits on. Returning true consumes the long press.
	 */
	@Override
	public boolean onLongClick(View v) {

		switch (v.getId()) {
		case R.id.ll_air_quality:
			share(mLlAirQuality);
			break;
		case R.id.fl_root_first_screen:
		case R.id.lv_warning:
			share(mFlRootFirstScreen);
			break;
		case R.id.ll_hot_weather:
		case R.id.tv_hot_weather:
			share(mLlHotWeather);
			break;
		case R.id.ll_hourly_forecast:
			share(mLlHourlyForecast);
			break;
		case R.id.ll_week_weather:
			share(mLlWeekWeather);
			break;

		default:
			break;
		}
		return true;
	}

	// 截取视图并缩小一半后分享
	private void share(View view) {

		// Captures the view with Utils.getViewBitmapNew and halves it with a 0.5 matrix, so 1080 x
		// 1566 becomes 540 x 783. It saves the image under the cache image path as app_icon.png
		// and opens the share sheet with the app name as title and site. Each share writes the
		// same file name, and a null capture shares nothing.
		Bitmap bm = Utils.getViewBitmapNew(view);
		if (bm != null) {
			Matrix matrix = new Matrix();
			matrix.postScale(0.5f, 0.5f);
			Bitmap resizeBmp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
			if (resizeBmp != null) {
				OnekeyShare oks = new OnekeyShare();
				oks.disableSSOWhenAuthorize();
				oks.setTitle(getResources().getString(R.string.app_name));
				oks.setText("");
				String appPath = Utils.saveImage(LibConfig.getCacheImagePath(), "/app_icon.png", resizeBmp);
				oks.setImagePath(appPath);
				oks.setSite(getString(R.string.app_name));
				oks.show(getActivity());
			}
		}
	}

	/**
	 * Resolves a background image url for a day/night weather code and loads it into the first
	 * screen. Only a not-ok result is retried, using the count passed in, which every caller sets
	 * to 1. A null result shows an error, and a failed image load leaves the old background.
	 */
	private class GetWeatherBackgroundTask extends AsyncTask<Void, Void, XTResult<String>> {

		String weatherCode;
		int retryCount;

		public GetWeatherBackgroundTask(String weatherCode, int retryCount) {
			this.weatherCode = weatherCode;
			this.retryCount = retryCount;
		}

		@Override
		protected XTResult<String> doInBackground(Void... params) {

			return WeatherServiceCenter.getWeatherBackground(weatherCode);
		}

		@Override
		protected void onPostExecute(XTResult<String> result) {
			super.onPostExecute(result);

			if (result != null) {
				if (result.isResultOk()) {
					String imageUrl = result.getInfo();
					if (!TextUtils.isEmpty(imageUrl)) {
						ImageLoader
								.getInstance()
								.loadImage(ServiceCenter.getServerResource(imageUrl), new ImageLoadingListener() {

									@Override
									public void onLoadingStarted(String arg0, View arg1) {
									}

									@Override
									public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
									}

									@Override
									public void onLoadingComplete(String arg0, View arg1, Bitmap loadedImage) {
										// applyBlur later reads this bitmap back from the first
										// screen's background.
										mRlFirstScreen.setBackground(new BitmapDrawable(null, loadedImage));
									}

									@Override
									public void onLoadingCancelled(String arg0, View arg1) {
									}
								});
					}
				} else {
					if (retryCount > 0) {
						new GetWeatherBackgroundTask(weatherCode, --retryCount)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			} else {
				Utils.showError();
			}
		}
	}

	/**
	 * 实现实时定位回调
	 */
	public class MyLocationListener implements BDLocationListener {

		/**
		 * Turns one location fix into the located city. The city name loses its 市 characters and
		 * becomes the parent name, the district becomes the city name, and district plus street
		 * becomes the shown address. It then looks up the city code with an empty parent name,
		 * shows any error message as a toast and stops the client.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {

			StringBuffer sb = new StringBuffer(256);
			// Each of these three location types appends its own message; any other type leaves
			// the buffer empty, and no toast is shown.
			if (location.getLocType() == 167) {
				sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
			} else if (location.getLocType() == 63) {
				sb.append("网络不同导致定位失败，请检查网络是否通畅");
			} else if (location.getLocType() == 62) {
				sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
			}

			String cityName = location.getCity();
			if (!TextUtils.isEmpty(cityName)) {
				// String.replace removes every 市 in the name, not only a trailing one.
				cityName = cityName.replace("市", "");
			}
			mCurrentCity.setDistrictNameCn(cityName);

			Address addr = location.getAddress();
			String district = addr.district;
			mCurrentCity.setCityName(district);

			String street = addr.street;

			// With only a street, the address starts with a space; with neither district nor
			// street, it stays empty.
			String locAddress = "";
			if (!TextUtils.isEmpty(district)) {
				locAddress = district;
			}

			if (!TextUtils.isEmpty(street)) {
				locAddress = locAddress + " " + street;
			}
			mCurrentCity.setLocAddress(locAddress);
			mCurrentCity.setCityFullName(locAddress);

			String childCity = mCurrentCity.getCityName();
			// This lookup is not stored in mGetCityInfoTask, so getCityWeather does not cancel it;
			// on success it sets the code and reloads the weather.
			new GetCityInfoTask("", childCity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			String errorInfo = sb.toString();
			if (!TextUtils.isEmpty(errorInfo)) {
				LibToast.show(errorInfo);
			}
			Logger.i("leo", "BDLocationListener finish");
			if (location != null) {
				mLocClient.stop();
			}

		}
	}

	/**
	 * Loads the combined first-screen data. onPreExecute resets the city label and every
	 * first-screen, real-state, warning and AQI view. onPostExecute fills today's range, current
	 * temperature, description and background, real-state details, warnings, feeling temperature,
	 * forecast contrast and the AQI block from one response.
	 */
	private class GetMultiWeatherTask extends BaseGetWeatherTask<Void, Void, XTResult<MultiWeather>> {
		private String cityCode;
		private int retryCount;

		public GetMultiWeatherTask(int requestCode, String cityCode, int retryCount) {
			super(requestCode);
			this.cityCode = cityCode;
			this.retryCount = retryCount;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The city label is refreshed here because mCurrentCity may have changed since the
			// last load.
			if (mCurrentCity != null) {
				if (mCurrentCity.isLocCity()) {
					mTvCurCity.setText(mCurrentCity.getLocAddress());
					mIvLocCityFirstScreen.setVisibility(View.VISIBLE);
				} else {
					mTvCurCity.setText(mCurrentCity.getCityFullName());
					mIvLocCityFirstScreen.setVisibility(View.GONE);
				}
			}
			mTvFirstScreenUpdateTime.setText(STR_LOADING);
			mTvTempNow.setText(STR_NO_WEATHER);
			mTvWeatherDesc.setText(STR_NO_WEATHER);
			mTvTempMax.setVisibility(View.VISIBLE);
			mTvTempMax.setText(STR_NO_WEATHER);
			mTvTempMin.setVisibility(View.VISIBLE);
			mTvTempMin.setText(STR_NO_WEATHER);
			mTvFeelingTemperature.setText(STR_NO_WEATHER);
			mTvForecatContrast.setText(STR_NO_WEATHER);
			mIvReport.setVisibility(View.GONE);

			mTvForecastUpdateTime.setText(STR_LOADING);

			mTvRealStateUpdateTime.setText(STR_LOADING);
			mTvTempNowRealState.setText(STR_NO_WEATHER);
			mTvWindSpeed.setText(STR_NO_WEATHER);
			mTvWindDir.setText(STR_NO_WEATHER);
			mTvRain.setText(STR_NO_WEATHER);
			mTvHumid.setText(STR_NO_WEATHER);
			mTvAirPressure.setText(STR_NO_WEATHER);
			mTvVisibility.setText(STR_NO_WEATHER);
			// The warning adapter is emptied here, so a response must add all of its warnings
			// again.
			mWarningAdapter.clear();
			mWarningAdapter.notifyDataSetChanged();
			mTvAqi.setText(STR_NO_WEATHER);
			mTvPM25Top.setText(STR_NO_WEATHER);
			mTvAqiUpdateTime.setText(STR_LOADING);
			mTvAqiBottom.setText(STR_NO_WEATHER);
			mAqiChart.clear();
		}

		@Override
		protected XTResult<MultiWeather> doInBackground(Void... params) {
			return WeatherServiceCenter.getHomeScreenData(CacheCenter.getAccessToken(),
					cityCode, "", "", "");
		}

		@Override
		protected void onPostExecute(XTResult<MultiWeather> result) {
			super.onPostExecute(result);

			mMainRefreshView.onRefreshComplete();

			// Success is judged by isResultMsgEmpty; any other outcome, including a null result,
			// goes to the failure branch.
			if (result != null && result.isResultMsgEmpty()) {
				MultiWeather info = result.getInfo();
				if (info != null) {
					Forecast forecast = info.getForecast();
					if (forecast != null) {
						List<WeatherInfo> weatherList = forecast.getWeatherInfo();
						if (weatherList != null && weatherList.size() > 0) {
							// WeatherUtils.getTodayForecast chooses today's entry from the
							// forecast's creation time. An absent single value hides just that
							// label with GONE; with no usable entry, both labels keep their space
							// as INVISIBLE.
							WeatherInfo weather = WeatherUtils.getTodayForecast(forecast.getCreateTime(),
									weatherList);
							if (weather != null) {
								String maxTemp = weather.getN_MAXT();
								if (!TextUtils.isEmpty(maxTemp) && !"null".equals(maxTemp)) {
									mTvTempMax.setText(maxTemp + "°");
								} else {
									mTvTempMax.setVisibility(View.GONE);
								}
								String minTemp = weather.getN_MINT();
								if (!TextUtils.isEmpty(minTemp) && !"null".equals(minTemp)) {
									mTvTempMin.setText(minTemp + "°");
								} else {
									mTvTempMin.setVisibility(View.GONE);
								}
							} else {
								mTvTempMax.setVisibility(View.INVISIBLE);
								mTvTempMin.setVisibility(View.INVISIBLE);
							}
						} else {
							mTvTempMax.setVisibility(View.INVISIBLE);
							mTvTempMin.setVisibility(View.INVISIBLE);
						}
					} else {
						mTvTempMax.setVisibility(View.INVISIBLE);
						mTvTempMin.setVisibility(View.INVISIBLE);
					}

					RealState realState = info.getRealState();
					if (realState != null) {
						if (!TextUtils.isEmpty(realState.getFormattedCreateTime())) {
							mTvFirstScreenUpdateTime.setText(realState.getFormattedCreateTime());
						} else {
							mTvFirstScreenUpdateTime.setText(STR_NO_DATA);
							mTvRealStateUpdateTime.setText(STR_NO_DATA);
						}

						String tempNowStr = realState.getN_T();
						if (!TextUtils.isEmpty(tempNowStr) && !"null".equals(tempNowStr)) {
							float tempNowF = Float.valueOf(tempNowStr);
							// Above 35 the temperature turns red and below 0 blue; anything else,
							// including exactly 35 or 0, stays white.
							if (tempNowF > 35) {
								mTvTempNow.setTextColor(Color.rgb(247, 33, 5));
							} else if (tempNowF < 0) {
								mTvTempNow.setTextColor(Color.rgb(6, 79, 177));
							} else {
								mTvTempNow.setTextColor(getResources().getColor(R.color.white));
							}
							mCurrentTemperature = tempNowStr + "°";
							mTvTempNowRealState.setText(mCurrentTemperature);

							// Decimal temperatures use RealState.getFormattedTempNow; whole ones
							// show with the degree sign, so 23 gives 23°.
							if (tempNowStr.contains(".")) {
								mTvTempNow.setText(realState.getFormattedTempNow());
							} else {
								mTvTempNow.setText(mCurrentTemperature);
							}

						}

						String weatherCode = realState.getVC2_CURRENT_METEO_CODE();
						mTvWeatherDesc.setText(WeatherUtils.getWeatherDescription(weatherCode));
						Logger.e("leo", "weatherCode:" + weatherCode);
						if (!TextUtils.isEmpty(weatherCode)) {
							// A single-digit code is zero-padded, so 7 becomes 07, and prefixed
							// with WeatherUtils.getDayOrNight to form the background id.
							if (weatherCode.length() < 2) {
								weatherCode = "0" + weatherCode;
							}
							String dOrN = WeatherUtils.getDayOrNight();
							String picId = dOrN + weatherCode;
							new GetWeatherBackgroundTask(picId, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							mRlFirstScreen.setBackgroundResource(R.drawable.bg_first_screen);
						}

						// The real-state update line needs both city and creation time; otherwise
						// it keeps its loading text, or the no-data text set above.
						if (!TextUtils.isEmpty(realState.getCity()) && !TextUtils.isEmpty(realState.getCreateTime())) {
							mTvRealStateUpdateTime.setText(realState.getCity() + " "
									+ WeatherUtils.getFormattedUpdateTime(realState.getCreateTime()) + "更新");
						}
						setupRealState(realState);
					} else if (forecast != null) {
						mTvFirstScreenUpdateTime.setText(forecast.getFormattedCreateTime());
						WeatherInfo weather = WeatherUtils.getTodayForecast(forecast.getCreateTime(),
								forecast.getWeatherInfo());
						if (weather != null) {
							String maxTemp = weather.getN_MAXT();
							String minTemp = weather.getN_MINT();

							if (!TextUtils.isEmpty(maxTemp) && !TextUtils.isEmpty(minTemp)) {
								float maxTempF = Float.valueOf(maxTemp);
								float minTempF = Float.valueOf(minTemp);
								mTvTempNow.setText((int) minTempF + "°" + "~" + (int) maxTempF + "°");
							} else {
								mTvTempNow.setText("");
							}
							String weatherCode = weather.getVC2_CURRENT_METEO_CODE();
							if (!TextUtils.isEmpty(weatherCode)) {
								Utils.setTextView(mTvWeatherDesc, WeatherUtils.getWeatherDescription(weatherCode));
								if (!TextUtils.isEmpty(weatherCode)) {
									if (weatherCode.length() < 2) {
										weatherCode = "0" + weatherCode;
									}
									String dOrN = WeatherUtils.getDayOrNight();
									String picId = dOrN + weatherCode;
									new GetWeatherBackgroundTask(picId, 1)
											.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								} else {
									mRlFirstScreen.setBackgroundResource(R.drawable.bg_first_screen);
								}
							}
						}
						mTvTempMax.setVisibility(View.GONE);
						mTvTempMin.setVisibility(View.GONE);
						mTvRealStateUpdateTime.setText(STR_NO_DATA);
					} else {
						mTvFirstScreenUpdateTime.setText(STR_NO_DATA);
						mTvRealStateUpdateTime.setText(STR_NO_DATA);
					}

					WarningInfo warning = info.getWarning();
					if (warning != null) {
						List<WarningInfo.WarningItem> itemList = warning.getWaringInfo();
						if (itemList != null && itemList.size() > 0) {
							// For city codes containing 10119, a warning type 雷电 is renamed 雷暴
							// before display; GetWarningTask applies the same rule.
							if (cityCode.contains("10119")) {
								for (WarningInfo.WarningItem warningItem : itemList) {
									if ("雷电".equals(warningItem.getType())) {
										warningItem.setType("雷暴");
									}
								}
							}
							mWarningAdapter.addAll(itemList);
							mWarningAdapter.notifyDataSetChanged();
						}
					}

					FeelingTemperature feelingTemperature = info.getFeelingTemperature();
					if (feelingTemperature != null) {
						Utils.setTextView(mTvFeelingTemperature, feelingTemperature.getFeelingTemperature());
					}

					ForecastContrast forecastContrast = info.getForecastContrast();
					if (forecastContrast != null) {
						Utils.setTextView(mTvForecatContrast, forecastContrast.getDescription());
					}

					List<AirQuality> aqiList = info.getAirQuality();
					if (aqiList != null && aqiList.size() > 0) {
						Collections.sort(aqiList);

						mLlAQIMain.setVisibility(View.VISIBLE);

						AirQuality aqi = aqiList.get(aqiList.size() - 1);
						String aqiStr = "AQI " + aqi.getAqi() + " "
								+ (aqi.getQuality() == null ? "" : aqi.getQuality());
						mTvAqi.setText(aqiStr);

						// 省略时间点
						String pm25Str = "PM2.5 " + aqi.getPm2_5();
						// Characters 2 to 4 of the PM2.5 prefix, the 2.5, are drawn at 10 dp, so
						// in PM2.5 35 only 2.5 shrinks.
						SpannableString wordtoSpan = new SpannableString(pm25Str);
						wordtoSpan.setSpan(new AbsoluteSizeSpan(10, true), 2, 5,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						mTvPM25Top.setText(wordtoSpan);
						mTvAqiUpdateTime.setText(aqi.getArea() + " "
								+ WeatherUtils.getAQIFormattedUpdateTime(aqi.getTime_point()) + "更新");
						mTvAqiBottom.setText(aqiStr + " " + pm25Str);

						LinearLayout.LayoutParams paramsChart = new LinearLayout.LayoutParams(
								Utils.dip2px(WeatherFragment.this.getActivity(), aqiList.size() * 55), Utils.dip2px(
										WeatherFragment.this.getActivity(), 150));
						mAqiChart.setLayoutParams(paramsChart);

						LineData aqiData = getAqiData(aqiList);
						setupChart(mAqiChart, aqiData, 0, 1f, 10, false);
					} else {
						mLlAQIMain.setVisibility(View.GONE);
						mTvAqiUpdateTime.setText(STR_NO_DATA);
					}

				}

			} else {
				// Each failed attempt shows an error and sets the no-data texts, whether or not a
				// retry was started.
				if (retryCount > 0) {
					getMultiWeather(cityCode, --retryCount);
				}
				Utils.showError();

				mTvTempNow.setText(STR_NO_WEATHER);

				mTvFirstScreenUpdateTime.setText(STR_NO_DATA);
				mTvRealStateUpdateTime.setText(STR_NO_DATA);
				mTvForecastUpdateTime.setText(STR_NO_DATA);
				mTvHotWeatherUpdateTime.setText(STR_NO_DATA);
				mLlAQIMain.setVisibility(View.GONE);
				mTvAqiUpdateTime.setText(STR_NO_DATA);
			}

		}
	}

	/**
	 * Loads the feeling temperature. Whatever the outcome, its onPostExecute also starts the
	 * hourly forecast, sun times, hot weather and AQI loads with fresh retry counts, so each retry
	 * starts those four loads again. In this class it starts only from a 2005 broadcast and from
	 * its own retries.
	 */
	private class GetFeelingTemperatureTask extends BaseGetWeatherTask<Void, Void, XTResult<FeelingTemperature>> {

		private String cityCode;
		private int retryCount;

		public GetFeelingTemperatureTask(int requestCode, String cityCode, int retryCount) {
			super(requestCode);
			this.cityCode = cityCode;
			this.retryCount = retryCount;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mTvFeelingTemperature.setText(STR_NO_WEATHER);
		}

		@Override
		protected XTResult<FeelingTemperature> doInBackground(Void... params) {
			return WeatherServiceCenter.getFeelingTemperature(
					CacheCenter.getAccessToken(), cityCode);
		}

		@Override
		protected void onPostExecute(XTResult<FeelingTemperature> result) {
			super.onPostExecute(result);

			mMainRefreshView.onRefreshComplete();

			getFineForecast(cityCode, 3);
			getSunTimes(cityCode, MyApplication.getInstance().getLat(), MyApplication.getInstance().getLon());
			getHotWeather(cityCode, 3);
			getAqi(cityCode, 3);

			if (result != null) {
				if (result.isResultMsgEmpty()) {
					FeelingTemperature feelingTemp = result.getInfo();
					if (feelingTemp != null) {
						mTvFeelingTemperature.setText(feelingTemp.getFeelingTemperature());
					} else {
						Logger.d("leo", "feelingTemp is null");
					}

				} else {
					if (retryCount > 0) {
						getFeelingTemperature(cityCode, --retryCount);
					} else {
						LibToast.show(result.getMessage());
					}
				}
			} else {
				if (retryCount > 0) {
					getFeelingTemperature(cityCode, --retryCount);
				} else {
					Utils.showError();
				}

			}
		}
	}

	/**
	 * Reloads the warning list alone: it clears the list first, then adds the returned items. It
	 * retries while the message is not empty or the result is null.
	 */
	private class GetWarningTask extends BaseGetWeatherTask<Void, Void, XTResult<WarningInfo>> {
		private String cityCode;
		private int retryCount;

		public GetWarningTask(int requestCode, String cityCode, int retryCount) {
			super(requestCode);
			this.cityCode = cityCode;
			this.retryCount = retryCount;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mWarningAdapter.clear();
			mWarningAdapter.notifyDataSetChanged();
		}

		@Override
		protected XTResult<WarningInfo> doInBackground(Void... params) {
			return WeatherServiceCenter.getWarning(CacheCenter.getAccessToken(), cityCode, "",
					"", "");
		}

		@Override
		protected void onPostExecute(XTResult<WarningInfo> result) {
			super.onPostExecute(result);

			mMainRefreshView.onRefreshComplete();

			if (result != null) {
				if (result.isResultMsgEmpty()) {
					WarningInfo warning = result.getInfo();
					if (warning != null) {
						List<WarningInfo.WarningItem> itemList = warning.getWaringInfo();
						if (itemList != null && itemList.size() > 0) {
							if (cityCode.contains("10119")) {
								for (WarningInfo.WarningItem warningItem : itemList) {
									if ("雷电".equals(warningItem.getType())) {
										warningItem.setType("雷暴");
									}
								}
							}
							mWarningAdapter.addAll(itemList);
							mWarningAdapter.notifyDataSetChanged();
						}
					}

				} else {
					if (retryCount > 0) {
						getWarning(cityCode, --retryCount);
					} else {
						LibToast.show(result.getMessage());
					}
				}
			} else {
				if (retryCount > 0) {
					getWarning(cityCode, --retryCount);
				} else {
					Utils.showError();
				}

			}
		}
	}

	/**
	 * Reloads the forecast-contrast text; a blank description leaves the cleared text in place.
	 */
	private class GetForecastContrastTask extends BaseGetWeatherTask<Void, Void, XTResult<ForecastContrast>> {

		private String cityCode;
		private int retryCount;

		public GetForecastContrastTask(int requestCode, String cityCode, int retryCount) {
			super(requestCode);
			this.cityCode = cityCode;
			this.retryCount = retryCount;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mTvForecatContrast.setText(STR_NO_WEATHER);
			mIvReport.setVisibility(View.GONE);
		}

		@Override
		protected XTResult<ForecastContrast> doInBackground(Void... params) {
			return WeatherServiceCenter.getForecastContrast(CacheCenter.getAccessToken(),
					cityCode);
		}

		@Override
		protected void onPostExecute(XTResult<ForecastContrast> result) {
			super.onPostExecute(result);

			mMainRefreshView.onRefreshComplete();

			if (result != null) {
				if (result.isResultMsgEmpty()) {
					ForecastContrast info = result.getInfo();
					if (info != null) {
						String desc = info.getDescription();
						if (!TextUtils.isEmpty(desc)) {
							mTvForecatContrast.setText(desc);
						}
					}

				} else {
					if (retryCount > 0) {
						getForecastContrast(cityCode, --retryCount);
					} else {
						LibToast.show(result.getMessage());
					}
				}
			} else {
				if (retryCount > 0) {
					getForecastContrast(cityCode, --retryCount);
				} else {
					Utils.showError();
				}

			}
		}
	}

	/**
	 * Reloads the next-rain text, split over two labels.
	 */
	private class GetNextRainTask extends BaseGetWeatherTask<Void, Void, XTResult<NextRain>> {

		private String cityCode;
		private int retryCount;

		public GetNextRainTask(int requestCode, String cityCode, int retryCount) {
			super(requestCode);
			this.cityCode = cityCode;
			this.retryCount = retryCount;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mTvNextRainRight.setText(STR_NO_WEATHER);
			mTvNextRainLeft.setText(STR_NO_WEATHER);
		}

		@Override
		protected XTResult<NextRain> doInBackground(Void... params) {
			return WeatherServiceCenter.getNextRain(CacheCenter.getAccessToken(), cityCode, "",
					"", "");
		}

		@Override
		protected void onPostExecute(XTResult<NextRain> result) {
			super.onPostExecute(result);

			mMainRefreshView.onRefreshComplete();

			if (result != null) {
				if (result.isResultMsgEmpty()) {
					NextRain nextRain = result.getInfo();
					if (nextRain != null) {
						String desc = nextRain.getDescription();
						String rightStr = "";
						String leftStr = "";
						if (!TextUtils.isEmpty(desc)) {
							// A negative limit keeps trailing empty strings, so a description ending
							// in "内" with nothing after it leaves the left part empty.
							if (desc.contains("内")) {
								String[] descStr = desc.split("内", -1);
								// Only the pieces before and after the first 内 are used, and the
								// right label keeps the 内 itself.
								rightStr = descStr[0] + "内";
								leftStr = descStr[1];
							} else {
								// Without the separator, the first 8 characters go right and
								// characters 8 to 15 go left, and the rest is dropped. So 20
								// characters give 8 + 8, 12 give 8 + 4, and 8 or fewer all go
								// right.
								if (desc.length() > 8) {
									rightStr = desc.substring(0, 8);
									if (desc.length() > 16) {
										leftStr = desc.substring(8, 16);
									} else {
										leftStr = desc.substring(8);
									}
								} else {
									rightStr = desc;
								}

							}

						}
						mTvNextRainRight.setText(rightStr);
						mTvNextRainLeft.setText(leftStr);
					}
				} else {
					if (retryCount > 0) {
						getNextRain(cityCode, --retryCount);
					} else {
						LibToast.show(result.getMessage());
					}
				}
			} else {
				if (retryCount > 0) {
					getNextRain(cityCode, --retryCount);
				} else {
					Utils.showError();
				}

			}
		}
	}

	/**
	 * Loads sunrise and sunset for today's date, formatted yyyy-MM-dd in the CHINA locale on the
	 * worker thread, and builds the sun-arc animation from the returned percentage.
	 */
	private class GetSunTimesTask extends AsyncTask<Void, Void, XTResult<SunTime>> {

		private String cityCode;
		private double lat;
		private double lon;

		public GetSunTimesTask(String cityCode, double lat, double lon) {
			this.cityCode = cityCode;
			this.lat = lat;
			this.lon = lon;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Clearing the flag, the animation and the sun image lets the next result animate from
			// the start.
			mSunAnimIsExecuted = false;
			mIvSun.clearAnimation();
			mIvSun.setVisibility(View.INVISIBLE);
			mSunAnimation = null;

			mTvRiseTime.setText("");
			mTvSetTime.setText("");
		}

		@Override
		protected XTResult<SunTime> doInBackground(Void... params) {

			SimpleDateFormat dateSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
			String date = dateSdf.format(System.currentTimeMillis());

			return WeatherServiceCenter.getSunTimes(date, cityCode, lat, lon);
		}

		@Override
		protected void onPostExecute(XTResult<SunTime> result) {
			super.onPostExecute(result);

			if (result != null) {
				if (result.isResultOk()) {
					SunTime sunTime = result.getInfo();
					if (sunTime != null) {
						String riseTime = Utils.getHourMinute(sunTime.getRiseTime());
						String setTime = Utils.getHourMinute(sunTime.getSetTime());

						initAnim(sunTime.getPercentage());
						mTvRiseTime.setText(riseTime);
						mTvSetTime.setText(setTime);

						// Repeats the scroll listener's window check for the stored mY, so a user
						// already looking at the sun section sees the animation without scrolling.
						float startY = mRlFirstScreenHeightPx + mLlForecastHeightPx * (4f / 7);
						float endY = mRlFirstScreenHeightPx + mLlForecastHeightPx + mLlRealStateHeightPx;
						if (startY < mY && mY < endY) {
							if (!mSunAnimIsExecuted) {
								if (mSunAnimation != null) {
									mSunAnimIsExecuted = true;
									mIvSun.setVisibility(View.VISIBLE);
									mIvSun.startAnimation(mSunAnimation);
									mSunAnimation.startNow();
								}
							}
						}

					}
				}
			} else {
				Utils.showError();
			}

		}
	}

	/**
	 * Loads 7 days of forecast for today's high and low and for the week section. For each day it
	 * builds a top column (day name, date, day icon) and a bottom column (night icon), then a
	 * chart as wide as the columns, then a scroll to an offset chosen by list size.
	 */
	private class GetForecastTask extends BaseGetWeatherTask<Void, Void, XTResult<Forecast>> {

		private String cityCode;
		private int retryCount;

		public GetForecastTask(int requestCode, String cityCode, int retryCount) {
			super(requestCode);
			this.cityCode = cityCode;
			this.retryCount = retryCount;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mTvTempMax.setVisibility(View.VISIBLE);
			mTvTempMin.setVisibility(View.VISIBLE);

			mTvTempMax.setText(STR_NO_WEATHER);
			mTvTempMin.setText(STR_NO_WEATHER);
			mTvForecastUpdateTime.setText(STR_LOADING);
			mLlTopWeekChart.removeAllViews();
			mLlBottomWeekChart.removeAllViews();
			mWeekChart.clear();

		}

		@Override
		protected XTResult<Forecast> doInBackground(Void... params) {

			return WeatherServiceCenter.getForecast(cityCode, "", "", "",
					CacheCenter.getAccessToken(), "7");
		}

		@Override
		protected void onPostExecute(XTResult<Forecast> result) {
			super.onPostExecute(result);

			mMainRefreshView.onRefreshComplete();

			if (result != null) {
				Forecast forecast = result.getInfo();
				if (forecast != null) {
					List<WeatherInfo> weatherList = forecast.getWeatherInfo();
					if (weatherList != null && weatherList.size() > 0) {
						// Sorting puts the days in WeatherInfo's natural order, which the columns,
						// the chart indexes and getWeekData all follow.
						Collections.sort(weatherList);
						WeatherInfo weather = WeatherUtils.getTodayForecast(forecast.getCreateTime(), weatherList);
						if (weather != null) {
							String maxTemp = weather.getN_MAXT();
							if (!TextUtils.isEmpty(maxTemp) && !"null".equals(maxTemp)) {
								mTvTempMax.setText(maxTemp + "°");
							} else {
								mTvTempMax.setText("");
							}
							String minTemp = weather.getN_MINT();
							if (!TextUtils.isEmpty(minTemp) && !"null".equals(minTemp)) {
								mTvTempMin.setText(minTemp + "°");
							} else {
								mTvTempMin.setText("");
							}

						}

						// Each column is a seventh of the screen, e.g. 1080 / 7 = 154 px, so seven
						// days fill one screen and the chart is days x 154 px wide.
						int itemWidth = MyApplication.getDisplayMetrics().widthPixels / 7;
						for (WeatherInfo weatherInfo : weatherList) {

							View itemDayView = View.inflate(getActivity(), R.layout.item_week_weather_top, null);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							itemDayView.setLayoutParams(params);
							mLlTopWeekChart.addView(itemDayView);
							TextView tvWeek = (TextView) itemDayView.findViewById(R.id.tv_week_item_week_weather_top);
							// The first 10 characters of the date, yyyy-MM-dd, go to
							// Utils.getTodayOrTomorowOrWeek; a 昨天 result is drawn in translucent
							// white with alpha 0x88.
							String todayOrTomorowOrWeek = Utils.getTodayOrTomorowOrWeek(weatherInfo.getDate()
									.substring(0, 10));
							if ("昨天".equals(todayOrTomorowOrWeek)) {
								tvWeek.setTextColor(Color.parseColor("#88FFFFFF"));
							}
							tvWeek.setText(todayOrTomorowOrWeek);
							TextView tvDate = (TextView) itemDayView.findViewById(R.id.tv_date_item_week_weather_top);
							// Characters 5 to 9 of the date are MM-dd, shown as MM/dd.
							tvDate.setText(weatherInfo.getDate().substring(5, 10).replace("-", "/"));
							TextView tvDayDesc = (TextView) itemDayView
									.findViewById(R.id.tv_weather_desc_item_week_weather_top);
							TextView ivDay = (TextView) itemDayView.findViewById(R.id.iv_day_item_week_weather_top);
							// The day column uses the VC2_12 code with prefix d and the night
							// column the VC2_CURRENT code with prefix n, both zero-padded to two
							// digits.
							String weatherCode = String.valueOf(weatherInfo.getVC2_12CURRENT_METEO_CODE());
							if (!TextUtils.isEmpty(weatherCode) && !"null".equals(weatherCode)) {
								if (weatherCode.length() < 2) {
									weatherCode = "0" + weatherCode;
								}

								tvDayDesc.setText(WeatherUtils.getWeatherDescription(weatherCode));
								String dayResId = "d" + weatherCode;
								ivDay.setBackgroundResource(Utils.getDrawableId(getActivity(), dayResId));
							}

							// 晚上
							View itemNightView = View.inflate(getActivity(), R.layout.item_week_weather_bottom, null);
							itemNightView.setLayoutParams(params);
							mLlBottomWeekChart.addView(itemNightView);
							TextView tvNightDesc = (TextView) itemNightView
									.findViewById(R.id.tv_weather_desc_item_week_weather_bottom);
							TextView ivNight = (TextView) itemNightView
									.findViewById(R.id.iv_night_item_week_hour_bottom);
							String nightWeatherCode = String.valueOf(weatherInfo.getVC2_CURRENT_METEO_CODE());
							if (!TextUtils.isEmpty(nightWeatherCode) && !"null".equals(nightWeatherCode)) {
								if (nightWeatherCode.length() < 2) {
									nightWeatherCode = "0" + nightWeatherCode;
								}

								tvNightDesc.setText(WeatherUtils.getWeatherDescription(nightWeatherCode));
								String nightResId = "n" + nightWeatherCode;
								ivNight.setBackgroundResource(Utils.getDrawableId(getActivity(), nightResId));
							}
						}

						ViewGroup.LayoutParams paramsChart = mWeekChart.getLayoutParams();
						paramsChart.width = weatherList.size() * itemWidth;
						mWeekChart.setLayoutParams(paramsChart);

						LineData weekData = getWeekData(weatherList);
						setupChart(mWeekChart, weekData, 0, 1f, 12, false);

						// More than seven days passes 66 to fullScrollOnLayout; otherwise it
						// passes 17.
						if (weatherList.size() > 7) {
							mHSvWeekWeather.fullScrollOnLayout(66);
						} else {
							mHSvWeekWeather.fullScrollOnLayout(17);
						}
						mTvForecastUpdateTime.setText(forecast.getCity() + " "
								+ WeatherUtils.getFormattedUpdateTime(forecast.getCreateTime()) + "更新");
					} else {
						mTvTempMax.setVisibility(View.INVISIBLE);
						mTvTempMin.setVisibility(View.INVISIBLE);
						mTvForecastUpdateTime.setText(STR_NO_DATA);
						// Only an empty or absent list and a null result retry; a response without
						// forecast info leaves the loading text in place.
						if (retryCount > 0) {
							getForecast(cityCode, --retryCount);
						}
					}
				}
			} else {
				mTvTempMax.setVisibility(View.INVISIBLE);
				mTvTempMin.setVisibility(View.INVISIBLE);
				mTvForecastUpdateTime.setText(STR_NO_DATA);
				if (retryCount > 0) {
					getForecast(cityCode, --retryCount);
				} else {
					Utils.showError();
				}

			}
		}
	}

	/**
	 * Loads the hourly strip, one 50 dp column per FineForecast item with time, icon, description,
	 * temperature and a colour bar. Only a null result retries; an empty list shows no data at
	 * once.
	 */
	private class GetFineForecastTask extends BaseGetWeatherTask<Void, Void, XTResult<List<FineForecast>>> {

		private String cityCode;
		private int retryCount;

		public GetFineForecastTask(int requestCode, String cityCode, int retryCount) {
			super(requestCode);
			this.cityCode = cityCode;
			this.retryCount = retryCount;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mTvHourlyForecastStatus.setText("加载中");
			mLlHourlyForecast.removeAllViews();

		}

		@Override
		protected XTResult<List<FineForecast>> doInBackground(Void... params) {

			return WeatherServiceCenter.getFineForecast(CacheCenter.getAccessToken(),
					cityCode);
		}

		@Override
		protected void onPostExecute(XTResult<List<FineForecast>> result) {
			super.onPostExecute(result);

			mMainRefreshView.onRefreshComplete();

			if (result != null) {
				List<FineForecast> info = result.getInfo();
				if (info != null && info.size() > 0) {
					mTvHourlyForecastStatus.setText("");

					int itemWidth = Utils.dip2px(getActivity(), 50);

					for (FineForecast weatherItem : info) {
						View itemView = View.inflate(getActivity(), R.layout.item_hourly_forecast, null);

						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						itemView.setLayoutParams(params);
						mLlHourlyForecast.addView(itemView);

						TextView tvDate = (TextView) itemView.findViewById(R.id.tv_date_item_hour_weather_top);
						// FORECAST_TIME characters 8-9 are the day and 11-12 the hour, and one
						// leading zero is dropped from each. So day 05 and hour 08 become 5日8时,
						// and hour 00 becomes 0时.
						String date = weatherItem.getFORECAST_TIME().substring(8, 10);
						if (date.startsWith("0")) {
							date = date.replaceFirst("0", "");
						}
						date = date + "日";

						String hour = weatherItem.getFORECAST_TIME().substring(11, 13);
						if (hour.startsWith("0")) {
							hour = hour.replaceFirst("0", "");
						}
						hour = hour + "时";
						tvDate.setText(date + "" + hour);

						ImageView ivDay = (ImageView) itemView.findViewById(R.id.iv_day_item_hour_weather_top);
						String weatherCode = weatherItem.getVC2_CURRENT_METEO_CODE();
						if (!TextUtils.isEmpty(weatherCode)) {
							if (weatherCode.length() < 2) {
								weatherCode = "0" + weatherCode;
							}

							TextView tvDesc = (TextView) itemView.findViewById(R.id.tv_weather_desc_item_hour_weather_top);
							tvDesc.setText(WeatherUtils.getWeatherDescription(weatherCode));
							String dayResId = "d" + weatherCode;
							ivDay.setImageResource(Utils.getDrawableId(getActivity(), dayResId));
						}

						TextView tvTemp = (TextView) itemView.findViewById(R.id.tv_temp_item_hourly_forecast);
						String temp = weatherItem.getTEMPERATURE();
						if (!TextUtils.isEmpty(temp)) {
							// The text is truncated, so 18.7 shows 18°, while
							// WeatherUtils.getTempColor colours the bar from the unrounded value.
							tvTemp.setText((int) Float.valueOf(temp).floatValue() + "°");

							View tempView = itemView.findViewById(R.id.view_temp_color_item_hourly_forecast);
							tempView.setBackgroundColor(WeatherUtils.getTempColor(Float.valueOf(temp)));
						}

					}

				} else {
					mTvHourlyForecastStatus.setText(STR_NO_DATA);
				}
			} else {
				if (retryCount > 0) {
					getFineForecast(cityCode, --retryCount);
				} else {
					mTvHourlyForecastStatus.setText(STR_NO_DATA);
					Utils.showError();
				}
			}
		}
	}

	/**
	 * Reloads current conditions alone when a 2002 broadcast asks for them. It resets the city
	 * label and the first-screen and real-state texts, then fills them like the real-state part of
	 * GetMultiWeatherTask, with a mixed-size span for decimal temperatures.
	 */
	private class GetRealStateTask extends BaseGetWeatherTask<Void, Void, XTResult<RealState>> {

		private String cityCode;
		private int retryCount;

		public GetRealStateTask(int requestCode, String cityCode, int retryCount) {
			super(requestCode);
			this.cityCode = cityCode;
			this.retryCount = retryCount;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (mCurrentCity != null) {
				if (mCurrentCity.isLocCity()) {
					mTvCurCity.setText(mCurrentCity.getLocAddress());
				} else {
					mTvCurCity.setText(mCurrentCity.getCityFullName());
				}
				if (mCurrentCity.isLocCity()) {
					mIvLocCityFirstScreen.setVisibility(View.VISIBLE);
				} else {
					mIvLocCityFirstScreen.setVisibility(View.GONE);
				}
			}
			mTvTempNow.setText(STR_NO_WEATHER);
			mTvWeatherDesc.setText(STR_NO_WEATHER);
			mTvFirstScreenUpdateTime.setText(STR_LOADING);

			mTvRealStateUpdateTime.setText(STR_LOADING);
			mTvTempNowRealState.setText(STR_NO_WEATHER);
			mTvWindSpeed.setText(STR_NO_WEATHER);
			mTvWindDir.setText(STR_NO_WEATHER);
			mTvRain.setText(STR_NO_WEATHER);
			mTvHumid.setText(STR_NO_WEATHER);
			mTvAirPressure.setText(STR_NO_WEATHER);
			mTvVisibility.setText(STR_NO_WEATHER);
		}

		@Override
		protected XTResult<RealState> doInBackground(Void... params) {

			return WeatherServiceCenter.getRealState(CacheCenter.getAccessToken(), cityCode, "",
					"", "");
		}

		@Override
		protected void onPostExecute(XTResult<RealState> result) {
			super.onPostExecute(result);

			mMainRefreshView.onRefreshComplete();

			if (result != null) {
				if (result.isResultMsgEmpty()) {
					RealState realState = result.getInfo();
					if (realState != null) {

						String tempNowStr = realState.getN_T();
						if (!TextUtils.isEmpty(tempNowStr) && !"null".equals(tempNowStr)) {
							float tempNowF = Float.valueOf(tempNowStr);
							if (tempNowF > 35) {
								mTvTempNow.setTextColor(Color.rgb(247, 33, 5));
							} else if (tempNowF < 0) {
								mTvTempNow.setTextColor(Color.rgb(6, 79, 177));
							} else {
								mTvTempNow.setTextColor(getResources().getColor(R.color.white));
							}
							mCurrentTemperature = tempNowStr + "°";
							mTvTempNowRealState.setText(mCurrentTemperature);
							if (tempNowStr.contains(".")) {
								// For 23.5 the text is 23.5°: integerLen is 2 and decimalLen 1, so
								// 23 is drawn at 75 dp, .5 at 50 dp and ° at 75 dp. A leading
								// minus falls inside the integer span.
								int integerLen = tempNowStr.indexOf(".");
								int decimalLen = tempNowStr.length() - 1 - integerLen;
								SpannableString wordtoSpan = new SpannableString(mCurrentTemperature);
								wordtoSpan.setSpan(new AbsoluteSizeSpan(75, true), 0, integerLen,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								wordtoSpan.setSpan(new AbsoluteSizeSpan(50, true), integerLen, integerLen
										+ decimalLen + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								wordtoSpan.setSpan(new AbsoluteSizeSpan(75, true), +(integerLen + decimalLen + 1),
										mCurrentTemperature.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

								mTvTempNow.setText(wordtoSpan);
							} else {
								mTvTempNow.setText(mCurrentTemperature);
							}

						}

						if (!TextUtils.isEmpty(realState.getFormattedCreateTime())) {
							mTvFirstScreenUpdateTime.setText(realState.getFormattedCreateTime());
						}

						String dOrN = WeatherUtils.getDayOrNight();
						String weatherCode = realState.getVC2_CURRENT_METEO_CODE();
						mTvWeatherDesc.setText(WeatherUtils.getWeatherDescription(weatherCode));
						if (!TextUtils.isEmpty(weatherCode)) {
							if (weatherCode.length() < 2) {
								weatherCode = "0" + weatherCode;
							}
							String picId = dOrN + weatherCode;
							new GetWeatherBackgroundTask(picId, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							mRlFirstScreen.setBackgroundResource(R.drawable.bg_first_screen);
						}
						mTvRealStateUpdateTime.setText(realState.getCity() + " "
								+ WeatherUtils.getFormattedUpdateTime(realState.getCreateTime()) + "更新");
						setupRealState(realState);
					}

				} else {
					if (retryCount > 0) {
						// The retry is stored in mGetRealStateTask, so a later getRealState call
						// cancels it.
						mGetRealStateTask = new GetRealStateTask(2002, cityCode, --retryCount);
						mGetRealStateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						mTvTempNow.setText(STR_NO_WEATHER);
						mTvFirstScreenUpdateTime.setText(STR_NO_DATA);
						mTvRealStateUpdateTime.setText(STR_NO_DATA);
					}
				}
			} else {
				if (retryCount > 0) {
					getRealState(cityCode, --retryCount);
				} else {
					mTvTempNow.setText(STR_NO_WEATHER);
					mTvFirstScreenUpdateTime.setText(STR_NO_DATA);
					mTvRealStateUpdateTime.setText(STR_NO_DATA);
					mRlFirstScreen.setBackgroundResource(R.drawable.bg_first_screen);
					Utils.showError();
				}
			}
		}
	}

	/**
	 * Looks up the city record for a parent and a child name. On success it writes the code into
	 * mCurrentCity, turns the spinner back on, starts the full load and registers push tags. A
	 * not-ok result shows its message, a null one a generic error, and there is no retry.
	 */
	private class GetCityInfoTask extends AsyncTask<Void, Void, XTResult<City>> {

		private String cityNameParent;
		private String cityNameChild;

		public GetCityInfoTask(String cityNameParent, String cityNameChild) {
			this.cityNameParent = cityNameParent;
			this.cityNameChild = cityNameChild;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected XTResult<City> doInBackground(Void... params) {
			return CityServiceCenter.getCityInfo(cityNameParent, cityNameChild);
		}

		@Override
		protected void onPostExecute(XTResult<City> result) {
			super.onPostExecute(result);

			mMainRefreshView.onRefreshComplete();

			if (result != null) {
				if (result.isResultOk()) {
					City mLocCityInfo = result.getInfo();
					if (mLocCityInfo != null) {
						String cityCode = mLocCityInfo.getCityCode();
						mCurrentCity.setCityCode(cityCode);
						mMainRefreshView.setRefreshing();
						getCityWeather(cityCode);
						registerJPushTags(cityCode);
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
	 * Loads hot weather: the first item becomes the clickable headline and chooses the title image
	 * and background, and the rest fill the news list. Empty data hides the block; failures retry
	 * and then hide it.
	 */
	private class GetHotWeatherTask extends BaseGetWeatherTask<Void, Void, XTResult<HotWeather>> {
		private String cityCode;
		private int retryCount;

		public GetHotWeatherTask(int requestCode, String cityCode, int retryCount) {
			super(requestCode);
			this.cityCode = cityCode;
			this.retryCount = retryCount;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The headline click is removed while loading, so a tap cannot open the previous
			// item's url.
			mTvHotWeatherUpdateTime.setText(STR_LOADING);
			mTvHotWeather.setText(STR_NO_WEATHER);
			mTvHotWeather.setOnClickListener(null);
			mIvArrowHotWeather.setVisibility(View.GONE);

			if (mLvAdapter.getCount() > 0) {
				mLvAdapter.clear();
				mLvAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected XTResult<HotWeather> doInBackground(Void... params) {
			return WeatherServiceCenter.getHotWeather(CacheCenter.getAccessToken(), cityCode,
					"", "", "");
		}

		@Override
		protected void onPostExecute(XTResult<HotWeather> result) {
			super.onPostExecute(result);

			mMainRefreshView.onRefreshComplete();

			if (result != null) {
				if (result.isResultMsgEmpty()) {
					HotWeather hotWeather = result.getInfo();
					if (hotWeather != null) {
						List<HotWeather.HotInfo> hotInfos = hotWeather.getHotInfo();
						if (hotInfos != null && hotInfos.size() > 0) {
							mLLHotWeatherMain.setVisibility(View.VISIBLE);
							// firstItem is final so the click listener can read its url when
							// tapped.
							final HotWeather.HotInfo firstItem = hotInfos.get(0);
							String firstType = firstItem.getType();
							if (!TextUtils.isEmpty(firstType)) {
								// Types containing 20000 use the news title and a background named
								// bg_hot_ plus the full type; other types use the hot-weather
								// title and bg_mem. A blank type leaves both unchanged.
								if (firstType.contains("20000")) {
									mIvTitleHotWeather.setImageResource(R.drawable.bg_news_weather_title);
									String bgResource = "bg_hot_" + firstItem.getType();
									mLlHotWeather.setBackgroundResource(Utils.getDrawableId(getActivity(), bgResource));
								} else {
									mIvTitleHotWeather.setImageResource(R.drawable.bg_hot_weather_title);
									mLlHotWeather.setBackgroundResource(R.drawable.bg_mem);
								}
							}

							String firstTitle = firstItem.getTitle();
							if (!TextUtils.isEmpty(firstTitle)) {
								mTvHotWeather.setText(firstTitle);

								mTvHotWeather.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										String url = firstItem.getUrl();
										if (!TextUtils.isEmpty(url)) {
											Intent intent = new Intent(getActivity(), WebViewActivity.class);
											intent.setData(Uri.parse(url));
											startActivity(intent);
										}

									}
								});

							} else {
								mIvArrowHotWeather.setVisibility(View.GONE);
								mTvHotWeather.setText(STR_NO_WEATHER);
								mTvHotWeather.setOnClickListener(null);
							}

							String updateTime = hotWeather.getCreateTime();
							String city = hotWeather.getCity();
							String updateStr = "";
							// The update text joins the city and the formatted time followed by
							// 更新; with neither, it shows the no-data text.
							if (!TextUtils.isEmpty(city)) {
								updateStr += city;
							}
							if (!TextUtils.isEmpty(updateTime)) {
								updateStr += (" " + WeatherUtils.getFormattedUpdateTime(updateTime) + "更新");
							}

							if (!TextUtils.isEmpty(updateStr)) {
								mTvHotWeatherUpdateTime.setText(updateStr);
							} else {
								mTvHotWeatherUpdateTime.setText(STR_NO_DATA);
							}

							// subList(1, size) skips the headline item, so a single item leaves
							// the list empty.
							mLvAdapter.addAll(hotInfos.subList(1, hotInfos.size()));
							mLvAdapter.notifyDataSetChanged();
						} else {
							mLLHotWeatherMain.setVisibility(View.GONE);
							mTvHotWeatherUpdateTime.setText(STR_NO_DATA);
							mIvArrowHotWeather.setVisibility(View.GONE);
							mTvHotWeather.setText(STR_NO_WEATHER);
							mTvHotWeather.setOnClickListener(null);
						}
					} else {
						mLLHotWeatherMain.setVisibility(View.GONE);
						mTvHotWeatherUpdateTime.setText(STR_NO_DATA);
						mIvArrowHotWeather.setVisibility(View.GONE);
						mTvHotWeather.setText(STR_NO_WEATHER);
						mTvHotWeather.setOnClickListener(null);

					}
				} else {
					if (retryCount > 0) {
						getHotWeather(cityCode, --retryCount);
					} else {
						mLLHotWeatherMain.setVisibility(View.GONE);
						mTvHotWeatherUpdateTime.setText(STR_NO_DATA);
						LibToast.show(result.getMessage());
					}
				}
			} else {
				if (retryCount > 0) {
					getHotWeather(cityCode, --retryCount);
				} else {
					mLLHotWeatherMain.setVisibility(View.GONE);
					mTvHotWeatherUpdateTime.setText(STR_NO_DATA);
					Utils.showError();
				}
			}
		}
	}

	/**
	 * List adapter for the hot-weather items after the headline. Each row's icon is a drawable
	 * named ic_hot_, then the type, then a number picked at random each time the row is bound.
	 */
	private class NewsAdapter extends ArrayAdapter<HotWeather.HotInfo> {

		public NewsAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their ViewHolder as the tag, so findViewById runs only when a row
			// is first inflated.
			ViewHolder vh = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_lv_home, parent, false);
				vh = new ViewHolder();
				vh.ivLeft = (ImageView) convertView.findViewById(R.id.iv_left_news);
				vh.tvContent = (TextView) convertView.findViewById(R.id.tv_news_content);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			HotWeather.HotInfo item = (HotWeather.HotInfo) getItem(position);
			if (item != null) {

				int maxValue = 1;
				String type = item.getType();
				if ("news".equals(type)) {
					maxValue = 3;
				} else if ("weather".equals(type)) {
					maxValue = 2;
				}

				// Math.random() * maxValue + 1, truncated, gives 1..maxValue: news picks 1-3,
				// weather 1-2, and any other type 1.
				int random = (int) (1 + Math.random() * (maxValue - 1 + 1));
				String imageResource = "ic_hot_" + item.getType() + "_" + random;
				vh.ivLeft.setBackgroundResource(Utils.getDrawableId(getContext(), imageResource));

				vh.tvContent.setText(item.getTitle());

			}

			return convertView;
		}

		private class ViewHolder {
			ImageView ivLeft;
			TextView tvContent;
		}
	}

	/**
	 * Warning icon adapter: WeatherUtils.getWarningImageId maps the type followed by the level to
	 * a drawable name, and imagexinxi is used when it returns empty.
	 */
	private class WarningAdapter extends ArrayAdapter<WarningInfo.WarningItem> {

		public WarningAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_lv_warning, parent, false);
				vh = new ViewHolder();
				vh.image = (ImageView) convertView.findViewById(R.id.iv_item_lv_warning);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			WarningInfo.WarningItem item = (WarningInfo.WarningItem) getItem(position);
			if (item != null) {
				String warningContent = item.getType() + item.getLevel();
				String warningImage = WeatherUtils.getWarningImageId(warningContent);
				if (!TextUtils.isEmpty(warningImage)) {
					vh.image.setImageResource(Utils.getDrawableId(getContext(), warningImage));
				} else {
					vh.image.setImageResource(R.drawable.imagexinxi);
				}
			}

			return convertView;
		}

		private class ViewHolder {
			ImageView image;
		}
	}

	/**
	 * Handles the two local actions registered in onCreate. home_retrieve_weather reruns the task
	 * named by the request_weather code with 2 retries for mCurrentCity's code. home_change_city
	 * replaces mCurrentCity with the serializable change_city extra and reloads it, or restarts
	 * location when the city has no code.
	 */
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				// request_weather holds one of the task request codes 2001-2011; 0 means none and
				// is ignored.
				int requestCode = intent.getIntExtra("request_weather", 0);
				if ("home_retrieve_weather".equals(action)) {
					if (requestCode != 0) {
						switch (requestCode) {
						case 2001:
							getForecast(mCurrentCity.getCityCode(), 2);
							break;
						case 2002:
							getRealState(mCurrentCity.getCityCode(), 2);
							break;
						case 2003:
							getNextRain(mCurrentCity.getCityCode(), 2);
							break;
						case 2004:
							getWarning(mCurrentCity.getCityCode(), 2);
							break;
						case 2005:
							getFeelingTemperature(mCurrentCity.getCityCode(), 2);
							break;
						case 2006:
							getForecastContrast(mCurrentCity.getCityCode(), 2);
							break;
						case 2007:
							getFineForecast(mCurrentCity.getCityCode(), 2);
							break;
						case 2008:
							getHotWeather(mCurrentCity.getCityCode(), 2);
							break;
						case 2009:
							getAqi(mCurrentCity.getCityCode(), 2);
							break;

						case 2010:
							getCalendarForecast(mLastCalendar);
							break;
						case 2011:
							getMultiWeather(mCurrentCity.getCityCode(), 2);
							break;
						default:
							break;
						}
					}

				}
				// An intent carries a single action, so at most one of the two blocks runs.
				if ("home_change_city".equals(action)) {
					mCurrentCity = (City) intent.getSerializableExtra("change_city");
					if (mCurrentCity != null) {

						String cityCode = mCurrentCity.getCityCode();
						// Unlike getCityWeather, this path neither shows the spinner nor registers
						// push tags; a city without a code waits for MyLocationListener, whose
						// lookup reloads the weather.
						mMainRefreshView.getRefreshableView().scrollTo(0, 0);
						if (TextUtils.isEmpty(cityCode) || "null".equals(cityCode)) {
							mLocClient.start();

						} else {

							getCityWeather(cityCode);
						}
					}

				}
			}

		}

	};

}
