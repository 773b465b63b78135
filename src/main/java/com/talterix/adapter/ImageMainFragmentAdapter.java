/*
 * Pager adapter that makes one MainImageFragment per drawable in a fixed list of three background
 * images.
 */
package com.talterix.adapter;

import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.talterix.R;
import com.talterix.ui.fragments.MainImageFragment;

public class ImageMainFragmentAdapter extends FragmentPagerAdapter {

	private final int[] CONTENT = new int[] { R.drawable.bk_image01,
			R.drawable.bk_image02, R.drawable.bk_image03};
	
	

	public ImageMainFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return CONTENT.length;
	}

	@Override
	public Fragment getItem(int position) {
		// The modulo wraps any index into the array; with a count of 3, position 4 would map to 4
		// % 3 = 1, the second image.
		return MainImageFragment.newInstance(CONTENT[position % CONTENT.length]);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is ignored rather than passed to the superclass.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

}
