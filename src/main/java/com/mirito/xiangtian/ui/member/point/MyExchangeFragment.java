/*
 * Pages a user's redeemed prizes of one type into a pull-to-refresh list. newInstance stores the
 * type in the arguments and onCreate reads it back. onCreateView builds the list and loads page 1;
 * pulling down reloads page 1, and pulling up asks for the next page. GetMyExchangeTask fetches in
 * the background and merges the rows on the main thread, stepping mPage back when a page yields
 * nothing. Tapping a row opens ExchangeDetailActivity with that row's MyPrizeDetail.
 */
package com.mirito.xiangtian.ui.member.point;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.MyPrizeDetail;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.PointServiceCenter;
import com.mirito.xiangtian.service.ServiceCenter;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.view.LibToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyExchangeFragment extends Fragment {

	private PullToRefreshListView mListView;
	private MyAdapter mAdapter;
	/**
	 * The 1-based number of the last page requested; onPostExecute lowers it when a requested page
	 * yields nothing.
	 */
	private int mPage;
	/**
	 * One of -1, 1 or 2 as set by MyExchangeActivity; it is passed unchanged to every request.
	 */
	private int mType;
	
	public static MyExchangeFragment newInstance(int type){
		MyExchangeFragment fragment = new MyExchangeFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments the type falls back to -1, the same type as the first tab.
		mType = getArguments() != null ? getArguments().getInt("type") : -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_exchange, container,false);
		mListView = (PullToRefreshListView)view.findViewById(R.id.lv_my_exchange);
		mAdapter = new MyAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		// BOTH enables both gestures, pull down to refresh and pull up for the next page.
		mListView.setMode(Mode.BOTH);
		mListView.setOnRefreshListener(new OnRefreshListener2<ListView>(){

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				mPage = 1;
				new GetMyExchangeTask(mPage,mType).execute();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The page is advanced before the request finishes; onPostExecute steps it back
				// when that page fails or comes back empty, so the next pull up asks for it again.
				mPage++;
				new GetMyExchangeTask(mPage, mType).execute();
			}
			
		});
		mListView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is resolved through the parent, so it maps to the adapter's item
				// even with list header rows present.
				MyPrizeDetail prizeDetail = (MyPrizeDetail)parent.getItemAtPosition(position);
				Intent intent = new Intent(parent.getContext(), ExchangeDetailActivity.class);
				intent.putExtra("my_prize_detail", prizeDetail);
				startActivity(intent);
			}
			
		});
		// A new view has a new, empty adapter, so its first load asks for page 1 even when the
		// fragment has paged further before.
		mPage = 1;
		new GetMyExchangeTask(mPage, mType).execute();
		return view;
	}

	class GetMyExchangeTask extends AsyncTask<Void, Void, XTResult<List<MyPrizeDetail>>>{

		private int page;
		private int type;
		
		public GetMyExchangeTask(int page, int type){
			this.page = page;
			this.type = type;
		}
		
		@Override
		protected XTResult<List<MyPrizeDetail>> doInBackground(Void... params) {
			// Runs off the main thread and needs a current user in CacheCenter, because it
			// dereferences that user for the uuid.
			return PointServiceCenter.getMyPrizeList(CacheCenter.getCurrentUser().getUuid(), page, type);
		}

		@Override
		protected void onPostExecute(XTResult<List<MyPrizeDetail>> result) {
			super.onPostExecute(result);
			// Stops the refresh indicator whatever the outcome, so a failed load does not leave it
			// spinning.
			mListView.onRefreshComplete();
			// An empty page, or a failed one after the first, is asked for again by the next pull
			// up, unless a later load has moved mPage on; a failed refresh keeps the rows and page 1.
			if((result == null || result.getInfo() == null ? page > 1 : result.getInfo().isEmpty()) && mPage == page){
				// For example, with pages 1 to 3 loaded, a pull up sets mPage to 4; if page 4
				// comes back empty, mPage drops to 3. If a pull down had already reset mPage to 1,
				// then mPage differs from 4 and is left as it is.
				mPage--;
			}
			if(result != null){
				List<MyPrizeDetail> info = result.getInfo();
				if(info != null){
					// Page 1 replaces the list, even when it is empty, so rows gone from the
					// server go from the screen too.
					if(page == 1){
						mAdapter.clear();
					}
					if(info.size() > 0){
						mAdapter.addAll(info);
						mAdapter.notifyDataSetChanged();
					}
				}else{
					// A result with no info is shown as the server's message, and the rows already
					// in the list stay.
					LibToast.show(result.getMessage());
				}
			}else{
				Utils.showError();
			}
		}
		
	}
	
	/**
	 * Resource 0 is never used, because getView inflates item_lv_my_exchange itself.
	 */
	private class MyAdapter extends ArrayAdapter<MyPrizeDetail>{

		public MyAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			// A recycled row reuses its ViewHolder, which saves the four view lookups.
			if(convertView == null){
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_lv_my_exchange, parent,false);
				vh = new ViewHolder();
				vh.ivMain = (ImageView)convertView.findViewById(R.id.point_unconverted_image_main);
				vh.tvTitle = (TextView)convertView.findViewById(R.id.point_unconverted_title);
				vh.tvNum = (TextView)convertView.findViewById(R.id.point_unconverted_num);
				vh.tvDate = (TextView)convertView.findViewById(R.id.point_unconverted_date);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder)convertView.getTag();
			}
			
			MyPrizeDetail data = getItem(position);
			if(data != null){
				ImageLoader.getInstance().displayImage(ServiceCenter.getServerResource(data.getPrize_icon_pic_url()), vh.ivMain);
				vh.tvTitle.setText(data.getPrize_title());
				vh.tvNum.setText(data.getUser_prize_code());
				// Rows show the prize's use-end date, whereas the detail screen shows its creation
				// time.
				vh.tvDate.setText(data.getPrize_used_end_at());
			}
			return convertView;
		}
		
		private class ViewHolder{
			ImageView ivMain;
			TextView tvTitle;
			TextView tvNum;
			TextView tvDate;
		}
	}
}
