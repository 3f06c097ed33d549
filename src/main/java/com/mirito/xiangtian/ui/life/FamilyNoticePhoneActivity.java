/*
 * Collects a phone number for a family notice and sends it, with the city code, contact and order
 * id from the launching intent, to LifeServiceCenter.addFamilyNotice on a background task. When
 * the server accepts it, the screen returns RESULT_OK to its caller and closes.
 */
package com.mirito.xiangtian.ui.life;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.LifeServiceCenter;
import com.mirito.xiangtian.ui.base.BaseActivity;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.view.LibToast;
import com.mirito.xiangtian.view.ProcessDialog;

public class FamilyNoticePhoneActivity extends BaseActivity {
    private EditText mEtPhoneNum;
    private String mCityCode;
    private String mContact;
    private String mOrderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_notice_phone);
        setTitle("设置手机号");

        initData();
        initView();
    }

    private void initData() {
        Intent intent = getIntent();
        mCityCode = intent.getStringExtra("city_code");
        mContact = intent.getStringExtra("contact");
        mOrderId = intent.getStringExtra("order_id");
        // city_code and contact may still be null here. Only the order id is normalised, so a
        // launch without one sends an empty string rather than null.
        if (mOrderId == null)
            mOrderId = "";
    }

    private void initView() {
        mEtPhoneNum = (EditText) findViewById(R.id.et_phone_family_notice_add_phone);
        Button btnSave = (Button) findViewById(R.id.btn_save_family_notice_add_phone);
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The field is read and trimmed at click time, so the text sent is whatever is in
                // the field when the button is pressed.
                postFamilyNotice(mCityCode, mContact, mEtPhoneNum.getText().toString().trim(), mOrderId);
            }
        });
    }

    private void postFamilyNotice(String cityCode,String contact,String phoneNum,String orderId) {
        // Only the length is checked. trim removes outer spaces alone, so "138 0000 0000" is 13
        // characters and rejected, while any 11 characters pass.
        if (TextUtils.isEmpty(phoneNum) || phoneNum.length() != 11) {
            LibToast.show("请输入正确的手机号");
        } else {
            new PostFamilyNoticeTask(cityCode,contact,phoneNum,orderId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    class PostFamilyNoticeTask extends AsyncTask<Void, Void, XTResult<Void>> {
        private String cityId;
        private String personName;
        private String contactPhoneNum;
        private String orderId;
        private ProcessDialog dialog;

        public PostFamilyNoticeTask(String cityId, String personName, String contactPhoneNum, String orderId) {
            this.cityId = cityId;
            this.personName = personName;
            this.contactPhoneNum = contactPhoneNum;
            this.orderId = orderId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProcessDialog(FamilyNoticePhoneActivity.this);
            dialog.show();
        }

        @Override
        protected XTResult<Void> doInBackground(Void... params) {
            // This runs on a worker thread, and the user uuid is read from CacheCenter when the
            // task runs, not when it was created.
            return LifeServiceCenter.addFamilyNotice(CacheCenter.getCurrentUser().getUuid(), cityId, personName,
                    contactPhoneNum, orderId);
        }

        @Override
        protected void onPostExecute(XTResult<Void> result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if (result != null) {
                if (result.isResultOk()) {
                    // The launching intent is handed back unchanged as the result data, so the
                    // caller gets its own extras back.
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
                // This is also reached on success, because finish() does not return early. The
                // server message shows both when the screen closes and when it stays open after a
                // refusal.
                LibToast.show(result.getMessage());
            } else {
                // With no result object there is no message to show, so a generic error appears
                // and the screen stays open.
                Utils.showError();
            }
        }

    }
}
