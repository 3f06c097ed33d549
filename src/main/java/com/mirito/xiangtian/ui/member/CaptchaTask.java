/*
 * Runs one captcha request off the main thread for a given button and phone. onPreExecute shows a
 * progress dialog and disables the button. doInBackground can first ask the server to check the
 * number, and only then requests the code. onPostExecute either starts a countdown shown on the
 * button, or re-enables the button and toasts why the request failed.
 */
package com.mirito.xiangtian.ui.member;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.widget.Button;

import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.service.UserServiceCenter;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.view.LibToast;
import com.mirito.xiangtian.view.ProcessDialog;

/**
 * Sends a captcha to a phone for LoginActivity and CheckOldPhoneNumActivity (a new account's
 * number is checked by the server first), then keeps the button off for 120 s, as
 * CheckNewPhoneNumActivity does.
 */
class CaptchaTask extends AsyncTask<Void, Void, XTResult<Void>> {
	Button mBtnGetCode;
	String phone;
	boolean checkPhone;
	ProcessDialog mAndaDialog;

	public CaptchaTask(Context context, Button btnGetCode, String phone, boolean checkPhone) {
		this.mBtnGetCode = btnGetCode;
		this.phone = phone;
		this.checkPhone = checkPhone;
		this.mAndaDialog = new ProcessDialog(context);
	}

	/**
	 * Keeps the enabled state and the text color in step. The text is red when the button can be
	 * clicked and the disabled white otherwise.
	 */
	static void enableCaptchaButton(Button button, boolean enable) {
		button.setEnabled(enable);
		button.setTextColor(button.getResources().getColor(enable ? R.color.red : R.color.btn_white_disable));
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mAndaDialog.show();
		enableCaptchaButton(mBtnGetCode, false);
	}

	@Override
	protected XTResult<Void> doInBackground(Void... params) {
		if (checkPhone) {
			XTResult<Void> result = UserServiceCenter.checkPhoneNum(phone);
			// A null result or a refused number is returned as it is. onPostExecute then reports
			// it, and no code is requested.
			if (result == null || !result.isResultOk()) {
				return result;
			}
		}
		return UserServiceCenter.getPhoneCaptcha(phone);
	}

	@Override
	protected void onPostExecute(XTResult<Void> result) {
		super.onPostExecute(result);
		mAndaDialog.dismiss();
		if (result != null && result.isResultOk()) {
			LibToast.show(R.string.member_code_sent);
			// Ticks once a second for 120000 ms. The button stays disabled the whole time and is
			// enabled again only in onFinish.
			new CountDownTimer(120000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					// The value is rounded, not truncated: a tick with 119600 ms left shows 120,
					// not 119.
					mBtnGetCode.setText("" + Math.round(millisUntilFinished / 1000.0f));
				}

				@Override
				public void onFinish() {
					mBtnGetCode.setText("获取验证码");
					enableCaptchaButton(mBtnGetCode, true);
				}
			}.start();
		} else {
			// On any failure the button is enabled at once, so the user can ask again.
			enableCaptchaButton(mBtnGetCode, true);
			if (result != null) {
				LibToast.show(result.getMessage());
			} else {
				Utils.showError();
			}
		}
	}
}
