/*
 * Collects a contact name and a city for a family reminder, either a new one or, when a
 * CustomLifeModule arrives in the intent, an edit of an existing one. Saving validates the input,
 * then offers two paths: go on to FamilyNoticePhoneActivity with the city code, name and order id,
 * or post the reminder at once through PostFamilyNoticeTask. Either path, on success, finishes
 * this screen with RESULT_OK on its own launch intent. The city is picked in ChooseCityActivity
 * and comes back through onActivityResult.
 */
package com.mirito.xiangtian.ui.life;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.City;
import com.mirito.xiangtian.bean.CustomLifeModule;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.LifeServiceCenter;
import com.mirito.xiangtian.ui.base.BaseActivity;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.view.LibToast;
import com.mirito.xiangtian.view.ProcessDialog;

public class FamilyActivity extends BaseActivity implements View.OnClickListener {

    private static final int REQUEST_CITY = 1000;
    
    private static final int REQUEST_ADD_PHONE_NUM = 1001;
    
    private EditText mEtPerson;
    
    private TextView mTvCity;
    
    /**
     * The city the reminder is for; on save only its code is checked. When editing, it starts with
     * just the stored code, so the label shows the module's order_city text rather than a name
     * from this object.
     */
    private City mCity;
    
    private CustomLifeModule mLifeModule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family);
        setTitle("添加亲情提醒");
        // initData and initView must both run before setView, because setView reads mLifeModule
        // and writes into the views.
        initData();
        initView();
        setView(mLifeModule);
    }
    
    private void initData() {
        mLifeModule = (CustomLifeModule) getIntent().getSerializableExtra("custom_life_module");
        if (mLifeModule != null) {
            mCity = new City();
            mCity.setCityCode(mLifeModule.getCityCode());
        }
    }

    private void initView() {
        mEtPerson = (EditText) findViewById(R.id.et_person_family_notice);
        mTvCity = (TextView) findViewById(R.id.tv_city_family_notice);
        mTvCity.setOnClickListener(this);
        Button btnSave = (Button) findViewById(R.id.btn_save_family_notice);
        btnSave.setOnClickListener(this);
    }
    
    private void setView(CustomLifeModule lifeModule) {
        if (lifeModule != null) {
            String desc = lifeModule.getOrder_desc();
            if (desc == null) {
                desc = "";
            }
            mEtPerson.setText(desc);
            Utils.setTextView(mTvCity, lifeModule.getOrder_city());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_city_family_notice:
            startActivityForResult(new Intent(this, ChooseCityActivity.class), REQUEST_CITY);
            break;

        case R.id.btn_save_family_notice:
            
            // A new reminder sends an empty order id; an edited one sends its id as a string.
            String orderId = "";
            if (mLifeModule != null) {
                orderId = String.valueOf(mLifeModule.getOrder_id());
            }
            showDialog(mCity, mEtPerson.getText().toString().trim(), orderId);
            break;
        default:
            break;
        }
    }
    
    private void showDialog(final City city, final String contactName, final String orderId) {
        // The name arrives trimmed, so blank input counts as empty. From 1 to 10 characters
        // passes: a 10-character name is accepted and an 11-character one is rejected.
        if (TextUtils.isEmpty(contactName) || contactName.length() < 1) {
            LibToast.show("提醒人长度不能小于1位");
            return;
        } else if (contactName.length() > 10) {
            LibToast.show("提醒人长度不能超过10位");
            return;
        }
        if (city == null || TextUtils.isEmpty(city.getCityCode())) {
            LibToast.show("请选择提醒人所在的城市");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage("提示：亲情提醒可以自动发给亲情对象哦，现在设置吧！").setPositiveButton("继续设置", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(FamilyActivity.this, FamilyNoticePhoneActivity.class);
                // order_id is added only when editing, whereas the direct post path always passes
                // orderId, empty for a new reminder.
                intent.putExtra("city_code", city.getCityCode());
                intent.putExtra("contact", contactName);
                if (mLifeModule != null) {
                    intent.putExtra("order_id", String.valueOf(mLifeModule.getOrder_id()));
                }
                startActivityForResult(intent, REQUEST_ADD_PHONE_NUM);
            }
        }).setNegativeButton("不设置", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new PostFamilyNoticeTask(city.getCityCode(), contactName, orderId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_CITY:
            if (resultCode == Activity.RESULT_OK && data != null) {
                // If the extra is missing, mCity becomes null and the next save asks for a city
                // again, while the label keeps its old text.
                mCity = (City) data.getSerializableExtra("choose_city");
                Logger.d("dev", "onActivityResult:"+(mCity == null ? null : mCity.getCityCode())+"]");
                if (mCity != null) {
                    mTvCity.setText(mCity.getCityName());
                }
            }
            break;
            
        case REQUEST_ADD_PHONE_NUM:
            // Success on the phone screen finishes this one too, so the caller sees RESULT_OK from
            // either path.
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }
            break;
        default:
            break;
        }
    }
    

    /**
     * Posts the reminder for the current user, with a progress dialog shown while it runs, and
     * closes the screen on success.
     */
    class PostFamilyNoticeTask extends AsyncTask<Void, Void, XTResult<Void>> {

        private String cityId;
        private String personName;
        private String orderId;
        
        private ProcessDialog dialog;
        
        public PostFamilyNoticeTask(String cityId, String personName, String orderId) {
            this.cityId = cityId;
            this.personName = personName;
            this.orderId = orderId;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProcessDialog(FamilyActivity.this);
            dialog.show();
        }
        
        @Override
        protected XTResult<Void> doInBackground(Void... params) {
            String userId = CacheCenter.getCurrentUser().getUuid();
            // The user id comes from the cached current user and is read on the worker thread; the
            // fourth argument is always sent empty on this path.
            return LifeServiceCenter.addFamilyNotice(userId, cityId, personName, "", orderId);
        }
        
        @Override
        protected void onPostExecute(XTResult<Void> result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if (result != null) {
                if (result.isResultOk()) {
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                }
                // The server's message is shown on both success and failure; on success the
                // activity is already finishing when it appears.
                LibToast.show(result.getMessage());
            } else {
                Utils.showError();
            }
        }
    }
}
