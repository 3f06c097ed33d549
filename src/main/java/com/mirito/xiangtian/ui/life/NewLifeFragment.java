/*
 * Shows the life screen for the logged-in user, where a checkbox switches between a
 * pull-to-refresh timeline of the user's own entries and a fixed list of four entry types that can
 * be added. GetCustomLifeModuleTask is the one task that fills the timeline. It is started when
 * the view is created, on a pull, on the "on_user_change" local broadcast, on an OK result from
 * any screen opened here, and after each successful delete. Its result fills mAdapter, checks the
 * checkbox when entries exist, scrolls to the first entry dated today or later, and starts one
 * follow-up task per entry of type 1, 3 or 4. Those follow-up tasks write a short weather or
 * interest text into the entry object the adapter holds and then redraw the list. Every task runs
 * on AsyncTask.THREAD_POOL_EXECUTOR, so tasks can overlap and finish in any order, and each
 * successful non-empty load replaces all rows.
 */
package com.mirito.xiangtian.ui.life;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.CustomLifeModule;
import com.mirito.xiangtian.bean.Forecast;
import com.mirito.xiangtian.bean.HotWeather;
import com.mirito.xiangtian.bean.InterestDetail;
import com.mirito.xiangtian.bean.User;
import com.mirito.xiangtian.bean.WeatherInfo;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.LifeServiceCenter;
import com.mirito.xiangtian.service.ServiceCenter;
import com.mirito.xiangtian.service.WeatherServiceCenter;
import com.mirito.xiangtian.util.TimeUtils;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.util.WeatherUtils;
import com.mirito.xiangtian.view.LibToast;
import com.mirito.xiangtian.view.ProcessDialog;
import com.mirito.xiangtian.view.PullToRefreshSwipeMenuListView;

import java.util.Arrays;
import java.util.List;

/**
 * 生活模块界面。
 */
public class NewLifeFragment extends Fragment {

    /**
     * Timeline of the user's entries, visible while mCheckBox is checked; its refreshable view is
     * a SwipeMenuListView, which carries the delete menu.
     */
    private PullToRefreshSwipeMenuListView mTimeLineRefreshView;
    /**
     * Fixed list of the four addable entry types, visible while mCheckBox is unchecked.
     */
    private ListView mModuleListView;
    /**
     * Switches which of the two lists is visible; the loader checks it when entries arrive and
     * unchecks it when the list comes back empty.
     */
    private CheckBox mCheckBox;
    /**
     * Backs the timeline and holds the same CustomLifeModule objects that the follow-up weather
     * and interest tasks later modify, so their notifyDataSetChanged calls show the new text.
     */
    private CustomLifeModuleAdapter mAdapter;

    /**
     * Request code for every screen opened from either list; an OK result carrying it makes
     * onActivityResult reload the timeline.
     */
    private static final int REQUEST_REFRESH_CUSTOM_MODULE = 1000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_new_life,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView(view);
        // Unchecked means the module list; only a load that returns entries switches to the
        // timeline.
        mCheckBox.setChecked(false);

        // The first load starts as soon as the view exists, for the current user. With none (the
        // view restored after a logout) the module list stays until the login broadcast loads.
        if (CacheCenter.getCurrentUser() != null) {
            new GetCustomLifeModuleTask(CacheCenter.getCurrentUser().getUuid())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // 监听用户登录或退出事件
        IntentFilter intentFilter = new IntentFilter();
        // A local broadcast reaches only senders inside this app's process; the receiver is
        // unregistered again in onDestroy.
        intentFilter.addAction("on_user_change");
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(
                mOnUserChangeReceiver, intentFilter);
    }

    @SuppressWarnings("deprecation")
    private void initView(View view) {
        // The listener below uses mTimeLineRefreshView and mModuleListView, which are assigned
        // later in this method; that is fine because it only fires on a state change, and nothing
        // changes the checkbox before initView returns.
        mCheckBox = (CheckBox) view.findViewById(R.id.life_header_cb);
        mCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        // GONE rather than INVISIBLE, so the hidden list takes no space in the
                        // layout.
                        if (isChecked) {
                            mTimeLineRefreshView.setVisibility(View.VISIBLE);
                            mModuleListView.setVisibility(View.GONE);
                        } else {
                            mModuleListView.setVisibility(View.VISIBLE);
                            mTimeLineRefreshView.setVisibility(View.GONE);
                        }
                    }
                });
        mTimeLineRefreshView = (PullToRefreshSwipeMenuListView) view
                .findViewById(R.id.custom_life_module_list_view);
        mTimeLineRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            // Each pull starts a fresh load for the current user; the loader calls
            // onRefreshComplete when it finishes, whatever the result, which ends the pull
            // indicator.
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // After a logout there is no one to load for.
                if (CacheCenter.getCurrentUser() == null) {
                    mTimeLineRefreshView.onRefreshComplete();
                    return;
                }
                new GetCustomLifeModuleTask(CacheCenter.getCurrentUser().getUuid())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        mTimeLineRefreshView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

                        CustomLifeModule item = (CustomLifeModule) parent
                                .getItemAtPosition(position);
                        // A null item at the tapped position does nothing.
                        if (item != null) {
                            Intent intent = null;
                            // The life type chooses the detail screen and its extras: type 1 gets
                            // the whole entry, type 2 a server URI plus the order id as text under
                            // "travel_id", type 3 a server URI plus the entry, type 4 only the
                            // server URI; any other type opens nothing.
                            switch (item.getLife_type()) {
                            case 1:
                                // 天气日历提醒
                                intent = new Intent(parent.getContext(),
                                        CalendarActivity.class);
                                intent.putExtra("custom_life_module", item);
                                break;
                            case 2:
                                // 旅游行程
                                intent = new Intent(parent.getContext(),
                                        TravelDetailActivity.class);
                                // The detail URL is passed through ServiceCenter.getServerResource
                                // before parsing, so the screen receives whatever that method
                                // returns for the entry's detail URL.
                                intent.setData(Uri.parse(ServiceCenter
                                        .getServerResource(item
                                                .getDetail_url())));
                                intent.putExtra("travel_id",
                                        String.valueOf(item.getOrder_id()));
                                break;
                            case 3:
                                // 亲情小秘书
                                intent = new Intent(parent.getContext(),
                                        FamilyDetailActivity.class);
                                intent.setData(Uri.parse(ServiceCenter
                                        .getServerResource(item
                                                .getDetail_url())));
                                intent.putExtra("custom_life_module", item);
                                break;
                            case 4:
                                // 我的兴趣
                                intent = new Intent(parent.getContext(),
                                        InterestDetailActivity.class);
                                intent.setData(Uri.parse(ServiceCenter
                                        .getServerResource(item
                                                .getDetail_url())));
                                break;
                            default:
                                break;
                            }
                            if (intent != null) {
                                // Started from the fragment rather than its activity, so the
                                // result is delivered to this fragment's onActivityResult.
                                NewLifeFragment.this.startActivityForResult(
                                         intent, REQUEST_REFRESH_CUSTOM_MODULE);
                            }
                        }
                    }
                });
        // Every timeline row gets the same single swipe item: red background, 90 dp wide
        // (converted to pixels by Utils.dip2px), white title of size 18.
        SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {

                SwipeMenuItem openItem = new SwipeMenuItem(menu.getContext());
                openItem.setBackground(new ColorDrawable(Color.RED));
                openItem.setWidth(Utils.dip2px(menu.getContext(), 90));
                openItem.setTitle("删除");
                openItem.setTitleSize(18);
                openItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(openItem);
            }
        };

        final SwipeMenuListView menuListView = (SwipeMenuListView) mTimeLineRefreshView
                .getRefreshableView();
        menuListView.setMenuCreator(swipeMenuCreator);
        // index is not read because the creator adds exactly one item, so any menu click means
        // delete; the life type picks which server delete runs, and other types do nothing.
        menuListView
                .setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

                    @Override
                    public void onMenuItemClick(int position, SwipeMenu menu,
                            int index) {
                        CustomLifeModule item = mAdapter.getItem(position);
                        if (item != null) {
                            switch (item.getLife_type()) {
                            case 1:
                                // 天气日历提醒
                                new DeleteWeatherCalendarTask(item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                break;
                            case 2:
                                // 旅游行程
                                new DeleteTravelTask(item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                break;
                            case 3:
                                // 亲情小秘书
                                new DeleteFamilyNoticeTask(item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                break;
                            case 4:
                                // 我的兴趣
                                new DeleteMyInterestTask(item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                break;
                            default:
                                break;
                            }
                        }
                    }
                });
        // The adapter starts empty; rows are added only by GetCustomLifeModuleTask.
        mAdapter = new CustomLifeModuleAdapter(view.getContext());
        mTimeLineRefreshView.setAdapter(mAdapter);
        
        mModuleListView = (ListView) view.findViewById(R.id.life_module_list_view);
        mModuleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row of this list is one of the Integer codes 1 to 4 added below, the same
                // codes the timeline uses as life types.
                int item = (Integer) parent.getItemAtPosition(position);
                Intent intent = null;
                // Each code opens the screen for creating that kind of entry; a screen that
                // returns RESULT_OK makes the timeline reload.
                switch (item) {
                case 1:
                    // 天气日历提醒
                    intent = new Intent(parent.getContext(),
                            CalendarActivity.class);
                    break;
                case 2:
                    // 旅游行程
                    intent = new Intent(parent.getContext(),
                            AddTravelActivity.class);
                    break;
                case 3:
                    // 亲情小秘书
                    intent = new Intent(parent.getContext(),
                            FamilyActivity.class);
                    break;
                case 4:
                    //我的兴趣
                    intent = new Intent(parent.getContext(),
                            MyInterestActivity.class);
                    break;
                default:
                    break;
                }
                
                if(intent != null) {
                    NewLifeFragment.this.startActivityForResult(
                            intent, REQUEST_REFRESH_CUSTOM_MODULE);
                }
            }
            
        });
        ModuleAdapter moduleAdapter = new ModuleAdapter(view.getContext());
        // The order of these four numbers sets the order of the rows, and it must match the cases
        // in ModuleAdapter.getView.
        moduleAdapter.addAll(Arrays.asList(1, 2, 3, 4));
        mModuleListView.setAdapter(moduleAdapter);
        moduleAdapter.notifyDataSetChanged();
        
    }
    
    /**
     * Adapter for the fixed module list; each Integer item is a life type code that selects the
     * row's icon and label.
     */
    private class ModuleAdapter extends ArrayAdapter<Integer>{
        public ModuleAdapter(Context context) {
            // Resource 0 is accepted because getView is overridden and never falls back to
            // ArrayAdapter's own row layout.
            super(context, 0);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, so convertView is not reused here.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_lv_add_life_module, null);
            ImageView ivModule = (ImageView) view.findViewById(R.id.iv_life_module);
            TextView tvModule = (TextView) view.findViewById(R.id.tv_life_module);
            
            int item = getItem(position);
            // Codes outside 1 to 4 leave the row with the layout's default image and text.
            switch (item) {
            case 1:
                ivModule.setImageResource(R.drawable.icon_add_assistant);
                Utils.setTextView(tvModule, "天气小秘书");
                break;
            case 2:
                ivModule.setImageResource(R.drawable.icon_add_travel);
                Utils.setTextView(tvModule, "旅行行程");
                break;
            case 3:
                ivModule.setImageResource(R.drawable.icon_add_family);
                Utils.setTextView(tvModule, "亲情小秘书");
                break;
            case 4:
                ivModule.setImageResource(R.drawable.icon_add_interest);
                Utils.setTextView(tvModule, "兴趣爱好");
                break;
            default:
                break;
            }
            
            return view;
        }
    }

    /**
     * Reacts to login and logout: with no current user the timeline rows are removed; with one, a
     * fresh load runs for that user.
     */
    private BroadcastReceiver mOnUserChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("on_user_change".equals(intent.getAction())) {
                User user = CacheCenter.getCurrentUser();
                if (user == null) {
                    mAdapter.clear();
                    mAdapter.notifyDataSetChanged();
                } else {
                    new GetCustomLifeModuleTask(CacheCenter.getCurrentUser().getUuid())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 解除广播接收器的注册
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(
                mOnUserChangeReceiver);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_REFRESH_CUSTOM_MODULE is handled; any result code other than RESULT_OK,
        // such as a cancelled screen, leaves the timeline as it is.
        switch (requestCode) {
        case REQUEST_REFRESH_CUSTOM_MODULE:
            if(Activity.RESULT_OK == resultCode) {
                // Precondition: a user is logged in when the opened screen returns, because
                // getCurrentUser() is dereferenced directly here.
                new GetCustomLifeModuleTask(CacheCenter.getCurrentUser().getUuid())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            break;
        }
    }

    /**
     * Timeline adapter; rows use the view-holder pattern so recycled rows skip the findViewById
     * lookups.
     */
    private class CustomLifeModuleAdapter extends ArrayAdapter<CustomLifeModule> {

        public CustomLifeModuleAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            // A row is inflated only when there is nothing to recycle, and its ViewHolder is
            // stored as the tag so later reuse finds the same child views.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_lv_custom_life_module,
                                 null, false);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            CustomLifeModule dataItem = getItem(position);
            if (dataItem != null) {
                Utils.setTextView(vh.tvDate, dataItem.getDate());
                Utils.setTextView(vh.tvWeek, dataItem.getWeekday());
                Utils.setTextView(vh.tvModuleType, CustomLifeModule.getModuleType(dataItem.getLife_type()));
                Utils.setTextView(vh.tvOrderDesc, dataItem.getOrder_desc());
                Utils.setTextView(vh.tvDayDistance, dataItem.getTime_distance());
                // City and weather are joined with one space placed before the weather, so city
                // "Beijing" with weather "Sunny" gives "Beijing Sunny", no city with weather
                // "Sunny" gives " Sunny", and both empty give an empty string.
                String cityWeather = "";
                String city = dataItem.getOrder_city();
                String weather = dataItem.getWeather();
                
                if(!TextUtils.isEmpty(city)) {
                    cityWeather += city;
                }
                if(!TextUtils.isEmpty(weather)) {
                    cityWeather += " " + weather;
                }
                Utils.setTextView(vh.tvCityWeather, cityWeather);
                // The type sets the place icon and the background of the type label; types outside
                // 1 to 4 set neither.
                switch (dataItem.getLife_type()) {
                case 1:
                    vh.ivOrderType.setImageResource(R.drawable.icon_place_blue);
                    vh.tvModuleType.setBackgroundResource(R.drawable.bg_mark_tianqi);
                    break;
                case 2:
                    vh.ivOrderType.setImageResource(R.drawable.icon_place_travel);
                    vh.tvModuleType.setBackgroundResource(R.drawable.bg_mark_travel);
                    break;
                case 3:
                    vh.ivOrderType.setImageResource(R.drawable.icon_place_pink);
                    vh.tvModuleType.setBackgroundResource(R.drawable.bg_mark_family);
                    break;
                case 4:
                    vh.ivOrderType.setImageResource(R.drawable.icon_place_orange);
                    vh.tvModuleType.setBackgroundResource(R.drawable.bg_mark_interest);
                    break;
                default:
                    break;
                }
            }
            return convertView;
        }

        /**
         * Holds the seven child views of one timeline row, looked up once when the row is
         * inflated.
         */
        class ViewHolder {

            public TextView tvDate;
            public TextView tvWeek;
            public TextView tvModuleType;
            public ImageView ivOrderType;
            public TextView tvCityWeather;
            public TextView tvDayDistance;
            public TextView tvOrderDesc;
            public ViewHolder(View view) {
                tvDate = (TextView) view.findViewById(R.id.tv_date);
                tvWeek = (TextView) view.findViewById(R.id.tv_week);
                tvModuleType = (TextView) view
                        .findViewById(R.id.tv_module_type);
                tvCityWeather = (TextView) view
                        .findViewById(R.id.tv_city_weather);
                tvDayDistance = (TextView) view
                        .findViewById(R.id.tv_day_distance);
                tvOrderDesc = (TextView) view
                        .findViewById(R.id.tv_order_desc);
                ivOrderType = (ImageView) view
                        .findViewById(R.id.iv_order_type);
            }
        }
    }

    /**
     * Loads the user's timeline entries from LifeServiceCenter on a worker thread and applies them
     * on the UI thread.
     */
    private class GetCustomLifeModuleTask extends
            AsyncTask<Void, Void, XTResult<List<CustomLifeModule>>> {

        /**
         * Fixed at construction, so a load started before a user change still fetches the earlier
         * user's entries.
         */
        private String uuid;

        public GetCustomLifeModuleTask(String uuid) {
            this.uuid = uuid;
        }

        @Override
        protected XTResult<List<CustomLifeModule>> doInBackground(
                Void... params) {
            return LifeServiceCenter.getCustomLifeModule(uuid);
        }

        @Override
        protected void onPostExecute(XTResult<List<CustomLifeModule>> result) {
            super.onPostExecute(result);
            // Stopping the pull indicator first makes it stop on every outcome, errors included.
            mTimeLineRefreshView.onRefreshComplete();
            if (result == null) {
                // A null result shows the shared error message, and the rows stay as they were.
                Utils.showError();
            } else {
                if (result.isResultOk()) {
                    List<CustomLifeModule> info = result.getInfo();
                    // A non-empty list replaces all rows (clear, then addAll) and switches to the
                    // timeline; an empty or null list switches to the module list but leaves
                    // mAdapter's rows in place.
                    if (info != null && !info.isEmpty()) {
                        mCheckBox.setChecked(true);
                        mAdapter.clear();
                        mAdapter.addAll(info);
                        mAdapter.notifyDataSetChanged();

                        // Selects the first entry whose order date
                        // TimeUtils.orderDateTodayOrFuture accepts, then stops: if it rejects
                        // index 0 and accepts index 1, index 1 is selected. If no entry qualifies,
                        // the scroll position is not changed.
                        for (int i = 0; i < info.size(); i++) {
                            CustomLifeModule item = info.get(i);
                            if(item != null) {
                                String orderDate = item.getOrderdate();
                                if(TimeUtils.orderDateTodayOrFuture(orderDate)) {
                                    mTimeLineRefreshView.getRefreshableView().setSelection(i);
                                    break;
                                }
                            }
                        }
                        
                        //异步拉取天气数据
                        for(CustomLifeModule mdl : info) {
                            // Types 1, 3 and 4 each get one follow-up task, and these run in
                            // parallel; type 2 entries get none and keep whatever weather value
                            // they arrived with. A task that finishes after a later reload writes
                            // to an object no longer in mAdapter and only causes a redraw.
                            switch (mdl.getLife_type()) {
                            case 1:
                                new GetForecastTask(mdl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                break;
                            case 3:
                                new GetHotWeatherTask(mdl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                break;
                            case 4:
                                new GetInterestTask(mdl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                break;
                            default:
                                break;
                            }
                        }
                    } else {
                        mCheckBox.setChecked(false);
                    }
                } else {
                    // A failed result is shown only when it carries a message; the rows and the
                    // checkbox stay as they were.
                    if (!TextUtils.isEmpty(result.getMessage())) {
                        LibToast.show(result.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Fetches the interest detail for one type-4 entry and puts its description into the entry's
     * weather field, which is the text shown in the city/weather column.
     */
    private class GetInterestTask extends
        AsyncTask<Void, Void, XTResult<InterestDetail>> {

    	private CustomLifeModule mModule;

    	public GetInterestTask(CustomLifeModule module) {
    		this.mModule = module;
    	}

    	@Override
    	protected XTResult<InterestDetail> doInBackground(Void... params) {
    		// The request uses the entry's model id and city code together with the cached access
    		// token.
    		return LifeServiceCenter.getInterestDetail(mModule.getModel_id(),
    				CacheCenter.getAccessToken(),
    				mModule.getCityCode());
    	}

    	@Override
    	protected void onPostExecute(XTResult<InterestDetail> result) {
    		super.onPostExecute(result);

    		// The entry changes only when isResultMsgEmpty() holds and the info is non-null; in
    		// every other case the row keeps its text and no redraw happens.
    		if (result != null && result.isResultMsgEmpty()) {
    			InterestDetail info = result.getInfo();
    			if (info != null) {
    			    String interestDesc = info.getDescription();
    			    mModule.setWeather(interestDesc);
    			    mAdapter.notifyDataSetChanged();
    			}
    		}
    	}
    }

    /**
     * 亲情小秘书热点天气
     */
    private class GetHotWeatherTask extends
            AsyncTask<Void, Void, XTResult<HotWeather>> {

        /**
         * Fallback text written when no hot-weather item applies.
         */
        private String STR_NO_DATA = "天气平稳，无剧烈变化";
        private CustomLifeModule mModule;

        public GetHotWeatherTask(CustomLifeModule module) {
            this.mModule = module;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected XTResult<HotWeather> doInBackground(Void... params) {
            // Asks for hot weather for the entry's city code, passing the three trailing arguments
            // as empty strings.
            return WeatherServiceCenter.getHotWeather(
                    CacheCenter.getAccessToken(),
                    mModule.getCityCode(),
                    "", "", "");
        }

        @Override
        protected void onPostExecute(XTResult<HotWeather> result) {
            super.onPostExecute(result);
            // A null result writes the fallback. A result for which isResultMsgEmpty() is false
            // leaves the entry unchanged, but the list is still redrawn at the end in every case.
            if (result == null) {
                mModule.setWeather(STR_NO_DATA);
            } else {
                if (result.isResultMsgEmpty()) {
                    HotWeather hotWeather = result.getInfo();
                    if (hotWeather == null) {
                        mModule.setWeather(STR_NO_DATA);
                    } else {
                        List<HotWeather.HotInfo> hotInfos = hotWeather.getHotInfo();
                        if (hotInfos != null) {
                            // The first item whose type contains "20000" supplies the title and
                            // ends the loop, and each earlier non-matching item writes the
                            // fallback. With types "10000" then "20000" the entry gets the second
                            // item's title; with no match it ends with the fallback; an empty list
                            // leaves the weather field unchanged.
                            for (HotWeather.HotInfo hotInfo : hotInfos) {
                                if (hotInfo.getType().contains("20000")) {
                                    mModule.setWeather(hotInfo.getTitle());
                                    break;
                                } else {
                                    mModule.setWeather(STR_NO_DATA);
                                }
                            }
                        } else {
                            mModule.setWeather(STR_NO_DATA);
                        }
                    }
                }
            }
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Fetches a forecast for a type-1 entry's city and turns it into either a rain/snow note or a
     * description with a temperature range, depending on isRain().
     */
    private class GetForecastTask extends
            AsyncTask<Void, Void, XTResult<Forecast>> {

        private static final String NO_TEMPERATURE = "";
        private CustomLifeModule module;

        public GetForecastTask(CustomLifeModule module) {
            this.module = module;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected XTResult<Forecast> doInBackground(Void... params) {
            return WeatherServiceCenter.getForecast(module.getCityCode(),
                    "", "", "", 
                    CacheCenter.getAccessToken(), 
                    "7");
        }

        @Override
        protected void onPostExecute(XTResult<Forecast> result) {
            super.onPostExecute(result);
            // Nothing is written when the result is null or the forecast has no weather entries,
            // and in those cases no redraw happens either.
            if (result != null) {
                Forecast forecast = result.getInfo();
                List<WeatherInfo> weatherList = forecast.getWeatherInfo();
                if (weatherList != null && weatherList.size() > 0) {
                    // The order date is normalised with TimeUtils.getYMDTime so it can be compared
                    // with each forecast day's date.
                    String orderDate = TimeUtils.getYMDTime(module.getOrderdate());
                    // When isRain() is 1, the loop takes forecast days in list order, keeps those
                    // that TimeUtils.todayOrFuture accepts against the order date, and looks for a
                    // description containing 雨 (rain) or 雪 (snow). Codes that are empty or the
                    // literal text "null" are skipped.
                    if(module.isRain() == 1) {
                        String rainStr = "";
                        for(WeatherInfo info : weatherList) {
                            // The day code is checked first. A match gives the month-day from
                            // TimeUtils.getMDTime followed by "有" and the description, and ends
                            // the loop. A miss sets nothing here, so the night code below decides
                            // that day's value.
                            String dCode = info.getVC2_12CURRENT_METEO_CODE();
                            String forecastDate = info.getDate();
                            if(!TextUtils.isEmpty(dCode) 
                                    && !"null".equals(dCode)
                                    && TimeUtils.todayOrFuture(forecastDate, orderDate)){
                                String desc = WeatherUtils.getWeatherDescription(dCode);
                                if(!TextUtils.isEmpty(desc)) {
                                    if (desc.contains("雨")
                                            || desc.contains("雪")) {
                                        rainStr = TimeUtils.getMDTime(info.getDate())
                                                + "有" + desc;
                                        break;
                                    }
                                }
                            }
                            
                            // A night-code match gives the month-day followed by " 晚上有" and the
                            // description, and ends the loop; any other outcome sets "无雨". The
                            // final text is therefore either the first match or "无雨" from the last
                            // day examined.
                            String nCode = info.getVC2_CURRENT_METEO_CODE();
                            if(!TextUtils.isEmpty(nCode) 
                                    && !"null".equals(nCode)
                                    && TimeUtils.todayOrFuture(forecastDate, orderDate)){
                                String desc = WeatherUtils.getWeatherDescription(nCode);
                                if(!TextUtils.isEmpty(desc)) {
                                    if (desc.contains("雨")
                                            || desc.contains("雪")) {
                                        rainStr = TimeUtils.getMDTime(info.getDate())
                                                + " 晚上有" + desc;
                                        break;
                                    } else {
                                        rainStr = "无雨";
                                    }
                                } else {
                                    rainStr = "无雨";
                                }
                            } else {
                                rainStr = "无雨";
                            }
                            
                        }
                        module.setWeather(rainStr);
                    } else {
                        // Otherwise WeatherUtils.getForecast picks the forecast entry for the
                        // order date, and the text becomes the description, a space, then the
                        // temperature range.
                        WeatherInfo info = WeatherUtils.getForecast(orderDate, weatherList);
                        String temperature = NO_TEMPERATURE;
                        String weatherDesc = "";
                        if (info != null) {
                            // The range is shown only when both bounds are present. Each bound is
                            // parsed as a float and cast to int, which truncates toward zero:
                            // "12.7" and "25.3" give "12~25°", and "-3.6" gives -3.
                            if (!TextUtils.isEmpty(info.getN_MINT())
                                    && !TextUtils.isEmpty(info.getN_MAXT())) {
                                float tempLow = Float.valueOf(info.getN_MINT());
                                float tempHigh = Float.valueOf(info.getN_MAXT());
                                temperature = String.valueOf((int) tempLow)
                                        + "~" + String.valueOf((int) tempHigh)
                                        + "°";
                            }
                            
                            // For a null code String.valueOf yields the text "null", which the
                            // check below rejects along with empty text.
                            String weatherCode = String.valueOf(info
                                    .getVC2_CURRENT_METEO_CODE());
                            if(!TextUtils.isEmpty(weatherCode) && !"null".equals(weatherCode)) {
                                weatherDesc = WeatherUtils
                                        .getWeatherDescription(weatherCode);
                            }
                        }
                        // With no matching forecast entry both parts stay empty and the text is a
                        // single space; with a code but no bounds it is the description followed
                        // by a trailing space.
                        module.setWeather(weatherDesc + " " + temperature);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Deletes one timeline item. On success the row goes at once and the timeline reloads, which
     * switches to the module list when nothing is left.
     */
    private abstract class DeleteTask extends AsyncTask<Void, Void, XTResult<Void>> {

        /**
         * The entry to delete. Subclasses read its ids in doInBackground, and on success this same
         * object is removed from mAdapter.
         */
        protected CustomLifeModule item;
        /**
         * Set when the task is constructed, from the user current at swipe time; it is used both
         * for the delete request and for the reload afterwards, so a user must be logged in then.
         */
        protected String uuid = CacheCenter.getCurrentUser().getUuid();
        private ProcessDialog dialog;

        public DeleteTask(CustomLifeModule item) {
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog stays up for the length of the request and is dismissed in
            // onPostExecute whatever the outcome.
            dialog = new ProcessDialog(getActivity());
            dialog.show();
        }

        @Override
        protected void onPostExecute(XTResult<Void> result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if (result != null) {
                // The server message is shown for success and failure alike.
                LibToast.show(result.getMessage());
                if (result.isResultOk()) {
                    // ArrayAdapter.remove notifies the list by default, so the row disappears
                    // before the reload returns.
                    mAdapter.remove(item);
                    new GetCustomLifeModuleTask(uuid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                Utils.showError();
            }
        }
    }

    /**
     * Type 1 delete: sends the order id as text together with the entry's calendar type.
     */
    private class DeleteWeatherCalendarTask extends DeleteTask {

        public DeleteWeatherCalendarTask(CustomLifeModule item) {
            super(item);
        }

        @Override
        protected XTResult<Void> doInBackground(Void... params) {
            return LifeServiceCenter.deleteCalendarWeather(uuid, String.valueOf(item.getOrder_id()), item.getRiliType());
        }
    }

    /**
     * Type 2 delete: identifies the travel plan by the order id as text.
     */
    private class DeleteTravelTask extends DeleteTask {

        public DeleteTravelTask(CustomLifeModule item) {
            super(item);
        }

        @Override
        protected XTResult<Void> doInBackground(Void... params) {
            return LifeServiceCenter.deleteTravelPlan(uuid, String.valueOf(item.getOrder_id()));
        }
    }

    /**
     * Type 3 delete: identifies the notice by the order id as text.
     */
    private class DeleteFamilyNoticeTask extends DeleteTask {

        public DeleteFamilyNoticeTask(CustomLifeModule item) {
            super(item);
        }

        @Override
        protected XTResult<Void> doInBackground(Void... params) {
            return LifeServiceCenter.deleteFamilyNotice(uuid, String.valueOf(item.getOrder_id()));
        }
    }

    /**
     * Type 4 delete: identified by the model id and city code instead of an order id.
     */
    private class DeleteMyInterestTask extends DeleteTask {

        public DeleteMyInterestTask(CustomLifeModule item) {
            super(item);
        }

        @Override
        protected XTResult<Void> doInBackground(Void... params) {
            return LifeServiceCenter.deleteUserInterestMode(uuid, item.getModel_id(), item.getCityCode());
        }
    }
}
