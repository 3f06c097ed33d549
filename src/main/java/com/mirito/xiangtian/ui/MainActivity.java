/*
 * Hosts the bottom-tab screen. Each tab click swaps a fragment into the main container through
 * FragmentHelper and marks the chosen tab by disabling its button. The left sliding city menu is
 * enabled only on the home tab. The life and member tabs first need a cached user; without one
 * they start LoginActivity, and onActivityResult finishes the switch on RESULT_OK. On create the
 * activity also checks for a new version and binds the push registration ID to the user, and each
 * resume refreshes the discover badge with a background count of new threads.
 */
package com.mirito.xiangtian.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.ixnelio.framework.kit.PreferenceKit;
import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.User;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.DiscoverServiceCenter;
import com.mirito.xiangtian.service.PushServiceCenter;
import com.mirito.xiangtian.service.ServiceCenter;
import com.mirito.xiangtian.ui.discover.DiscoverFragment;
import com.mirito.xiangtian.ui.home.CustomCityFragment;
import com.mirito.xiangtian.ui.home.WeatherFragment;
import com.mirito.xiangtian.ui.life.NewLifeFragment;
import com.mirito.xiangtian.ui.member.LoginActivity;
import com.mirito.xiangtian.ui.member.MemberFragment;
import com.mirito.xiangtian.ui.robot.RobotFragment;
import com.ixnelio.framework.update.AutoUpdate;
import com.mirito.xiangtian.util.FragmentHelper;
import com.mirito.xiangtian.view.LibToast;
import com.jauker.widget.BadgeView;
import com.slidingmenu.lib.SlidingMenu;

public class MainActivity extends FragmentActivity implements View.OnClickListener{
	
	/**
	 * Request codes for LoginActivity; they tell onActivityResult which tab to open once login
	 * returns RESULT_OK.
	 */
	private static final int REQUEST_LIFE = 10001;
	private static final int REQUEST_MEMBER = 10002;
	
	/**
	 * Time of the last back press that showed the exit toast. Its start value of 0 makes the first
	 * press always fall outside the 2000 ms window.
	 */
	private long exitTime = 0;

	private FragmentHelper mFragmentHelper;
	
	/**
	 * The selected tab button, kept disabled so it shows as current and cannot be clicked again.
	 */
	private View currentButton;
	private TextView mBtnLife;
	private TextView mBtnDiscover;
	private TextView mBtnMember;
	
	/**
	 * Set in initView by measuring the tab bar with unspecified specs, so it holds the bar's
	 * wanted height before layout.
	 */
	public static int tabContainerHeightPx; // 底部导航条的高度 px
	
	private SlidingMenu mMenu;

	private BadgeView mBadgeView;
	
	/**
	 * Set in onCreate and not cleared here, so getInstance returns the most recently created
	 * activity, or null before any onCreate.
	 */
	private static MainActivity mInstance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mInstance = this;
		
		// The menu and views must exist before setDefaultTab, which uses both mMenu and
		// mFragmentHelper.
		initSlidingMenu();
		initView();
		setDefaultTab();
		
		//检查新版本
		AutoUpdate autoUpdate = new AutoUpdate(this, false, R.drawable.ic_launcher, getString(R.string.app_name));
		String url = ServiceCenter.URL_VERSION_CONFIG;
		autoUpdate.check(url);
		
		bindJPush();
	}
	
	public static MainActivity getInstance(){
		return mInstance;
	}
	
	private void initView(){
		mFragmentHelper = new FragmentHelper(this, getSupportFragmentManager(), R.id.main_container);
		
		// 得到高度
		LinearLayout llTabContainer = (LinearLayout) findViewById(R.id.main_tab_container);
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);  
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);  
		llTabContainer.measure(w, h);
		tabContainerHeightPx = llTabContainer.getMeasuredHeight();
		
		findViewById(R.id.main_tab_home).setOnClickListener(this);
		mBtnLife = (TextView) findViewById(R.id.main_tab_life);
		mBtnLife.setOnClickListener(this);
		findViewById(R.id.main_tab_robot).setOnClickListener(this);
		mBtnDiscover = (TextView) findViewById(R.id.main_tab_discover);
		mBtnDiscover.setOnClickListener(this);
		
		// Badge on the discover tab; GetThreadUpdateNum fills it, and clicking that tab resets it
		// to 0.
		mBadgeView = new BadgeView(this);
		mBadgeView.setTargetView(mBtnDiscover);
		mBadgeView.setBadgeMargin(0, 0, 10, 0);

		mBtnMember = (TextView) findViewById(R.id.main_tab_my);
		mBtnMember.setOnClickListener(this);
	}
	
	private void setButton(View v){
		// The previous tab is re-enabled only when a different tab is chosen; choosing the same
		// tab leaves it disabled.
		if (currentButton != null && currentButton.getId() != v.getId()) {
			currentButton.setEnabled(true);	
		}
		v.setEnabled(false);
		currentButton = v;
	}
	
	public void setDefaultTab(){
		mMenu.setSlidingEnabled(true); //启用抽屉
		mFragmentHelper.switchFragment(WeatherFragment.class.getName(), new Intent(getApplicationContext(), WeatherFragment.class));
		setButton(findViewById(R.id.main_tab_home));
	}
	
	@SuppressWarnings("deprecation")
	private void initSlidingMenu(){
		mMenu = new SlidingMenu(this);
		mMenu.setMode(SlidingMenu.LEFT);
		mMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		mMenu.setShadowWidth(15);
		mMenu.setShadowDrawable(R.drawable.shadow);
		mMenu.setBehindOffset(150);
		mMenu.setFadeDegree(0.35f);
		mMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		CustomCityFragment leftMenuFragment = new CustomCityFragment();
		mMenu.setMenu(R.layout.left_menu_frame);
		// The CustomCityFragment goes into the frame that setMenu inflated, so setMenu has to run
		// first.
		getSupportFragmentManager().beginTransaction().replace(R.id.id_left_menu_frame, leftMenuFragment).commit();
	}
	
	public void toggleMenu(){
		mMenu.toggle();
	}
	
	@Override
	public void onBackPressed() {
		// Two presses within 2000 ms exit. A press at 5000 ms after one at 3500 ms is 1500 ms
		// apart and quits. A press at 6000 ms would instead show the toast again and restart the
		// window.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			LibToast.show("再按一次退出程序");
			exitTime = System.currentTimeMillis();
		} else {
			finish();
			System.exit(0);
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the badge count is fetched again each time the activity returns
		// to the foreground.
		new GetThreadUpdateNum().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void setBadgeCount(int count){
		mBadgeView.setBadgeCount(count);
	}
	
	/**
	 * Opens the life tab directly, skipping the login check that onClick applies to it.
	 */
	public void switchLifeFragment(){
        String id = NewLifeFragment.class.getName();
        Intent intent = new Intent(getApplicationContext(), NewLifeFragment.class);
        mFragmentHelper.switchFragment(id, intent);
        setButton(mBtnLife);
	}
	
	public void bindJPush(){
	    User user = CacheCenter.getCurrentUser();
	    if (user != null) {
	        String uuid = user.getUuid();
	        String registrationId = JPushInterface.getRegistrationID(this);
	        Logger.d("leo", "uuid:" + uuid + "registrationId:" + registrationId);
            // Binding needs both a user UUID and a registration ID; if either is empty, nothing is
            // sent.
            if (!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(registrationId)) {
                new BindJpushTask(uuid, registrationId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
	    }
	}

	@Override
	public void onClick(View tab) {
		Intent intent = null;
		String id = null;
		switch (tab.getId()) {
		case R.id.main_tab_home:
			id = WeatherFragment.class.getName();
			intent = new Intent(tab.getContext(), WeatherFragment.class);
			mMenu.setSlidingEnabled(true);
			break;
		case R.id.main_tab_discover:
			// Opening discover clears the new-thread badge.
			mBadgeView.setBadgeCount(0);
			id = DiscoverFragment.class.getName();
			intent = new Intent(tab.getContext(), DiscoverFragment.class);
			mMenu.setSlidingEnabled(false);
			break;
		case R.id.main_tab_life:
			// Without a cached user, intent stays null, so no switch happens and the old tab stays
			// selected until login succeeds.
			if (CacheCenter.getCurrentUser() == null) {
				startActivityForResult(new Intent(tab.getContext(), LoginActivity.class), REQUEST_LIFE);
				break;
			}
			id = NewLifeFragment.class.getName();
			intent = new Intent(tab.getContext(), NewLifeFragment.class);
			mMenu.setSlidingEnabled(false);
			break;
		case R.id.main_tab_robot:
			id = RobotFragment.class.getName();
			intent = new Intent(tab.getContext(), RobotFragment.class);
			mMenu.setSlidingEnabled(false);
			break;
		case R.id.main_tab_my:
			if (CacheCenter.getCurrentUser() == null) {
				startActivityForResult(new Intent(tab.getContext(), LoginActivity.class), REQUEST_MEMBER);
				break;
			}
			id = MemberFragment.class.getName();
			intent = new Intent(tab.getContext(), MemberFragment.class);
			mMenu.setSlidingEnabled(false);
			break;
		default:
			break;
		}
		// The default case and the login redirects leave intent null, so neither the fragment nor
		// the button changes.
		if (intent != null) {
			mFragmentHelper.switchFragment(id, intent);
			setButton(tab);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		String id = null;
		Intent intent = null;
		View tab = null;
		switch (requestCode) {
		case REQUEST_LIFE:
			if (resultCode == RESULT_OK) {
				id = NewLifeFragment.class.getName();
				intent = new Intent(getApplicationContext(), NewLifeFragment.class);
				tab = mBtnLife;
			}
			break;
		case REQUEST_MEMBER:
			if (resultCode == RESULT_OK) {
				id = MemberFragment.class.getName();
				intent = new Intent(getApplicationContext(), MemberFragment.class);
				tab = mBtnMember;
			}
			break;
		default:
			break;
		}
		
		// A result other than RESULT_OK, or an unknown request code, leaves id, intent and tab
		// null, so nothing changes.
		if (intent != null && !TextUtils.isEmpty(id)) {
			mFragmentHelper.switchFragment(id, intent);
		}
		if (tab != null) {
			setButton(tab);
			// Both login-gated tabs keep the sliding menu off, like the other non-home tabs.
			mMenu.setSlidingEnabled(false);
		}
	}

	class GetThreadUpdateNum extends AsyncTask<Void, Void, XTResult<Integer>>{

		public GetThreadUpdateNum() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected XTResult<Integer> doInBackground(Void... params) {
			// A stored value of 0, which is also the default when the key is unset, means no
			// request is made. Null is returned and the badge is left unchanged.
			int localLastThreadId = PreferenceKit.getInt(MainActivity.this,
					"last_thread_id", 0);
			if (localLastThreadId > 0) {
				return DiscoverServiceCenter.getThreadUpdateNum(localLastThreadId);
			}
			return null;
		}

		@Override
		protected void onPostExecute(XTResult<Integer> result) {
			super.onPostExecute(result);
			if (result != null && result.isResultOk()) {
				int updateNum = result.getInfo();
				Logger.d("leo", "updateNum:" + updateNum);
				// Counts above 99 show "99+": 150 shows "99+" while 7 shows 7. A count of zero
				// leaves the badge as it was.
				if (updateNum > 0) {
					if (updateNum > 99) {
						mBadgeView.setText("99+");
					} else {
						mBadgeView.setBadgeCount(updateNum);
					}
				}
			}
		}
	}
	
	/**
	 * Sends the user UUID and registration ID to the push service on a worker thread; the result
	 * is only logged.
	 */
	class BindJpushTask extends AsyncTask<Void, Void, XTResult<Void>> {
	    
	    private String uuid;
	    
	    private String registrationId;
	    
	    public BindJpushTask(String uuid, String registrationId) {
            this.uuid = uuid;
            this.registrationId = registrationId;
        }

        @Override
        protected XTResult<Void> doInBackground(Void... params) {
            return PushServiceCenter.bindRegistrationId(uuid, registrationId, "", "");
        }

        @Override
        protected void onPostExecute(XTResult<Void> result) {
            super.onPostExecute(result);
            if (result != null) {
                Logger.d("leo", "BindJpushTask " + result.getMessage());
            } else {
                Logger.d("leo", "BindJpushTask result null");
            }
        }
	}
}
