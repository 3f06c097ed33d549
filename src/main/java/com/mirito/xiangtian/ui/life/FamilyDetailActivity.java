package com.mirito.xiangtian.ui.life;

import android.content.Intent;

import com.mirito.xiangtian.ui.WebViewActivity;

/**
 * 亲情小秘书详情; edit opens FamilyActivity in its edit mode.
 */
public class FamilyDetailActivity extends WebViewActivity {

	@Override
	protected Intent getEditIntent() {
		// Passes on the same "custom_life_module" extra this page was started with.
		return new Intent(this, FamilyActivity.class).putExtra("custom_life_module", getIntent().getSerializableExtra("custom_life_module"));
	}
}
