package com.navdrawer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for SimpleSideDrawer (com.navdrawer, not served): a left drawer behind the activity's
 * content. The drawer view goes into the window's decor view, so Activity.findViewById reaches its
 * ids; opening it slides the content aside by the drawer's width (four fifths of the screen).
 */
public class SimpleSideDrawer {

	private final Activity mActivity;
	private View mAbove;
	private View mLeftBehind;

	public SimpleSideDrawer(Activity activity) {
		mActivity = activity;
	}

	public void setLeftBehindContentView(int layoutResId) {
		ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
		mAbove = decor.getChildAt(0);
		mLeftBehind = LayoutInflater.from(mActivity).inflate(layoutResId, decor, false);
		mLeftBehind.setVisibility(View.GONE);
		int width = mActivity.getResources().getDisplayMetrics().widthPixels * 4 / 5;
		decor.addView(mLeftBehind, 0, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void toggleLeftDrawer() {
		if (mLeftBehind.getVisibility() == View.VISIBLE) {
			closeLeftSide();
		} else {
			mLeftBehind.setVisibility(View.VISIBLE);
			mAbove.setTranslationX(mLeftBehind.getLayoutParams().width);
		}
	}

	public void closeLeftSide() {
		mLeftBehind.setVisibility(View.GONE);
		mAbove.setTranslationX(0);
	}
}
