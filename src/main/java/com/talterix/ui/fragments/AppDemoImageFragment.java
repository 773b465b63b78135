/*
 * One page of the app demo: it shows a single drawable resource, with the resource id and page
 * position supplied by newInstance and read back from the arguments when the view is built.
 */
package com.talterix.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talterix.R;

public final class AppDemoImageFragment extends BaseFragment{

	private int image;
	private int position;

	/**
	 * The image and position go in the arguments, so a page that the system recreates keeps them.
	 */
	public static AppDemoImageFragment newInstance(int image, int position) {
		AppDemoImageFragment f = new AppDemoImageFragment();
		Bundle args = new Bundle();
		args.putInt("image", image);
		args.putInt("position", position);
		f.setArguments(args);
		return f;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		image = getArguments().getInt("image");
		position = getArguments().getInt("position");
		View v = inflater.inflate(R.layout.main_image_fragment, container, false);

		ImageView imageView = (ImageView) v.findViewById(R.id.mainImageView);
		imageView.setImageResource(image);

		// Positions 3, 7 and 8 are stretched to fill the view (FIT_XY, aspect ratio not kept).
		// Every other position is scaled to fit inside the view and centred, keeping its
		// proportions.
		if(this.position==3 || this.position==7 || this.position==8) {
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		else
		{
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		return v;
	}

}
