/*
 * Shows a full-screen pager of thread pictures passed in by intent, with top and bottom bars
 * describing the thread on the visible page. onCreate reads the list and the start index, and
 * initView wires the pager and the share, like and save controls. Every handler reads mPosition,
 * which the page listener keeps in step with the visible page. A like runs a background request
 * and then updates the shared ThreadDetail item, so the new count and flag are still there when
 * the user pages back. Saving loads the current image and writes it into the media store.
 */
package com.mirito.xiangtian.ui.discover;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.ixnelio.framework.encode.MD5;
import com.ixnelio.framework.widget.LibToast;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.ThreadInfo;
import com.mirito.xiangtian.bean.ThreadInfo.ThreadDetail;
import com.mirito.xiangtian.bean.User;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.DiscoverServiceCenter;
import com.mirito.xiangtian.ui.member.LoginActivity;
import com.mirito.xiangtian.util.TimeUtils;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.view.ImageDetailFragment;
import com.mirito.xiangtian.view.ImageViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class AlbumActivity extends FragmentActivity {

	private LinearLayout mLlTop;
	private LinearLayout mLlBottom;
	private Button mBtnBack;// 返回
	private Button mBtnSave;// 保存
	private ImageViewPager mPager;
	private ImageView mIvUserHead;
	private TextView mTvTitle;
	private TextView mTvUserName;
	private TextView mTvAddress;
	private TextView mTvLikeCount;
	private ImageView mIvLike;
	private TextView mTvWeatherDesc;
	private TextView mTvContent;

	/**
	 * Comes from the intent and is handed as-is to the pager adapter; like results are written
	 * into its items, so the bars and the pages read the same objects.
	 */
	private List<ThreadInfo.ThreadDetail> mThreadList;
	/**
	 * Index of the visible page; it starts from the "picture_pisition" extra, or 0 when that extra
	 * is absent.
	 */
	private int mPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discover_album);

		mPosition = getIntent().getIntExtra("picture_pisition", 0);
		mThreadList = (List<ThreadInfo.ThreadDetail>) getIntent().getSerializableExtra("thread_detail_list");

		// Without a list, no view is bound and no listener is set.
		if (mThreadList != null) {
			initView();
		}
	}

	/**
	 * 初始化数据
	 */
	private void initView() {// 初始化控件
		mLlTop = (LinearLayout) findViewById(R.id.show_pic_top);
		mLlBottom = (LinearLayout) findViewById(R.id.show_pic_bottom);
		mBtnBack = (Button) findViewById(R.id.show_pic_back);
		mBtnBack.setOnClickListener(onClick);
		mBtnSave = (Button) findViewById(R.id.show_pic_save);
		mBtnSave.setOnClickListener(onClick);
		// The start page fills the bars here with the same fields that onPageSelected sets on
		// later page changes.
		final ThreadDetail detail = mThreadList.get(mPosition);
		mTvTitle = (TextView) findViewById(R.id.show_pic_name_text);
		mTvTitle.setText(TimeUtils.getAlbumHeadFormatTime(detail.getCreatetime()));
		mPager = (ImageViewPager) findViewById(R.id.show_pic_viewpager);
		mPager.setOnClickListener(onClick);
		mPager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager(), mThreadList));
		// The page listener is attached only after this call, so the start page's bars come from
		// the lines above rather than from onPageSelected.
		mPager.setCurrentItem(mPosition);

		mIvUserHead = (ImageView) findViewById(R.id.iv_user_head_discover_album);
		ImageLoader.getInstance().displayImage(detail.getUserphoto(), mIvUserHead);

		mTvUserName = (TextView) findViewById(R.id.tv_name_discover_album);
		mTvUserName.setText(detail.getNickname());

		mTvAddress = (TextView) findViewById(R.id.tv_address_discover_album);
		mTvAddress.setText(detail.getLocation());

		mTvLikeCount = (TextView) findViewById(R.id.tv_like_count_discover_album);
		mTvLikeCount.setText(detail.getZancount());

		mTvWeatherDesc = (TextView) findViewById(R.id.tv_weather_discover_album);
		mTvWeatherDesc.setText(detail.getWeather() + "，" + detail.getDegree());

		mTvContent = (TextView) findViewById(R.id.tv_content_discover_album);
		mTvContent.setText(detail.getThreadAbstract());

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// mPosition is shared by the share, like and save handlers, so it must follow the
				// visible page.
				mPosition = arg0;

				final ThreadDetail detail = mThreadList.get(mPosition);

				mTvTitle.setText(TimeUtils.getAlbumHeadFormatTime(detail.getCreatetime()));

				ImageLoader.getInstance().displayImage(detail.getUserphoto(), mIvUserHead);

				mTvUserName.setText(detail.getNickname());

				mTvAddress.setText(detail.getLocation());

				mTvLikeCount.setText(detail.getZancount());

				mTvWeatherDesc.setText(detail.getWeather() + "，" + detail.getDegree());

				mTvContent.setText(detail.getThreadAbstract());
				
				// An iszan value other than "1" or "0" leaves the icon and count colour as they
				// were on the previous page.
				if ("1".equals(detail.getIszan())) {
					mIvLike.setImageResource(R.drawable.ic_liked);
					mTvLikeCount.setTextColor(getResources().getColor(R.color.blue));
				}
				if ("0".equals(detail.getIszan())) {
					mIvLike.setImageResource(R.drawable.ic_like);
					mTvLikeCount.setTextColor(getResources().getColor(R.color.white));
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		ImageView ivShare = (ImageView) findViewById(R.id.iv_share_discover_album);
		ivShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final ThreadDetail item = mThreadList.get(mPosition);

				OnekeyShare oks = new OnekeyShare();
				oks.disableSSOWhenAuthorize();
				oks.setTitle(getString(R.string.app_name));
				oks.setTitleUrl(item.getWeblink());
				oks.setText(item.getThreadAbstract());
				oks.setImageUrl(item.getImage());
				oks.setUrl(item.getWeblink());
				oks.setSite(getString(R.string.app_name));

				oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
					@Override
					public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
						// Sina Weibo gets the link inside the text and no separate URL; WeChat
						// Moments gets the app name as title; other platforms keep the values set
						// above.
						if ("SinaWeibo".equals(platform.getName())) {
							paramsToShare.setText(getString(R.string.app_name) + item.getWeblink());
							paramsToShare.setUrl(null);
						}
						if ("WechatMoments".equals(platform.getName())) {
							paramsToShare.setTitle(getString(R.string.app_name));
						}
					}
				});
				// 启动分享GUI
				oks.show(AlbumActivity.this);
			}
		});

		// Found after the page listener is attached; that listener reads it only when the user
		// changes page, which happens after initView has returned.
		mIvLike = (ImageView) findViewById(R.id.iv_like_discover_album);
		if ("1".equals(detail.getIszan())) {
			mIvLike.setImageResource(R.drawable.ic_liked);
			mTvLikeCount.setTextColor(getResources().getColor(R.color.blue));
		}

		if ("0".equals(detail.getIszan())) {
			mIvLike.setImageResource(R.drawable.ic_like);
			mTvLikeCount.setTextColor(getResources().getColor(R.color.white));
		}
		mIvLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ThreadDetail item = mThreadList.get(mPosition);

				// With no cached user, or a user with an empty uuid, the tap opens login instead.
				// Only a thread whose iszan is "0" sends a like request; otherwise the tap does
				// nothing.
				User user = CacheCenter.getCurrentUser();
				if (user != null) {
					String uuid = CacheCenter.getCurrentUser().getUuid();
					if (!TextUtils.isEmpty(uuid)) {
						if ("0".equals(item.getIszan())) {
							// The thread-pool executor lets this request run in parallel instead
							// of waiting behind other queued AsyncTasks.
							new ThreadLikeTask(item.getTid(), uuid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					} else {
						startActivity(new Intent(AlbumActivity.this, LoginActivity.class));
					}
				} else {
					startActivity(new Intent(AlbumActivity.this, LoginActivity.class));
				}
			}
		});
	}

	View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
				case R.id.show_pic_back:
					finish();
					break;
				case R.id.show_pic_viewpager:
					LibToast.show("show_pic_viewpager");
					// The top bar's visibility decides the new state, and both bars always switch
					// together.
					if (mLlTop.getVisibility() == View.VISIBLE) {
						mLlTop.setVisibility(View.GONE);
						mLlBottom.setVisibility(View.GONE);
					} else {
						mLlTop.setVisibility(View.VISIBLE);
						mLlBottom.setVisibility(View.VISIBLE);
					}
					break;
				case R.id.show_pic_save:
					// Takes the URL from the visible page at tap time; ImageLoader delivers the
					// bitmap to the listener asynchronously.
					final String url = mThreadList.get(mPosition).getImage();

					final ContentResolver cr = getContentResolver();
					ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// The picture's title is the MD5 of its URL, so one URL always gives
							// the same title; the description is empty.
							MediaStore.Images.Media.insertImage(cr, loadedImage, MD5.encode(url), "");
							// Asks the media scanner to index the public DCIM directory as JPEG
							// content after the insert.
							MediaScannerConnection.scanFile(AlbumActivity.this, new String[] { Environment
									.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() },
									new String[] { "image/jpeg" }, null);

							LibToast.show(AlbumActivity.this, "保存成功!");
						}

						// Failed or cancelled loads have empty handlers, so the user sees no
						// message in those cases.
						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}
					});
					break;
			}
		}
	};

	/**
	 * Holds the activity's own list, so its page positions match the indexes that mPosition uses.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		public List<ThreadDetail> itemList;

		public ImagePagerAdapter(FragmentManager fm, List<ThreadDetail> itemList) {
			super(fm);
			this.itemList = itemList;
		}

		@Override
		public Fragment getItem(int position) {
			// Each page fragment is built from the image URL alone. The state adapter may destroy
			// off-screen fragments and recreate them through this method.
			String url = itemList.get(position).getImage();
			return ImageDetailFragment.newInstance(url);
		}

		@Override
		public int getCount() {
			// A null list gives an empty pager.
			return itemList == null ? 0 : itemList.size();
		}
	}

	/**
	 * 帖子赞
	 */
	private class ThreadLikeTask extends AsyncTask<Void, Void, XTResult<Void>> {
		private String uuid;
		private int threadId;
		/**
		 * Set from mPosition when the task is constructed, which happens on the tap.
		 */
		private int position = mPosition;// the page liked; the user may page on before the reply

		public ThreadLikeTask(int threadId, String uuid) {
			this.uuid = uuid;
			this.threadId = threadId;
		}

		@Override
		protected XTResult<Void> doInBackground(Void... params) {
			// Runs off the UI thread. The thread id goes to the service as a decimal string.
			return DiscoverServiceCenter.threadLike(uuid, String.valueOf(threadId));
		}

		@Override
		protected void onPostExecute(XTResult<Void> result) {
			super.onPostExecute(result);
			// A null result means no usable reply, so a generic error is shown and nothing
			// changes.
			if (result != null) {
				if (result.isResultOk()) {
					// The count and flag go to the page liked; the views change only if it is still
					// shown.
					final ThreadDetail item = mThreadList.get(position);
					if (!TextUtils.isEmpty(item.getZancount())) {
						// A count of "12" becomes "13"; a null or empty count becomes "1".
						item.setZancount(String.valueOf(Integer.valueOf(item.getZancount()) + 1));
					} else {
						item.setZancount("1");
					}
					item.setIszan("1");
					
					if (position == mPosition) {
						mTvLikeCount.setText(item.getZancount());
						mTvLikeCount.setTextColor(getResources().getColor(R.color.blue));
						mIvLike.setImageResource(R.drawable.ic_liked);
					}
				}
				// The server's message is shown whether the like succeeded or was refused.
				LibToast.show(result.getMessage());
			} else {
				Utils.showError();
			}
		}
	}
}
