/*
 * Shows live ride statistics while a workout is recorded and refreshes them from the shared
 * BikeData singleton. onCreateView binds the views, resets the session and builds a runnable that
 * reads the current Session and live data. The runnable fills the timer, cadence, brake level,
 * power, heart rate or distance, L/R balance, three intensity bars and the circular zone chart,
 * then reposts itself every 100 ms. onResume starts that loop with one direct run and onPause
 * removes the pending post. Back presses need confirmation through a dialog and a flag, and the
 * end button saves a WorkoutHistory and replaces this fragment with its detail view.
 */
package com.talterix.ui.fragments.workout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talterix.R;
import com.talterix.adapter.IntensityWaveBarAdapter;
import com.talterix.ble.common.BikeData;
import com.talterix.ble.common.ICGPedallingData;
import com.talterix.ble.common.Session;
import com.talterix.ble.common.UserData;
import com.talterix.common.DataController;
import com.talterix.entity.WorkOutEntity;
import com.talterix.entity.WorkoutHistory;
import com.talterix.ui.RecordingPowerTestActivity;
import com.talterix.ui.fragments.BaseFragmentV2;
import com.talterix.ui.fragments.intensity.IntensityFragment;
import com.talterix.ui.fragments.workouthistory.WorkoutHistoryDetailFragment;
import com.talterix.ui.widgets.CustomViewPager;
import com.talterix.ui.widgets.circularview.CircularView;
import com.talterix.util.Utils;
import com.obvetor.drawable.Sprite;
import com.viewpagerindicator.CirclePageIndicator;

public class WorkOutRecordingFragment extends BaseFragmentV2 implements View.OnClickListener {
	private final String TAG = WorkOutRecordingFragment.class.getSimpleName();
	
	public static final float km2miles = 0.6213f;
	// Layout
	private TextView tvHour, tvMinute, tvSecond, tvRPM, tvWATT, tvLevel,
			tvTextBPM, tvBPM, tvIntensityType, tvFtwOrHrm, tvZone;

	private TextView tvLR;
	private LinearLayout lnLR;
	private Button btnEndOpenGoal;
    private CircularView circularViewChart;
	private ImageButton imgExit;

	// wavebar
	private CustomViewPager pagerIntensity;
	private CirclePageIndicator pageIndicator;

	// Data
	private BikeData mBikeData;
	/**
	 * Created in onCreateView, so it posts to the looper of the thread that built the view; it
	 * drives the repeating refresh.
	 */
	private Handler mHandler;
	private Runnable mUpdateRunnable;
	// adapter
	private IntensityWaveBarAdapter intensityWaveBarAdapter;

	/**
	 * Set from the adapter's getItem when a page is selected, while the update loop reads pages
	 * through getRegisteredFragment.
	 */
	private IntensityFragment selectedIntensityFragment;
	/**
	 * Looked up again on every tick; any of them is null while the adapter has no registered
	 * fragment at that position, and that page is then skipped.
	 */
	IntensityFragment intensityFragment60,
			intensityFragment30, intensityFragment10;

	private ImageView ivBPM;
	private ImageView ivKM;

	private ImageView ivLR;

	private boolean isPaused = false;
	/**
	 * True for every new view; setSprite sets it to false after an out-of-memory error, and later
	 * ticks then skip sprite loading until the view is created again.
	 */
	private boolean mUseSprites = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
        Sprite.clearAnimationCache();
        if(circularViewChart!=null)
        circularViewChart.setSprite(null);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_workout_recording,
				container, false);
		initNavigationbar();
		initialView(view);
		handlerEvent();

        mUseSprites = true;

		// show the action bar
		showSupportActionBar(true);
		// The back button belongs to the activity layout, so it is found through getActivity();
		// its taps go through the same confirmation as a hardware back press.
		ImageButton imageButton = (ImageButton) getActivity().findViewById(
				R.id.ibBack);
		imageButton.setVisibility(View.VISIBLE);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressedV2();
			}
		});
		mBikeData = BikeData.getInstance();
		mHandler = new Handler();

		mUpdateRunnable = new Runnable() {
			@Override
			public void run() {
				// The finally block reposts the next tick even when a step throws, though the
				// exception still leaves run.
				try {
					Session session = mBikeData.getSession();
					// check for incoming power test packet and switch activities if necessary
					if (session.getLastPowerTestStreamData() != null) {
						Log.d(TAG, "Saw power test stream packet - switching to power test UI");
						// need to switch views
						Intent powerTestActivity = new Intent(getActivity().getBaseContext(), RecordingPowerTestActivity.class);
						startActivity(powerTestActivity);
						getActivity().finish();
					}


					// Position 0 holds the 60 s bar, 1 the 30 s bar and 2 the 10 s bar, matching
					// the labels set in handlerEvent.
					intensityFragment60 = (IntensityFragment) intensityWaveBarAdapter
							.getRegisteredFragment(0);
					intensityFragment30 = (IntensityFragment) intensityWaveBarAdapter
							.getRegisteredFragment(1);
					intensityFragment10 = (IntensityFragment) intensityWaveBarAdapter
							.getRegisteredFragment(2);

					// Heart rate mode feeds each bar the heart rate series with the hrpm zone
					// limits; every other mode uses the FTP series with the ftw limits, and both
					// share the zone colors.
					if (BikeData.getInstance().getUserData().getTrainingMode() == UserData.TrainingMode.HR_TRAINING) {
						// heart rate training
						if (intensityFragment10 != null) {
							intensityFragment10.updateIntensityBar(
									session.hrpmPer10s(),
									Utils.hrpmZoneMaxes, Utils.zoneColors);
						}
						if (intensityFragment30 != null) {
							intensityFragment30.updateIntensityBar(
									session.hrpmPer30s(),
									Utils.hrpmZoneMaxes, Utils.zoneColors);
						}
						if (intensityFragment60 != null) {
							intensityFragment60.updateIntensityBar(
									session.hrpmPer60s(),
									Utils.hrpmZoneMaxes, Utils.zoneColors);
						}
					} else {
						// FTW training
						if (intensityFragment10 != null) {
							intensityFragment10.updateIntensityBar(
									session.ftpPer10s(),
									Utils.ftwZoneMaxes, Utils.zoneColors);
						}
						if (intensityFragment30 != null) {
							intensityFragment30.updateIntensityBar(
									session.ftpPer30s(),
									Utils.ftwZoneMaxes, Utils.zoneColors);
						}
						if (intensityFragment60 != null) {
							intensityFragment60.updateIntensityBar(
									session.ftpPer60s(),
									Utils.ftwZoneMaxes, Utils.zoneColors);
						}
					}


					// Example: 3725 seconds gives 3725 / 3600 = 1 hour, (3725 % 3600) / 60 = 2
					// minutes and 3725 % 60 = 5 seconds, shown as 01:02:05; past 99 hours the hour
					// field simply gets wider.
					int seconds = session.getSessionAggregate().calculateWorkoutSeconds();

					// hours
					tvHour.setText(String.format("%02d", seconds / 3600));
					// min
					tvMinute.setText(String.format("%02d",
							(seconds % 3600) / 60));
					// secs
					tvSecond.setText(String.format("%02d", seconds % 60));

					// RPM
					tvRPM.setText(String.valueOf(BikeData.getInstance()
							.getLiveData().getCadence()));
					tvLevel.setText(String.valueOf(BikeData.getInstance()
							.getLiveData().getBrakeLevel()));

					//WATTS
					tvWATT.setText(String.valueOf(mBikeData.getLiveData().getPower()));

                    // A heart rate above zero shows it as BPM; zero or less switches the same
                    // field to distance with one decimal under the km label, so 12.345 is shown as
                    // 12.3.
                    if (mBikeData.getLiveData().getHeartRate() > 0) {
                        tvTextBPM.setText(R.string.bpm);
                        ivBPM.setVisibility(View.VISIBLE);
                        ivKM.setVisibility(View.GONE);
                        tvBPM.setText(String.format("%d", mBikeData.getLiveData().getHeartRate()));
                    } else {
                        tvTextBPM.setText(R.string.km);
                        ivBPM.setVisibility(View.GONE);
                        ivKM.setVisibility(View.VISIBLE);
                        tvBPM.setText(String.format("%.1f", mBikeData.getLiveData().getDistance()));
                    }

                    //L/R balance
					ICGPedallingData pedallingData = session
							.getLastPedallingData();
					// No pedalling packet yet hides the balance row; otherwise each side is padded
					// to two digits, so 5 and 95 read 05/95.
					if (pedallingData != null) {
						String leftValue = String.format("%02d",
								pedallingData.getLeftPowerPercentage());
						String rightValue = String.format("%02d",
								pedallingData.getRightPowerPercentage());
						String balance = String.format("%s/%s", leftValue,
								rightValue);
						tvLR.setText(balance);
						
						lnLR.setVisibility(View.VISIBLE);
					} else{
						lnLR.setVisibility(View.GONE);
					}
                    // Cleared on every tick so the chart holds just one item, the current zone.
                    circularViewChart.removeAllItem();
                    // The training zone is zero-based, so index + 1 picks the colors and the shown
                    // zone number; index 2 is shown as zone 3.
                    int index = BikeData.getInstance().getLiveData().getTrainingZone();
                    UserData.TrainingMode trainingMode = BikeData.getInstance().getUserData().getTrainingMode();
                    if (trainingMode == UserData.TrainingMode.HR_TRAINING) {
                        // HEART rate mode
                        int HRMPercentOfMax = BikeData.getInstance().getLiveData()
                                .getHrPercentOfMax();
                        tvFtwOrHrm.setText(String.valueOf(HRMPercentOfMax) + "%");

                        circularViewChart.addItem(CircularView.createDefaultCycleItem(
                                getColorFromResource(WorkOutEntity
                                        .getLevelColorResId(index + 1)),
                                getColorFromResource(WorkOutEntity
                                        .getLevelBackgroundColorResId(index + 1)),
                                Utils.heartrateZonePercent(HRMPercentOfMax)));

                        // The sprite depends on the mode and the current percentage, and is set
                        // again on every tick through setSprite, which may have turned sprites
                        // off.
                        int spriteId = Utils.heatAnimationForTraining(trainingMode, HRMPercentOfMax);
                        setSprite(spriteId);
                    }
                    else {
                        // FTP mode
                        int FTPPercentOfMax = BikeData.getInstance().getLiveData().getFtpPercent();
                        tvFtwOrHrm.setText(String.valueOf(FTPPercentOfMax) + "%");

                        circularViewChart.addItem(CircularView.createDefaultCycleItem(
                                getColorFromResource(WorkOutEntity
                                        .getLevelColorResId(index + 1)),
                                getColorFromResource(WorkOutEntity
                                        .getLevelBackgroundColorResId(index + 1)),
                                Utils.ftwZonePercent(FTPPercentOfMax)));

                        int spriteId = Utils.heatAnimationForTraining(trainingMode, FTPPercentOfMax);
                        setSprite(spriteId);
                    }
                    tvZone.setText(String.valueOf(index + 1));
					circularViewChart.render(false);
				} finally {
					// A 100 ms delay gives about ten refreshes per second until onPause removes
					// the callback.
					mHandler.postDelayed(mUpdateRunnable, 100);
				}
			}
		};

		// create on click for open goal
		btnEndOpenGoal.setOnClickListener(new View.OnClickListener() {
			
			// Builds the history from the current bike data under the open goal name, stores the
			// training mode by its enum name, and opens the detail screen keyed by the saved id.
			@Override
			public void onClick(View v) {
                // Open Goal button clicked. Save the workout and show its details
				WorkoutHistory history = WorkOutLaunchFragment
						.UpdateWorkoutHistoryFromBikeData(null,
								getString(R.string.open_goal),
								"opengooalworkout");

                history.setTrainingMode(BikeData.getInstance().getUserData().getTrainingMode().name());
				
				// save workout to db
				DataController.getInstance().saveWorkoutHistory(history);
				
				// Show workout result
				String workoutId = history.getWorkoutHistoryId();

                // initialView shows the activity's toolbar button with the play icon and hidden;
                // here it switches to the exit icon and becomes visible for the detail screen.
                imgExit.setImageDrawable(getResources().getDrawable(R.drawable.ic_exit));
                imgExit.setVisibility(View.VISIBLE);

                Bundle bundle = new Bundle();
				bundle.putString("WORKOUT_HISTORY_ID", workoutId);
				WorkoutHistoryDetailFragment frag = new WorkoutHistoryDetailFragment();
				frag.setArguments(bundle);
				
				replaceFragment(frag,
						WorkoutHistoryDetailFragment.class.getSimpleName(),
						null);
			}
		});
		return view;
	}

    /**
     * Does nothing once sprites are off. On an out-of-memory error it clears the chart's sprite,
     * turns sprites off for the rest of this view's life, drops the animation cache and requests
     * garbage collection.
     */
    private void setSprite(int spriteId) {
        if (mUseSprites) {
            try {
                circularViewChart.setSprite(spriteId);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "OUT OD MEMORY ERROR setting sprite", e);
                circularViewChart.setSprite(null);
                mUseSprites = false;

                Sprite.clearAnimationCache();

                System.gc();
            }
        }
    }

    /**
     * Asks Sprite whether every sprite listed by Utils fits in the memory available to this
     * context.
     */
    private boolean checkSpriteUsage() {
        return Sprite.canBitmapFitInMemory(getContext(), Utils.listAllSprites());
    }

    private void initNavigationbar() {
		setTitle(getResources().getString(R.string.title_activity_recording));
		setIcon(null);
	}

	/**
	 * Binds the views, sets up the pager and indicator, and ends by resetting the BikeData
	 * session, so each newly created view starts a fresh workout before the update loop exists.
	 */
	private void initialView(View view) {

		// The exit button is part of the activity layout, not this fragment's, and routes its taps
		// to this fragment's onClick.
		imgExit =(ImageButton) getActivity().findViewById(R.id.ibExit);
		imgExit.setImageDrawable(getResources().getDrawable(R.drawable.workout_launch_play));
		imgExit.setVisibility(View.INVISIBLE);
        imgExit.setOnClickListener(this);
		// wave bar
		pagerIntensity = (CustomViewPager) view
				.findViewById(R.id.pagerIntensity);
		pageIndicator = (CirclePageIndicator) view
				.findViewById(R.id.pageIndicator);
		// The child fragment manager makes the intensity pages children of this fragment.
		intensityWaveBarAdapter = new IntensityWaveBarAdapter(
				getChildFragmentManager());
		pagerIntensity.setAdapter(intensityWaveBarAdapter);
		pageIndicator.setViewPager(pagerIntensity);
		pageIndicator.bringToFront();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;

		pageIndicator.setStrokeWidth(0); // disable stroke
		// The radius is 4 dp converted to pixels, for example 8 px at a density of 2.0.
		pageIndicator.setRadius(4 * density);

		lnLR = (LinearLayout) view.findViewById(R.id.lnLR);
		tvHour = (TextView) view.findViewById(R.id.tvHour);
		tvMinute = (TextView) view.findViewById(R.id.tvMinute);
		tvSecond = (TextView) view.findViewById(R.id.tvSecond);
		
		btnEndOpenGoal = (Button) view.findViewById(R.id.btnEndOpenGoal);
		tvRPM = (TextView) view.findViewById(R.id.tvRPM);
		tvWATT = (TextView) view.findViewById(R.id.tvWATT);
		tvLevel = (TextView) view.findViewById(R.id.tvLevel);
		tvTextBPM = (TextView) view.findViewById(R.id.tvTextBPM);
		tvBPM = (TextView) view.findViewById(R.id.tvBPM);
		tvLR = (TextView) view.findViewById(R.id.tvLR);
		ivBPM = (ImageView) view.findViewById(R.id.ivBPM);
		ivKM = (ImageView) view.findViewById(R.id.ivKM);
		tvIntensityType = (TextView) view.findViewById(R.id.tvIntensityType);
		circularViewChart = (CircularView) view
				.findViewById(R.id.circularView_chart);
		// The zone number goes into tvLevel1 and the FTP or heart rate percentage into tvFTWValue.
		tvZone = (TextView) view.findViewById(R.id.tvLevel1);
		tvFtwOrHrm = (TextView) view.findViewById(R.id.tvFTWValue);
		setFont(view);
		BikeData.getInstance().resetSession();
	}

	/**
	 * Loads the condensed typeface from assets on each call and applies it to the timer, the
	 * colons, the end button, the zone number and the percentage.
	 */
	private void setFont(View rootView) {
		final Typeface font = Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/futura-condensed-extrabold.ttf");
		tvHour.setTypeface(font, Typeface.BOLD);
		tvMinute.setTypeface(font, Typeface.BOLD);
		tvSecond.setTypeface(font, Typeface.BOLD);
		
		btnEndOpenGoal.setTypeface(font, Typeface.BOLD);
		
		tvZone.setTypeface(font, Typeface.BOLD);
		tvFtwOrHrm.setTypeface(font, Typeface.NORMAL);

		((TextView) rootView.findViewById(R.id.tvColon1)).setTypeface(font,
				Typeface.BOLD);
		((TextView) rootView.findViewById(R.id.tvColon2)).setTypeface(font,
				Typeface.BOLD);
	}

	

	/**
	 * Registered for the exit button, but no click reaches any action here.
	 */
	@Override
	public void onClick(View v) {
	}


	/**
	 * Keeps the label next to the pager in step with the shown page, giving the window length in
	 * seconds of each intensity bar.
	 */
	private void handlerEvent() {

		pageIndicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int state) {
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						// Positions outside 0 to 2 leave the label unchanged.
						selectedIntensityFragment = (IntensityFragment) intensityWaveBarAdapter
								.getItem(position);
						switch (position) {
						case 0:
							tvIntensityType.setText("60");
							break;
						case 1:
							tvIntensityType.setText("30");
							break;
						case 2:
							tvIntensityType.setText("10");
							break;
						default:
							break;
						}
					}
				});
	}

	/**
	 * createUpdateDataTimer does nothing; the direct run refreshes the screen at once and its
	 * finally block schedules every later tick.
	 */
	@Override
	public void onResume() {
		super.onResume();
		createUpdateDataTimer();

    mUpdateRunnable.run();
	}

	@Override
	public void onPause() {
		// Removes the pending tick before the base class pauses, so no refresh touches the views
		// while the fragment is not resumed.
		mHandler.removeCallbacks(mUpdateRunnable);
		super.onPause();
	}

	/**
	 * Once set by the Yes button it stays true, and any later call to onBackPressedV2 goes
	 * straight to the base class.
	 */
	private boolean confirmedQuit = false;

	@Override
	public boolean onBackPressedV2() {
        if (!confirmedQuit) {
            Log.i(TAG, "Pressed back while recording workout");
            // ask for confirmation
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            onBackConfirmed();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }

                }
            };

            // show quit confirm dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getView()
                    .getContext());
            // The dialog can't be dismissed by touching outside it or pressing back, so one of the
            // two buttons must be chosen.
            builder.setCancelable(false);

            builder.setMessage(
                    getActivity().getResources().getString(
                            R.string.workout_launch_back_message))
                    .setPositiveButton(R.string.recording_quit_message_yes,
                            dialogClickListener)
                    .setNegativeButton(R.string.recording_quit_message_no,
                            dialogClickListener).show();

            return true;
        }
        else{
            return super.onBackPressedV2();
        }
	}

	private void onBackConfirmed() {
		confirmedQuit = true;
		getActivity().onBackPressed();
	}

	private void createUpdateDataTimer() {
	}

}
