/*
 * Base screen for the app's activities: it keeps the screen on, swaps in a custom action bar
 * layout, and can add a left side drawer. initializeDrawer must run after the subclass sets a
 * content view with the menu button, because it looks up views and sets slide_menu and
 * tvInstructorNotification, which the click handler and the account refresh then use. Every tap on
 * the menu button refreshes the login state before the drawer toggles. Back presses go first to a
 * BaseFragmentV2 in fragment_container and can be switched off entirely.
 */
package com.talterix.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talterix.R;
import com.talterix.common.CommonUtils;
import com.talterix.common.UserEnv;
import com.talterix.ui.fragments.BaseFragmentV2;
import com.navdrawer.SimpleSideDrawer;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (this.getSupportActionBar() != null) {
				// With only DISPLAY_SHOW_CUSTOM, the custom view replaces the default title; the
				// setters below look up their views by id and skip any the layout lacks.
				getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
				getSupportActionBar().setCustomView(R.layout.action_bar_custom_layout);
			}
	}
	

	private String titleActivity = null;
	private boolean isCheckedInstructor = false;
	private boolean isCheckedPtWorkout = false;
	/**
	 * Null until initializeDrawer runs; onClick, delayCloseLeftmenu and setMenuAccountInfo all
	 * depend on it.
	 */
	private SimpleSideDrawer slide_menu;
	private TextView tvInstructorNotification;
	/**
	 * When false, onBackPressed does nothing at all.
	 */
	private boolean isBackButtonAvailable = true;

	@Override
	public void onClick(View v) {
		Intent intent = null;
		// Entries that set an intent start a new screen below; the rest act directly and start
		// nothing.
		switch (v.getId()) {
		case R.id.rlLeftMenuLoginMenu:
			// A non-empty login name opens the account screen, and an empty one opens the login
			// screen.
			if (!UserEnv.getUserLogin(getBaseContext()).equals("")) {
				intent = new Intent(BaseActivity.this, AccountActivity.class);
			} else {
				intent = new Intent(BaseActivity.this, LoginActivity.class);
			}
			break;
		case R.id.toggleInstructorLeftMenu:
			actionInstructor();
			break;
		case R.id.togglePTWorkoutLeftMenu:
			actionInstructor();
			break;
		case R.id.rlLeftMenuInstructorLeftMenu:
			intent = new Intent(BaseActivity.this, FriendsActivity.class);
			intent.putExtra("INVOKED_FROM_MENU", true);
			break;
		case R.id.rlLeftMenuPTWorkoutLeftMenu:
			ToggleButton bt = (ToggleButton)findViewById(R.id.togglePTWorkoutLeftMenu);
			// Tapping the row flips its switch as if the switch itself had been tapped.
			bt.toggle();
			actionInstructor();
			break;
		case R.id.rlLeftMenuAtivityLeftMenu:
			intent = new Intent(BaseActivity.this, WorkOutHistoryActivity.class);
			break;
		case R.id.rlLeftMenuAppDemoLeftMenu:
			intent = new Intent(BaseActivity.this, AppDemoActivity.class);
			break;
		case R.id.rlLeftMenuSettingLeftMenu:
			// No screen is opened, so the drawer closes at once rather than after the delay.
			slide_menu.closeLeftSide();
			break;
		case R.id.rlLeftMenuSupportLeftMenu:
			slide_menu.closeLeftSide();
			CommonUtils.goToSupportLink(BaseActivity.this, getString(R.string.left_menu_support_link));
			break;
		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
			pendingTransitionRight2Left();
			delayCloseLeftmenu();
		}
	}

	private void delayCloseLeftmenu() {
		// The Handler binds to the calling thread's looper, so the close runs on the UI thread 500
		// ms after the new activity is started.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				slide_menu.closeLeftSide();
			}
		}, 500);
	}

	private void actionInstructor() {
	}


	/**
	 * INVISIBLE keeps the account name's space in the layout, while GONE removes the friends row
	 * from it.
	 */
	private void clearStatusLoginMenu(){
		((TextView) findViewById(R.id.tvLoginLeftMenu)).setText(getResources().getString(R.string.left_menu_login_menu));
		((RelativeLayout) findViewById(R.id.rlAccountNameLeftMenu)).setVisibility(View.INVISIBLE);
		((RelativeLayout) findViewById(R.id.rlLeftMenuInstructorLeftMenu)).setVisibility(View.GONE);
	}
	/**
	 * Called only when a member hash exists. A non-empty login name stops the spinner, enables the
	 * login row and shows the friends row with a badge: a count of 3 shows "3", and 0 hides the
	 * badge. An empty login name shows a rotating spinner and makes the login row unclickable
	 * instead.
	 */
	private void setMenuAccountInfo() {
		ImageView imgAccountLoading = (ImageView)findViewById(R.id.imgAccountLoading);
		((TextView) findViewById(R.id.tvLoginLeftMenu)).setText(getResources().getString(R.string.left_menu_account_menu));
		if (!UserEnv.getUserLogin(getBaseContext()).equals("")) {
			if (imgAccountLoading.getAnimation() != null && imgAccountLoading.getAnimation().hasEnded()) {
				imgAccountLoading.getAnimation().cancel();
			}
			imgAccountLoading.setVisibility(View.INVISIBLE);
			((RelativeLayout) findViewById(R.id.rlAccountNameLeftMenu)).setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.rlLeftMenuLoginMenu)).setClickable(true);
			((TextView) findViewById(R.id.tvAccountNameLeftMenu)).setText(UserEnv.getUserLogin(getBaseContext()));
			((RelativeLayout) findViewById(R.id.rlLeftMenuInstructorLeftMenu)).setVisibility(View.VISIBLE);
			if(UserEnv.getNotifyCountFriend(getBaseContext()) > 0){
			tvInstructorNotification.setText(String.valueOf(UserEnv.getNotifyCountFriend(getBaseContext())));
			tvInstructorNotification.setVisibility(View.VISIBLE);
			}else{
			tvInstructorNotification.setVisibility(View.INVISIBLE);
			}
		} else {
			imgAccountLoading.setVisibility(View.VISIBLE);
			// An ended animation is restarted; otherwise a new rotation is loaded and started.
			if (imgAccountLoading.getAnimation() != null && imgAccountLoading.getAnimation().hasEnded()) {
				imgAccountLoading.getAnimation().startNow();
			} else {
				Animation rotate = AnimationUtils.loadAnimation(getBaseContext(), R.anim.workout_downloading_rotation);
				imgAccountLoading.startAnimation(rotate);
			}
			((RelativeLayout) findViewById(R.id.rlLeftMenuLoginMenu)).setClickable(false);
			tvInstructorNotification.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The member hash picks between filling in the account info and resetting the menu to its
	 * logged-out state.
	 */
	private void checkUserLogin() {
		if (!UserEnv.getMemberHash(getBaseContext()).equals("")) {
			setMenuAccountInfo();
		} else {
			clearStatusLoginMenu();
		}
	}


	/**
	 * The font is loaded from assets on each call. The title must be non-null, since it is
	 * upper-cased for both the custom title view and the support action bar.
	 */
	public void setActionbarTitle(String title) {
		Typeface font = Typeface.createFromAsset(this.getAssets(), "fonts/futura-condensed-extrabold.ttf");
		TextView textViewTitle = (TextView) findViewById(R.id.actionbar_title);
		if (textViewTitle != null) {
			textViewTitle.setTypeface(font, Typeface.BOLD);
			textViewTitle.setText(title.toUpperCase());
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(title.toUpperCase());
		}
	}

	@SuppressLint("NewApi")
	public void setActionbarIcon(Drawable icon) {
		ImageView imageViewIcon = (ImageView) findViewById(R.id.actionbar_icon);
		if (imageViewIcon != null) {
			if (icon == null) {
				imageViewIcon.setVisibility(View.GONE);
			} else {
				imageViewIcon.setVisibility(View.VISIBLE);
				imageViewIcon.setImageDrawable(icon);
			}
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().setIcon(icon);
		}
	}

	/**
	 * This setter and the power-test setter also set the same action bar icon, so whichever of the
	 * three icon setters runs last decides it.
	 */
	public void setActionbarConnectedBikeIcon(Drawable icon) {
		ImageView imgConnectedBike = (ImageView) findViewById(R.id.connected_bike);
		if (imgConnectedBike != null) {
			if (icon == null) {
				imgConnectedBike.setVisibility(View.GONE);
			} else {
				imgConnectedBike.setVisibility(View.VISIBLE);
				imgConnectedBike.setImageDrawable(icon);
			}
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().setIcon(icon);
		}
	}

	public void setActionbarRecordingPowerTestPlayIcon(Drawable icon) {
		ImageView imgRecordingPowerTestPlay = (ImageView) findViewById(R.id.recording_power_test);
		if (imgRecordingPowerTestPlay != null) {
			if (icon == null) {
				imgRecordingPowerTestPlay.setVisibility(View.GONE);
			} else {
				imgRecordingPowerTestPlay.setVisibility(View.VISIBLE);
				imgRecordingPowerTestPlay.setImageDrawable(icon);
			}
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setIcon(icon);
		}
	}

	/**
	 * Does nothing when the activity has no support action bar.
	 */
	public void setShowActionbar(boolean isShow) {
		if (getSupportActionBar() != null) {
			if (isShow) {
				getSupportActionBar().show();
			} else {
				getSupportActionBar().hide();
			}
		}
	}

	public void initializeDrawer() {
		slide_menu = new SimpleSideDrawer(this);
		// R.layout.drawer must supply every menu id looked up below.
		slide_menu.setLeftBehindContentView(R.layout.drawer);
		ImageButton ibMenu = (ImageButton)findViewById(R.id.ibMenu);
		ibMenu.setVisibility(View.VISIBLE);
		ibMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The login state is refreshed before each toggle, so the drawer shows current
				// account data when it opens.
				checkUserLogin();
				slide_menu.toggleLeftDrawer();
			}
		});
		Typeface font = Typeface.createFromAsset(this.getAssets(), "fonts/futura-condensed-extrabold.ttf");
		((TextView) findViewById(R.id.tvLoginLeftMenu)).setTypeface(font, Typeface.BOLD);
		((TextView) findViewById(R.id.tvActivityLeftMenu)).setTypeface(font, Typeface.BOLD);
		((TextView) findViewById(R.id.tvInstructorLeftMenu)).setTypeface(font, Typeface.BOLD);
		((TextView) findViewById(R.id.tvPtWorkoutLeftMenu)).setTypeface(font, Typeface.BOLD);
		((TextView) findViewById(R.id.tvAppDemoLeftMenu)).setTypeface(font, Typeface.BOLD);
		((TextView) findViewById(R.id.tvSettingLeftMenu)).setTypeface(font, Typeface.BOLD);
		((TextView) findViewById(R.id.tvSupportLeftMenu)).setTypeface(font, Typeface.BOLD);
		((ToggleButton) findViewById(R.id.toggleInstructorLeftMenu)).setChecked(UserEnv.getInstructorModeData(getBaseContext()));
		((ToggleButton) findViewById(R.id.togglePTWorkoutLeftMenu)).setChecked(UserEnv.getPtWorkoutData(getBaseContext()));
		findViewById(R.id.rlLeftMenuLoginMenu).setOnClickListener(this);
		findViewById(R.id.toggleInstructorLeftMenu).setOnClickListener(this);
		findViewById(R.id.togglePTWorkoutLeftMenu).setOnClickListener(this);
		findViewById(R.id.rlLeftMenuInstructorLeftMenu).setOnClickListener(this);
		findViewById(R.id.rlLeftMenuPTWorkoutLeftMenu).setOnClickListener(this);
		findViewById(R.id.rlLeftMenuAtivityLeftMenu).setOnClickListener(this);
		findViewById(R.id.rlLeftMenuAppDemoLeftMenu).setOnClickListener(this);
		findViewById(R.id.rlLeftMenuSettingLeftMenu).setOnClickListener(this);
		findViewById(R.id.rlLeftMenuSupportLeftMenu).setOnClickListener(this);
		// Must be assigned before checkUserLogin, because setMenuAccountInfo writes to it.
		tvInstructorNotification = (TextView)findViewById(R.id.tvInstructorNotification);
		checkUserLogin();
	}

	public String getTitleActivity() {
		return titleActivity;
	}

	public void setTitleActivity(String title) {
		titleActivity = title;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		if (isBackButtonAvailable) {
			final FragmentManager fm = getSupportFragmentManager();
			boolean handle = true;
			// isAtRoot is read before super.onBackPressed runs: with an empty back stack, the
			// default back leaves this screen and gets the left-to-right slide.
			boolean isAtRoot = false;
			if (fm != null) {
				Fragment fragment = fm.findFragmentById(R.id.fragment_container);
				if (fragment != null && fragment instanceof BaseFragmentV2) {
					// A BaseFragmentV2 that returns true has consumed the back press, so the
					// default handling is skipped; for example, a false return with 0 back stack
					// entries runs super and then the slide animation.
					handle = !(((BaseFragmentV2) fragment).onBackPressedV2());
				}
				if (fm.getBackStackEntryCount() < 1) {
					isAtRoot = true;
				} else {
					isAtRoot = false;
				}
			}
			if (handle) {
				super.onBackPressed();
				if (isAtRoot) {
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				}
			}
		}
	}

	public boolean isBackButtonAvailable() {
		return isBackButtonAvailable;
	}

	public void setBackButtonAvailable(boolean isBackButtonAvailable) {
		this.isBackButtonAvailable = isBackButtonAvailable;
	}

	/**
	 * This overload only enables or disables back handling; it does not perform a back press.
	 */
	public void onBackPressed(boolean active) {
		setBackButtonAvailable(active);
	}

	public void pendingTransitionRight2Left() {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Same slide pair that onBackPressed uses when leaving from the root.
	 */
	public void pendingTransitionLeft2Right() {
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
}
