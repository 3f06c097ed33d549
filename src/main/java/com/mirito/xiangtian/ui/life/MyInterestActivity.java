/*
 * Lets the user manage interest topics per city through two grids: one lists every available
 * interest, the other the user's chosen interest and city pairs. Tapping an available interest
 * stores it in mInterestModel and opens ChooseCityActivity. The chosen city's code is then written
 * onto that model and sent by AddMyInterestTask. Tapping a chosen pair sends DeleteMyInterestTask.
 * Either change, when the server accepts it, reloads the chosen grid through
 * GetSelectedInterestListTask and sets RESULT_OK for the caller. mInterestModel is the state
 * carried across the city picker, and it is saved with the instance state so it survives
 * recreation.
 */
package com.mirito.xiangtian.ui.life;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.City;
import com.mirito.xiangtian.bean.InterestModel;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.LifeServiceCenter;
import com.mirito.xiangtian.service.ServiceCenter;
import com.mirito.xiangtian.ui.base.BaseActivity;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.view.LibToast;
import com.mirito.xiangtian.view.NoScrollGridView;
import com.mirito.xiangtian.view.ProcessDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 我的兴趣
 */
public class MyInterestActivity extends BaseActivity {
    /**
     * Holds the interest tapped last in the optional grid. It is null until the first tap unless
     * restored, and it is read back in onActivityResult when the city picker returns.
     */
    private InterestModel mInterestModel;
    private OptionalInterestAdapter mOptionalInterestAdapter;
    private SelectedInterestAdapter mSelectedInterestAdapter;

    /**
     * Request code matched in onActivityResult to recognise the city picker's result.
     */
    private static final int REQUEST_CITY = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_interest);
        setTitle("选择兴趣热点");
        initView();
        if (savedInstanceState != null) {
            mInterestModel = (InterestModel) savedInstanceState.getSerializable("interest_model");
        }
        // Both loads start at once on the thread pool and can finish in either order. Each shows
        // its own progress dialog, so two may be on screen together.
        new GetOptionalInterestListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new GetSelectedInterestListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initView() {
        NoScrollGridView gvOptional = (NoScrollGridView) findViewById(R.id.gv_optional_interest);
        mOptionalInterestAdapter = new OptionalInterestAdapter(MyInterestActivity.this);
        gvOptional.setAdapter(mOptionalInterestAdapter);
        gvOptional.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The model is remembered here, before the picker opens, because the picker's
                // result carries only the city.
                mInterestModel = (InterestModel) parent.getItemAtPosition(position);
                startActivityForResult(new Intent(MyInterestActivity.this, ChooseCityActivity.class), REQUEST_CITY);
            }
        });

        NoScrollGridView gvSelected = (NoScrollGridView) findViewById(R.id.gv_selected_interest);
        mSelectedInterestAdapter = new SelectedInterestAdapter(MyInterestActivity.this);
        gvSelected.setAdapter(mSelectedInterestAdapter);
        gvSelected.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InterestModel interestModel = (InterestModel) parent.getItemAtPosition(position);
                // The delete request carries both the model id and the city code of the tapped
                // entry. Nothing is removed locally until the reload that follows a successful
                // reply.
                new DeleteMyInterestTask(CacheCenter.getCurrentUser().getUuid(),interestModel.getModel_id(),interestModel.getCitycode()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This may store null when nothing has been tapped yet. onCreate then restores null, which
        // matches a fresh start.
        outState.putSerializable("interest_model", mInterestModel);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the city picker is handled. A cancelled pick, missing data or a missing choose_city
        // extra sends no request and leaves mInterestModel as it was.
        switch (requestCode) {
        case REQUEST_CITY:
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    City city = (City) data.getSerializableExtra("choose_city");
                    if (city != null) {
                        // This relies on mInterestModel having been set by the tap that opened the
                        // picker (or restored with this screen). The adapter's own item is modified
                        // in place, unless it is a restored copy.
                        mInterestModel.setCitycode(city.getCityCode());
                        // The city code is read back from the model just set, so the request pairs
                        // the tapped interest with the chosen city.
                        new AddMyInterestTask(CacheCenter.getCurrentUser().getUuid(), mInterestModel.getModel_id(), mInterestModel.getCitycode()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
            break;

        default:
            break;
        }
    }
    
    /**
     * Passes 0 as the layout id, so rows come only from the overridden getView, which inflates its
     * own item layout.
     */
    private class OptionalInterestAdapter extends ArrayAdapter<InterestModel> {

        public OptionalInterestAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A recycled row already carries its ViewHolder in its tag, so the child views are
            // looked up only once per inflated row.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_gv_optional_interest, parent, false);
                vh = new ViewHolder();
                vh.iv = (ImageView) convertView.findViewById(R.id.iv_item_gv_optional_interest);
                vh.tv = (TextView) convertView.findViewById(R.id.tv_item_gv_optional_interest);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            InterestModel item = getItem(position);
            // A null item leaves a recycled row's previous image and text in place.
            if (item != null) {
                // The stored icon value is passed through ServiceCenter.getServerResource before
                // ImageLoader loads it into the row.
                ImageLoader.getInstance().displayImage(ServiceCenter.getServerResource(item.getModel_icon()), vh.iv);
                vh.tv.setText(item.getModel_name());
            }

            return convertView;
        }

        class ViewHolder {
            ImageView iv;
            TextView tv;
        }

    }

    /**
     * Uses the same row pattern as the optional adapter, with a second label for the city name the
     * entry belongs to.
     */
    private class SelectedInterestAdapter extends ArrayAdapter<InterestModel> {

        public SelectedInterestAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_gv_selected_interest, parent, false);
                vh = new ViewHolder();
                vh.iv = (ImageView) convertView.findViewById(R.id.iv_item_gv_selected_interest);
                vh.tvInterest = (TextView) convertView.findViewById(R.id.tv_interest_item_gv_selected_interest);
                vh.tvCity = (TextView) convertView.findViewById(R.id.tv_city_item_gv_selected_interest);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            InterestModel item = getItem(position);
            if (item != null) {
                ImageLoader.getInstance().displayImage(ServiceCenter.getServerResource(item.getModel_icon()), vh.iv);
                vh.tvInterest.setText(item.getModel_name());
                vh.tvCity.setText(item.getModel_city());
            }

            return convertView;
        }

        class ViewHolder {
            ImageView iv;
            TextView tvInterest;
            TextView tvCity;
        }

    }
    
    /**
     * Loads the list of all available interests. The dialog is dismissed only if it is still
     * showing.
     */
    class GetOptionalInterestListTask extends AsyncTask<Void, Void, XTResult<List<InterestModel>>> {
        ProcessDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProcessDialog(MyInterestActivity.this);
            dialog.show();
        }

        @Override
        protected XTResult<List<InterestModel>> doInBackground(Void... params) {
            return LifeServiceCenter.getOptionalInterestList();
        }

        @Override
        protected void onPostExecute(XTResult<List<InterestModel>> result) {
            super.onPostExecute(result);
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();

            if (result != null) {
                // An empty result message is taken as success here. A non-empty one is shown as a
                // toast and leaves the grid unchanged.
                if (result.isResultMsgEmpty()) {
                    List<InterestModel> modelList = result.getInfo();
                    if (modelList != null && modelList.size() > 0) {
                        // Items are appended, not replaced. This task is started only from
                        // onCreate, so the grid is filled once per activity instance.
                        mOptionalInterestAdapter.addAll(modelList);
                        mOptionalInterestAdapter.notifyDataSetChanged();
                    }
                } else {
                    LibToast.show(result.getMessage());
                }
            } else {
                Utils.showError();
            }
        }

    }

    class GetSelectedInterestListTask extends AsyncTask<Void, Void, XTResult<List<InterestModel>>> {
        ProcessDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The old list is cleared before loading. If the reload then returns an empty list, as
            // after deleting the last entry, the non-empty check below skips the update and the
            // grid stays empty rather than showing stale items.
            if(mSelectedInterestAdapter.getCount()>0){
                mSelectedInterestAdapter.clear();
                mSelectedInterestAdapter.notifyDataSetChanged();
            }
            dialog = new ProcessDialog(MyInterestActivity.this);
            dialog.show();
        }

        @Override
        protected XTResult<List<InterestModel>> doInBackground(Void... params) {
            return LifeServiceCenter.getUserInterestModelList(CacheCenter.getCurrentUser().getUuid());
        }

        @Override
        protected void onPostExecute(XTResult<List<InterestModel>> result) {
            super.onPostExecute(result);
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();

            if (result != null) {
                if (result.isResultMsgEmpty()) {
                    List<InterestModel> modelList = result.getInfo();
                    if (modelList != null && modelList.size() > 0) {
                        Logger.i("leo", "modelList:" + modelList.size());
                        // The list is cleared again just before adding because two reloads can
                        // overlap, for example the onCreate load and one started after an add.
                        // Both clear in onPreExecute before either finishes, so without this the
                        // later result would be appended to the earlier one.
                        mSelectedInterestAdapter.clear();
                        mSelectedInterestAdapter.addAll(modelList);
                        mSelectedInterestAdapter.notifyDataSetChanged();
                    }
                } else {
                    LibToast.show(result.getMessage());
                }
            } else {
                Utils.showError();
            }
        }

    }

    class AddMyInterestTask extends AsyncTask<Void, Void, XTResult<Void>> {
        ProcessDialog dialog;
        String uuid;
        String modelId;
        String cityCode;

        public AddMyInterestTask(String uuid, String modelId, String cityCode) {
            this.uuid = uuid;
            this.modelId = modelId;
            this.cityCode = cityCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProcessDialog(MyInterestActivity.this);
            dialog.show();
        }

        @Override
        protected XTResult<Void> doInBackground(Void... params) {
            return LifeServiceCenter.addUserInterestMode(uuid, modelId, cityCode);
        }

        @Override
        protected void onPostExecute(XTResult<Void> result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if (result != null) {
                // The server's message is shown whether the add succeeded or not.
                LibToast.show(result.getMessage());
                if (result.isResultOk()) {
                    // On success the chosen grid is reloaded from the server rather than updated
                    // locally. RESULT_OK is set without finishing, so the caller receives it
                    // whenever the user leaves this screen.
                    new GetSelectedInterestListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    setResult(RESULT_OK, getIntent());
                } 
            } else {
                Utils.showError();
            }
        }

    }
    
    class DeleteMyInterestTask extends AsyncTask<Void, Void, XTResult<Void>> {
        ProcessDialog dialog;
        String uuid;
        String modelId;
        String cityCode;

        public DeleteMyInterestTask(String uuid, String modelId, String cityCode) {
            this.uuid = uuid;
            this.modelId = modelId;
            this.cityCode = cityCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProcessDialog(MyInterestActivity.this);
            dialog.show();
        }

        @Override
        protected XTResult<Void> doInBackground(Void... params) {
            return LifeServiceCenter.deleteUserInterestMode(uuid, modelId, cityCode);
        }

        @Override
        protected void onPostExecute(XTResult<Void> result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if (result != null) {
                // Handled the same way as the add task: the message is always shown, and only a
                // successful delete reloads the chosen grid and sets RESULT_OK.
                LibToast.show(result.getMessage());
                if (result.isResultOk()) {
                    new GetSelectedInterestListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    setResult(RESULT_OK, getIntent());
                }
            } else {
                // With no result object there is no server message, so a generic error is shown
                // and the grid keeps the entry.
                Utils.showError();
            }
        }

    }
}
