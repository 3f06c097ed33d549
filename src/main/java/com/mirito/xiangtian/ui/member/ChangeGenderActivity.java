/*
 * Lets the user pick a gender from a two-button radio group, saves it to the server, then
 * refreshes the cached user detail. The current detail comes from CacheCenter, and the button
 * whose index equals the stored sex value is checked at start. Each change of button writes "0" or
 * "1" back into that detail. Tapping finish runs ChangeUserInfoTask, which sends the sex with the
 * current user's uuid. Only an OK result starts GetUserDetailTask, which fetches the full detail,
 * caches it, returns RESULT_OK and closes the screen.
 */
package com.mirito.xiangtian.ui.member;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.UserDetail;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.UserServiceCenter;
import com.mirito.xiangtian.ui.base.BaseActivity;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.view.LibToast;
import com.mirito.xiangtian.view.ProcessDialog;

public class ChangeGenderActivity extends BaseActivity {

	/**
	 * Detail read from CacheCenter in initView; the radio listener edits its sex, and
	 * GetUserDetailTask replaces it with the server's copy on success.
	 */
	private UserDetail mUserDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_change_gender);
		setTitle("修改性别");
		initView();
		}
	/**
	 * 实例化view
	 */
	private void initView() {
		mUserDetail = CacheCenter.getCurrentUserDetail();
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.change_gender_rg_reg_gender);
		// The stored sex is parsed and used as a child index, so "0" checks the first button and
		// "1" the second; this happens before the listener is attached, so the preselection does
		// not go through it.
		int gender=Integer.valueOf(mUserDetail.getSex());
		((RadioButton)radioGroup.getChildAt(gender)).setChecked(true);
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// checkedId is a view id, so it is mapped back to the child's position; any
				// position other than 0 or 1 leaves the sex as it was.
				int index = group.indexOfChild(group.findViewById(checkedId));
				switch (index) {
				case 0:
					mUserDetail.setSex("0");
					break;
				case 1:
					mUserDetail.setSex("1");
					break;
				}
			}
		});
		Button btnFinish = (Button) findViewById(R.id.change_gender_btn_finish);
		btnFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The task gets the activity's detail, so it sends whatever sex the last checked
				// button wrote.
				new ChangeUserInfoTask(mUserDetail).execute();
			}
		});
	}

	/**
	 * Sends the chosen gender; a failed or missing result leaves the screen open for another try.
	 */
	class ChangeUserInfoTask extends AsyncTask<Void, Void, XTResult<Void>> {
		ProcessDialog dialog;
		private UserDetail mUserDetail;
		public ChangeUserInfoTask(UserDetail userDetail) {
			mUserDetail = userDetail;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProcessDialog(ChangeGenderActivity.this);
			dialog.show();
		}
		@Override
		protected XTResult<Void> doInBackground(Void... params) {
			// Runs off the main thread; only the sex string and the uuid of CacheCenter's current
			// user are sent.
			return UserServiceCenter.changeUserGender(mUserDetail.getSex(),CacheCenter.getCurrentUser().getUuid());
		}
		@Override
		protected void onPostExecute(XTResult<Void> result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (result != null) {
				// The server message is shown whether or not the change succeeded; only success
				// chains into the detail refresh.
				if(result.isResultOk()){
					new GetUserDetailTask().execute();
				}
				LibToast.show(result.getMessage());
			}else{
				Utils.showError();
			}
		}
	}

	/**
	 * Reloads the user's detail after a successful change, so the cache matches the server before
	 * the screen closes.
	 */
	class GetUserDetailTask extends AsyncTask<Void, Void, XTResult<UserDetail>> {
		ProcessDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProcessDialog(ChangeGenderActivity.this);
			dialog.show();
		}
		@Override
		protected XTResult<UserDetail> doInBackground(Void... params) {
			return UserServiceCenter.getUserDetail(CacheCenter.getCurrentUser().getUuid());
		}
		@Override
		protected void onPostExecute(XTResult<UserDetail> result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (result != null) {
				if (result.isResultOk()) {
					// A successful result without a body leaves the screen open, and the cache
					// and the activity's field untouched.
					if (result.getInfo() != null) {
						mUserDetail=result.getInfo();
						CacheCenter.cacheCurrentUserDetail(mUserDetail);
						// The launching intent goes back with RESULT_OK, so the caller receives a
						// success result.
						setResult(RESULT_OK, getIntent());
						finish();
					}
				}
				// Shown only when non-empty, after success or failure alike.
				String msg=result.getMessage();
				if(!TextUtils.isEmpty(msg)){
					LibToast.show(result.getMessage());
				}
			}else{
				Utils.showError();
			}
		}

	}
}
