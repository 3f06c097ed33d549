/*
 * Shows the user's redeemed prizes in three tabs. It has three clickable tab layouts above a
 * ViewPager whose pages are MyExchangeFragment instances for types -1, 1 and 2. Tab clicks and
 * page swipes both run clearCheck and then highlight one label, so the highlighted label follows
 * the page whichever way it was reached. Clicking a tab also calls setCurrentItem; when that
 * changes the page, onPageSelected restyles the same label a second time, which leaves the result
 * unchanged.
 */
package com.mirito.xiangtian.ui.member.point;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirito.xiangtian.R;
import com.mirito.xiangtian.ui.base.BaseFragmentActivity;

public class MyExchangeActivity extends BaseFragmentActivity implements OnClickListener {

	private RelativeLayout mTabUnconverted;
	private TextView mTvUnconverted;
	private RelativeLayout mTabConverted;
	private TextView mTvConverted;
	private RelativeLayout mTabOutOfDate;
	private TextView mTvOutOfDate;
	private ViewPager mViewPager;
	
	/**
	 * Created once in initView; it supplies the three pages and keeps their fragments through its
	 * own show and hide transactions.
	 */
	private MyAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_exchange);
		setTitle("我的兑换");
		initView();
	}
	
	private void initView() {
		mTabUnconverted = (RelativeLayout)findViewById(R.id.layout_unconvert);
		mTabUnconverted.setOnClickListener(this);
		mTvUnconverted = (TextView)findViewById(R.id.tv_unconverted);
		
		mTabConverted = (RelativeLayout)findViewById(R.id.layout_converted);
		mTabConverted.setOnClickListener(this);
		mTvConverted = (TextView)findViewById(R.id.tv_converted);
		
		mTabOutOfDate = (RelativeLayout)findViewById(R.id.layout_out_of_date);
		mTabOutOfDate.setOnClickListener(this);
		mTvOutOfDate = (TextView)findViewById(R.id.tv_out_of_date);
		
		mViewPager = (ViewPager)findViewById(R.id.my_convert_pager);
		mAdapter = new MyAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(onPageChangeListener);
	}

	/**
	 * Keeps the FragmentManager it was given so that instantiateItem and destroyItem can run their
	 * own transactions on it.
	 */
	private class MyAdapter extends FragmentStatePagerAdapter {

		private FragmentManager fm;
		public MyAdapter(FragmentManager fm) {
			super(fm);
			this.fm = fm;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = MyExchangeFragment.newInstance(-1);
				break;
			case 1:
				fragment = MyExchangeFragment.newInstance(1);
				break;
			case 2:
				fragment = MyExchangeFragment.newInstance(2);
				break;
			default:
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Must stay in step with the three cases in getItem and the three tab labels.
			return 3;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment =(Fragment)super.instantiateItem(container, position);
			// Whatever fragment the superclass returns is made visible, so a page that destroyItem
			// hid shows again when it comes back into range.
			fm.beginTransaction().show(fragment).commit();
			return fragment;
		}
		
		@Override
		public void destroyItem(ViewGroup container,
				int position, 
				Object object) {
			Fragment fragment = (Fragment)object;
			// destroyItem does not call the superclass, so a page leaving range is only hidden,
			// not removed by the adapter.
			fm.beginTransaction().hide(fragment).commit();
		}
	}
	
	@Override
	public void onClick(View v) {
    	// Resetting all three labels first means exactly one label is highlighted after any click.
    	clearCheck();
		switch (v.getId()) {
		case R.id.layout_unconvert:
			// The selected style, 18sp in orange, is the counterpart of the 14sp black style that
			// clearCheck applies.
			mTvUnconverted.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			mTvUnconverted.setTextColor(getResources().getColor(R.color.orange));
			mViewPager.setCurrentItem(0);
			break;
			
		case R.id.layout_converted:
			mTvConverted.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			mTvConverted.setTextColor(getResources().getColor(R.color.orange));
			mViewPager.setCurrentItem(1);
			break;
			
		case R.id.layout_out_of_date:
			mTvOutOfDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			mTvOutOfDate.setTextColor(getResources().getColor(R.color.orange));
			mViewPager.setCurrentItem(2);
			break;

		default:
			break;
		}
	}

	/**
	 * 清选择状态
	 */
	private void clearCheck(){
		// Every label goes back to the unselected style; the caller then enlarges and colours only
		// the label of the chosen page.
		mTvUnconverted.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mTvUnconverted.setTextColor(getResources().getColor(R.color.black));
		mTvConverted.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mTvConverted.setTextColor(getResources().getColor(R.color.black));
		mTvOutOfDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mTvOutOfDate.setTextColor(getResources().getColor(R.color.black));
	}
	
	/**
	 * Only onPageSelected acts; its index uses the same 0 to 2 order as the tabs and adapter
	 * positions.
	 */
	OnPageChangeListener onPageChangeListener = new OnPageChangeListener(){
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		public void onPageScrollStateChanged(int arg0) {
		}
		public void onPageSelected(int index) {
			clearCheck();
			switch (index) {
			case 0:
				mTvUnconverted.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				mTvUnconverted.setTextColor(getResources().getColor(R.color.orange));
				break;
			case 1:
				mTvConverted.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				mTvConverted.setTextColor(getResources().getColor(R.color.orange));
				break;
			case 2:
				mTvOutOfDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				mTvOutOfDate.setTextColor(getResources().getColor(R.color.orange));
				break;
			default:
				break;
			}
		};
	};
}
