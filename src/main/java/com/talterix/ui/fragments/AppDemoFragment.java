/*
 * Shows a swipeable app demo: a ViewPager backed by ImageAppDemoFragmentAdapter, with a
 * CirclePageIndicator bound to it for the page dots. onCreateView builds the pager, links the
 * indicator to it and styles the dots, then calls setupActionBar. setupActionBar reaches into the
 * host activity's views to show an exit button and set the title, so the host must provide an
 * R.id.ibExit view.
 */
package com.talterix.ui.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.talterix.R;
import com.talterix.adapter.ImageAppDemoFragmentAdapter;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class AppDemoFragment extends BaseFragment {

	ImageAppDemoFragmentAdapter mAdapterAppDemo;
	ViewPager mPagerAppDemo;
	PageIndicator mIndicatorAppDemo;
	private ImageButton m_ibExit = null;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.app_demo_fragment, container, false);

		// The child fragment manager is used because the pages are fragments nested inside this
		// one.
		mAdapterAppDemo = new ImageAppDemoFragmentAdapter(getChildFragmentManager());

		mPagerAppDemo = (ViewPager) v.findViewById(R.id.pagerAppDemo);
		mPagerAppDemo.setAdapter(mAdapterAppDemo);	

		mIndicatorAppDemo = (CirclePageIndicator) v.findViewById(R.id.indicatorAppDemo);
		// The adapter is set first so the indicator has the pages it needs to draw its dots when
		// it is attached.
		mIndicatorAppDemo.setViewPager(mPagerAppDemo);

		// The density factor converts dp to pixels. At a density of 2.0, the 4dp radius below
		// becomes 8px.
		final float density = getResources().getDisplayMetrics().density;

		((CirclePageIndicator) mIndicatorAppDemo)
				.setFillColor(getResources().getColor(R.color.dark_gray));
		((CirclePageIndicator) mIndicatorAppDemo)
				.setPageColor(getResources().getColor(R.color.white));
		((CirclePageIndicator) mIndicatorAppDemo).bringToFront();
		
		
		// No outline around the circles
        ((CirclePageIndicator)mIndicatorAppDemo).setStrokeWidth(0);
        
        // Circle radius of 4dp, converted to pixels
        ((CirclePageIndicator)mIndicatorAppDemo).setRadius(4 * density);
		
		// The listener is registered on the indicator, which passes on the pager's page events.
		// Every callback is empty, so page changes trigger nothing extra here.
		mIndicatorAppDemo.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
	
		setupActionBar();
		return v;
	}
	
	private void setupActionBar() {
		// The exit button is looked up on the activity, not on v, because it belongs to the host's
		// action bar layout. If the host has no R.id.ibExit, findViewById returns null and the
		// next line throws.
		m_ibExit =  (ImageButton)getActivity().findViewById(R.id.ibExit);
		m_ibExit.setVisibility(View.VISIBLE);
		m_ibExit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Exit goes through the activity's back handling, so it behaves like the system
				// back key.
				getActivity().onBackPressed();
			}
		});
		// Passing null clears any icon left by an earlier screen. BaseFragment ignores the call
		// when the host is not a BaseActivity.
		setIcon(null);
		setTitle(getActivity().getResources().getString(R.string.appdemo_title_actionbar));
	}
}
