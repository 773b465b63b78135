/*
 * Builds a full-screen vertical panel on a dark gray background holding two images, a message and
 * a button whose click runs the callback passed to the constructor. The constructor stores the
 * texts and callback, then calls setupContentView, which sets the layout, takes focus and adds the
 * children. The images are decoded from a screen-density folder that folder() works out once and
 * caches in mFolder. The back key is consumed only while an OnBackPressed listener is set.
 */
package com.sysabex.sdk.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysabex.common.utils.DeviceInfo;
import com.sysabex.sdk.tools.LibraryInfoDownloader;

public class LockScreen extends LinearLayout {

	/**
	 * Null until the first image is loaded, then holds the folder prefix so the density lookup
	 * runs once per instance.
	 */
	private String mFolder;
	private String mText;
	private String mButtonText;
	/**
	 * Run on every button click with no null check, so a null callback throws when the button is
	 * pressed.
	 */
	private Runnable mCallback;
	
	private OnBackPressed mListener;

	public LockScreen(Context context, String text, String buttonText, Runnable callback) {
		super(context);
		
		mText = text;
		mButtonText = buttonText;
		mCallback = callback;
		
		setupContentView();
	}
	
	public void setListener(OnBackPressed listener) {
		mListener = listener;
	}
	
	/**
	 * Returning true stops further handling of back; with no listener the key goes to the
	 * superclass for its default behaviour.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if(mListener != null) {
	    		mListener.onBackPressed();
	    		return true;
	    	}
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	private void setupContentView() {
		
		initContentLayout();
		
		// Key events reach onKeyDown only on the focused view, so without these calls the back
		// handling would never run.
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.requestFocus();
		
		// Each addView appends below the previous child, so this order fixes the top-to-bottom
		// order on screen.
		addImage("lock.png");
		addImage("logo.png");
		addErrorText();
		addButton();
	}
	
	private void initContentLayout() {
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT );
		
		// 55 dp of top padding; on a display with density 2.0 this is 110 px.
		setPadding(0, this.dpiToPixel(55), 0, 0);
		setLayoutParams( lp );
		setOrientation( LinearLayout.VERTICAL );
		setBackgroundColor(Color.rgb(51, 51, 51));
	}
	
	private void addImage(String filename) {
		
		ImageView image = new ImageView(this.getContext());
		
		image.setImageBitmap(getBitmap(filename));

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT );
		
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		// Each image gets 20 dp above and below, so two adjacent images sit 40 dp apart.
		lp.setMargins(0, this.dpiToPixel(20), 0,  this.dpiToPixel(20));
		
		image.setLayoutParams( lp );
		this.addView(image);
	}
	
	private void addErrorText() {
		
		TextView text = new TextView(this.getContext());
		text.setText(mText);
		text.setTextColor(Color.WHITE);
		text.setGravity(Gravity.CENTER_HORIZONTAL);
		
		LinearLayout.LayoutParams lp = createLayoutParams();
		// Horizontal 20 dp margins keep long centered text away from the screen edges.
		lp.setMargins(this.dpiToPixel(20), 0, this.dpiToPixel(20),  0);
		
		text.setLayoutParams( lp );
		this.addView(text);
	}
	
	private void addButton() {
		
		Button btn = new Button(this.getContext());
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
		);
		
		lp.topMargin = this.dpiToPixel(15);
		lp.leftMargin = this.dpiToPixel(20);
		lp.rightMargin = this.dpiToPixel(20);
		
		btn.setLayoutParams(lp);
		btn.setBackgroundDrawable(new ButtonDrawable(Color.rgb(34, 144, 195), Color.rgb(11, 104, 147)));
		btn.setTextColor(Color.WHITE);
		btn.setPadding(this.dpiToPixel(10), this.dpiToPixel(7),  this.dpiToPixel(10),  this.dpiToPixel(7));
		
		btn.setText(mButtonText);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCallback.run();
			}
		});
		
		this.addView(btn);
	}
	
	private LinearLayout.LayoutParams createLayoutParams() {
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT );
		
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		return lp;
	}
	
	private Bitmap getBitmap(String fileName) {
		// The asset path is the density folder plus the file name, for example
		// "utres/high/lock.png"; if the stream can't be decoded the ImageView receives a null
		// bitmap and shows nothing.
		return BitmapFactory.decodeStream(LibraryInfoDownloader.getResourceStream(this.getContext(), folder(this.getContext()) + fileName));
	}
	
	/**
	 * Only the exact LOW, MEDIUM and HIGH density constants get their own folder; every other
	 * value, such as 320 or 213, falls to "ultra/".
	 */
	private String folder(Context context) {
		
		if(this.mFolder != null) {
			return mFolder;
		}
		
		this.mFolder = "utres/";
		
		int densityDpi = DeviceInfo.getMetric( context ).densityDpi;
		
		switch(densityDpi) {
			case DisplayMetrics.DENSITY_LOW: {
				mFolder += "low/";
				break;
			}
			
			case DisplayMetrics.DENSITY_MEDIUM: {
				mFolder += "medium/";
				break;
			}
				
			case DisplayMetrics.DENSITY_HIGH: {
				mFolder += "high/";
				break;
			}
			
			default: {
				mFolder += "ultra/";
				break;
			}
		}
		
		return mFolder;
	}
	
	/**
	 * applyDimension multiplies by the display density and the cast truncates, so 7 dp at density
	 * 1.5 gives 10.5, stored as 10 px.
	 */
	private int dpiToPixel(float dpi) {
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi, DeviceInfo.getMetric(getContext()));
	}
	
	public static interface OnBackPressed {
		
		void onBackPressed();
	}
}
