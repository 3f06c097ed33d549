/*
 * Read-only detail of one referred user, taken from the MyRecommend extra that the list screen
 * puts under "my_reconmmend". Name, phone, earned score and creation time are copied into the text
 * views. When a phone number is present, tapping it asks for confirmation and then opens the
 * dialer with the number filled in.
 */
package com.mirito.xiangtian.ui.member.recommend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.MyRecommend;
import com.mirito.xiangtian.ui.base.BaseActivity;

public class MyRecommendDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_recommend_detail);
        setTitle("推荐详情");
        initView();
    }

    private void initView() {
        TextView tvName = (TextView) findViewById(R.id.text_client_name);
        TextView tvPhoneNum = (TextView) findViewById(R.id.text_client_phone);
        TextView tvScore = (TextView) findViewById(R.id.text_got_score);
        TextView tvDate = (TextView) findViewById(R.id.text_recommend_time);

        final MyRecommend myRecommend = (MyRecommend) getIntent().getSerializableExtra("my_reconmmend");
        // With no extra, the views keep whatever text the layout defines.
        if (myRecommend != null) {
            tvName.setText(myRecommend.getNick_name());
            tvPhoneNum.setText(myRecommend.getPhone());

            // The tap handler is attached only for a non-empty number, so tapping a blank phone
            // field opens nothing.
            if (!TextUtils.isEmpty(myRecommend.getPhone())) {
                tvPhoneNum.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 打电话程序集成
                        new AlertDialog.Builder(MyRecommendDetailActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                                .setTitle("拨打电话").setMessage(myRecommend.getPhone())
                                .setPositiveButton("拨打电话", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // ACTION_DIAL opens the dialer with the tel: number
                                        // prefilled and leaves placing the call to the user, so no
                                        // call permission is needed.
                                        Intent call = new Intent(Intent.ACTION_DIAL);
                                        Uri data = Uri.parse("tel:" + myRecommend.getPhone());
                                        call.setData(data);
                                        startActivity(call);
                                    }
                                }).setNegativeButton("取消", null).show();
                    }
                });
            }

            tvScore.setText(myRecommend.getScore());
            tvDate.setText(myRecommend.getCreated_time());
        }

    }
}
