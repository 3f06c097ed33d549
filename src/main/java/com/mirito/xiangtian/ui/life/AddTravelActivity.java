/*
 * Lets the user build or edit a travel plan as an ordered list of days, each holding chosen
 * cities, and sends it to the server. A travel_id extra switches to edit mode, where
 * GetTravelDetail loads the plan into the form on a background thread; without it the start date
 * defaults to today. TravelAdapter keeps the days as a list of city lists. The plus icon appends
 * an empty day, a day's add button opens ChooseCityActivity, and onActivityResult puts the
 * returned City into the day that button recorded. Saving flattens the days into cityCode/dayIndex
 * pairs, and AddTravelTask posts them with the name, id and start date, closing the screen on
 * success.
 */
package com.mirito.xiangtian.ui.life;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.City;
import com.mirito.xiangtian.bean.TravelPlanDetail;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.LifeServiceCenter;
import com.mirito.xiangtian.ui.base.BaseActivity;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.view.LibToast;
import com.mirito.xiangtian.view.NoScrollExpandableListView;
import com.mirito.xiangtian.view.ProcessDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加旅行行程 AddTravelActivity
 * 
 */
public class AddTravelActivity extends BaseActivity implements
		OnClickListener {

	private EditText mEtTravelName;
	private TextView mTvTravelDate;
	private NoScrollExpandableListView mEListView;
	private Button mBtnSaveTravel;
	private TravelAdapter mTravelAdapter;
	private ScrollView mScrollView;
	/**
	 * Request code shared by the day row's add button, which launches ChooseCityActivity, and
	 * onActivityResult, which receives the chosen city.
	 */
	private static final int REQUEST_CHOOSE_CITY = 1000;
	/**
	 * Empty in add mode and replaced by the travel_id extra in edit mode; AddTravelTask posts it
	 * as it stands either way.
	 */
	private String mTravelId = "";
	/**
	 * Kept in yyyyMMdd form for posting while the date label shows yyyy-MM-dd; setDefaultDate,
	 * setDate and the date picker each write both.
	 */
	private String mStartDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_travel);
		initView();
		setupView();
	}

	private void setupView() {
		Intent intent = getIntent();
		if (intent.hasExtra("travel_id")) {
			setTitle("修改旅行行程");
			mTravelId = intent.getStringExtra("travel_id");
			// 请求网络，查询旅行详情
			if (!TextUtils.isEmpty(mTravelId)) {
				new GetTravelDetail(mTravelId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			setTitle("添加旅行行程");
			setDefaultDate();
		}

	}

	private void initView() {
		mScrollView = (ScrollView) findViewById(R.id.sv_add_travel);
		mEtTravelName = (EditText) findViewById(R.id.et_name_add_travel);
		mTvTravelDate = (TextView) findViewById(R.id.tv_start_date_add_travel);
		mTvTravelDate.setOnClickListener(this);
		ImageView ivAddTravel = (ImageView) findViewById(R.id.iv_add_travel);
		ivAddTravel.setOnClickListener(this);
		mEListView = (NoScrollExpandableListView) findViewById(R.id.elv_add_travel);
		mTravelAdapter = new TravelAdapter();
		mEListView.setAdapter(mTravelAdapter);
		mEListView.setOnGroupClickListener(new OnGroupClickListener() {

			// Returning true consumes the tap, so tapping a day header does not toggle it;
			// expansion changes only through the arrow icon or code.
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});
		mEListView.setOnChildClickListener(new OnChildClickListener() {

			// Child taps are consumed too, so a city row reacts only through its delete button.
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				return true;
			}
		});
		mBtnSaveTravel = (Button) findViewById(R.id.btn_save_travel);
		mBtnSaveTravel.setOnClickListener(this);
		// Saving starts off unclickable; getGroupView turns it on once a day row is drawn.
		mBtnSaveTravel.setClickable(false);
	}

	/**
	 * Formats the same instant twice, once for posting and once for display, so both stay on the
	 * same day.
	 */
	private void setDefaultDate() {
		long timeNow = System.currentTimeMillis();
		SimpleDateFormat sdfPost = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
		SimpleDateFormat sdfView = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		mStartDate = sdfPost.format(timeNow);
		mTvTravelDate.setText(sdfView.format(timeNow));
	}

	/**
	 * Expects an eight-digit yyyyMMdd string. mStartDate is updated before parsing, so a string
	 * that fails to parse is still posted while the label keeps its previous text.
	 */
	private void setDate(String dateStr) {
		if (dateStr != null) {
			mStartDate = dateStr;
			SimpleDateFormat sdfPost = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
			SimpleDateFormat sdfView = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
			try {
				String dateFormattedStr = sdfView.format(sdfPost.parse(dateStr));
				mTvTravelDate.setText(dateFormattedStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_start_date_add_travel:
			showDatePickDialog((TextView) v);
			break;
		case R.id.iv_add_travel:
			addOneDayTravel();
			break;
		case R.id.btn_save_travel:
			postTravel();
			break;

		default:
			break;
		}

	}

	/**
	 * The dialog always opens on today rather than on the date already chosen.
	 */
	private void showDatePickDialog(final TextView tv) {
		Calendar now = Calendar.getInstance();
		DatePickerDialog dialog = new DatePickerDialog(tv.getContext(),DatePickerDialog.THEME_HOLO_LIGHT,
				new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
						// DatePicker months are zero-based, so 1 is added and both parts are
						// zero-padded: monthOfYear 2 and dayOfMonth 7 give "03" and "07", making
						// mStartDate end in "0307" and the label end in "-03-07".
						int trueMonth = monthOfYear + 1;
						String month = String.valueOf(trueMonth);
						if (trueMonth < 10) {
							month = "0" + trueMonth;
						}
						String day = String.valueOf(dayOfMonth);
						if (dayOfMonth < 10) {
							day = "0" + day;
						}

						mStartDate = "" + year + month + day;

						String date = "" + year + "-" + month + "-" + day;
						tv.setText(date);
					}
				}, now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	/**
	 * Appends a day with no cities at the end and scrolls down so the new row is in view.
	 */
	private void addOneDayTravel() {
		List<City> list = new ArrayList<City>();
		mTravelAdapter.addGroup(list);
		mTravelAdapter.notifyDataSetChanged();
		mScrollView.fullScroll(View.FOCUS_DOWN);
		
	}

	/**
	 * The clickable flag and background colour are changed together so the button's look matches
	 * whether it responds.
	 */
	private void enableSaveButton() {
		mBtnSaveTravel.setClickable(true);
		mBtnSaveTravel.setBackgroundResource(R.color.blue);
	}

	private void disableSaveButton() {
		mBtnSaveTravel.setClickable(false);
		mBtnSaveTravel.setBackgroundResource(R.color.gray);
	}

	/**
	 * Days are numbered by adapter position plus one, and each city becomes its own entry. For
	 * example, day 1 with two cities, day 2 empty and day 3 with one city give three objects with
	 * dayIndex 1, 1 and 3; an empty day adds nothing. An empty name only shows a toast and posts
	 * nothing.
	 */
	private void postTravel() {
		String travelName = mEtTravelName.getText().toString().trim();
		if (!TextUtils.isEmpty(travelName)) {
			int groupCount = mTravelAdapter.getGroupCount();
			JSONArray jsonArray = new JSONArray();
			for (int group = 0; group < groupCount; group++) {
				int childCount = mTravelAdapter.getChildrenCount(group);
				for (int child = 0; child < childCount; child++) {
					City item = (City) mTravelAdapter.getChild(group, child);
					int dayIndex = group + 1;
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("cityCode", item.getCityCode());
						jsonObject.put("dayIndex", dayIndex);
						jsonArray.put(jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			new AddTravelTask(jsonArray, travelName, mTravelId, mStartDate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			LibToast.show("行程名称不能为空呢~");
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// The day position was stored by the group row's add button before ChooseCityActivity
			// was launched; a cancelled result or one without data changes nothing.
			case REQUEST_CHOOSE_CITY: {
				if (resultCode == RESULT_OK && data != null) {
					City result = (City) data.getSerializableExtra("choose_city");
					int currentGroupPosition = mTravelAdapter.getmCurrentGroupPosition();
					mTravelAdapter.addChild(currentGroupPosition, result);
					// Expands the day so the city just added is visible, since header taps cannot
					// expand it.
					if (!mEListView.isGroupExpanded(currentGroupPosition)) {
						mEListView.expandGroup(currentGroupPosition);
					}
					mTravelAdapter.notifyDataSetChanged();
				}
			}
				break;
			default:
				break;
		}
	}

	/**
	 * Shows a ProcessDialog while LifeServiceCenter.addTravel runs off the UI thread with the
	 * current user's uuid from CacheCenter.
	 */
	class AddTravelTask extends AsyncTask<Void, Void, XTResult<Void>> {
		private String travelName;
		private String travelId;
		private String startDate;
		private JSONArray travelCities;
		private ProcessDialog dialog;

		public AddTravelTask(JSONArray travelCities, String travelName,
				String travelId, String startDate) {
			this.travelName = travelName;
			this.travelId = travelId;
			this.startDate = startDate;
			this.travelCities = travelCities;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProcessDialog(AddTravelActivity.this);
			dialog.show();
		}

		@Override
		protected XTResult<Void> doInBackground(Void... params) {
			return LifeServiceCenter.addTravel(CacheCenter.getCurrentUser().getUuid(), travelName, travelId, startDate, travelCities);
		}

		@Override
		protected void onPostExecute(XTResult<Void> result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// A null result gets the generic error from Utils.showError instead of a server
			// message.
			if (result != null) {
				LibToast.show(result.getMessage());
				// Only a saved plan closes the screen and reports RESULT_OK; on a failure the
				// server message is shown and the edits stay on the page.
				if (result.isResultOk()) {
					setResult(RESULT_OK, getIntent());
					AddTravelActivity.this.finish();
				}
			} else {
				Utils.showError();
			}
		}

	}

	/**
	 * Loads an existing plan for editing; the dialog is built in the constructor, which setupView
	 * calls on the UI thread.
	 */
	class GetTravelDetail extends AsyncTask<Void, Void, XTResult<TravelPlanDetail>> {
		private ProcessDialog dialog;
		private String travelId;

		public GetTravelDetail(String travelId) {
			this.travelId = travelId;
			dialog = new ProcessDialog(AddTravelActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.show();
		}

		@Override
		protected XTResult<TravelPlanDetail> doInBackground(Void... params) {
			return LifeServiceCenter.getTravelPlanDetail(CacheCenter.getCurrentUser().getUuid(), travelId);
		}

		@Override
		protected void onPostExecute(XTResult<TravelPlanDetail> result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (result != null) {
				if (result.isResultOk()) {
					TravelPlanDetail info = result.getInfo();
					if (info != null) {
						mEtTravelName.setText(info.getName());
						// The start time is passed to setDate, which expects yyyyMMdd form.
						setDate(info.getStartTime());
						List<List<City>> groupList = info.getTravelCity();
						if (groupList != null) {
							// addAllGroup appends, and in edit mode the adapter is still empty
							// here, so loaded day i lands at position i and is labelled day i+1.
							mTravelAdapter.addAllGroup(groupList);
							mTravelAdapter.notifyDataSetChanged();
							// Every loaded day is expanded so its cities show, since the header
							// cannot be tapped open.
							for (int i = 0; i < groupList.size(); i++)
								mEListView.expandGroup(i);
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
	 * Holds the days in display order. A day's position plus one is both its label and the
	 * dayIndex posted. mCurrentGroupPosition remembers which day asked for a city until the result
	 * comes back.
	 */
	private class TravelAdapter extends BaseExpandableListAdapter {
		private int mCurrentGroupPosition;

		List<List<City>> mGroupList = new ArrayList<List<City>>();

		public void addGroup(List<City> groupItem) {
			mGroupList.add(groupItem);
		}

		public void addAllGroup(List<List<City>> groupList) {
			mGroupList.addAll(groupList);
		}

		/**
		 * A position past the end is ignored rather than creating a day.
		 */
		public void addChild(int groupPosition, City child) {
			if (mGroupList.size() > groupPosition) {
				List<City> childList = mGroupList.get(groupPosition);
				if (childList == null) {
					childList = new ArrayList<City>();
				}
				childList.add(child);
			}

		}

		/**
		 * Removing a day shifts later days down one, so their labels and posted dayIndex drop by
		 * one on the next bind.
		 */
		public void removeGroup(int groupPosition) {
			if (mGroupList.size() > groupPosition) {
				mGroupList.remove(groupPosition);
			}
		}

		public void removeChild(int groupPosition, int childPosition) {
			if (mGroupList.size() > groupPosition) {
				List<City> childList = mGroupList.get(groupPosition);
				if (childList.size() > childPosition) {
					childList.remove(childPosition);
				}
			}
		}

		public int getmCurrentGroupPosition() {
			return mCurrentGroupPosition;
		}

		private void setmCurrentGroupPosition(int mCurrentGroupPosition) {
			this.mCurrentGroupPosition = mCurrentGroupPosition;
		}

		@Override
		public int getGroupCount() {
			return mGroupList == null ? 0 : mGroupList.size();
		}

		/**
		 * A null day list counts as zero cities.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			return mGroupList == null
					|| mGroupList.get(groupPosition) == null ? 0 : mGroupList
					.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mGroupList == null ? null : mGroupList.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mGroupList == null
					|| mGroupList.get(groupPosition) == null ? null
					: mGroupList.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids follow the day's own list, so a day keeps its id, and its expansion, when an
			// earlier day is removed.
			return System.identityHashCode(mGroupList.get(groupPosition));
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Listeners are rebound on every bind with that bind's groupPosition and isExpanded. Each
		 * change calls notifyDataSetChanged, so the captured values are refreshed before the next
		 * tap.
		 */
		@Override
		public View getGroupView(final int groupPosition,
				final boolean isExpanded, View convertView, ViewGroup parent) {
			GroupHolder gh;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_group_elv_travel, parent, false);
				gh = new GroupHolder();
				gh.tvDate = (TextView) convertView
						.findViewById(R.id.tv_date_group_elv_travel);
				gh.tvDelete = (TextView) convertView
						.findViewById(R.id.tv_delelte_group_elv_travel);
				gh.tvAdd = (TextView) convertView
						.findViewById(R.id.tv_add_group_elv_travel);
				gh.ivArrow = (ImageView) convertView
						.findViewById(R.id.iv_arrow_group_elv_travel);
				convertView.setTag(gh);
			} else {
				gh = (GroupHolder) convertView.getTag();
			}

			List<City> childList = (List<City>) getGroup(groupPosition);
			if (childList != null) {
				gh.tvDate.setText("第" + (groupPosition + 1) + "天");
				gh.tvDelete.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						removeGroup(groupPosition);
						notifyDataSetChanged();
					}
				});
				gh.tvAdd.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						setmCurrentGroupPosition(groupPosition);
						startActivityForResult(new Intent(
								AddTravelActivity.this,
								ChooseCityActivity.class), REQUEST_CHOOSE_CITY);
					}
				});
				// The arrow shows up while the day is open and down while it is closed; tapping it
				// does the opposite of the state captured at bind time.
				if (isExpanded) {
					gh.ivArrow
							.setBackgroundResource(R.drawable.ic_up);
				} else {
					gh.ivArrow
							.setBackgroundResource(R.drawable.ic_down);
				}
				gh.ivArrow.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isExpanded) {
							mEListView.collapseGroup(groupPosition);
						} else {
							mEListView.expandGroup(groupPosition);
						}

					}
				});

			}
			// The save button's state is recomputed on every header bind from the current number
			// of days.
			if (getGroupCount() == 0) {
				disableSaveButton();
			}else{
				enableSaveButton();
			}
			return convertView;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildHolder ch;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_child_elv_travel, parent, false);
				ch = new ChildHolder();
				ch.tvCity = (TextView) convertView
						.findViewById(R.id.tv_city_name_child_elv_travel);
				ch.tvDelete = (TextView) convertView
						.findViewById(R.id.tv_delelte_child_elv_travel);
				convertView.setTag(ch);
			} else {
				ch = (ChildHolder) convertView.getTag();
			}
			City item = (City) getChild(groupPosition, childPosition);
			if (item != null) {
				ch.tvCity.setText(item.getCityName());
				ch.tvDelete.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						removeChild(groupPosition, childPosition);
						notifyDataSetChanged();
					}
				});
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		class GroupHolder {
			TextView tvDate;
			TextView tvDelete;
			TextView tvAdd;
			ImageView ivArrow;
		}

		class ChildHolder {
			TextView tvCity;
			TextView tvDelete;
		}
	}

}
