/*
 * Shows the logged-in member's profile summary and points score, and links to the profile, points,
 * exchange, thread, recommendation and policy screens. The detail is kept in mUserInfo, taken from
 * CacheCenter or fetched by GetUserDetailTask, which also caches it, and inflateView draws it.
 * MemberDetailActivity is opened with request code 1003 and returns RESULT_OK after changes; the
 * view is then redrawn from the cache. Logout unbinds the JPush registration in the background,
 * clears the cached user and detail, switches MainActivity to its default tab and broadcasts
 * "on_user_change".
 */
package com.mirito.xiangtian.ui.member;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.UserDetail;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.PushServiceCenter;
import com.mirito.xiangtian.service.ServiceCenter;
import com.mirito.xiangtian.service.UserServiceCenter;
import com.mirito.xiangtian.ui.MainActivity;
import com.mirito.xiangtian.ui.WebViewActivity;
import com.mirito.xiangtian.ui.member.modify.MyThreadActivity;
import com.mirito.xiangtian.ui.member.point.MyExchangeActivity;
import com.mirito.xiangtian.ui.member.point.PointStoreActivity;
import com.mirito.xiangtian.ui.member.recommend.MyRecommendListActivity;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.view.CircleImageView;
import com.mirito.xiangtian.view.LibToast;
import com.mirito.xiangtian.view.MessageDialog;
import com.mirito.xiangtian.view.ProcessDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 会员
 */
public class MemberFragment extends Fragment implements View.OnClickListener {

    private CircleImageView mIvHead;
    private TextView mTvNickName;
    private TextView mTvGender;
    private TextView mTvLoginSource;
    private TextView mTvMyScore;

    /**
     * Null until loaded and again after logout; onHiddenChanged refetches while it is null.
     */
    private UserDetail mUserInfo;

    public MemberFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_member, container, false);

        initView(view);
        // Uses the cached detail when it exists. Otherwise the detail is fetched for a logged-in
        // user (none after a logout, when the tab is restored), and the views stay unfilled until
        // the task returns.
        mUserInfo = CacheCenter.getCurrentUserDetail();
        if (mUserInfo == null) {
            if (CacheCenter.getCurrentUser() != null) {
                new GetUserDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            inflateView(mUserInfo);
        }
        return view;
    }

    private void initView(View view) {
        mIvHead = (CircleImageView) view.findViewById(R.id.mem_iv_user_head);
        mTvGender = (TextView) view.findViewById(R.id.mem_tv_gender);
        mTvNickName = (TextView) view.findViewById(R.id.mem_tv_nickname);
        mTvLoginSource = (TextView) view.findViewById(R.id.mem_tv_login_source);
        LinearLayout layoutUser = (LinearLayout) view.findViewById(R.id.mem_layout_user_info);
        layoutUser.setOnClickListener(this);
        RelativeLayout rlMyScore = (RelativeLayout) view.findViewById(R.id.rl_mem_my_score);
        rlMyScore.setOnClickListener(this);
        mTvMyScore = (TextView) view.findViewById(R.id.tv_my_score);
        RelativeLayout rlPointStore = (RelativeLayout) view.findViewById(R.id.rl_point_store_member);
        rlPointStore.setOnClickListener(this);
        RelativeLayout rlMyExchange = (RelativeLayout) view.findViewById(R.id.rl_my_exchange);
        rlMyExchange.setOnClickListener(this);
        RelativeLayout rlMyThread = (RelativeLayout) view.findViewById(R.id.rl_my_thread);
        rlMyThread.setOnClickListener(this);
        RelativeLayout rlRecommend = (RelativeLayout) view.findViewById(R.id.rl_mem_recommend);
        rlRecommend.setOnClickListener(this);
        RelativeLayout rlMyRecommend = (RelativeLayout) view.findViewById(R.id.rl_mem_my_recommend);
        rlMyRecommend.setOnClickListener(this);
        RelativeLayout rlPolicy = (RelativeLayout) view.findViewById(R.id.rl_mem_policy);
        rlPolicy.setOnClickListener(this);
        Button btnLogout = (Button) view.findViewById(R.id.btn_logout);
        btnLogout.setOnClickListener(this);
    }

    /**
     * Text fields come from the argument and the head image from mUserInfo; every caller passes
     * mUserInfo itself, so both agree. An empty image URL shows the default drawable.
     */
    private void inflateView(UserDetail userDetail) {
        Utils.setTextView(mTvGender, userDetail.getFormattedSex());
        Utils.setTextView(mTvNickName, userDetail.getNickname());
        mTvLoginSource.setText("来自: " + userDetail.getFormattedLoginSource());
        if (!TextUtils.isEmpty(mUserInfo.getImageurl())) {
            ImageLoader.getInstance().displayImage(ServiceCenter.getServerResource(mUserInfo.getImageurl()), mIvHead);
        } else {
            mIvHead.setImageResource(R.drawable.ic_user_default);
        }
        mTvMyScore.setText(userDetail.getScore());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mem_layout_user_info:
                Intent intent = new Intent(getActivity(), MemberDetailActivity.class);
                intent.putExtra("user_info", mUserInfo);
                // Request code 1003 is matched in onActivityResult to redraw once the profile
                // screen reports changes.
                startActivityForResult(intent, 1003);
                break;
            case R.id.rl_mem_my_score:
                Intent myScoreIntent = new Intent(getActivity(), WebViewActivity.class);
                // Server-relative paths go through ServiceCenter.getServerResource and are shown
                // in WebViewActivity.
                myScoreIntent.setData(Uri.parse(ServiceCenter.getServerResource("/user/scoreRules")));
                startActivity(myScoreIntent);
                break;
            case R.id.rl_point_store_member:
                startActivity(new Intent(getActivity(), PointStoreActivity.class));
                break;
            case R.id.rl_my_exchange:
                startActivity(new Intent(getActivity(), MyExchangeActivity.class));
                break;
            case R.id.rl_my_thread:
                startActivity(new Intent(getActivity(), MyThreadActivity.class));
                break;
            case R.id.rl_mem_recommend:
                // Needs mUserInfo for the user code, so a tap before the detail loads does nothing.
                if (mUserInfo == null) {
                    break;
                }
                Intent recommendIntent = new Intent(getActivity(), WebViewActivity.class);
                // For example, user code A1 and uuid u9 give "/user/recommend?usercode=A1&uuid=u9"
                // before getServerResource resolves it.
                recommendIntent.setData(Uri.parse(ServiceCenter.getServerResource(String.format("/user/recommend?usercode=%s&uuid=%s", mUserInfo.getUser_code(), CacheCenter.getCurrentUser().getUuid()))));
                startActivity(recommendIntent);
                break;
            case R.id.rl_mem_my_recommend:
                startActivity(new Intent(getActivity(), MyRecommendListActivity.class));
                break;
            case R.id.rl_mem_policy:
                Intent policyIntent = new Intent(getActivity(), WebViewActivity.class);
                policyIntent.setData(Uri.parse(ServiceCenter.getServerResource("/user/memberPolicy")));
                startActivity(policyIntent);
                break;
            case R.id.btn_logout:
                new MessageDialog(getActivity())
                        .setMessage("是否要退出登录?")
                        .setOnSubmitListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 注销时要解绑jpush
                                String uuid = CacheCenter.getCurrentUser().getUuid();
                                String registrationId = JPushInterface.getRegistrationID(getActivity());
                                Logger.d("leo", "registrationId:" + registrationId);
                                // The unbind needs both ids and is skipped if either is empty. The
                                // task keeps its own copies, so it still has the uuid after
                                // removeCurrentUser below clears the cache.
                                if (!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(registrationId)) {
                                    new UnbindJPushTask(uuid, registrationId).execute();
                                }

                                // Clearing mUserInfo makes onHiddenChanged refetch when this tab
                                // is shown again.
                                mUserInfo = null;
                                CacheCenter.removeCurrentUser();
                                CacheCenter.removeCurrentUserDetail();
                                ((MainActivity) getActivity()).setDefaultTab();

                                // Sent through LocalBroadcastManager, so only receivers in this
                                // app that registered for "on_user_change" see the logout.
                                Intent i = new Intent("on_user_change");
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                            }
                        })
                        .show();
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On being shown again, reloads only if no detail is held; this uses execute(), the serial
        // executor, unlike onCreateView.
        if (!hidden) {
            if (mUserInfo == null) {
                new GetUserDetailTask().execute();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1003:
                if (resultCode == Activity.RESULT_OK) {
                    // Re-reads the detail from CacheCenter, not from the result Intent.
                    mUserInfo = CacheCenter.getCurrentUserDetail();
                    inflateView(mUserInfo);
                }
                break;
        }
    }

    /**
     * Fetches the detail for the current user's uuid behind a progress dialog. A success caches
     * and draws it, a failure shows the server message, and a null result shows Utils.showError.
     */
    class GetUserDetailTask extends AsyncTask<Void, Void, XTResult<UserDetail>> {
        ProcessDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProcessDialog(getActivity());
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
                    mUserInfo = result.getInfo();
                    if (mUserInfo != null) {
                        inflateView(mUserInfo);
                        CacheCenter.cacheCurrentUserDetail(mUserInfo);
                    }
                } else {
                    LibToast.show(result.getMessage());
                }
            } else {
                Utils.showError();
            }
        }
    }

    /**
     * 取消绑定JPush
     */
    class UnbindJPushTask extends AsyncTask<Void, Void, XTResult<Void>> {

        /**
         * Captured at logout, so the task does not depend on the cleared cache.
         */
        String uuid;
        String registrationId;

        public UnbindJPushTask(String uuid, String registrationId) {
            this.uuid = uuid;
            this.registrationId = registrationId;
        }

        @Override
        protected XTResult<Void> doInBackground(Void... params) {
            return PushServiceCenter.unBindRegistrationId(uuid, registrationId);
        }

        @Override
        protected void onPostExecute(XTResult<Void> result) {
            super.onPostExecute(result);
            // The outcome is only logged; logout has already gone ahead either way.
            if (result != null) {
                Logger.d("leo", "unBindJpushTask " + result.getMessage());
            } else {
                Logger.d("leo", "unBindJpushTask result null");
            }
        }
    }
}
