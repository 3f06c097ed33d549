/*
 * One activity serves three modes, chosen by the int extra read in onCreate. The mode sets the
 * title, which inputs and links initView shows, and which task the submit button runs. onClick
 * checks the fields before starting LoginTask or AccountTask. Each task shows a progress dialog
 * while it runs and finishes the screen on success. The register and forgot links start this same
 * class again in another mode.
 */
package com.mirito.xiangtian.ui.member;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixnelio.framework.kit.StringKit;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.User;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.UserServiceCenter;
import com.mirito.xiangtian.ui.MainActivity;
import com.mirito.xiangtian.ui.base.BaseActivity;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.view.LibToast;
import com.mirito.xiangtian.view.ProcessDialog;

/**
 * Logs in by user name or phone and password and returns RESULT_OK. Started again with the extra
 * "mode", the same screen registers a phone number or resets a forgotten password, and then
 * closes back to the login.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * These values also index the title array in onCreate, so they must stay 0, 1 and 2.
	 */
	private static final int MODE_LOGIN = 0;
	private static final int MODE_REGISTER = 1;
	private static final int MODE_RESET = 2;

	private int mMode;
	private EditText mEtAccount;
	private EditText mEtCode;
	private EditText mEtPassword;
	private EditText mEtRecommend;
	private Button mBtnGetCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_login);
		// A missing extra means login. Precondition: the mode is 0 to 2, or the title lookup below
		// throws ArrayIndexOutOfBoundsException.
		mMode = getIntent().getIntExtra("mode", MODE_LOGIN);
		setTitle(new String[] { "登录", "注册", "找回密码" }[mMode]);
		initView();
	}

	private void initView() {
		mEtAccount = (EditText) findViewById(R.id.login_et_account);
		mEtCode = (EditText) findViewById(R.id.login_et_code);
		mEtPassword = (EditText) findViewById(R.id.login_et_password);
		mEtRecommend = (EditText) findViewById(R.id.login_et_recommend);
		mBtnGetCode = (Button) findViewById(R.id.login_btn_get_code);
		Button btnSubmit = (Button) findViewById(R.id.login_btn_submit);
		btnSubmit.setOnClickListener(this);
		// Only login mode wires the two links. In the other modes their row is hidden and the code
		// button is wired instead.
		if (mMode == MODE_LOGIN) {
			findViewById(R.id.login_tv_register).setOnClickListener(this);
			findViewById(R.id.login_tv_forget).setOnClickListener(this);
		} else {
			// Register and reset both prove the phone with a code; only register takes a
			// recommender's code.
			mEtAccount.setHint("手机号");
			findViewById(R.id.login_ll_code).setVisibility(View.VISIBLE);
			findViewById(R.id.login_ll_links).setVisibility(View.GONE);
			if (mMode == MODE_REGISTER) {
				mEtRecommend.setVisibility(View.VISIBLE);
				btnSubmit.setText("注册");
			} else {
				btnSubmit.setText("重置密码");
			}
			CaptchaTask.enableCaptchaButton(mBtnGetCode, true);
			mBtnGetCode.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_tv_register:
			startActivity(new Intent(this, LoginActivity.class).putExtra("mode", MODE_REGISTER));
			break;
		case R.id.login_tv_forget:
			startActivity(new Intent(this, LoginActivity.class).putExtra("mode", MODE_RESET));
			break;
		case R.id.login_btn_get_code:
			// In these modes the account field holds the phone. The server check of the number
			// runs only for register, so reset sends the code without it.
			new CaptchaTask(this, mBtnGetCode, mEtAccount.getText().toString().trim(), mMode == MODE_REGISTER).execute();
			break;
		case R.id.login_btn_submit:
			// The checks run in this order and stop at the first failure. The password is not
			// trimmed, so spaces count toward the six characters.
			String account = mEtAccount.getText().toString().trim();
			String testCode = mEtCode.getText().toString().trim();
			String password = mEtPassword.getText().toString();
			if (StringKit.isEmpty(account)) {
				// The message reuses the field's hint, so it names the account or the phone,
				// depending on what the mode set.
				LibToast.show(mEtAccount.getHint() + "不能为空");
			} else if (mMode != MODE_LOGIN && StringKit.isEmpty(testCode)) {
				LibToast.show("验证码不能为空");
			} else if (password.length() < 6) {
				LibToast.show("密码长度不能小于6位");
			} else if (mMode == MODE_LOGIN) {
				new LoginTask(account, password).execute();
			} else {
				new AccountTask(account, testCode, password).execute();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Logs in off the main thread. userName is whatever was typed in the account field, which may
	 * be a name or a phone.
	 */
	class LoginTask extends AsyncTask<Void, Void, XTResult<User>> {
		String userName;
		String password;
		ProcessDialog mAndaDialog = new ProcessDialog(LoginActivity.this);

		public LoginTask(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mAndaDialog.show();
		}

		@Override
		protected XTResult<User> doInBackground(Void... params) {
			return UserServiceCenter.userLogin(userName, password);
		}

		@Override
		protected void onPostExecute(XTResult<User> result) {
			super.onPostExecute(result);
			mAndaDialog.dismiss();
			if (result != null) {
				if (result.isResultOk()) {
					// The tabs, the push binding and every later request read the cached user.
					CacheCenter.cacheCurrentUser(result.getInfo());
					// Sent after the cache write, so receivers of on_user_change already find the
					// new user when they reload.
					LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(new Intent("on_user_change"));
					MainActivity.getInstance().bindJPush();
					// The starting intent goes back as the result data, so the caller gets back
					// the extras it sent.
					setResult(RESULT_OK, getIntent());
					finish();
				}
				// Also runs on success, after finish(), so the server's message is toasted in
				// either case.
				LibToast.show(result.getMessage());
			} else {
				Utils.showError();
			}
		}
	}

	/**
	 * Registers (the phone is also the user name and the first nickname) or resets the password.
	 */
	class AccountTask extends AsyncTask<Void, Void, XTResult<?>> {
		String phone;
		String testCode;
		String password;
		/**
		 * Read when the task is built on the main thread, so doInBackground never touches the
		 * view. Reset mode does not use it.
		 */
		String recommendCode = mEtRecommend.getText().toString().trim();
		ProcessDialog mAndaDialog = new ProcessDialog(LoginActivity.this);

		public AccountTask(String phone, String testCode, String password) {
			this.phone = phone;
			this.testCode = testCode;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mAndaDialog.show();
		}

		@Override
		protected XTResult<?> doInBackground(Void... params) {
			// mMode belongs to the outer activity. It is set once in onCreate and is not changed
			// afterwards.
			if (mMode == MODE_REGISTER) {
				// The phone fills the first three parameters, and the last one is passed empty.
				return UserServiceCenter.userRegister(phone, phone, phone, password, testCode, recommendCode, "");
			}
			return UserServiceCenter.resetPassword(phone, testCode, password);
		}

		@Override
		protected void onPostExecute(XTResult<?> result) {
			super.onPostExecute(result);
			mAndaDialog.dismiss();
			if (result != null) {
				if (result.isResultOk()) {
					// On success this mode's screen closes back to the screen that started it. No
					// result is set.
					finish();
				}
				LibToast.show(result.getMessage());
			} else {
				Utils.showError();
			}
		}
	}
}
