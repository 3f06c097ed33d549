/*
 * Shows the cached phone number of the signed-in user and lets the user request a code for it. On
 * Next, it passes the number and the typed code to the next screen. Here the code is only checked
 * for being non-empty, never against the server.
 */
package com.mirito.xiangtian.ui.member;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnelio.framework.kit.StringKit;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.ui.base.BaseActivity;
import com.mirito.xiangtian.view.LibToast;

/**
 * First step of changing the phone number: a code is sent to the current number, then
 * CheckNewPhoneNumActivity gets the number and the code, and its RESULT_OK goes straight back to
 * MemberDetailActivity.
 */
public class CheckOldPhoneNumActivity extends BaseActivity {

	private EditText mEtCode;
	private Button mBtnGetCode;
	private String mPhoneNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_check_old_phone);
		setTitle("验证原手机号");
		initView();
	}

	private void initView() {
		// Precondition: a user detail must be cached, or getPhone() is called on null.
		mPhoneNum = CacheCenter.getCurrentUserDetail().getPhone();
		((TextView) findViewById(R.id.check_old_phone_tv_phone_num)).setText(mPhoneNum);
		mEtCode = (EditText) findViewById(R.id.check_old_phone_et_test_code);
		mBtnGetCode = (Button) findViewById(R.id.check_old_phone_btn_get_test_code);
		// Starts enabled with red text, the same state CaptchaTask restores when its countdown
		// ends.
		CaptchaTask.enableCaptchaButton(mBtnGetCode, true);
		mBtnGetCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// false skips the server check of the number that register mode asks for, since
				// this is the account's own number.
				new CaptchaTask(CheckOldPhoneNumActivity.this, mBtnGetCode, mPhoneNum, false).execute();
			}
		});
		findViewById(R.id.check_old_phone_btn_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String testCode = mEtCode.getText().toString().trim();
				if (StringKit.isEmpty(testCode)) {
					LibToast.show("验证码不能为空");
				} else {
					Intent intent = new Intent(CheckOldPhoneNumActivity.this, CheckNewPhoneNumActivity.class);
					intent.putExtra("phone_num", mPhoneNum);
					intent.putExtra("test_code", testCode);
					// FORWARD_RESULT passes this activity's result target on to the next screen.
					// finish() drops this step, so Back from the next screen does not land here.
					startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
					finish();
				}
			}
		});
	}
}
