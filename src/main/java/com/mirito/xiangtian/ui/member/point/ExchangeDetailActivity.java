/*
 * Shows the detail of one redeemed prize. It reads a serialized MyPrizeDetail from the launching
 * intent's "my_prize_detail" extra, then binds that prize's icon, title, prize code and creation
 * time to four views. initData has to run before initView, because initView reads mPrizeDetail.
 */
package com.mirito.xiangtian.ui.member.point;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.MyPrizeDetail;
import com.mirito.xiangtian.service.ServiceCenter;
import com.mirito.xiangtian.ui.base.BaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ExchangeDetailActivity extends BaseActivity {

	private ImageView mIvMain;
	private TextView mTvTitle;
	private TextView mTvOrderNum;
	private TextView mTvOrderCreateAt;
	private MyPrizeDetail mPrizeDetail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_detail);
		setTitle("兑换详情");
		initData();
		initView();
	}

	private void initData() {
		// The key matches the one MyExchangeFragment puts on its intent; if the extra is missing,
		// mPrizeDetail stays null.
		mPrizeDetail = (MyPrizeDetail)getIntent().getSerializableExtra("my_prize_detail");
	}

	private void initView() {
		mIvMain = (ImageView)findViewById(R.id.point_convert_detail_image_main);
		mTvTitle = (TextView)findViewById(R.id.point_convert_detail_title);
		mTvOrderNum = (TextView)findViewById(R.id.point_convert_detail_order_num);
		mTvOrderCreateAt = (TextView)findViewById(R.id.point_convert_detail_order_create_at);
		
		// With no extra the views keep their layout defaults instead of crashing.
		if(mPrizeDetail != null){
			// The stored icon path goes through ServiceCenter.getServerResource first, then
			// ImageLoader loads it into mIvMain off the main thread.
			ImageLoader.getInstance().displayImage(ServiceCenter.getServerResource(mPrizeDetail.getPrize_icon_pic_url()), mIvMain);
			mTvTitle.setText(mPrizeDetail.getPrize_title());
			mTvOrderNum.setText(String.valueOf(mPrizeDetail.getUser_prize_code()));
			mTvOrderCreateAt.setText(mPrizeDetail.getCreated_at());
		}
	}
}
