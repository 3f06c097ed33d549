/*
 * Paged list of the current user's referrals, with pull-to-refresh at both ends. mPage holds the
 * last page requested. The first load and each pull-up increment it before starting
 * GetMyRecommendListTask, while a pull-down resets it to 1. A page-1 task empties the adapter
 * before its request, and each successful page is appended, so the list grows across pages.
 * Tapping a row passes that MyRecommend to the detail screen under the key the detail screen reads
 * back.
 */
package com.mirito.xiangtian.ui.member.recommend;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnelio.framework.widget.LibToast;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.MyRecommend;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.UserServiceCenter;
import com.mirito.xiangtian.ui.base.BaseActivity;
import com.mirito.xiangtian.util.Utils;

import java.util.List;

public class MyRecommendListActivity extends BaseActivity {

    private PullToRefreshListView mListView;
    private MyAdapter mAdapter;

    /**
     * Starts at 0, so the pre-increment in onCreate makes the first request page 1.
     */
    private int mPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_recommend_list);
        setTitle("我的推荐");
        initView();
        new GetMyRecommendListTask(++mPage).execute();
    }

    private void initView() {
        mListView = (PullToRefreshListView) findViewById(R.id.lv_my_recommend);
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mAdapter = new MyAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Reset to 1 so that the task's onPreExecute clears the old rows before reloading.
                mPage = 1;
                new GetMyRecommendListTask(mPage).execute();
            }
            
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The counter advances before the request and is not rolled back on failure or on
                // an empty page, so the next pull-up asks for the page after it.
                new GetMyRecommendListTask(++mPage).execute();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are read back through the parent. A position whose item is null opens
                // nothing.
                MyRecommend item = (MyRecommend) parent.getItemAtPosition(position);
                if (item != null) {
                    Intent intent = new Intent(parent.getContext(), MyRecommendDetailActivity.class);
                    intent.putExtra("my_reconmmend", item);
                    startActivity(intent);
                }
            }
        });
    }

    class MyAdapter extends ArrayAdapter<MyRecommend> {

        public MyAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                // Cells are inflated once and then reused; the ViewHolder stored in the tag avoids
                // repeated findViewById calls.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lv_my_reconmmend, parent,
                        false);
                vh = new ViewHolder();
                vh.tvName = (TextView) convertView.findViewById(R.id.tv_name_item_lv_my_reconmmend);
                vh.tvDate = (TextView) convertView.findViewById(R.id.tv_date_item_lv_my_reconmmend);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            MyRecommend item = getItem(position);
            if (item != null) {
                vh.tvName.setText(item.getNick_name());
                vh.tvDate.setText(item.getCreated_time());
            }

            return convertView;
        }

        class ViewHolder {
            TextView tvName;
            TextView tvDate;
        }
    }

    /**
     * Loads one page for the current user. The page number is fixed at construction, so
     * overlapping pulls each keep their own page.
     */
    class GetMyRecommendListTask extends AsyncTask<Void, Void, XTResult<List<MyRecommend>>> {

        int page;

        public GetMyRecommendListTask(int page) {
            this.page = page;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing happens here, on the main thread before the request, so a pull-down empties
            // the list even if the reload then fails.
            if (page == 1) {
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected XTResult<List<MyRecommend>> doInBackground(Void... params) {
            return UserServiceCenter.getMyRecommendList(CacheCenter.getCurrentUser().getUuid(), this.page);
        }

        @Override
        protected void onPostExecute(XTResult<List<MyRecommend>> result) {
            super.onPostExecute(result);
            // Called on every outcome to end the pull indicator.
            mListView.onRefreshComplete();
            if (result != null) {
                if (result.isResultOk()) {
                    List<MyRecommend> info = result.getInfo();
                    // An empty or missing page adds nothing. Non-empty pages are appended after
                    // the rows already shown.
                    if (info != null && info.size() > 0) {
                        mAdapter.addAll(info);
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    LibToast.show(result.getMessage());
                }
            } else {
                Utils.showError();
            }
        }
    }

}
