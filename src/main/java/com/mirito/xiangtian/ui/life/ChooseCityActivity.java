/*
 * Lets the user pick a city and returns it to the caller as the "choose_city" extra with
 * RESULT_OK. On create, GetNearbyCityTask loads city groups for the application's stored
 * coordinates and builds one section per group inside the container. Typing in the search box runs
 * SearchCityTask, whose matches fill a list shown over those sections. Every tap on a city in a
 * grid or in the search list ends in returnChosenCity, except the located-city header, which first
 * asks the service for that city's details through GetCityInfoTask. Only one search task is kept
 * in mCurrentTask, and each newer search cancels it.
 */
package com.mirito.xiangtian.ui.life;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirito.xiangtian.MyApplication;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.City;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.service.CityServiceCenter;
import com.mirito.xiangtian.ui.base.BaseActivity;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.view.LibToast;
import com.mirito.xiangtian.view.NoScrollGridView;
import com.mirito.xiangtian.view.ProcessDialog;
import com.mirito.xiangtian.view.SearchEditText;

import java.util.List;

public class ChooseCityActivity extends BaseActivity{

    /**
     * Receives the location header and the three grid sections, in that order, once the
     * nearby-city request succeeds.
     */
    private LinearLayout mLlCityContainer;
    
    private ListView mLvSearchCity;
    
    private Button mBtnSearchCancel;

    /**
     * The last search started, kept so that a new keystroke or the cancel button can cancel it
     * before its results arrive.
     */
    private SearchCityTask mCurrentTask;
    
    /**
     * Adapter for search matches; addAll appends, so every search clears it first in
     * SearchCityTask.onPreExecute.
     */
    private SearchCityAdapter mSearchCityAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_city);
        setTitle("选择城市");
        initView();
        // Runs on the thread pool rather than the default serial executor, so it does not wait
        // behind other AsyncTasks in the app.
        new GetNearbyCityTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initView() {
        final SearchEditText etSearch = (SearchEditText) findViewById(R.id.et_search_content_life);
        etSearch.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Empty text starts no search and leaves the current results in place; the cancel
                // button is what hides them. Its setText("") call also comes back here and is
                // ignored by this check.
                if (!TextUtils.isEmpty(s)) {
                    if (mCurrentTask != null) {
                        // Cancelling makes AsyncTask skip onPostExecute for the old query, so a
                        // slow earlier response cannot append its cities to the newer query's
                        // results.
                        mCurrentTask.cancel(true);
                    }
                    mCurrentTask = new SearchCityTask(s.toString());
                    mCurrentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        
        mBtnSearchCancel = (Button) findViewById(R.id.btn_search_cancel_life);
        // This handler uses mLvSearchCity and mSearchCityAdapter, which are assigned further down
        // in initView; that works because it only runs on a click, after initView has returned.
        mBtnSearchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the search state: stops any pending search, empties the box (which starts
                // no new search), hides and empties the result list, then hides the cancel button
                // itself until SearchCityTask shows it again.
                Utils.hideKeyboard(ChooseCityActivity.this);
                if (mCurrentTask != null) {
                    mCurrentTask.cancel(true);
                }
                etSearch.setText("");
                mLvSearchCity.setVisibility(View.GONE);
                mSearchCityAdapter.clear();
                mSearchCityAdapter.notifyDataSetChanged();
                v.setVisibility(View.GONE);
            }
        });
        
        mLvSearchCity = (ListView) findViewById(R.id.lv_search_city_life);
        mLvSearchCity.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard as soon as a finger touches the results so it does not cover
                // the list; returning false leaves the event to the ListView, so scrolling and
                // item clicks still work.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Utils.hideKeyboard(ChooseCityActivity.this);
                    break;

                default:
                    break;
                }
                return false;
            }
        });
        mLvSearchCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                City item = (City) parent.getItemAtPosition(position);
                returnChosenCity(item);
            }
        });
        
        mSearchCityAdapter = new SearchCityAdapter(this);
        mLvSearchCity.setAdapter(mSearchCityAdapter);
        
        mLlCityContainer = (LinearLayout) findViewById(R.id.ll_city_container);
    }
    
    /**
     * Reuses the launching intent as the result, so any extras the caller sent come back along
     * with "choose_city"; the caller reads the city from that key in onActivityResult.
     */
    private void returnChosenCity(City city) {
        Intent intent = getIntent();
        intent.putExtra("choose_city", city);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Loads the groups of cities for the stored location and builds the choice sections from them,
     * with a progress dialog shown from onPreExecute until onPostExecute.
     */
    private class GetNearbyCityTask extends AsyncTask<Void, Void, XTResult<List<List<City>>>> {

        ProcessDialog mDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = new ProcessDialog(ChooseCityActivity.this);
            mDialog.show();
        }

        @Override
        protected XTResult<List<List<City>>> doInBackground(Void... params) {
            // The coordinates are read from the application singleton on the worker thread, at the
            // moment the task runs.
            return CityServiceCenter.getNearbyCity(MyApplication.getInstance().getLat(), MyApplication.getInstance()
                    .getLon());
        }

        @Override
        protected void onPostExecute(XTResult<List<List<City>>> result) {
            super.onPostExecute(result);
            mDialog.dismiss();
            // A null result is treated as a request failure and shows the generic error; a result
            // that is not ok shows the server's message instead.
            if (result != null) {
                if (result.isResultOk()) {
                    // index 0: domestic hot cities, 1: foreign hot cities, 2: nearby cities
                    List<List<City>> cityModuleList = result.getInfo();
                    // With fewer than three groups nothing is built, not even the location header,
                    // and no message is shown.
                    if (cityModuleList!= null && cityModuleList.size() >= 3) {
                        View locHeader = LayoutInflater.from(ChooseCityActivity.this).inflate(R.layout.header_loc_lv_choose_city,
                                null, false);
                        mLlCityContainer.addView(locHeader);
                        
                        TextView tvLocCity = (TextView) locHeader.findViewById(R.id.tv_loc_city_header);
                        // The header's city comes from the application, not from this response;
                        // with no located city the header keeps its layout text and gets no click
                        // handler.
                        final City locCity = MyApplication.getInstance().getLocCity();
                        if (locCity != null) {
                            tvLocCity.setText(locCity.getCityName());
                            tvLocCity.setOnClickListener(new View.OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    // A tap on the located city goes through a lookup rather than
                                    // straight to returnChosenCity, so the caller receives the
                                    // City built by the service.
                                    new GetCityInfoTask(locCity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                        }
                        
                        // Every section reuses the same header-plus-grid layout and differs only
                        // in title and adapter contents. Sections are added nearby first (index
                        // 2), then domestic (0), then foreign (1), so screen order differs from
                        // index order.
                        View nearbyCityView = LayoutInflater.from(ChooseCityActivity.this).inflate(R.layout.header_hot_lv_choose_city,
                                null, false);
                        mLlCityContainer.addView(nearbyCityView);
                        
                        TextView tvHeaderNearbyCity = (TextView) nearbyCityView.findViewById(R.id.tv_header_choose_city);
                        tvHeaderNearbyCity.setText("周边城市");
                        NoScrollGridView gvNearby = (NoScrollGridView) nearbyCityView.findViewById(R.id.gv_header_hot_city);
                        HotCityAdapter nearbyCityAdapter = new HotCityAdapter(ChooseCityActivity.this);
                        gvNearby.setAdapter(nearbyCityAdapter);
                        gvNearby.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                City item = (City) parent.getItemAtPosition(position);
                                returnChosenCity(item);
                            }
                        });
                        List<City> nearbyCityList = cityModuleList.get(2);
                        nearbyCityAdapter.addAll(nearbyCityList);
                        nearbyCityAdapter.notifyDataSetChanged();
                        
                        View homeHotCityView = LayoutInflater.from(ChooseCityActivity.this).inflate(R.layout.header_hot_lv_choose_city,
                                null, false);
                        mLlCityContainer.addView(homeHotCityView);
                        
                        TextView tvHeaderHomeHotCity = (TextView) homeHotCityView.findViewById(R.id.tv_header_choose_city);
                        tvHeaderHomeHotCity.setText("国内热门城市");
                        NoScrollGridView gvHomeHot = (NoScrollGridView) homeHotCityView.findViewById(R.id.gv_header_hot_city);
                        HotCityAdapter homeHotCityAdapter = new HotCityAdapter(ChooseCityActivity.this);
                        gvHomeHot.setAdapter(homeHotCityAdapter);
                        gvHomeHot.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                City item = (City) parent.getItemAtPosition(position);
                                returnChosenCity(item);
                            }
                        });
                        homeHotCityAdapter.addAll(cityModuleList.get(0));
                        homeHotCityAdapter.notifyDataSetChanged();
                        
                        View foreignCityView = LayoutInflater.from(ChooseCityActivity.this).inflate(R.layout.header_hot_lv_choose_city,
                                null, false);
                        mLlCityContainer.addView(foreignCityView);
                        
                        TextView tvHeaderForeignHotCity = (TextView) foreignCityView.findViewById(R.id.tv_header_choose_city);
                        tvHeaderForeignHotCity.setText("国际热门城市");
                        NoScrollGridView gvForeignHot = (NoScrollGridView) foreignCityView.findViewById(R.id.gv_header_hot_city);
                        HotCityAdapter foreignHotCityAdapter = new HotCityAdapter(ChooseCityActivity.this);
                        gvForeignHot.setAdapter(foreignHotCityAdapter);
                        gvForeignHot.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                City item = (City) parent.getItemAtPosition(position);
                                returnChosenCity(item);
                            }
                        });
                        foreignHotCityAdapter.addAll(cityModuleList.get(1));
                        foreignHotCityAdapter.notifyDataSetChanged();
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
     * Looks up full details for the located city, sending its district name as the parent and its
     * city name as the child, then returns the City from the response to the caller.
     */
    private class GetCityInfoTask extends AsyncTask<Void, Void, XTResult<City>> {

        ProcessDialog dialog;
        
        private City mLocCity;
        
        public GetCityInfoTask(City locCity) {
            this.mLocCity = locCity;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProcessDialog(ChooseCityActivity.this);
            dialog.show();
        }

        @Override
        protected XTResult<City> doInBackground(Void... params) {
            // mLocCity is not null here, because the only place this task is created is inside the
            // null check on the location city.
            String parentCity = mLocCity.getDistrictNameCn();
            String childCity = mLocCity.getCityName();
            return CityServiceCenter.getCityInfo(parentCity, childCity);
        }

        @Override
        protected void onPostExecute(XTResult<City> result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if (result != null) {
                if (result.isResultOk()) {
                    City city = result.getInfo();
                    returnChosenCity(city);
                } else {
                    LibToast.show(result.getMessage());
                }
            } else {
                Utils.showError();
            }
        }
        
    }
    
    /**
     * Grid adapter that shows each city's short name. Resource id 0 is passed to ArrayAdapter
     * because getView inflates its own layout and never uses that id.
     */
    class HotCityAdapter extends ArrayAdapter<City> {

        public HotCityAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            // Only a new view is inflated and has its TextView cached in a ViewHolder tag; a
            // recycled view reuses the tag and skips findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gv_hot_city, parent, false);
                vh = new ViewHolder();
                
                vh.tvCity = (TextView) convertView.findViewById(R.id.tv_item_gv_hot_city);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            
            City item = getItem(position);
            if (item != null) {
                vh.tvCity.setText(item.getCityName());
            }
            
            return convertView;
        }

        class ViewHolder {
            TextView tvCity;
        }
    }
    
    /**
     * Searches cities by one typed query, held in content; instances are created and started only
     * from the search box watcher.
     */
    private class SearchCityTask extends AsyncTask<Void, Void, XTResult<List<City>>> {

        private String content;
        
        public SearchCityTask(String content) {
            this.content = content;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The cancel button appears as soon as a search begins, before any result arrives.
            mBtnSearchCancel.setVisibility(View.VISIBLE);
            // Previous matches are cleared before the request, because onPostExecute appends with
            // addAll rather than replacing.
            if (mSearchCityAdapter.getCount() > 0) {
                mSearchCityAdapter.clear();
                mSearchCityAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected XTResult<List<City>> doInBackground(Void... params) {
            return CityServiceCenter.getSearchCities(content);
        }

        @Override
        protected void onPostExecute(XTResult<List<City>> result) {
            super.onPostExecute(result);
            if (result != null) {
                if (result.isResultOk()) {
                    List<City> searchList = result.getInfo();
                    // A null or empty list shows a no-results toast and leaves the list's
                    // visibility as it was; the adapter is already empty from onPreExecute.
                    if (searchList != null && searchList.size() > 0) {
                        mLvSearchCity.setVisibility(View.VISIBLE);
                        mSearchCityAdapter.addAll(searchList);
                        mSearchCityAdapter.notifyDataSetChanged();
                    } else {
                        LibToast.show("无结果");
                    }
                } else {
                    // A failure without a message shows nothing here, while the other tasks in
                    // this activity show the message without checking it.
                    if (!TextUtils.isEmpty(result.getMessage())) {
                        LibToast.show(result.getMessage());
                    }
                }
            } else {
                Utils.showError();
            }
        }
    }
    
    /**
     * List adapter for search matches, built on the platform simple_list_item_1 row; it shows the
     * full city name, where the grids show the short name.
     */
    private class SearchCityAdapter extends ArrayAdapter<City> {
        public SearchCityAdapter(Context context) {
            super(context, 0);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
           ViewHolder vh = null;
           if (convertView == null) {
               convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
               vh = new ViewHolder();
               vh.tvCity = (TextView) convertView.findViewById(android.R.id.text1);
               convertView.setTag(vh);
           } else {
               vh = (ViewHolder) convertView.getTag();
           }
           City item = getItem(position);
           if (item != null) {
               vh.tvCity.setText(item.getCityFullName());
           }
           
           
            return convertView;
        }
        
        
        private class ViewHolder {
            TextView tvCity;
        }
    }
}
