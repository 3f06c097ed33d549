/*
 * Shows a paged photo wall that can be pulled to refresh from either end, fetches weather data for
 * the user's located city, and lets a logged-in user shoot or pick a photo to publish.
 * onCreateView loads page 1 and starts a two-step chain: GetCityInfoTask resolves a city code,
 * then GetRealStateTask stores the weather in mRealState, which getRealState returns. The post
 * button opens a source dialog that starts the camera (request 5001) or the gallery (5002 or
 * 5003). onActivityResult turns the reply into a file path and opens PublishActivity with
 * REQUEST_PUBLISH; an OK result from that reloads page 1. Each list row can share its thread or
 * like it through ThreadLikeTask, which updates the item in place and redraws the list.
 */
package com.mirito.xiangtian.ui.discover;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnelio.framework.LibConfig;
import com.ixnelio.framework.kit.PreferenceKit;
import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.MyApplication;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.City;
import com.mirito.xiangtian.bean.RealState;
import com.mirito.xiangtian.bean.ThreadInfo;
import com.mirito.xiangtian.bean.ThreadInfo.ThreadDetail;
import com.mirito.xiangtian.bean.User;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.CityServiceCenter;
import com.mirito.xiangtian.service.DiscoverServiceCenter;
import com.mirito.xiangtian.service.WeatherServiceCenter;
import com.mirito.xiangtian.ui.member.LoginActivity;
import com.mirito.xiangtian.util.ContentUriUtil;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.view.LibToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 图片墙的fragment
 */
public class DiscoverFragment extends Fragment{
	
	/**
	 * Request code for PublishActivity. 0x65 is 101, so it stays apart from the photo-source codes
	 * 5001 to 5003 handled in the same onActivityResult switch.
	 */
	public static final int REQUEST_PUBLISH = 0x65;
	/**
	 * Last page requested. A new view or a pull-down sets it to 1, and each pull-up adds 1 before
	 * the fetch starts.
	 */
	private int mPage;
	private PullToRefreshListView mListView;
	private ListViewAdapter mAdapter;
	/**
	 * Set in onCreate to the most recently created instance; getInstance returns it and is null
	 * before the first onCreate.
	 */
	private static DiscoverFragment mInstance;
	/**
	 * File the camera writes into. It is set before the camera starts, read for request 5001 and
	 * kept across instance-state saves.
	 */
	private File mPhotoFile;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		if(savedInstanceState != null){
			// The system may recreate the app while the camera is open; the camera's file comes back here.
			mPhotoFile = (File) savedInstanceState.getSerializable("photo_file");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same "photo_file" key that onCreate restores; File is Serializable, so it fits
		// in the Bundle.
		outState.putSerializable("photo_file", mPhotoFile);
	}
	
	public static DiscoverFragment getInstance(){
		return mInstance;
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_discover, container, false);
		initView(view);
		// A new view, even one made again for this fragment, loads page 1. Pull-down resets mPage
		// to 1, and pull-up moves it to the next page.
		mListView.setRefreshing();
		mPage = 1;
		new GetThreadInfo(mPage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// The located city's district name is passed as the parent name and its city name as the
		// child name; the weather task is started only when this lookup succeeds.
		City locationCity = MyApplication.getInstance().getLocCity();
		String parentCity = locationCity.getDistrictNameCn(); 
		String childCity = locationCity.getCityName();
		new GetCityInfoTask(parentCity, childCity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return view;
	}
	
	private void initView(View view){
		// 发布记录按钮处理
		ImageButton btnPostThread = (ImageButton) view.findViewById(R.id.btn_post_thread_discover);
		btnPostThread.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				User user = CacheCenter.getCurrentUser();
				if(user == null){
					startActivity(new Intent(getActivity(), LoginActivity.class));
				}
				else{
					// 显示相机胶卷选择按钮
					showPhotoSourceDialog();
				}
			}
		});
		
		mListView = (PullToRefreshListView) view.findViewById(R.id.lv_discover);
		// Mode.BOTH enables both callbacks below: pull-down reloads page 1, and pull-up asks for
		// the next page.
		mListView.setMode(Mode.BOTH);
		mListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				mPage = 1;
				new GetThreadInfo(mPage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);				
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				++mPage;
				new GetThreadInfo(mPage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);				
			}
		});
		// The adapter starts empty and is filled only by GetThreadInfo replies.
		mAdapter = new ListViewAdapter(getActivity());
		mListView.setAdapter(mAdapter);
	}

	/**
	 * 获取城市信息，成功后再获取城市实况
	 * @ClassName: GetCityInfoTask
	 */
	private class GetCityInfoTask extends AsyncTask<Void, Void, XTResult<City>>{

		private String cityNameParent; //  城市父级名称
		private String cityNameChild; // 城市子级名称 

		public GetCityInfoTask(String cityNameParent, String cityNameChild) {
			this.cityNameParent = cityNameParent;
			this.cityNameChild = cityNameChild;
		}

		@Override
		protected XTResult<City> doInBackground(Void... params) {
			return CityServiceCenter.getCityInfo(cityNameParent, cityNameChild);
		}

		@Override
		protected void onPostExecute(XTResult<City> result) {
			super.onPostExecute(result);
			// The weather task starts only for a non-null OK result that carries a City. Any
			// failure ends the chain quietly, and mRealState keeps its previous value.
			if(result != null){
				if(result.isResultOk()){
					City mLocCityInfo = result.getInfo();
					if(mLocCityInfo != null){
						String cityCode = mLocCityInfo.getCityCode();
						new GetRealStateTask(cityCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}
		}

	}

	/**
	 * Weather snapshot for the located city. It is null until GetRealStateTask receives a non-null
	 * result, and it is read through getRealState.
	 */
	private RealState mRealState;
	/**
	 * 获取城市每日天气、气象、节气
	 * @ClassName: GetRealStateTask
	 */
	private class GetRealStateTask extends AsyncTask<Void, Void, XTResult<RealState>>{

		private String cityCode; // 城市code

		public GetRealStateTask(String cityCode) {
			this.cityCode = cityCode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected XTResult<RealState> doInBackground(Void... params) {
			// Sends the cached access token and the city code; the last three arguments are empty
			// strings.
			return WeatherServiceCenter.getRealState(CacheCenter.getAccessToken(), cityCode, "", "", "");
		}

		@Override
		protected void onPostExecute(XTResult<RealState> result) {
			super.onPostExecute(result);
			if(result != null){
				// Any non-null result replaces mRealState with its info, and that info may itself
				// be null.
				mRealState = result.getInfo();
			}
		}
	}

	/**
	 * 分页获取图片墙列表
	 * @ClassName: GetThreadInfo
	 */
	class GetThreadInfo extends AsyncTask<Void, Void, XTResult<ThreadInfo>>{

		/**
		 * The page is fixed when the task is built, so a later change to mPage does not change how
		 * this reply is merged.
		 */
		private int page;

		public GetThreadInfo(int page) {
			this.page = page;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected XTResult<ThreadInfo> doInBackground(Void... params) {
			// Anonymous users send an empty uuid; logged-in users send their own.
			String uuid = "";
			User user = CacheCenter.getCurrentUser();
			if(user != null){
				uuid = user.getUuid();
			}
			return DiscoverServiceCenter.getThreadInfo(page, uuid);
		}	

		@Override
		protected void onPostExecute(XTResult<ThreadInfo> result) {
			super.onPostExecute(result);
			// The refresh spinner stops before the result is checked, so it stops on failure too.
			mListView.onRefreshComplete();
			if(result != null){
				ThreadInfo threadInfo = result.getInfo();
				if(threadInfo != null){
					int lastThreadId = threadInfo.getLastThreadId();
					// Written to preferences under "last_thread_id" for every reply that carries
					// info, whatever the page.
					PreferenceKit.putInt(getActivity(), "last_thread_id", lastThreadId);
					List<ThreadDetail> threadList = threadInfo.getThreadList();
					// An empty page leaves the list as it is. Page 1 replaces the rows and later
					// pages append. Example: page 1 with 10 rows clears and adds 10, page 2 with
					// 10 rows makes 20, and an empty page 3 changes nothing.
					if(threadList != null && threadList.size() > 0){
						if(page == 1){
							mAdapter.clear();
						}
						mAdapter.addAll(threadList);
						mAdapter.notifyDataSetChanged();
					}
				}
				else{
					// A reply with no info shows the server's message; a null reply shows the
					// generic error instead.
					LibToast.show(result.getMessage());
				}
			}
			else{
				Utils.showError();
			}
		}
	}

	/**
	 * 
	 * @ClassName: ListViewAdapter
	 */
	class ListViewAdapter extends ArrayAdapter<ThreadDetail>{

		public ListViewAdapter(Context context) {
			// The resource id is 0 because getView inflates its own row layout.
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Rows are inflated once and their child views are cached in the tag. A recycled row
			// still holds the previous item's state, so every field is set again below.
			if(convertView == null){
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_lv_discover, parent, false);
				vh = new ViewHolder();
				vh.llTop = (LinearLayout) convertView.findViewById(R.id.ll_official_top_item_lv_discover);
				vh.ivMain = (ImageView) convertView.findViewById(R.id.iv_main_item_lv_discover);
				vh.ivHead = (ImageView) convertView.findViewById(R.id.iv_head_item_lv_discover);
				vh.tvName = (TextView) convertView.findViewById(R.id.tv_name_item_lv_discover);
				vh.tvAddr = (TextView) convertView.findViewById(R.id.tv_addr_item_lv_discover);
				vh.ivShare = (ImageView) convertView.findViewById(R.id.iv_share_item_lv_discover);
				vh.ivLike = (ImageView) convertView.findViewById(R.id.iv_like_item_lv_discover);
				vh.tvLikeCount = (TextView) convertView.findViewById(R.id.tv_like_count_item_lv_discover);
				vh.tvCreateTime = (TextView) convertView.findViewById(R.id.tv_thread_create_time_item_lv_discover);
				vh.tvWeather = (TextView) convertView.findViewById(R.id.tv_weather_item_lv_discover);
				vh.tvAbstract = (TextView) convertView.findViewById(R.id.tv_abstract_item_lv_discover);
				convertView.setTag(vh);
			}
			else{
				vh = (ViewHolder) convertView.getTag();
			}
			ThreadDetail item = getItem(position);
			if(item != null) {
				// 根据图片大小设置imageview的高度
				if(!TextUtils.isEmpty(item.getImagewidth()) && !TextUtils.isEmpty(item.getImageheight())){
					int widthPx = MyApplication.getDisplayMetrics().widthPixels;
					// Fits the image to the screen width while keeping its aspect ratio. Example:
					// on a 1080 px wide screen, an 800x600 image gets 1080 / 800 * 600 = 810 px.
					int heightPx = (int) (widthPx / Float.valueOf(item.getImagewidth()) * Float.valueOf(item.getImageheight()));
					vh.ivMain.getLayoutParams().height = heightPx;
				}
				else{
					// Without the image's size the layout's own height applies again.
					vh.ivMain.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
				ImageLoader.getInstance().displayImage(item.getImage(), vh.ivMain);
				ImageLoader.getInstance().displayImage(item.getUserphoto(), vh.ivHead);
				setText(item.getNickname(), vh.tvName);
				// 官方置顶
				if("1".equals(item.getIstop())){
					vh.llTop.setVisibility(View.VISIBLE);
				}
				if("0".equals(item.getIstop())){
					vh.llTop.setVisibility(View.GONE);
				}
				// 地址
				if(!TextUtils.isEmpty(item.getLocation())){
					// The bounds are set by hand because setCompoundDrawables draws with the
					// drawable's own bounds; here they are 8 by 11 dp.
					Drawable icLoc = getResources().getDrawable(R.drawable.ic_real_state_loc);
					icLoc.setBounds(0, 0, Utils.dip2px(getContext(), 8), Utils.dip2px(getContext(), 11));
					setText(item.getLocation(), vh.tvAddr);
					vh.tvAddr.setCompoundDrawables(icLoc, null, null, null);
				}
				else{
					vh.tvAddr.setText("");
					vh.tvAddr.setCompoundDrawables(null, null, null, null);
				}
				// 显示创建时间
				setText(Utils.getShortTime(item.getCreatetime() + ":00"), vh.tvCreateTime);
				// 显示天气、气温
				setText(item.getWeather() + " " + item.getDegree(), vh.tvWeather);
				setText(item.getThreadAbstract(), vh.tvAbstract);
				// 分享
				vh.ivShare.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The share listener is rebuilt on each bind, so it captures this row's
						// item and not a recycled one.
						OnekeyShare oks = new OnekeyShare();
						//关闭sso授权
						oks.disableSSOWhenAuthorize(); 

						// 分享时Notification的图标和文字
						oks.setTitle(getString(R.string.app_name));
						// text是分享文本，所有平台都需要这个字段
						oks.setText(item.getThreadAbstract());
						// imageUrl是图片的网络路径
						oks.setImageUrl(item.getImage());
						// site是分享此内容的网站名称，仅在QQ空间使用
						oks.setSite(getString(R.string.app_name));
						oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

							@Override
							public void onShare(Platform platform, ShareParams paramsToShare) {
								// SinaWeibo gets the app name as its text and no URL, and
								// WechatMoments gets the app name as its title; every other
								// platform uses the values set above.
								if("SinaWeibo".equals(platform.getName())){
									paramsToShare.setText(getString(R.string.app_name));
									paramsToShare.setUrl(null);
								}
								if("WechatMoments".equals(platform.getName())){
									paramsToShare.setTitle(getString(R.string.app_name));
								}

							}
						});
						// 启动分享GUI
						oks.show(getContext());						
					}
				});
				
				// 点赞
				if("0".equals(item.getIszan())){
					// A row that is not liked shows a grey count and gets a listener. The listener
					// sends a like only for a user with a non-empty uuid and opens LoginActivity
					// otherwise.
					vh.ivLike.setImageResource(R.drawable.ic_like);
					vh.tvLikeCount.setTextColor(getResources().getColor(R.color.grey));
					vh.ivLike.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							User user = CacheCenter.getCurrentUser();
							if(user != null){
								String uuid = CacheCenter.getCurrentUser().getUuid();
								if(!TextUtils.isEmpty(uuid)){
									// The position is passed so the task takes the item from the
									// adapter as soon as it is built.
									new ThreadLikeTask(position, item.getTid(), uuid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
								else{
									startActivity(new Intent(getContext(), LoginActivity.class));
								}
							}
							else{
								startActivity(new Intent(getContext(), LoginActivity.class));
							}
						}
					});
				}
				// A liked row drops its listener, so it cannot send a second like.
				if("1".equals(item.getIszan())){
					vh.ivLike.setImageResource(R.drawable.ic_liked);
					vh.tvLikeCount.setTextColor(getResources().getColor(R.color.blue));
					vh.ivLike.setOnClickListener(null);
				}
				// 点赞数
				String likeCount = item.getZancount();
				// The count is shown only when it is positive; blank or "0" shows nothing.
				if(!TextUtils.isEmpty(likeCount) && Integer.valueOf(likeCount) > 0){
					vh.tvLikeCount.setText(likeCount);
				}
				else{
					vh.tvLikeCount.setText("");
				}
				
				// 点击主图
				vh.ivMain.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Copies every adapter item so that AlbumActivity gets the whole list plus
						// the tapped position. The cast is needed because putExtra takes a
						// Serializable, and ArrayList is one.
						List<ThreadDetail> threadList = new ArrayList<ThreadDetail>();
						for(int i=0; i<getCount(); i++){
							threadList.add(getItem(i));
						}
						Intent intent = new Intent(v.getContext(), AlbumActivity.class);
						intent.putExtra("thread_detail_list", (Serializable)threadList);
						intent.putExtra("picture_pisition", position);
						startActivity(intent);
					}
				});
				
			}
			return convertView;
		}
		
		/**
		 * Null or empty text clears the view so that a recycled row does not keep old text.
		 */
		private void setText(String text, TextView textView){
			if(!TextUtils.isEmpty(text)){
				textView.setText(text);
			}
			else{
				textView.setText("");
			}
		}

		/**
		 * Child views of one row, created once per inflated row and stored as its tag.
		 */
		class ViewHolder{
			LinearLayout llTop;
			ImageView ivMain;
			ImageView ivHead;
			TextView tvName;
			TextView tvAddr;
			ImageView ivShare;
			ImageView ivLike;
			TextView tvLikeCount;
			TextView tvCreateTime;
			TextView tvWeather;
			TextView tvAbstract;
		}
	}
	
	/**
	 * 
	 * @ClassName: ThreadLikeTask
	 */
	class ThreadLikeTask extends AsyncTask<Void, Void, XTResult<Void>>{
		private String uuid;
		private int threadId;
		private ThreadDetail item;

		public ThreadLikeTask(int position, int threadId, String uuid) {
			// The thread tapped, whatever the list holds when the reply comes.
			this.item = mAdapter.getItem(position);
			this.uuid = uuid;
			this.threadId = threadId;
		}

		@Override
		protected XTResult<Void> doInBackground(Void... params) {
			return DiscoverServiceCenter.threadLike(uuid, String.valueOf(threadId));
		}

		@Override
		protected void onPostExecute(XTResult<Void> result) {
			super.onPostExecute(result);
			if(result != null){
				if(result.isResultOk()){
					// A blank count counts as 0, so "" becomes "1" and "4" becomes "5".
					int likeCount = 0;
					String likeCountStr = item.getZancount();
					if(!TextUtils.isEmpty(likeCountStr)){
						likeCount = Integer.valueOf(item.getZancount());
					}
					item.setZancount(String.valueOf(likeCount + 1));
					// With iszan set to "1", the next getView shows the liked icon, turns the
					// count blue and removes the click listener.
					item.setIszan("1");
					mAdapter.notifyDataSetChanged();
				}
			}
			else{
				Utils.showError();
			}
		}

	}

	private void showPhotoSourceDialog(){
		new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
		.setTitle("上传图片")
		.setItems(new String[]{"拍照", "相册"}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the index into the items array: 0 opens the camera and 1 the gallery.
				// The cancel button has no listener, so it only closes the dialog.
				switch(which){
				case 0:
					getPhotoFromCamera();
					break;
				case 1:
					getPhotoFromAlbum();
					break;
				}
			}
		})
		.setNegativeButton("取消", null)
		.show();
	}
	
	// 从相机获得图片
	private void getPhotoFromCamera(){
		try{
			// 相机
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// ouput
			String folder = LibConfig.getCacheRootFolder() + "upload" + "/";
			File file = new File(folder);
			if(!file.exists()){
				file.mkdirs();
			}
			// A random UUID name keeps a new capture from overwriting earlier ones in the same
			// folder.
			String imageName = UUID.randomUUID().toString() + ".jpg";
			String filePath = folder + imageName;
			mPhotoFile = new File(filePath);
			Uri uri = Uri.fromFile(mPhotoFile);
			// With EXTRA_OUTPUT set, the camera writes to this file, so request 5001 reads the
			// path from mPhotoFile and not from the returned intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(intent, 5001);
		}
		catch(Exception e){
			Logger.e("leo", e.getMessage(), e);
			LibToast.show("无法打开相机");
		}
	}
	
		private void getPhotoFromAlbum(){
				// Before KitKat the picker uses GET_CONTENT with code 5002 and a MediaStore DATA
				// query. From KitKat on it uses PICK with code 5003 and ContentUriUtil.getPath.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, 5002);
				}
				else{
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, 5003);
				}
		}
	
	public RealState getRealState(){
		return mRealState;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri uri = null;
		String imagePath = "";
		// data can be null, for example after a cancel or a camera capture; uri then stays null.
		if(data != null){
			uri = data.getData();
		}
		
		switch (requestCode) {
		case REQUEST_PUBLISH:
			if(resultCode == Activity.RESULT_OK){
				// 刷新图片列表
				mPage = 1;
				new GetThreadInfo(mPage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;
		case 5001:
			if(Activity.RESULT_OK == resultCode){
				imagePath = mPhotoFile.getAbsolutePath();
				Logger.d("leo", "imagePath:" + imagePath);
			}
			else{
				LibToast.show("请重新拍照");
				// A cancelled camera shows a toast and returns early; the other cases fall through
				// to the path check below.
				return;
			}
			break;
		case 5002:
			if(uri != null){
				try{
					String[] proj = { MediaStore.Images.Media.DATA };
					// Reads the DATA column of the first row as the file path. Any exception is
					// logged, imagePath stays empty and nothing is opened.
					Cursor actualimagecursor = getActivity().managedQuery(uri,proj, null, null, null);  
					int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(
							MediaStore.Images.Media.DATA);  
					actualimagecursor.moveToFirst();
					imagePath = actualimagecursor.getString(actual_image_column_index);  
				}
				catch(Exception e){
					Logger.e("leo", e.getMessage(), e);
				}
			}
			break;
		case 5003:
			// 适配Android 4.4及以上
			imagePath = ContentUriUtil.getPath(getActivity(), uri);
			break;
		}
		
		// 上传图片并填写备注
		if(!TextUtils.isEmpty(imagePath)){
			Intent intent = new Intent(getActivity(), PublishActivity.class);
			intent.putExtra("pulish_image_path", imagePath);
			startActivityForResult(intent, REQUEST_PUBLISH);
		}
	}
}
