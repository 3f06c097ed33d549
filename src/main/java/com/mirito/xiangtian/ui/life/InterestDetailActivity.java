package com.mirito.xiangtian.ui.life;

import com.mirito.xiangtian.ui.WebViewActivity;

/**
 * 兴趣爱好详情: the page only; interests are added and removed in MyInterestActivity.
 */
public class InterestDetailActivity extends WebViewActivity {
}
