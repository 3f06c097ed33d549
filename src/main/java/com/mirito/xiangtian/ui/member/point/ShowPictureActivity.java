/*
 * Reads an array of image URLs from the intent and pages through them, one ImageDetailFragment per
 * URL. The pager opens at the index given by a second extra.
 */
package com.mirito.xiangtian.ui.member.point;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.mirito.xiangtian.R;
import com.mirito.xiangtian.view.ImageDetailFragment;
import com.mirito.xiangtian.view.ImageViewPager;

/**
 * Full-screen pager over the prize pictures, opened at the tapped one.
 */
public class ShowPictureActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_picture);
		// The array must be present, because getCount reads its length without a null check.
		final String[] urls = getIntent().getStringArrayExtra("paper_img_list");
		ImageViewPager pager = (ImageViewPager) findViewById(R.id.show_picture_viewpager);
		// The state adapter destroys pages that leave the window and keeps only their saved state,
		// so long lists do not hold every fragment.
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				return ImageDetailFragment.newInstance(urls[position]);
			}

			@Override
			public int getCount() {
				return urls.length;
			}
		});
		// With no extra, the default 0 opens the first picture.
		pager.setCurrentItem(getIntent().getIntExtra("picture_pisition", 0));
	}
}
