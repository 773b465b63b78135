/*
 * Pager adapter with three IntensityFragment pages, each created with its own position. It records
 * live fragments in a SparseArray, adding them in instantiateItem and removing them in
 * destroyItem, so getRegisteredFragment returns the page currently attached at a position or null.
 */
package com.talterix.adapter;

import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.talterix.ui.fragments.intensity.IntensityFragment;

public class IntensityWaveBarAdapter extends FragmentPagerAdapter {

	private final static String TAG = "IntensityWaveBarAdapter";

	private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

	private final int COUNT = 3;

	public IntensityWaveBarAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
	}

	@Override
	public Fragment getItem(int position) {
		return IntensityFragment.newInstance(position);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is skipped rather than passed to the superclass.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The superclass may hand back a fragment the FragmentManager already holds instead of a
		// new one from getItem; recording its result keeps the map pointing at the attached
		// instance.
		Fragment fragment = (Fragment) super.instantiateItem(container,
				position);
		registeredFragments.put(position, fragment);
		return registeredFragments.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removing the entry first means a destroyed page is no longer returned by
		// getRegisteredFragment.
		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	public Fragment getRegisteredFragment(int position) {

		// Only the upper bound is tested; a position with no live fragment, including a negative
		// one, returns null from the SparseArray.
		if (COUNT > position) {
			return registeredFragments.get(position);
		} else {
			return null;
		}
	}

	@Override
	public int getCount() {
		return COUNT;
	}

}
