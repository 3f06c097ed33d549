/*
 * Checks three password fields on the device, then sends the old and new passwords to the server.
 * The old, new and repeated passwords must each be at least 6 characters long, and the two new
 * ones must match. Any failed check shows a toast and returns without a request.
 * ChangePasswordTask sends both passwords with the current user's uuid. An OK result closes the
 * screen with RESULT_OK; otherwise the screen stays open and shows the server's message if there
 * is one.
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
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.UserServiceCenter;
import com.mirito.xiangtian.ui.base.BaseActivity;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.view.LibToast;
import com.mirito.xiangtian.view.ProcessDialog;

public class ChangePasswordActivity extends BaseActivity {
	
	EditText mEtOldPassword;
	EditText mEtNewPassword;
	EditText mEtReNewPassword;
	Button mBtnFinish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_change_password);
		setTitle("修改密码");
		initView();
		}

	private void initView(){
		mEtOldPassword=(EditText)findViewById(R.id.change_psw_old_psw);
		mEtNewPassword=(EditText)findViewById(R.id.change_psw_new_psw);
		mEtReNewPassword=(EditText)findViewById(R.id.change_psw_re_new_psw);
		mBtnFinish=(Button)findViewById(R.id.change_psw_finish);
		mBtnFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Not trimmed, so spaces count toward the six-character minimum; for example "abc
				// " has length 6 and passes.
				String oldPassword=mEtOldPassword.getText().toString();
				if(StringKit.isEmpty(oldPassword)||oldPassword.length()<6){
					LibToast.show("密码长度不能小于6位");
					return;
				}
				String newPassword=mEtNewPassword.getText().toString();
				if(StringKit.isEmpty(newPassword)||newPassword.length()<6){
					LibToast.show("密码长度不能小于6位");
					return;
				}
				
				String reNewPassword=mEtReNewPassword.getText().toString();
				if(StringKit.isEmpty(reNewPassword)||reNewPassword.length()<6){
					LibToast.show("密码长度不能小于6位");
					return;
				}
				// Reached only after all three lengths pass; for example "abcdef" and "abcdeg"
				// both pass the length checks but are stopped here.
				if(!newPassword.equals(reNewPassword)){
					LibToast.show("两次新密码输入不一致");
					return;
				}
				new ChangePasswordTask(oldPassword, newPassword).execute();
			}
		});
		
	}
	class ChangePasswordTask extends AsyncTask<Void, Void, XTResult<Void>>{
		String oldPassword;
		String newPassword;
		ProcessDialog mAndaDialog;
		
		public ChangePasswordTask(String oldPassword,String newPassword){
			this.oldPassword=oldPassword;
			this.newPassword=newPassword;
			// The dialog is built when the task is constructed in the click handler, and is only
			// shown in onPreExecute.
			mAndaDialog=new ProcessDialog(ChangePasswordActivity.this);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mAndaDialog.show();
		}
		
		@Override
		protected XTResult<Void> doInBackground(Void... params) {
			// Runs off the main thread; both passwords are sent exactly as typed.
			return UserServiceCenter.changePassword(oldPassword, newPassword,CacheCenter.getCurrentUser().getUuid());
		}
		
		@Override
		protected void onPostExecute(XTResult<Void> result) {
			super.onPostExecute(result);
			mAndaDialog.dismiss();
			if(result!=null){
				// On success the toast depends on a non-empty message, but the screen closes
				// either way; on failure it stays open so the input can be corrected.
				if(result.isResultOk()){
					if(!TextUtils.isEmpty(result.getMessage())){
						LibToast.show(result.getMessage());
					}
					setResult(RESULT_OK,getIntent());
					finish();
				}else{
					if(StringKit.isNotEmpty(result.getMessage())){
						LibToast.show(result.getMessage());
					}
				}
			}else{
				// A null result gets the generic error from Utils.showError.
				Utils.showError();
			}
		}
	}

}
