/*
 * Builds a life screen of four lists (weather calendar entries, travel plans, chosen interests and
 * family notices), each with a header that opens another screen, a progress bar and an empty-state
 * text. Creating the view and each pull-to-refresh start one load task per list; each load clears
 * its adapter before fetching and fills it on the main thread afterwards. Calendar, interest and
 * family-notice loads then start one detail task per row, which writes forecast, interest detail
 * or notable-weather text into that row's object by index and redraws. A detail reply with code
 * "40006" starts GetLifeAccessToken instead, and a local broadcast on "life_retrieve_weather"
 * carrying one of the same request codes restarts a detail task. Swipe menus delete calendar,
 * travel and family rows through tasks that remove the row only after the server reports success.
 */
package com.mirito.xiangtian.ui.life;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.baoyz.swipemenulistview.NoScrollSwipeMenuListView;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.ixnelio.framework.kit.ImageKit;
import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.FamilyNotice;
import com.mirito.xiangtian.bean.Forecast;
import com.mirito.xiangtian.bean.HotWeather;
import com.mirito.xiangtian.bean.InterestDetail;
import com.mirito.xiangtian.bean.InterestModel;
import com.mirito.xiangtian.bean.TravelPlanAbstract;
import com.mirito.xiangtian.bean.WeatherCalendar;
import com.mirito.xiangtian.bean.WeatherInfo;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.LifeServiceCenter;
import com.mirito.xiangtian.service.ServiceCenter;
import com.mirito.xiangtian.service.WeatherServiceCenter;
import com.mirito.xiangtian.task.GetLifeAccessToken;
import com.mirito.xiangtian.ui.WebViewActivity;
import com.mirito.xiangtian.ui.base.BaseFragment;
import com.mirito.xiangtian.util.TimeUtils;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.util.WeatherUtils;
import com.mirito.xiangtian.view.InnerListView;
import com.mirito.xiangtian.view.LibToast;
import com.mirito.xiangtian.view.ProcessDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LifeFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Request codes for the four header screens and the travel detail screen; onActivityResult
	 * matches them to reload only the section that changed, and the add and modify travel codes
	 * share one branch.
	 */
	private static final int REQUEST_CALENDAR = 10000;
	private static final int REQUEST_INTEREST = 10001;
	private static final int REQUEST_FAMILY_NOTICE = 10002;
	private static final int REQUEST_ADD_TRAVEL = 10003;
	private static final int REQUEST_MODIFY_TRAVEL = 10004;
	private PullToRefreshScrollView mScrollView;
	private TextView mTvNoCalendar;
	private ProgressBar mPbCalendar;
	private TextView mTvNoInterest;
	private ProgressBar mPbInterest;
	private TextView mTvNoTravel;
	private ProgressBar mPbTravel;
	/**
	 * Adapters hold the row objects that the per-row detail tasks later fill in place; they are
	 * created in initView, which must run before any load task touches them.
	 */
	private InterestAdapter mInterestAdapter;
	private CalendarAdapter mCalendarAdapter;
	/**
	 * The current load task of each section is kept so a new load can cancel it; per-row detail
	 * tasks are not kept in fields and are never cancelled here, which is why they check their row
	 * before writing.
	 */
	private GetSelectedInterestListTask mGetInterestTask;
	private GetWeatherCalendarTask mGetWeatherCalendarTask;
	private FamilyNoticeAdapter mFamilyNoticeAdapter;
	private GetFamilyNoticeTask mGetFamilyNoticeTask;
	private TextView mTvNoFamilyNotice;
	private ProgressBar mPbFamilyNotice;
	private GetAllTravelPlanTask mGetAllTravelPlanTask;
	private TravelAdapter mTravelAdapter;
	
	/**
	 * Restarts one per-row detail task from a local broadcast: the request code picks the task
	 * kind (2001 forecast, 2008 hot weather, 3001 interest detail), the same codes the list loads
	 * give those tasks, and the city, position and model id are handed on unchanged.
	 */
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// A missing "request_weather" extra reads as 0 and the broadcast is ignored; any
				// code other than the three below falls to the default and is ignored too.
				int requestCode = intent.getIntExtra("request_weather", 0);
				if (requestCode != 0) {
					String cityCode = intent.getStringExtra("city_code");
					// Position reads as -1 when the extra is absent.
					int position = intent
							.getIntExtra("position", -1);
					String modelId = intent.getStringExtra("model_id");
					
					switch (requestCode) {
					case 2001:
						// Executed on the thread pool so these tasks run in parallel with each
						// other and with the loads, instead of queuing one after another on the
						// default serial executor.
						new GetForecastTask(2001, cityCode, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						break;
					case 2008:
						new GetHotWeatherTask(2008, cityCode, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						break;
					case 3001:
						new GetInterestDetailTask(3001, modelId, cityCode, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						break;
					default:
						break;
					}
				}
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(getString(R.string.life_title));
		
		IntentFilter intentFilter = new IntentFilter("life_retrieve_weather");
		// The receiver is registered here, once a view, and unregistered in onDestroyView.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, intentFilter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops broadcasts from restarting detail tasks once this view is torn down.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public View onCreateSubView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initView must run before getLifeInfo because executeOnExecutor calls each load's
		// onPreExecute at once on this thread, and those touch the adapters, progress bars and
		// empty texts that initView assigns.
		View view = inflater.inflate(R.layout.fragment_life, container, false);
		initView(view);
		getLifeInfo();
		return view;
	}

	/**
	 * Wires the four sections in the same pattern: a header row whose click goes to onClick, a
	 * progress bar, an empty-state text and a list with its adapter; the calendar, travel and
	 * family lists also get a one-item swipe menu for deleting a row.
	 */
	private void initView(View view) {
		mScrollView = (PullToRefreshScrollView) view.findViewById(R.id.sv_life);
		// A pull reloads every section; the spinner is ended by onRefreshComplete calls in the
		// calendar, interest, family-notice and forecast replies, whichever comes first.
		mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				getLifeInfo();
			}
		});
		
		RelativeLayout rlCalendar = (RelativeLayout) view
				.findViewById(R.id.rl_life_calendar);
		rlCalendar.setOnClickListener(this);
		mPbCalendar = (ProgressBar) view.findViewById(R.id.pb_calendar_life);
		mTvNoCalendar = (TextView) view.findViewById(R.id.tv_no_calendar_life);
		NoScrollSwipeMenuListView lvCalendar = (NoScrollSwipeMenuListView) view
				.findViewById(R.id.lv_calendar_life);
		mCalendarAdapter = new CalendarAdapter(getActivity());
		lvCalendar.setAdapter(mCalendarAdapter);
		lvCalendar.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped entry goes to CalendarActivity as the "weather_calendar" extra; a
				// RESULT_OK reply under REQUEST_CALENDAR reloads the whole calendar list.
				WeatherCalendar item = (WeatherCalendar) parent
						.getItemAtPosition(position);
				if (item != null) {
					Intent intent = new Intent(getActivity(),
							CalendarActivity.class);
					intent.putExtra("weather_calendar", item);
					startActivityForResult(intent, REQUEST_CALENDAR);
				}
			}

		});
		SwipeMenuCreator calendarMenuCreator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// Each swipe row gets one red delete button whose width is Utils.dip2px of 90, so
				// the menu index passed to the click callback is always 0 and is not read.
				SwipeMenuItem openItem = new SwipeMenuItem(getActivity());
				openItem.setBackground(new ColorDrawable(Color.RED));
				openItem.setWidth(Utils.dip2px(getActivity(), 90));
				openItem.setTitle("删除");
				openItem.setTitleSize(18);
				openItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(openItem);
			}

		};
		lvCalendar.setMenuCreator(calendarMenuCreator);
		lvCalendar
				.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

					@Override
					public void onMenuItemClick(int position, SwipeMenu menu,
							int index) {
						// The delete task is built here on the main thread, which its constructor
						// needs because it creates the dialog and reads the row from the adapter.
						new DeleteWeatherCalendarTask(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

				});

		RelativeLayout rlTravel = (RelativeLayout) view
				.findViewById(R.id.rl_life_travel);
		rlTravel.setOnClickListener(this);
		mPbTravel = (ProgressBar) view.findViewById(R.id.pb_travel_life);
		mTvNoTravel = (TextView) view.findViewById(R.id.tv_no_travel_life);
		NoScrollSwipeMenuListView lvTravel = (NoScrollSwipeMenuListView) view
				.findViewById(R.id.lv_travel_life);
		mTravelAdapter = new TravelAdapter(getActivity());
		lvTravel.setAdapter(mTravelAdapter);
		SwipeMenuCreator travelMenuCreator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem openItem = new SwipeMenuItem(getActivity());
				openItem.setBackground(new ColorDrawable(Color.RED));
				openItem.setWidth(Utils.dip2px(getActivity(), 90));
				openItem.setTitle("删除");
				openItem.setTitleSize(18);
				openItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(openItem);
			}

		};
		lvTravel.setMenuCreator(travelMenuCreator);
		lvTravel
				.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

					@Override
					public void onMenuItemClick(int position, SwipeMenu menu,
							int index) {
						// The tapped trip's id goes to the server; the task reads the same row
						// again by position to know which object to remove afterwards.
						TravelPlanAbstract item = mTravelAdapter.getItem(position);
						new DeleteTravel(item.getTravelId(), position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

				});
		lvTravel.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TravelPlanAbstract item = (TravelPlanAbstract) parent
						.getItemAtPosition(position);
				if (item != null) {
					// Rows without a detail URL do nothing on tap; otherwise the URL becomes the
					// intent data, the id goes along as a string extra, and a RESULT_OK reply
					// under REQUEST_MODIFY_TRAVEL reloads the travel list.
					String url = item.getDetail_url();
					if (!TextUtils.isEmpty(url)) {
						Intent intent = new Intent(getActivity(),
								TravelDetailActivity.class);
						intent.setData(Uri.parse(url));
						intent.putExtra("travel_id", String.valueOf(item.getTravelId()));
						startActivityForResult(intent, REQUEST_MODIFY_TRAVEL);
					}
				}
			}

		});
		
		RelativeLayout rlMyInterest = (RelativeLayout) view
				.findViewById(R.id.rl_life_my_interest);
		rlMyInterest.setOnClickListener(this);
		mPbInterest = (ProgressBar) view
				.findViewById(R.id.pb_interest_life);
		mTvNoInterest = (TextView) view
				.findViewById(R.id.tv_no_interest_life);
		InnerListView lvMyInterest = (InnerListView) view
				.findViewById(R.id.lv_my_interest_life);
		mInterestAdapter = new InterestAdapter(getActivity());
		lvMyInterest.setAdapter(mInterestAdapter);
		lvMyInterest.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				InterestModel item = (InterestModel) parent
						.getItemAtPosition(position);
				// Interest rows open their detail URL in WebViewActivity without asking for a
				// result, so coming back does not reload the interest list.
				String url = item.getDetail_url();
				if (!TextUtils.isEmpty(url)) {
					Intent intent = new Intent(getActivity(),
							WebViewActivity.class);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}
			}
		});

		RelativeLayout rlFamily = (RelativeLayout) view
				.findViewById(R.id.rl_life_family);
		rlFamily.setOnClickListener(this);
		mPbFamilyNotice = (ProgressBar) view.findViewById(R.id.pb_family_notice_life);
		mTvNoFamilyNotice = (TextView) view
				.findViewById(R.id.tv_no_family_notice_life);
		NoScrollSwipeMenuListView lvFamilyNotice = (NoScrollSwipeMenuListView) view
				.findViewById(R.id.lv_family_notice_life);
		mFamilyNoticeAdapter = new FamilyNoticeAdapter(getActivity());
		lvFamilyNotice.setAdapter(mFamilyNoticeAdapter);
		SwipeMenuCreator familyNoticeMenuCreator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem openItem = new SwipeMenuItem(getActivity());
				openItem.setBackground(new ColorDrawable(Color.RED));
				openItem.setWidth(Utils.dip2px(getActivity(), 90));
				openItem.setTitle("删除");
				openItem.setTitleSize(18);
				openItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(openItem);
			}

		};
		lvFamilyNotice.setMenuCreator(familyNoticeMenuCreator);
		lvFamilyNotice
				.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

					@Override
					public void onMenuItemClick(int position, SwipeMenu menu,
							int index) {
						new DeleteFamilyNoticeTask(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

				});
		lvFamilyNotice.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The family notice is read from the adapter by position; its detail URL, when
				// present, opens in WebViewActivity.
				FamilyNotice item = mFamilyNoticeAdapter.getItem(position);
				if (item != null) {
					String url = item.getDetail_url();
					if (!TextUtils.isEmpty(url)) {
						Intent intent = new Intent(getActivity(),
								WebViewActivity.class);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					}
				}
			}

		});
	}

	private void getLifeInfo() {
		// All four loads start on the thread pool together, so their replies can arrive in any
		// order; each touches only its own section's views apart from ending the refresh spinner.
		getCalendarInfo();
		getAllTravelPlan();
		getMyInterest();
		getFamilyNotice();
	}
	
	private void getCalendarInfo() {
		// cancel(true) on the old load means its onPostExecute is not called, so a slow earlier
		// reply cannot append its rows after this new load has cleared the list.
		if (mGetWeatherCalendarTask != null) {
			mGetWeatherCalendarTask.cancel(true);
		}
		mGetWeatherCalendarTask = new GetWeatherCalendarTask();
		mGetWeatherCalendarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void getMyInterest() {
		if (mGetInterestTask != null) {
			mGetInterestTask.cancel(true);
		}
		mGetInterestTask = new GetSelectedInterestListTask();
		mGetInterestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void getFamilyNotice() {
		if (mGetFamilyNoticeTask != null) {
			mGetFamilyNoticeTask.cancel(true);
		}
		mGetFamilyNoticeTask = new GetFamilyNoticeTask();
		mGetFamilyNoticeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void getAllTravelPlan() {
		if (mGetAllTravelPlanTask != null) {
			mGetAllTravelPlanTask.cancel(true);
		}
		mGetAllTravelPlanTask = new GetAllTravelPlanTask();
		mGetAllTravelPlanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public void onClick(View v) {
		// Each header opens that section's screen for a result; only RESULT_OK coming back
		// triggers a reload in onActivityResult.
		switch (v.getId()) {
		case R.id.rl_life_calendar:
			startActivityForResult(new Intent(getActivity(), CalendarActivity.class), REQUEST_CALENDAR);
			break;
		case R.id.rl_life_travel:
			startActivityForResult(new Intent(getActivity(), AddTravelActivity.class), REQUEST_ADD_TRAVEL);
			break;
		case R.id.rl_life_my_interest:
			startActivityForResult(new Intent(getActivity(), MyInterestActivity.class), REQUEST_INTEREST);
			break;
		case R.id.rl_life_family:
			startActivityForResult(new Intent(getActivity(), FamilyActivity.class), REQUEST_FAMILY_NOTICE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any other result code, such as the user backing out, leaves the section as it is.
		switch (requestCode) {
		case REQUEST_CALENDAR:
			if (resultCode == Activity.RESULT_OK) {
				getCalendarInfo();
			}
			break;
		case REQUEST_INTEREST:
			if (resultCode == Activity.RESULT_OK) {
				getMyInterest();
			}
			break;
		case REQUEST_FAMILY_NOTICE:
			if (resultCode == Activity.RESULT_OK) {
				getFamilyNotice();
			}
			break;
		case REQUEST_ADD_TRAVEL:
		case REQUEST_MODIFY_TRAVEL:
			if (resultCode == Activity.RESULT_OK) {
				Logger.d("leo", "REQUEST_TRAVEL!");
				getAllTravelPlan();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Draws two kinds of calendar rows chosen by their type string: "calendar" rows show an event
	 * with date, days-away count, temperature and place, while "weather_notice" rows show a fixed
	 * rain-alarm title and the next rain found by GetForecastTask. Temperature, weather and rain
	 * text are written into the row objects later by the forecast tasks.
	 */
	class CalendarAdapter extends ArrayAdapter<WeatherCalendar> {

		public CalendarAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are looked up once per inflated row and cached in the tag, so recycled rows
			// reuse the holder.
			ViewHolder vh;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lv_calendar, parent, false);
				vh = new ViewHolder();
				vh.tvEvent = (TextView) convertView.findViewById(R.id.tv_event_calendar);
				vh.ivDate = (ImageView) convertView.findViewById(R.id.iv_date_item_lv_calendar);
				vh.tvDate = (TextView) convertView.findViewById(R.id.tv_date_calendar);
				vh.ivDateDistance = (ImageView) convertView.findViewById(R.id.iv_date_distance_item_lv_calendar);
				vh.tvDateDistance = (TextView) convertView.findViewById(R.id.tv_date_distance_calendar);
				vh.tvTemperature = (TextView) convertView.findViewById(R.id.tv_weather_calendar);
				vh.tvCity = (TextView) convertView.findViewById(R.id.tv_city_calendar);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			
			WeatherCalendar item = getItem(position);
			if (item != null) {
				String color;
				String type = item.getType();
				if ("calendar".equals(type)) {
					vh.ivDate.setVisibility(View.VISIBLE);
					vh.ivDate.setImageResource(R.drawable.ic_date_calendar);
					vh.ivDateDistance.setVisibility(View.VISIBLE);
					vh.tvEvent.setText(item.getEvent());
					vh.tvDate.setText(item.getFormattedOrderDate() + " " + item.getWeekday());
					String distanceStr = item.getDistance();
					if (!TextUtils.isEmpty(distanceStr)) {
						// The distance must be an integer string, or Integer.valueOf throws; "3"
						// gives 还有 + bold blue 3 + 天 (3 days to go), "-2" gives 已过 + 2 + 天 (2 days
						// past), and "0" gives 今天 (today).
						int dateDistance = Integer.valueOf(distanceStr);
						color = "<font size='20' color='#00AEEF'><b>%s</b></font>";
						if (dateDistance == 0) {
							vh.tvDateDistance.setText(Html.fromHtml(String.format(color, "今天")));
						}
						if (dateDistance > 0) {
							vh.tvDateDistance.setText(Html.fromHtml("还有" + String.format(color, dateDistance) + "天"));
						}
						if (dateDistance < 0) {
							vh.tvDateDistance.setText(Html.fromHtml("已过" + String.format(color, -dateDistance) + "天"));
						}
					}
					String temp = item.getTemperature();
					// Temperature is only written once the forecast task has set it; the place is
					// followed by the weather description when one is known.
					if (!TextUtils.isEmpty(temp)) {
						vh.tvTemperature.setText(temp);
					}
					if (!TextUtils.isEmpty(item.getWeather())) {
						vh.tvCity.setText(item.getOrderlocation() + " " + item.getWeather());
					} else {
						vh.tvCity.setText(item.getOrderlocation());
					}
				}
				
				if ("weather_notice".equals(type)) {
					// The forecast task stores "无雨" (no rain) when it finds none, which hides the
					// icon and clears the date; any other value shows the clock icon and the
					// stored rain date.
					if ("无雨".equals(item.getLatestRain())) {
						vh.ivDate.setVisibility(View.GONE);
						vh.tvDate.setText("");
					} else {
						vh.ivDate.setVisibility(View.VISIBLE);
						vh.ivDate.setImageResource(R.drawable.ic_clock);
						vh.tvDate.setText(item.getRainDate());
					}
					// Notice rows clear the calendar-only fields so a recycled calendar row does
					// not carry its distance and temperature into them.
					vh.ivDateDistance.setVisibility(View.GONE);
					vh.tvDateDistance.setText("");
					vh.tvTemperature.setText("");
					vh.tvEvent.setText("下雨闹钟");
					// The place is followed by the rain text, either "无雨", the "有 " form or the
					// evening form built in GetForecastTask.
					vh.tvCity.setText(item.getOrderlocation() + " " + item.getLatestRain());
				}
			}
			return convertView;
		}
		
		private class ViewHolder {
			TextView tvEvent;
			ImageView ivDate;
			TextView tvDate;
			ImageView ivDateDistance;
			TextView tvDateDistance;
			TextView tvTemperature;
			TextView tvCity;
		}
		
	}

	/**
	 * Deletes one family notice for the current user behind a progress dialog and drops its row
	 * once the server reports success.
	 */
	class DeleteFamilyNoticeTask extends AsyncTask<Void, Void, XTResult<Void>> {
		private ProcessDialog dialog;
		private int position;
		private FamilyNotice item;

		public DeleteFamilyNoticeTask(int position) {
			this.position = position;
			item = mFamilyNoticeAdapter.getItem(position);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProcessDialog(getActivity());
			dialog.show();
		}

		/**
		 * The notice was taken on the main thread when the menu was tapped, so a reload started
		 * meanwhile cannot change which one is deleted.
		 */
		@Override
		protected XTResult<Void> doInBackground(Void... params) {
			return LifeServiceCenter.deleteFamilyNotice(CacheCenter
					.getCurrentUser().getUuid(), String
					.valueOf(item.getNoticeId()));
		}

		@Override
		protected void onPostExecute(XTResult<Void> result) {
			super.onPostExecute(result);
			// The dialog is dismissed before any outcome is shown; the server's message is toasted
			// whether or not the delete succeeded, and a null reply shows the generic error
			// instead.
			dialog.dismiss();
			if (result != null) {
				if (result.isResultOk()) {
					// The row removed is the deleted notice, wherever it now sits (a reload may have
					// dropped it already).
					mFamilyNoticeAdapter.remove(item);
					mFamilyNoticeAdapter.notifyDataSetChanged();
					int itemCount = mFamilyNoticeAdapter.getCount();
					// Removing the last row brings back the empty-state text.
					if (itemCount == 0) {
						mTvNoFamilyNotice.setVisibility(View.VISIBLE);
					}
				}
				LibToast.show(result.getMessage());
			} else {
				Utils.showError();
			}
		}
	}

	/**
	 * Deletes a trip by the id given at creation and, on success, removes the object that sat at
	 * the given position when the task was created.
	 */
	class DeleteTravel extends AsyncTask<Void, Void, XTResult<Void>> {
		private ProcessDialog dialog;
		private int travelId;
		private int position;
		private TravelPlanAbstract item;

		public DeleteTravel(int travelId, int position) {
			this.travelId = travelId;
			this.position = position;
			item = mTravelAdapter.getItem(position);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProcessDialog(getActivity());
			dialog.show();
		}

		@Override
		protected XTResult<Void> doInBackground(Void... params) {
			return LifeServiceCenter.deleteTravelPlan(CacheCenter
					.getCurrentUser().getUuid(), String.valueOf(travelId));
		}

		@Override
		protected void onPostExecute(XTResult<Void> result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (result != null) {
				// Here the message is toasted before the row is removed, on failure as well as on
				// success.
				LibToast.show(result.getMessage());
				if (result.isResultOk()) {
					// The row removed is the trip tapped at that time, wherever it now sits (a reload
					// may have dropped it already).
					mTravelAdapter.remove(item);
					mTravelAdapter.notifyDataSetChanged();
					if (mTravelAdapter.getCount() == 0) {
						mTvNoTravel.setVisibility(View.VISIBLE);
					}
				}
			} else {
				Utils.showError();
			}
		}
	}

	/**
	 * Deletes a calendar entry, sending its id and its type string to the server, and removes the
	 * row on success.
	 */
	class DeleteWeatherCalendarTask extends AsyncTask<Void, Void, XTResult<Void>> {
		private int position;
		private ProcessDialog dialog;
		private WeatherCalendar item;

		/**
		 * The dialog is built and the entry taken in the constructor, unlike the other delete
		 * tasks, so the task must be created on the main thread.
		 */
		public DeleteWeatherCalendarTask(int position) {
			this.position = position;
			dialog = new ProcessDialog(getActivity());
			item = mCalendarAdapter.getItem(position);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.show();
		}

		/**
		 * The entry was taken on the main thread, so a reload during the delete cannot change
		 * which one is deleted.
		 */
		@Override
		protected XTResult<Void> doInBackground(Void... params) {
			return LifeServiceCenter.deleteCalendarWeather(CacheCenter.getCurrentUser().getUuid(),
					String.valueOf(item.getCalendarId()), item.getType());
		}

		@Override
		protected void onPostExecute(XTResult<Void> result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (result != null) {
				// Success and failure toast the server message alike; only success removes the row
				// and may show the empty text.
				if (result.isResultOk()) {
					mCalendarAdapter.remove(item);
					mCalendarAdapter.notifyDataSetChanged();
					int itemCount = mCalendarAdapter.getCount();
					if (itemCount == 0) {
						mTvNoCalendar.setVisibility(View.VISIBLE);
					}
					LibToast.show(result.getMessage());
				} else {
					LibToast.show(result.getMessage());
				}
			} else {
				Utils.showError();
			}
		}
	}

	/**
	 * Draws family notices as a card with city, person name, weather text and background;
	 * GetHotWeatherTask fills in the text and background, and until then the row shows a loading
	 * text and a default background with its share button hidden.
	 */
	class FamilyNoticeAdapter extends ArrayAdapter<FamilyNotice> {

		private final String STR_LOADING = "加载中...";

		public FamilyNoticeAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_lv_family_notice, parent, false);
				vh = new ViewHolder();
				vh.ivBg = (ImageView) convertView.findViewById(R.id.iv_bg_item_lv_family_notice);
				vh.tvCity = (TextView) convertView.findViewById(R.id.tv_city_item_lv_family_notice);
				vh.tvTitle = (TextView) convertView.findViewById(R.id.tv_title_item_lv_family_notice);
				vh.tvDesc = (TextView) convertView.findViewById(R.id.tv_desc_item_lv_family_notice);
				vh.btnShare = (Button) convertView.findViewById(R.id.btn_share_item_lv_family_notice);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			final FamilyNotice item = getItem(position);
			if (item != null) {
				vh.tvCity.setText(item.getCityName());
				vh.tvTitle.setText(item.getPersonName());
				// An empty description means the hot-weather reply for this row has not been
				// written yet.
				if (TextUtils.isEmpty(item.getWeatherDesc())) {
					vh.tvDesc.setText(STR_LOADING);
				} else {
					vh.tvDesc.setText(item.getWeatherDesc());
				}
				
				String bgResource = item.getBgResource();
				if (!TextUtils.isEmpty(bgResource)) {
					// The background is looked up by resource name through Utils.getDrawableId,
					// such as "bg_hot_" plus the matched type.
					vh.ivBg.setImageResource(Utils.getDrawableId(getContext(), bgResource));
				} else {
					vh.ivBg.setImageResource(R.drawable.bg_mem);
				}
				
				// Sharing needs both the text and the background; the background is only set when
				// a hot-weather entry matched, so rows given the no-data text keep the button
				// hidden, and INVISIBLE keeps its space in the layout.
				if (TextUtils.isEmpty(item.getWeatherDesc()) || TextUtils.isEmpty(item.getBgResource())) {
					vh.btnShare.setVisibility(View.INVISIBLE);
				} else {
					vh.btnShare.setVisibility(View.VISIBLE);
					// The listener is set on every bind so a recycled button shares the notice
					// shown now, which the final item captures.
					vh.btnShare.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							OnekeyShare oks = new OnekeyShare();
							// 关闭sso授权
							oks.disableSSOWhenAuthorize();
							// title标题
							oks.setTitle(item.getPersonName());
							oks.setTitleUrl(item.getDetail_url());
							oks.setText(item.getWeatherDesc());
							Bitmap bgBitmap = ImageKit.drawableToBitmap(getResources().getDrawable(
									Utils.getDrawableId(getContext(),
											item.getBgResource())));
							// The background drawable is written to the external cache as
							// "app_icon" and shared from that file path; getExternalCacheDir
							// returns null when external storage is not available, and the share
							// then goes without the picture.
							File cacheDir = getContext().getExternalCacheDir();
							String appPath = cacheDir == null ? null : Utils.saveImage(cacheDir.getAbsolutePath(), "app_icon", bgBitmap);
							oks.setImagePath(appPath);
							oks.setUrl(item.getDetail_url());
							oks.setSite(getString(R.string.app_name));
							oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

								@Override
								public void onShare(Platform platform,
										Platform.ShareParams paramsToShare) {
									// Per-platform changes: for SinaWeibo the link is appended to
									// the text and the separate URL cleared; for WechatMoments the
									// title becomes the weather text.
									if ("SinaWeibo".equals(platform.getName())) {
										paramsToShare.setText(item.getWeatherDesc() + item.getDetail_url());
										paramsToShare.setUrl(null);
									}
									
									if ("WechatMoments".equals(platform.getName())) {
										paramsToShare.setTitle(item.getWeatherDesc());
									}
								}
							});

							// 启动分享
							oks.show(getContext());
						}
					});
				}
				
			}
			return convertView;
		}

		class ViewHolder {
			ImageView ivBg;
			TextView tvTitle;
			TextView tvDesc;
			TextView tvCity;
			Button btnShare;
		}

	}

	/**
	 * Reloads the travel list: clears rows and the empty text and shows the spinner, fetches every
	 * plan of the current user, then either adds them, shows the empty text, toasts the server's
	 * failure message or shows the generic error.
	 */
	class GetAllTravelPlanTask extends
			AsyncTask<Void, Void, XTResult<List<TravelPlanAbstract>>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mTravelAdapter.clear();
			mTravelAdapter.notifyDataSetChanged();
			mTvNoTravel.setVisibility(View.GONE);
			mPbTravel.setVisibility(View.VISIBLE);
		}

		@Override
		protected XTResult<List<TravelPlanAbstract>> doInBackground(
				Void... params) {
			return LifeServiceCenter.getAllTravelPlan(CacheCenter
					.getCurrentUser().getUuid());
		}

		@Override
		protected void onPostExecute(XTResult<List<TravelPlanAbstract>> result) {
			super.onPostExecute(result);
			mPbTravel.setVisibility(View.GONE);
			if (result != null) {
				if (result.isResultOk()) {
					List<TravelPlanAbstract> info = result.getInfo();
					if (info != null && info.size() > 0) {
						mTravelAdapter.addAll(info);
						mTravelAdapter.notifyDataSetChanged();
					} else {
						mTvNoTravel.setVisibility(View.VISIBLE);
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
	 * Reloads family notices and then asks for notable weather per notice; only a null reply
	 * counts as an error here, and the rows are read whatever the result flag says.
	 */
	class GetFamilyNoticeTask extends
			AsyncTask<Void, Void, XTResult<List<FamilyNotice>>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPbFamilyNotice.setVisibility(View.VISIBLE);
			mTvNoFamilyNotice.setVisibility(View.GONE);
			mFamilyNoticeAdapter.clear();
		}

		@Override
		protected XTResult<List<FamilyNotice>> doInBackground(Void... params) {
			return LifeServiceCenter.getFamilyNotice(CacheCenter
					.getCurrentUser().getUuid());
		}

		@Override
		protected void onPostExecute(XTResult<List<FamilyNotice>> result) {
			super.onPostExecute(result);
			mPbFamilyNotice.setVisibility(View.GONE);
			mScrollView.onRefreshComplete();
			if (result != null) {
				List<FamilyNotice> info = result.getInfo();
				if (info != null && info.size() > 0) {
					mFamilyNoticeAdapter.addAll(info);
					mFamilyNoticeAdapter.notifyDataSetChanged();
					// Each notice gets a hot-weather task with code 2008 and its index, which
					// matches the adapter index because the adapter was cleared before addAll;
					// List.indexOf returns the first equal element, so two notices equal under
					// equals would both get the first index.
					for (FamilyNotice item : info) {
						new GetHotWeatherTask(2008, item
								.getCityCode(), info.indexOf(item))
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				} else {
					mTvNoFamilyNotice.setVisibility(View.VISIBLE);
				}
			} else {
				Utils.showError();
			}
		}
	}

	/**
	 * Fetches the forecast for one calendar row's city and writes temperature, weather description
	 * and nearest rain into that row object, addressed by its index in the calendar adapter.
	 */
	private class GetForecastTask extends
			AsyncTask<Void, Void, XTResult<Forecast>> {

		/**
		 * An empty temperature makes the adapter leave the row's temperature text untouched.
		 */
		private static final String NO_TEMPERATURE = "";
		private int mRequestCode;
		private String cityCode;
		private int position;

		public GetForecastTask(int requestCode, String cityCode, int position) {
			mRequestCode = requestCode;
			this.cityCode = cityCode;
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected XTResult<Forecast> doInBackground(Void... params) {
			// The empty strings and "7" are passed as given, together with the cached access
			// token.
			return WeatherServiceCenter.getForecast(cityCode, "", "", "",
					CacheCenter.getAccessToken(), "7");
		}

		@Override
		protected void onPostExecute(XTResult<Forecast> result) {
			super.onPostExecute(result);

			// Reply code "40006" hands the request code, city and position to GetLifeAccessToken
			// instead of drawing anything; the refresh spinner is not ended in that branch.
			if (result != null && "40006".equals(result.getCode())) {
				new GetLifeAccessToken(
						mRequestCode, cityCode, position)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mScrollView.onRefreshComplete();
				// The position belongs to the load that started this task; a later reload or
				// delete in the calendar list can leave it past the end or on another city's row,
				// which this reply is not for.
				if (position >= mCalendarAdapter.getCount()
						|| !TextUtils.equals(cityCode, mCalendarAdapter.getItem(position).getCityCode())) {
					return;
				}
				WeatherCalendar item = mCalendarAdapter.getItem(position);
				if (result != null) {
					Forecast forecast = result.getInfo();
					List<WeatherInfo> weatherList = forecast != null ? forecast.getWeatherInfo() : null;
					if (weatherList != null && weatherList.size() > 0) {
						String orderDate = item.getFormattedOrderDate();
						WeatherInfo weather = WeatherUtils.getForecast(
								orderDate, weatherList);
						if (weather != null) {
							if (!TextUtils.isEmpty(weather.getN_MINT())
									&& !TextUtils.isEmpty(weather.getN_MAXT())) {
								// Low and high are parsed as floats and cast to int, which
								// truncates toward zero: "12.6" and "20.3" give "12~20°", and
								// "-3.7" gives -3; a non-numeric value makes Float.valueOf throw.
								float tempLow = Float.valueOf(weather.getN_MINT());
								float tempHigh = Float.valueOf(weather.getN_MAXT());
								item.setTemperature((int) (tempLow) + "~" + (int) (tempHigh) + "°");
							} else {
								item.setTemperature(NO_TEMPERATURE);
							}
							// String.valueOf turns a null code into the text "null", hence the
							// check against that text as well as against empty.
							String weatherCode = String.valueOf(weather.getVC2_CURRENT_METEO_CODE());
							if (!TextUtils.isEmpty(weatherCode)
									&& !"null".equals(weatherCode)) {
								item.setWeather(WeatherUtils
										.getWeatherDescription(weatherCode));
							}
						} else {
							item.setTemperature(NO_TEMPERATURE);
						}
						
						// Scans days in list order, the first code then the second code of each
						// day, and stops at the first description containing 雨 (rain) or 雪 (snow).
						// For a weather_notice row that hit sets the rain date to the day's month
						// and day and the text to "有 " plus the description, or for the second
						// code the date, " 晚上有 " and the description. Each code checked before the
						// hit writes "无雨", so with no hit the row ends with "无雨". E.g. day one
						// clear on both codes, day two's first code rainy: rain date is day two.
						for (WeatherInfo weatherInfo : weatherList) {
							String dCode = weatherInfo.getVC2_12CURRENT_METEO_CODE();
							if (!TextUtils.isEmpty(dCode)
									&& !"null".equals(dCode)) {
								String desc = WeatherUtils
										.getWeatherDescription(dCode);
								
								if (!TextUtils.isEmpty(desc)) {
									if (desc.contains("雨") || desc.contains("雪")) {
										if ("weather_notice".equals(item.getType())) {
											item.setRainDate(TimeUtils.getMDTime(weatherInfo.getDate()));
											item.setLatestRain("有 " + desc);
										}
										// The break also fires for calendar-type rows, which keep
										// whatever rain text earlier days wrote; the adapter does
										// not show rain text for them.
										break;
									} else {
										item.setLatestRain("无雨");
									}
								} else {
									item.setLatestRain("无雨");
								}
							} else {
								item.setLatestRain("无雨");
							}

							String nCode = weatherInfo.getVC2_CURRENT_METEO_CODE();
							if (!TextUtils.isEmpty(nCode)
									&& !"null".equals(nCode)) {
								String desc = WeatherUtils
										.getWeatherDescription(nCode);
								if (!TextUtils.isEmpty(desc)) {
									if (desc.contains("雨") || desc.contains("雪")) {
										if ("weather_notice".equals(item.getType())) {
											item.setRainDate(TimeUtils.getMDTime(weatherInfo.getDate()));
											item.setLatestRain(TimeUtils.getMDTime(weatherInfo.getDate()) + " 晚上有 " + desc);
										}
										break;
									} else {
										item.setLatestRain("无雨");
									}
								} else {
									item.setLatestRain("无雨");
								}
							} else {
								item.setLatestRain("无雨");
							}
						}
					} else {
						// A reply with no forecast days toasts its message and resets the row to
						// no temperature and no rain.
						LibToast.show(result.getMessage());
						item.setTemperature(NO_TEMPERATURE);
						item.setLatestRain("无雨");
					}
				} else {
					item.setTemperature(NO_TEMPERATURE);
					item.setLatestRain("无雨");
					Utils.showError();
				}
				// The list is redrawn and the page scrolled back to the top after every forecast
				// reply that passed the row check.
				mCalendarAdapter.notifyDataSetChanged();
				mScrollView.getRefreshableView().fullScroll(ScrollView.FOCUS_UP);
			}
		}
	}

	/**
	 * Fetches notable weather for one family notice's city and writes the text, and on a match the
	 * background name, into the notice at the given adapter index.
	 */
	private class GetHotWeatherTask extends
			AsyncTask<Void, Void, XTResult<HotWeather>> {

		/**
		 * Text used when no entry matches; it reads as weather steady, no sharp change.
		 */
		private String STR_NO_DATA = "天气平稳，无剧烈变化";
		private int mRequestCode;
		private String cityCode;
		private int position;

		public GetHotWeatherTask(int requestCode, String cityCode, int position) {
			mRequestCode = requestCode;
			this.cityCode = cityCode;
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected XTResult<HotWeather> doInBackground(Void... params) {
			return WeatherServiceCenter.getHotWeather(CacheCenter
					.getAccessToken(), cityCode, "", "", "");
		}

		@Override
		protected void onPostExecute(XTResult<HotWeather> result) {
			super.onPostExecute(result);
			// Code "40006" passes the request code, city and position to GetLifeAccessToken and
			// draws nothing.
			if (result != null && "40006".equals(result.getCode())) {
				new GetLifeAccessToken(
						mRequestCode, cityCode, position)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// The position was taken when the list was loaded; a reload or delete since then
				// can shift or shrink the adapter, so a reply for a row now out of range or of
				// another city is dropped.
				if (position >= mFamilyNoticeAdapter.getCount()
						|| !TextUtils.equals(cityCode, mFamilyNoticeAdapter.getItem(position).getCityCode())) {
					return;
				}
				FamilyNotice item = mFamilyNoticeAdapter.getItem(position);
				if (result != null) {
					HotWeather hotWeather = result.getInfo();
					if (hotWeather != null) {
						List<HotWeather.HotInfo> hotInfos = hotWeather.getHotInfo();
						if (hotInfos != null && hotInfos.size() > 0) {
							// Each non-matching entry before the match writes STR_NO_DATA, which
							// the match's title then replaces.
							for (HotWeather.HotInfo hotInfo : hotInfos) {
								// The first entry whose type contains "20000" picks the
								// background, e.g. type "20000" gives "bg_hot_20000", and the
								// text, and the loop stops there; entries checked before it set
								// the no-data text instead.
								if (hotInfo.getType().contains("20000")) {
									String bgResource = "bg_hot_" + hotInfo.getType();
									item.setBgResource(bgResource);
									item.setWeatherDesc(hotInfo.getTitle());
									break;
								} else {
									item.setWeatherDesc(STR_NO_DATA);
								}
							}
						} else {
							// An empty entry list or missing info sets the no-data text and toasts
							// the server message; a null reply shows the generic error instead.
							item.setWeatherDesc(STR_NO_DATA);
							LibToast.show(result.getMessage());
						}
					} else {
						item.setWeatherDesc(STR_NO_DATA);
						LibToast.show(result.getMessage());
					}
				} else {
					item.setWeatherDesc(STR_NO_DATA);
					Utils.showError();
				}
				mFamilyNoticeAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Fetches detail for one selected interest by model id and city, and writes its description
	 * and creation time into the row at the given index.
	 */
	private class GetInterestDetailTask extends
			AsyncTask<Void, Void, XTResult<InterestDetail>> {
		private String STR_NO_DATA = "暂无数据";
		/**
		 * A single space, not an empty string, so the adapter treats the time as loaded and stops
		 * showing its loading text.
		 */
		private String STR_NO_TIME = " ";
		private int mRequestCode;
		private String cityCode;
		private String modelId;
		private int position;

		public GetInterestDetailTask(int requestCode, String modelId, String cityCode, int position) {
			mRequestCode = requestCode;
			this.modelId = modelId;
			this.cityCode = cityCode;
			this.position = position;
		}

		@Override
		protected XTResult<InterestDetail> doInBackground(Void... params) {
			return LifeServiceCenter.getInterestDetail(modelId,
					CacheCenter.getAccessToken(), cityCode);
		}

		@Override
		protected void onPostExecute(XTResult<InterestDetail> result) {
			super.onPostExecute(result);
			// Unlike the forecast and hot-weather tasks, the model id is handed to
			// GetLifeAccessToken as well, through its four-argument constructor.
			if (result != null && "40006".equals(result.getCode())) {
				new GetLifeAccessToken(
						mRequestCode, modelId, cityCode, position)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// The position comes from the list load that started this task and can be stale
				// after a reload: a reply for a row now out of range or of another interest is
				// dropped.
				if (position >= mInterestAdapter.getCount()
						|| !TextUtils.equals(modelId, mInterestAdapter.getItem(position).getModel_id())
						|| !TextUtils.equals(cityCode, mInterestAdapter.getItem(position).getCitycode())) {
					return;
				}
				InterestModel item = mInterestAdapter.getItem(position);
				if (result != null) {
					InterestDetail info = result.getInfo();
					if (info != null) {
						String desc = info.getDescription();
						if (!TextUtils.isEmpty(desc)) {
							item.setDescription(desc);
						} else {
							item.setDescription(STR_NO_DATA);
						}
						String time = info.getCreateTime();
						if (!TextUtils.isEmpty(time)) {
							item.setTime(time);
						} else {
							item.setTime(STR_NO_TIME);
						}
					} else {
						item.setDescription(STR_NO_DATA);
						item.setTime(STR_NO_TIME);
					}
				} else {
					item.setDescription(STR_NO_DATA);
					item.setTime(STR_NO_TIME);
					Utils.showError();
				}
				mInterestAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Reloads the user's selected interests, then starts one detail task with code 3001 per
	 * interest, passing its model id, city and list index.
	 */
	class GetSelectedInterestListTask extends
			AsyncTask<Void, Void, XTResult<List<InterestModel>>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mInterestAdapter.getCount() > 0) {
				mInterestAdapter.clear();
				mInterestAdapter.notifyDataSetChanged();
			}
			mPbInterest.setVisibility(View.VISIBLE);
			mTvNoInterest.setVisibility(View.GONE);
		}

		@Override
		protected XTResult<List<InterestModel>> doInBackground(Void... params) {
			return LifeServiceCenter.getUserInterestModelList(CacheCenter
					.getCurrentUser().getUuid());
		}

		@Override
		protected void onPostExecute(XTResult<List<InterestModel>> result) {
			super.onPostExecute(result);
			mPbInterest.setVisibility(View.GONE);
			mScrollView.onRefreshComplete();
			if (result != null) {
				// As in the family-notice load, rows are read whatever the result flag says; an
				// empty list shows the empty text and the server message when there is one.
				List<InterestModel> modelList = result.getInfo();
				if (modelList != null && modelList.size() > 0) {
					mInterestAdapter.addAll(modelList);
					mInterestAdapter.notifyDataSetChanged();
					for (InterestModel item : modelList) {
						new GetInterestDetailTask(3001,
								item.getModel_id(), item.getCitycode(), modelList
										.indexOf(item)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				} else {
					mTvNoInterest.setVisibility(View.VISIBLE);
					String msg = result.getMessage();
					if (!TextUtils.isEmpty(msg)) {
						LibToast.show(msg);
					}
				}
			} else {
				Utils.showError();
			}
		}
	}

	/**
	 * Reloads calendar entries for the current user, scrolls the page to the top, and starts one
	 * forecast task with code 2001 per entry, passing its city and list index.
	 */
	class GetWeatherCalendarTask extends AsyncTask<Void, Void, XTResult<List<WeatherCalendar>>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clearing only when rows exist skips a redraw on the first load.
			if (mCalendarAdapter.getCount() > 0) {
				mCalendarAdapter.clear();
				mCalendarAdapter.notifyDataSetChanged();
			}
			if (mTvNoCalendar.getVisibility() == View.VISIBLE) {
				mTvNoCalendar.setVisibility(View.GONE);
			}
			mPbCalendar.setVisibility(View.VISIBLE);
		}

		@Override
		protected XTResult<List<WeatherCalendar>> doInBackground(Void... params) {
			return LifeServiceCenter.getWeatherCalendar(CacheCenter.getCurrentUser().getUuid());
		}

		@Override
		protected void onPostExecute(XTResult<List<WeatherCalendar>> result) {
			super.onPostExecute(result);
			// The spinners are ended before the reply is checked, so a failed load also stops
			// them.
			mScrollView.onRefreshComplete();
			mPbCalendar.setVisibility(View.GONE);
			if (result != null) {
				List<WeatherCalendar> info = result.getInfo();
				if (info != null && info.size() > 0) {
					mCalendarAdapter.addAll(info);
					mCalendarAdapter.notifyDataSetChanged();
					mScrollView.getRefreshableView().fullScroll(ScrollView.FOCUS_UP);
					for (WeatherCalendar item : info) {
						new GetForecastTask(2001, item
								.getCityCode(), info.indexOf(item))
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				} else {
					mTvNoCalendar.setVisibility(View.VISIBLE);
				}
			} else {
				Utils.showError();
			}
		}
	}
	
	/**
	 * Draws interest rows with city, name, description, time and a background image fetched from
	 * the server; description and time show a loading text until GetInterestDetailTask fills them.
	 */
	class InterestAdapter extends ArrayAdapter<InterestModel> {
		
		/**
		 * The holder is a field reassigned on every getView call, so anything used after this call
		 * returns must be copied to a local first, as rl is below.
		 */
		ViewHolder vh;

		String STR_LOADING = "加载中...";

		public InterestAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_lv_my_interest_life, parent, false);
				vh = new ViewHolder();
				vh.rl = (RelativeLayout) convertView.findViewById(R.id.rl_item_lv_my_interest);
				vh.tvCity = (TextView) convertView
						.findViewById(R.id.tv_city_item_lv_my_interest);
				vh.tvName = (TextView) convertView
						.findViewById(R.id.tv_name_item_lv_my_interest);
				vh.tvDesc = (TextView) convertView
						.findViewById(R.id.tv_desc_item_lv_my_interest);
				vh.tvTime = (TextView) convertView
						.findViewById(R.id.tv_time_item_lv_my_interest);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			InterestModel item = getItem(position);
			if (item != null) {
				vh.tvCity.setText(item.getModel_city());
				vh.tvName.setText(item.getModel_name());
				if (TextUtils.isEmpty(item.getDescription())) {
					vh.tvDesc.setText(STR_LOADING);
				} else {
					vh.tvDesc.setText(item.getDescription());
				}
				if (TextUtils.isEmpty(item.getTime())) {
					vh.tvTime.setText(STR_LOADING);
				} else {
					vh.tvTime.setText(item.getTime());
				}
				// the row this image belongs to, not whichever row was bound last
				final RelativeLayout rl = vh.rl;
				// loadImage is not given a view, so a load started for an earlier item of a
				// recycled row still completes; the URL tag set here is what lets
				// onLoadingComplete tell it apart.
				rl.setTag(ServiceCenter.getServerResource(item.getBackgroundImage()));
				ImageLoader.getInstance().loadImage(ServiceCenter.getServerResource(item.getBackgroundImage()),new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// The background is set when the load finishes, and only if the row
						// still shows the item it was requested for.
						if (!imageUri.equals(rl.getTag())) {
							return;
						}
						Drawable drawable = new BitmapDrawable(null, loadedImage);
						rl.setBackground(drawable);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
			}
			return convertView;
		}

		class ViewHolder {
			RelativeLayout rl;
			TextView tvCity;
			TextView tvName;
			TextView tvDesc;
			TextView tvTime;
		}

	}
	
	/**
	 * Draws a trip row with name, departure date, total days and a colored status label.
	 */
	class TravelAdapter extends ArrayAdapter<TravelPlanAbstract> {

		public TravelAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_lv_travel_life, parent, false);
				vh = new ViewHolder();
				vh.tvName = (TextView) convertView.findViewById(R.id.tv_name_item_lv_travel);
				vh.tvDate = (TextView) convertView.findViewById(R.id.tv_start_date_item_lv_travel);
				vh.llStatus = (LinearLayout) convertView.findViewById(R.id.ll_status_item_lv_travel);
				vh.tvTotalDays = (TextView) convertView.findViewById(R.id.tv_total_days_item_lv_travel);
				vh.tvStatus = (TextView) convertView.findViewById(R.id.tv_status_item_lv_travel);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			TravelPlanAbstract item = getItem(position);
			if (item != null) {
				// An empty name leaves the text view unchanged.
				if (!TextUtils.isEmpty(item.getName())) {
					vh.tvName.setText(item.getName());
				}

				// The start time is read as yyyyMMdd and shown as yyyy-MM-dd followed by 出发
				// (departs); a value that does not parse is printed as a stack trace and leaves
				// the date text as it was.
				SimpleDateFormat sdfData = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
				try {
					Date date = sdfData.parse(item.getStartTime());
					SimpleDateFormat sdfView = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
					vh.tvDate.setText(sdfView.format(date) + "出发");
				} catch (ParseException e) {
					e.printStackTrace();
				}

				vh.tvTotalDays.setText(String.valueOf(item.getTotalDays()));
				int status = item.getTravelStatus();
				// Status 0 is upcoming (blue), 1 in progress (orange), -1 ended (grey); any other
				// value leaves the label and color as they were.
				switch (status) {
				case 0:
					vh.llStatus.setBackgroundColor(Color.parseColor("#00AEEF"));
					vh.tvStatus.setText("即将出发");
					break;
				case 1:
					vh.llStatus.setBackgroundColor(Color.parseColor("#F29206"));
					vh.tvStatus.setText("正在进行");
					break;
				case -1:
					vh.llStatus.setBackgroundColor(Color.parseColor("#CCCCCC"));
					vh.tvStatus.setText("已结束");
					break;
				default:
					break;
				}
			}
			return convertView;
		}

		class ViewHolder {
			TextView tvName;
			TextView tvDate;
			LinearLayout llStatus;
			TextView tvTotalDays;
			TextView tvStatus;
		}
	}
}
