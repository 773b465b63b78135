/*
 * Pager adapter with one page per drawable in the array, nine pages in all. Each page's fragment
 * is built from the drawable at that position together with the position itself.
 */
package com.talterix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.talterix.R;
import com.talterix.ui.fragments.AppDemoImageFragment;

/**
 * Pages of the app demo, one image each.
 */
public class ImageAppDemoFragmentAdapter extends FragmentPagerAdapter {

	/**
	 * The page order follows this array, so adding a drawable adds a page.
	 */
	private final int[] CONTENT = new int[] { R.drawable.app_demo_1, R.drawable.app_demo_2,
			R.drawable.app_demo_3, R.drawable.app_demo_4, R.drawable.app_demo_5, R.drawable.app_demo_6,
			R.drawable.app_demo_7, R.drawable.app_demo_8, R.drawable.app_demo_9 };

	public ImageAppDemoFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return CONTENT.length;
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter calls this only when no fragment for the position is already held
		// by the manager.
		return AppDemoImageFragment.newInstance(CONTENT[position], position);
	}
}
