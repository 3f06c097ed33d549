/*
 * Lets the user edit their nickname and saves it to the server. The detail is read from
 * CacheCenter when the screen opens. On finish the input is trimmed and an empty name is refused
 * with a toast; otherwise the name is written into that detail and ChangeUserInfoTask sends it
 * with the current user's uuid. An OK result starts GetUserDetailTask, which fetches the detail,
 * caches it, returns RESULT_OK and closes the screen.
 */
package com.mirito.xiangtian.ui.member;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixnelio.framework.kit.StringKit;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.UserDetail;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.UserServiceCenter;
import com.mirito.xiangtian.ui.base.BaseActivity;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.view.LibToast;
import com.mirito.xiangtian.view.ProcessDialog;

public class ChangeNameActivity extends BaseActivity {

	private EditText mEtName;
	private Button mBtnFinish;
	private UserDetail mUserDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_modify_name);
		setTitle("修改昵称");
		initView();
	}

	private void initView() {
		mUserDetail = CacheCenter.getCurrentUserDetail();

		mEtName = (EditText) findViewById(R.id.member_name_id);
		mBtnFinish = (Button) findViewById(R.id.member_modify_name_id_finished);
		mBtnFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming first means input of only spaces counts as empty and is refused before
				// any request is made.
				String name = mEtName.getText().toString().trim();
				if (StringKit.isEmpty(name)) {
					LibToast.show("昵称不能为空");
				} else {
					// The detail holds the new nickname from here on, whatever the server answers.
					mUserDetail.setNickname(name);
					new ChangeUserInfoTask(mUserDetail).execute();
				}
			}
		});
	}

	class ChangeUserInfoTask extends AsyncTask<Void, Void, XTResult<Void>> {
		ProcessDialog dialog;
		/**
		 * The task's own reference to the detail, read only for its nickname in doInBackground.
		 */
		private UserDetail mUserDetail;

		public ChangeUserInfoTask(UserDetail userDetail) {
			mUserDetail = userDetail;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProcessDialog(ChangeNameActivity.this);
			dialog.show();
		}

		@Override
		protected XTResult<Void> doInBackground(Void... params) {
			// Runs off the main thread with the trimmed nickname and the uuid of CacheCenter's
			// current user.
			return UserServiceCenter.changeUserNickName(mUserDetail.getNickname(),
					CacheCenter.getCurrentUser().getUuid());
		}

		@Override
		protected void onPostExecute(XTResult<Void> result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (result != null) {
				if (result.isResultOk()) {
					// The server message is toasted after success or failure; only success
					// triggers the refresh.
					new GetUserDetailTask().execute();
				}
				LibToast.show(result.getMessage());
			} else {
				Utils.showError();
			}
		}
	}

	class GetUserDetailTask extends AsyncTask<Void, Void, XTResult<UserDetail>> {
		ProcessDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProcessDialog(ChangeNameActivity.this);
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
					// The fetched detail replaces the activity's field even when it is null; only
					// a non-null detail is cached and closes the screen.
					mUserDetail=result.getInfo();
					if (mUserDetail != null) {
						CacheCenter.cacheCurrentUserDetail(mUserDetail);
						setResult(RESULT_OK, getIntent());
						finish();
					}
				}
				// Shown only when non-empty, whether or not the refresh succeeded.
				String msg = result.getMessage();
				if (!TextUtils.isEmpty(msg)) {
					LibToast.show(result.getMessage());
				}
			} else {
				Utils.showError();
			}
		}

	}
}
