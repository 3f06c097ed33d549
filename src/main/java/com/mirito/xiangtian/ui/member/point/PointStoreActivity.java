/*
 * Lists the prizes in the points store, page by page. onCreate builds the list and loads page 1;
 * pulling down reloads page 1, and pulling up asks for the next page. GetPrizeListTask fetches in
 * the background, then on the main thread either appends rows or replaces them. Each row shows an
 * icon, a title, a score cost and an exchange-type badge. Tapping a row opens PrizeDetailActivity
 * with that row's PrizeAbstract under "prize_abstract".
 */
package com.mirito.xiangtian.ui.member.point;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.PrizeAbstract;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.service.PointServiceCenter;
import com.mirito.xiangtian.service.ServiceCenter;
import com.mirito.xiangtian.ui.base.BaseActivity;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.view.LibToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class PointStoreActivity extends BaseActivity{

	PullToRefreshListView mLv;

	/**
	 * Starts at 0, so the first request in onCreate becomes page 1; it holds the last page
	 * requested.
	 */
	private int mPage;
	private PrizeAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_point_store);
		setTitle("积分商城");
		initView();
		// initView must run first, because onPostExecute uses mLv and mAdapter.
		new GetPrizeListTask(++mPage).execute();
	}

	private void initView() {
		mLv = (PullToRefreshListView) findViewById(R.id.lv_point_store);
		mAdapter = new PrizeAdapter(this);
		mLv.setAdapter(mAdapter);
		mLv.setMode(Mode.BOTH);
		mLv.setOnRefreshListener(new OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				mPage = 1;
				new GetPrizeListTask(mPage).execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				// mPage is never lowered here, so after an empty or failed page the next pull up
				// asks for the page after it.
				mPage++;
				new GetPrizeListTask(mPage).execute();
			}
		});
		mLv.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PrizeAbstract prize = (PrizeAbstract)parent.getItemAtPosition(position);
				// Only a non-null prize is sent, so PrizeDetailActivity always gets an extra from
				// this screen.
				if(prize != null){
					Intent intent = new Intent(parent.getContext(), PrizeDetailActivity.class);
					intent.putExtra("prize_abstract", prize);
					startActivity(intent);
				}
			}
		});
	}

	class GetPrizeListTask extends
			AsyncTask<Void, Void, XTResult<List<PrizeAbstract>>> {

		private int page;

		public GetPrizeListTask(int page) {
			this.page = page;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected XTResult<List<PrizeAbstract>> doInBackground(Void... params) {
			// Unlike the exchange list, this request takes only the page and no user or type.
			return PointServiceCenter.getPrizeList(page);
		}

		@Override
		protected void onPostExecute(XTResult<List<PrizeAbstract>> result) {
			super.onPostExecute(result);
			mLv.onRefreshComplete();
			if (result != null) {
				List<PrizeAbstract> list = result.getInfo();
				if (list != null) {
					if (list.size() > 0) {
						// Old rows are cleared only when page 1 brings rows, so an empty page 1
						// leaves the list as it was.
						if (page == 1) {
							mAdapter.clear();
						}
						mAdapter.addAll(list);
						mAdapter.notifyDataSetChanged();
					}
				} else {
					// A result with no list is shown as the server's message; a null result falls
					// through to Utils.showError.
					LibToast.show(result.getMessage());
				}
			} else {
				Utils.showError();
			}
		}

	}

	class PrizeAdapter extends ArrayAdapter<PrizeAbstract> {
		public PrizeAdapter(Context context) {
			// Resource 0 is never used, because getView inflates item_lv_point_store itself.
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_lv_point_store, parent, false);
				vh = new ViewHolder();
				vh.iv = (ImageView) convertView
						.findViewById(R.id.iv_prize_point_store);
				vh.tvTitle = (TextView) convertView
						.findViewById(R.id.tv_title_point_store);
				vh.tvPrizeCost = (TextView) convertView
						.findViewById(R.id.tv_prize_cost_point_store);
				vh.tvType = (TextView) convertView
						.findViewById(R.id.tv_type_point_store);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			PrizeAbstract prize = getItem(position);
			if (prize != null) {
				ImageLoader.getInstance().displayImage(ServiceCenter.getServerResource(prize.getIcon_pic_url()), vh.iv);
				vh.tvTitle.setText(prize.getTitle());
				// The score is turned into a String for setText.
				vh.tvPrizeCost.setText(String.valueOf(prize.getExchange_score()));
				// Exchange type 1 gets a red badge with its label and type 2 gets a green badge
				// with another label.
				if(1 == prize.getExchange_type()){
					vh.tvType.setBackgroundColor(getResources().getColor(R.color.red));
					vh.tvType.setText("积分兑换");
				}
				if(2 == prize.getExchange_type()){
					vh.tvType.setBackgroundColor(getResources().getColor(R.color.green));
					vh.tvType.setText("积分抽奖");
				}
			}
			return convertView;
		}

		class ViewHolder {
			ImageView iv;
			TextView tvTitle;
			TextView tvPrizeCost;
			TextView tvType;
		}
	}
}
