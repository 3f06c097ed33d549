/*
 * Built through newInstance, which stores the url in the fragment's arguments. onCreateView reads
 * the url back and hands it, with a fresh ImageView, to the shared ImageLoader.
 */
package com.mirito.xiangtian.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One page of a picture pager: the image at the given url, whole.
 */
public class ImageDetailFragment extends Fragment {

	public static ImageDetailFragment newInstance(String imageUrl) {
		ImageDetailFragment fragment = new ImageDetailFragment();
		Bundle bundle = new Bundle();
		// Arguments, unlike fields, are restored when the system recreates the fragment, so the
		// url survives that.
		bundle.putString("url", imageUrl);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView imageView = new ImageView(getActivity());
		ImageLoader.getInstance().displayImage(getArguments().getString("url"), imageView);
		return imageView;
	}
}
