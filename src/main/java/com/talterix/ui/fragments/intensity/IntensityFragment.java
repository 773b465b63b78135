package com.talterix.ui.fragments.intensity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talterix.R;
import com.talterix.ui.widgets.IntensityWaveBarView;

import java.util.AbstractList;

/**
 * One page of the recording screen's intensity pager: the bars of one time window (the caller
 * hands each page its own window's values).
 */
public class IntensityFragment extends Fragment {

	/**
	 * Null until onCreateView and again after onDestroyView, so updates skip a page that has no
	 * view.
	 */
	private IntensityWaveBarView mWaveBar;

	public static IntensityFragment newInstance(int position) {
		return new IntensityFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_intensity, container, false);
		mWaveBar = (IntensityWaveBarView) v.findViewById(R.id.intensityWaveBar);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The bar is dropped along with its view, so updates made while the page has no view do
		// nothing.
		mWaveBar = null;
	}

	/**
	 * The pager registers a page before its view exists; such a page is drawn on the next update.
	 */
	public void updateIntensityBar(AbstractList<Float> values, int[] zoneMaxes, int[] zoneColors) {
		if (mWaveBar != null) {
			mWaveBar.drawBars(values, zoneMaxes, zoneColors);
		}
	}
}
