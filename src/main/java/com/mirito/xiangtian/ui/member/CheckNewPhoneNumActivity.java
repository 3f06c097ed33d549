/*
 * Second step of changing the phone number. It gets the old number and its code from the intent
 * extras "phone_num" and "test_code", lets the user request a captcha for a new number, then
 * submits all four values. CaptchaTask disables the captcha button while it runs. On success it
 * starts a countdown that relabels the button each second and re-enables it at the end; any
 * failure re-enables it at once. ChangePhoneNumTask sends the old number, old code, new number,
 * new code and uuid. An OK result runs GetUserDetailTask, which caches the new detail, sets
 * RESULT_OK and finishes. onDestroy cancels the timer held in mTimer.
 */
package com.mirito.xiangtian.ui.member;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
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

public class CheckNewPhoneNumActivity extends BaseActivity {

	private EditText mEtNewPhone;
	private EditText mEtCode;
	private Button mBtnGetCode;
	private Button mBtnFinish;
	/**
	 * From the launching intent's "phone_num" extra; passed unchanged to the change request.
	 */
	private String mOldPhoneNum;
	/**
	 * From the "test_code" extra; sent with the old number without any local check.
	 */
	private String mOldTestCode;
	/**
	 * Set only when finish is tapped, from the trimmed text field.
	 */
	private String mNewPhoneNum;
	/**
	 * Countdown from the latest successful captcha request; a later success replaces it.
	 */
	private CountDownTimer mTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_check_new_phone);
		setTitle("更新手机号");
		initView();
		// initData runs after initView, which is enough because the extras are read only when
		// finish is tapped.
		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A countdown still running ends with the screen.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	private void initData() {
		Intent intent = getIntent();
		mOldPhoneNum = intent.getStringExtra("phone_num");
		mOldTestCode = intent.getStringExtra("test_code");
	}

	private void initView() {
		mEtNewPhone = (EditText) findViewById(R.id.check_new_phone_new_phone_num);
		mEtCode = (EditText) findViewById(R.id.check_new_phone_et_test_code);
		mBtnGetCode = (Button) findViewById(R.id.check_new_phone_btn_get_test_code);
		mBtnFinish = (Button) findViewById(R.id.check_new_phone_btn_finsh);
		// The button starts enabled with red text; enableCaptchaButton is the only shown code that
		// changes its enabled state and colour.
		enableCaptchaButton(true);
		mBtnGetCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number is not checked here, so an empty one is sent as is and the server's
				// answer decides.
				new CaptchaTask(mEtNewPhone.getText().toString().trim()).execute();
			}
		});
		mBtnFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNewPhoneNum = mEtNewPhone.getText().toString().trim();
				if (StringKit.isEmpty(mNewPhoneNum)) {
					LibToast.show("新手机号不能为空");
				} else {
					// The new number and its code must both be non-empty after trimming; the old
					// values are not checked here.
					String newTestCode=mEtCode.getText().toString().trim();
					if(StringKit.isEmpty(newTestCode)){
						LibToast.show("验证码不能为空");
					}else{
						new ChangePhoneNumTask(mOldPhoneNum,mOldTestCode, mNewPhoneNum,newTestCode).execute();
					}
				}
			}
		});
	}

	/**
	 * Enabled means clickable with red text; disabled means not clickable, with the
	 * btn_white_disable colour.
	 */
	private void enableCaptchaButton(boolean enable) {
		if (enable) {
			mBtnGetCode.setEnabled(true);
			mBtnGetCode.setTextColor(getResources().getColor(R.color.red));
		} else {
			mBtnGetCode.setEnabled(false);
			mBtnGetCode.setTextColor(getResources().getColor(R.color.btn_white_disable));
		}
	}

	class CaptchaTask extends AsyncTask<Void, Void, XTResult<Void>> {

		String phone;
		ProcessDialog mAndaDialog;

		public CaptchaTask(String phone) {
			this.phone = phone;
			mAndaDialog = new ProcessDialog(CheckNewPhoneNumActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mAndaDialog.show();
			// Disabled before the request, so further taps do nothing while this task runs.
			enableCaptchaButton(false);
		}

		@Override
		protected XTResult<Void> doInBackground(Void... params) {
			return UserServiceCenter.getPhoneCaptcha(phone);
		}

		@Override
		protected void onPostExecute(XTResult<Void> result) {
			super.onPostExecute(result);
			mAndaDialog.dismiss();
			if (result != null) {
				if (result.isResultOk()) {
					LibToast.show(R.string.member_code_sent);
					// 20 * 6000 ms is 120000 ms, a 120-second countdown that ticks every 1000 ms.
					mTimer = new CountDownTimer(20 * 6000, 1000) {

						@Override
						public void onTick(long millisUntilFinished) {
							// Rounds the remaining time to whole seconds; for example 119400 ms
							// becomes "119".
							String leaveSecond = "" + Math.round(millisUntilFinished / 1000.0f);
							mBtnGetCode.setText(leaveSecond);
						}

						@Override
						public void onFinish() {
							// When the countdown ends, the label is restored and the button is
							// enabled again.
							mBtnGetCode.setText("获取验证码");
							enableCaptchaButton(true);
						}
					}.start();
				} else {
					// A rejected request re-enables the button at once so the user can retry.
					enableCaptchaButton(true);
					if (StringKit.isNotEmpty(result.getMessage())) {
						LibToast.show(result.getMessage());
					}
				}
			} else {
				enableCaptchaButton(true);
				Utils.showError();
			}
		}
	}

	class ChangePhoneNumTask extends AsyncTask<Void, Void, XTResult<Void>> {
		ProcessDialog dialog;

		String oldPhoneNum;
		String oldTestCode;
		String newPhoneNum;
		String newTestCode;

		public ChangePhoneNumTask(String oldPhoneNum,String oldTestCode, String newPhoneNum,String newTestCode) {
			this.oldPhoneNum = oldPhoneNum;
			this.oldTestCode = oldTestCode;
			this.newPhoneNum = newPhoneNum;
			this.newTestCode = newTestCode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProcessDialog(CheckNewPhoneNumActivity.this);
			dialog.show();
		}

		@Override
		protected XTResult<Void> doInBackground(Void... params) {
			return UserServiceCenter.changePhoneNum(oldPhoneNum,oldTestCode,newPhoneNum,newTestCode,CacheCenter.getCurrentUser().getUuid());
		}

		@Override
		protected void onPostExecute(XTResult<Void> result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (result != null) {
				if (result.isResultOk()) {
					new GetUserDetailTask().execute();
				}
				// The message is shown after success or failure; only success also starts the
				// detail refresh.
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
			dialog = new ProcessDialog(CheckNewPhoneNumActivity.this);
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
					// Only a non-null detail is cached and closes the screen; otherwise the screen
					// stays open and just shows the message.
					UserDetail userDetail = result.getInfo();
					if (userDetail != null) {
						CacheCenter.cacheCurrentUserDetail(userDetail);
						setResult(RESULT_OK, getIntent());
						finish();
					}
				}
				LibToast.show(result.getMessage());
			} else {
				Utils.showError();
			}
		}
	}

}
