/*
 * Shows the saved cities in a side-menu list, lets the user add a city or remove one, and tells
 * the home screen which city to switch to. The cities are held twice, in mCustomCityList (what is
 * saved) and in the adapter (what is shown). Each add or remove changes both and then saves the
 * whole list: to the server as a JSON array of city codes when a user is logged in, otherwise to
 * the offline cache. Login state is read when the fragment is created and again on each local
 * "on_user_change" broadcast, which also reloads the list from the server. Picking a city sends a
 * local "home_change_city" broadcast carrying that City and toggles the main menu.
 */
package com.mirito.xiangtian.ui.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.MyApplication;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.City;
import com.mirito.xiangtian.bean.User;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.UserServiceCenter;
import com.mirito.xiangtian.ui.MainActivity;
import com.mirito.xiangtian.ui.life.ChooseCityActivity;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.view.LibToast;
import com.mirito.xiangtian.view.ProcessDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义城市
 */
public class CustomCityFragment extends Fragment {
	// 是否已登录
	private boolean isUserLogin;
	// 存在的城市列表
	private List<City> mCustomCityList;
	// 已添加的城市ListView
	private SwipeMenuListView mLvStoredCity;
	// 已存储的城市adapter
	private StoredCityAdapter mStoredCityAdapter;
	// 存储的城市列表项点击事件
	private AdapterView.OnItemClickListener mOnStoredCityItemClick;
	// 编辑按钮
	private CheckBox mCbEditStoredCity;
	// SwipeMenu
	private SwipeMenuCreator mSwipeMenuCreator;
	// 定位城市
	private City mLocCity;
	// 添加城市请求码
	private static final int REQUEST_CHOOSE_CITY = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData has to run first, because onCreateView and initView read the isUserLogin and
		// mCustomCityList values it sets.
		initData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_custom_city, container, false);
		initView(view);
		// For a logged-in user initView leaves the adapter empty, and it is filled only when this
		// task finishes.
		if (isUserLogin) {
			// 请求在线数据
			new GetUserCityTask(CacheCenter.getCurrentUser().getUuid()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// 注册广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("on_user_change");
		// The receiver stays registered until onDestroy, where it is removed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mOnUserChangeReceiver, intentFilter);

		return view;
	}

	private void initData() {
		// Login state is read when the fragment is created and again on each login change broadcast.
		isUserLogin = (CacheCenter.getCurrentUser() != null);
		mCustomCityList = new ArrayList<City>();
		// A logged-in user starts with an empty list, and GetUserCityTask later replaces this
		// reference with the server's list.
		if (!isUserLogin) {
			// 未登录则获取离线缓存
			mCustomCityList = CacheCenter.getCustomCity();
			if (mCustomCityList == null) {
				mCustomCityList = new ArrayList<City>();
			}
		}

		// The add-location button checks mLocCity for null before using it, while the location row
		// broadcasts whatever value it holds.
		mLocCity = MyApplication.getInstance().getLocCity();
		if (mLocCity == null) {
			Logger.e("dev", "mLocCity is null!");
		}
	}

	private void initView(View view) {
		// 添加城市
		LinearLayout llAddCity = (LinearLayout) view.findViewById(R.id.ll_add_city);
		llAddCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen city comes back through onActivityResult under REQUEST_CHOOSE_CITY.
				startActivityForResult(new Intent(v.getContext(), ChooseCityActivity.class), REQUEST_CHOOSE_CITY);
			}
		});

		// 添加定位城市
		LinearLayout llLocCity = (LinearLayout) view.findViewById(R.id.ll_add_loc_city);
		llLocCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host activity's own Intent carries the broadcast, with its action and
				// "change_city" extra overwritten; the item click and onActivityResult do the
				// same.
				Intent intent = getActivity().getIntent();
				intent.setAction("home_change_city");
				intent.putExtra("change_city", mLocCity);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

				MainActivity.getInstance().toggleMenu();
			}
		});
		TextView tvAddLocCity = (TextView) view.findViewById(R.id.tv_add_loc_city);
		tvAddLocCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLocCity != null) {
					// 判断是否已有该项
					if (hasSameCity(mLocCity)) {
						LibToast.show("位置已存在,无法重复添加");
					} else {
						try {
							// A clone is saved with its location flag cleared, so the saved entry
							// counts as an ordinary city, and getItemViewType gives it type 1.
							City city = (City) mLocCity.clone();
							city.setLocCity(false);
							// The adapter and mCustomCityList both gain the city at the end, which
							// keeps their positions aligned for the swipe delete.
							mStoredCityAdapter.add(city);
							mStoredCityAdapter.notifyDataSetChanged();
							mCustomCityList.add(city);
							// Like picked cities, the location city goes to the server when the user
							// is logged in, else to the offline cache.
							if (isUserLogin) {
								new UpdateMyCustomCityTask(CacheCenter.getCurrentUser().getUuid(),
										getCityCodeList(mCustomCityList)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								CacheCenter.cacheCustomCity(mCustomCityList);
							}
						} catch (CloneNotSupportedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});


		// 存储的城市
		mCbEditStoredCity = (CheckBox) view.findViewById(R.id.cb_edit_stored_city);
		// In edit mode the adapter's getView shows a delete icon on each row and clears the list's
		// item click listener.
		mCbEditStoredCity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					buttonView.setText("完成");
					mStoredCityAdapter.setEditing(true);
				} else {
					buttonView.setText("编辑");
					mStoredCityAdapter.setEditing(false);
				}
				mStoredCityAdapter.notifyDataSetChanged();
			}
		});

		mLvStoredCity = (SwipeMenuListView) view.findViewById(R.id.lv_stored_city);
		mOnStoredCityItemClick = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				City city = (City) parent.getItemAtPosition(position);
				Intent intent = getActivity().getIntent();
				intent.setAction("home_change_city");
				intent.putExtra("change_city", city);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

				MainActivity.getInstance().toggleMenu();
			}
		};
		mLvStoredCity.setOnItemClickListener(mOnStoredCityItemClick);
		// 侧滑删除事件
		mSwipeMenuCreator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// create "open" item
				SwipeMenuItem openItem = new SwipeMenuItem(menu.getContext());
				// set item background
				openItem.setBackground(new ColorDrawable(Color.RED));
				// set item width
				openItem.setWidth(Utils.dip2px(menu.getContext(), 90));
				// set item title
				openItem.setTitle("删除");
				// set item title fontsize
				openItem.setTitleSize(18);
				// set item title font color
				openItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(openItem);
			}
		};
		// set creator
		mLvStoredCity.setMenuCreator(mSwipeMenuCreator);
		mLvStoredCity.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				Intent intent = getActivity().getIntent();
				intent.putExtra("change_city", mLocCity);
				// The adapter entry is removed by object and the saved entry by index, which is
				// right only while both lists hold the same cities in the same order; for example,
				// with [A, B, C], swiping position 1 removes B from both.
				mStoredCityAdapter.remove(mStoredCityAdapter.getItem(position));
				mStoredCityAdapter.notifyDataSetChanged();
				mCustomCityList.remove(position);
				// The whole remaining list is sent or cached, not just the removed city.
				if (isUserLogin) {
					// 提交在线数据
					new UpdateMyCustomCityTask(CacheCenter.getCurrentUser().getUuid(), getCityCodeList(mCustomCityList))
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					// 缓存数据
					CacheCenter.cacheCustomCity(mCustomCityList);
				}
			}
		});

		// 初始化Adapter
		mStoredCityAdapter = new StoredCityAdapter(getActivity());
		mLvStoredCity.setAdapter(mStoredCityAdapter);


		// 显示存储的城市列表
		List<City> toShowList = new ArrayList<City>();
		// The adapter reads the cache separately from initData, so for a user who is not logged in
		// the shown list and mCustomCityList are two lists with the same content.
		if (!isUserLogin) {
			toShowList = CacheCenter.getCustomCity();
			if (toShowList == null) {
				toShowList = new ArrayList<City>();
			}
		}
		mStoredCityAdapter.addAll(toShowList);
		mStoredCityAdapter.notifyDataSetChanged();
	}

	/**
	 * 判断是否含有相同
	 */
	private boolean hasSameCity(City city) {
		// The first city with an equal name returns true, and an empty list gives false; each
		// saved city's name must be non-null, or equals throws.
		boolean hasSame = false;
		for (City savedCity : mCustomCityList) {
			if (savedCity.getCityName().equals(city.getCityName())) {
				hasSame = true;
				break;
			}
		}
		return hasSame;
	}

	/**
	 * 获取城市编码列表
	 */
	private JSONArray getCityCodeList(List<City> cityList) {
		// The result is built as [{"cityCode": ...}, ...] in list order; a city whose put fails is
		// skipped, so the array can be shorter than the list.
		JSONArray array = new JSONArray();
		for (City city : cityList) {
			JSONObject object = new JSONObject();
			try {
				object.put("cityCode", city.getCityCode());
				array.put(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return array;
	}

	/**
	 * The resource id is 0 because getView inflates item_lv_stored_city itself, and isEditing is
	 * set from the edit checkbox.
	 */
	private class StoredCityAdapter extends ArrayAdapter<City> {
		private boolean isEditing;

		public void setEditing(boolean isEditing) {
			this.isEditing = isEditing;
		}

		public StoredCityAdapter(Context context) {
			super(context, 0);
		}

		/**
		 * Location cities get type 0, and every other item, null included, gets type 1.
		 */
		@Override
		public int getItemViewType(int position) {
			City city = getItem(position);
			if (city != null && city.isLocCity()) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			// A recycled row reuses the ViewHolder stored in its tag, so the lookups happen only
			// when a row is first inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_lv_stored_city, parent, false);
				vh = new ViewHolder();
				vh.ivLeft = (ImageView) convertView.findViewById(R.id.iv_item_lv_stored_city);
				vh.tvCity = (TextView) convertView.findViewById(R.id.tv_item_lv_stored_city);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			City city = getItem(position);
			if (city != null) {
				vh.tvCity.setText(city.getCityFullName());
				Logger.d("dev", "getCityFullName:" + city.getCityFullName());
				// The list's item click listener is switched here, per row, on each refresh:
				// editing clears it so a tap does not switch city, and leaving edit mode restores
				// it if it is missing.
				if (!isEditing) {
					vh.ivLeft.setVisibility(View.GONE);
					if (mLvStoredCity.getOnItemClickListener() == null) {
						mLvStoredCity.setOnItemClickListener(mOnStoredCityItemClick);
					}
				} else {
					mLvStoredCity.setOnItemClickListener(null);
					vh.ivLeft.setVisibility(View.VISIBLE);
					vh.ivLeft.setImageResource(R.drawable.ic_delete_city);
					// The delete icon only opens the row's swipe menu, and the removal itself
					// happens in onMenuItemClick; the final position makes the listener capture
					// this row.
					vh.ivLeft.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 侧滑
							mLvStoredCity.smoothOpenMenu(position);
						}
					});
				}
			}
			return convertView;
		}

		private class ViewHolder {
			ImageView ivLeft;
			TextView tvCity;
		}
	}

	/**
	 * 刷新用户订阅城市列表的AsyncTask
	 */
	private class GetUserCityTask extends AsyncTask<Void, Void, XTResult<List<City>>> {
		ProcessDialog dialog;
		String uuid;

		public GetUserCityTask(String uuid) {
			super();
			this.uuid = uuid;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is tied to the activity that exists when the task starts. onPostExecute
			// leaves it alone once the fragment is no longer attached to that activity.
			dialog = new ProcessDialog(getActivity());
			dialog.show();
		}

		@Override
		protected XTResult<List<City>> doInBackground(Void... params) {
			return UserServiceCenter.getUserCities(uuid);
		}

		@Override
		protected void onPostExecute(XTResult<List<City>> result) {
			super.onPostExecute(result);
			// If the fragment is detached when the result arrives, nothing is updated and the
			// dialog is not dismissed.
			if (!isAdded()) {
				return;
			}
			dialog.dismiss();
			// A null result shows the generic error, while a result with null info leaves the
			// current list as it is.
			if (result != null) {
				List<City> cityList = result.getInfo();
				if (cityList != null) {
					// 刷新Adapter
					mStoredCityAdapter.clear();
					// The server's list becomes mCustomCityList itself, so later adds and removes
					// change that list.
					mCustomCityList = cityList;
					mStoredCityAdapter.addAll(cityList);
					mStoredCityAdapter.notifyDataSetChanged();
				}
			} else {
				Utils.showError();
			}
		}
	}

	/**
	 * 更新用户定制城市的AsyncTask
	 */
	private class UpdateMyCustomCityTask extends AsyncTask<Void, Void, XTResult<Void>> {
		ProcessDialog dialog;
		JSONArray cityCodeList;
		String uuid;

		public UpdateMyCustomCityTask(String uuid, JSONArray cityCodeList) {
			super();
			this.uuid = uuid;
			this.cityCodeList = cityCodeList;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProcessDialog(getActivity());
			dialog.show();
		}

		@Override
		protected XTResult<Void> doInBackground(Void... params) {
			return UserServiceCenter.updateCustomCity(uuid, cityCodeList);
		}

		@Override
		protected void onPostExecute(XTResult<Void> result) {
			super.onPostExecute(result);
			// Like GetUserCityTask, it skips the dialog and the toast once the fragment is
			// detached.
			if (!isAdded()) {
				return;
			}
			dialog.dismiss();
			if (result != null) {
				LibToast.show(result.getMessage());
			} else {
				Utils.showError();
			}
		}
	}

	/**
	 * 用户登录变更的广播
	 */
	private BroadcastReceiver mOnUserChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A logout, where the current user is null, leaves the shown list unchanged; later
			// edits then go to the offline cache.
			if ("on_user_change".equals(intent.getAction())) {
				User user = CacheCenter.getCurrentUser();
				isUserLogin = (user != null);
				if (user != null) {
					// 获取用户已添加城市列表
					new GetUserCityTask(CacheCenter.getCurrentUser().getUuid())
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This removes the receiver registered in onCreateView.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mOnUserChangeReceiver);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CHOOSE_CITY:
			// A cancelled pick, or one with no data, changes nothing.
			if (resultCode == Activity.RESULT_OK && data != null) {
				City city = (City) data.getSerializableExtra("choose_city");
				if (city != null) {
					// 由于城市名称相同时视为同一城市，故添加时进行查重
					if (hasSameCity(city)) {
						LibToast.show("位置已存在,无法重复添加");
					} else {
						// 切换菜单
						MainActivity.getInstance().toggleMenu();
						// 显示城市
						mStoredCityAdapter.add(city);
						mStoredCityAdapter.notifyDataSetChanged();
						mCustomCityList.add(city);
						if (isUserLogin) {
							// 提交在线数据
							new UpdateMyCustomCityTask(CacheCenter.getCurrentUser().getUuid(),
									getCityCodeList(mCustomCityList)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							// 缓存数据
							CacheCenter.cacheCustomCity(mCustomCityList);
						}

						// 通知首页切换到新添加的城市
						Intent intent = getActivity().getIntent();
						// This broadcast tells the home screen to switch to the city that was just
						// added.
						intent.setAction("home_change_city");
						intent.putExtra("change_city", city);
						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
					}
				}
			}
			break;

		default:
			break;
		}
	}
}
