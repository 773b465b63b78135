/*
 * Shows one drawable whose resource id travels in the fragment's arguments, so the page shows the
 * same image when the fragment is re-created.
 */
package com.talterix.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talterix.R;

/**
 * One page of the home background pager, showing a single drawable resource.
 */
public class MainImageFragment extends BaseFragment {

	/**
	 * Pages must be built here: onCreateView reads the id back from the "image" argument, and only
	 * this method sets that argument.
	 */
	public static MainImageFragment newInstance(int image) {
		MainImageFragment f = new MainImageFragment();
		Bundle args = new Bundle();
		args.putInt("image", image);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main_image_fragment, container, false);
		((ImageView) v.findViewById(R.id.mainImageView)).setImageResource(getArguments().getInt("image"));
		return v;
	}
}
