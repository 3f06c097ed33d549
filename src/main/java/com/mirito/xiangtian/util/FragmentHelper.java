package com.mirito.xiangtian.util;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Shows one tab fragment at a time in a container; the others are kept, hidden.
 */
public class FragmentHelper {
	private FragmentActivity mActivity;
	private FragmentManager mFragmentManager;
	private int mContainerId;
	private Fragment mCurrentFragment;

	public FragmentHelper(FragmentActivity activity, FragmentManager fragmentManager, int containerId) {
		mActivity = activity;
		mFragmentManager = fragmentManager;
		mContainerId = containerId;
	}

	/**
	 * Shows the fragment tagged tag, made from the class of the intent's component (with its
	 * extras as arguments) the first time, and hides the one shown before. The commit allows state
	 * loss, since it may run from onActivityResult.
	 */
	public void switchFragment(String tag, Intent intent) {
		// Asking for the tab already shown does nothing.
		if (mCurrentFragment != null && tag.equals(mCurrentFragment.getTag())) {
			return;
		}
		// Looked up by tag first, so a fragment the manager still holds is reused and not added
		// twice.
		Fragment fragment = mFragmentManager.findFragmentByTag(tag);
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		if (fragment == null) {
			// The intent only picks the class the first time; later calls for this tag ignore it.
			fragment = Fragment.instantiate(mActivity, intent.getComponent().getClassName(), intent.getExtras());
			ft.add(mContainerId, fragment, tag);
		} else {
			ft.show(fragment);
		}
		if (mCurrentFragment != null) {
			ft.hide(mCurrentFragment);
		}
		mCurrentFragment = fragment;
		ft.commitAllowingStateLoss();
	}
}
