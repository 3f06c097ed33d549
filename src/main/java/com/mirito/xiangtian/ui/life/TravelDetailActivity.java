package com.mirito.xiangtian.ui.life;

import android.content.Intent;

import com.mirito.xiangtian.ui.WebViewActivity;

/**
 * 旅行行程详情; edit opens AddTravelActivity in its edit mode.
 */
public class TravelDetailActivity extends WebViewActivity {

	@Override
	protected Intent getEditIntent() {
		// Passes on this page's travel_id; if the extra is missing, null is passed.
		return new Intent(this, AddTravelActivity.class).putExtra("travel_id", getIntent().getStringExtra("travel_id"));
	}
}
