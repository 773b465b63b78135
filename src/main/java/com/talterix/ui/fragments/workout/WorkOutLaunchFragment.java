/*
 * Runs a timed indoor-bike workout screen. It flattens the workout's sections into one list of
 * segments with non-zero time and counts them down once per second with a CountDownTimer, showing
 * each segment's targets and level colour in tile wrappers. While counting, it writes the segment
 * index, the seconds left and the song position to user preferences, so a re-created fragment can
 * resume. Music comes from a bound MusicService, queued by the workout's music type; embedded
 * music is switched at each section start. When the last segment ends or the user confirms
 * quitting, the bike session aggregate becomes a history record and another fragment replaces this
 * one.
 */
package com.talterix.ui.fragments.workout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talterix.FlashApp;
import com.talterix.R;
import com.talterix.ble.BluetoothController;
import com.talterix.ble.common.AggregateData;
import com.talterix.ble.common.BikeData;
import com.talterix.ble.common.ICGPedallingData;
import com.talterix.ble.common.Session;
import com.talterix.common.CommonUtils;
import com.talterix.common.DataController;
import com.talterix.common.MusicManager;
import com.talterix.common.MusicService;
import com.talterix.common.UserSharedPreferences;
import com.talterix.entity.MusicEmbeddedEntity;
import com.talterix.entity.MusicItem;
import com.talterix.entity.SectionEntity;
import com.talterix.entity.SegmentEntity;
import com.talterix.entity.Song;
import com.talterix.entity.WorkOutEntity;
import com.talterix.entity.WorkoutHistory;
import com.talterix.ui.fragments.MediaPlayerBaseFragmentV2;
import com.talterix.ui.fragments.workoutcomplete.WorkOutCompleteFragment;
import com.talterix.ui.fragments.workouthistory.WorkoutHistoryDetailFragment;
import com.talterix.util.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WorkOutLaunchFragment extends MediaPlayerBaseFragmentV2 implements View.OnClickListener {
	private final String TAG = WorkOutLaunchFragment.class.getSimpleName();

	private View layoutRoot;
	private View layoutPause;
	/**
	 * Tiles for the current segment's targets: rpm, resistance, position and ftw show its values,
	 * timeItem shows the whole workout's remaining seconds, and selectionItem shows the seconds
	 * left in the segment tinted with the next segment's colour.
	 */
	private ItemWrapper rpmItem;
	private ItemWrapper resistanceItem;
	private ItemWrapper positionItem;
	private ItemWrapper ftwItem;
	private ItemWrapper timeItem;
	private ItemWrapper selectionItem;
	/**
	 * Holds the five tiles coloured with the current segment; selectionItem is left out because it
	 * is coloured with the following segment.
	 */
	private ItemWrapper[] itemWrappers;

	/**
	 * Replaced by a new instance on each renderSegment call; onTick drives the whole segment state
	 * machine.
	 */
	private MyCountDownTimer timer;
	private ImageButton mPlayPauseButton;
	/**
	 * Kept segments of all sections in order, with zero-time segments dropped; currentSegmentIndex
	 * and the saved "current_segment" value both index this list.
	 */
	private ArrayList<SegmentEntity> segments;
	private int currentSegmentIndex;
	/**
	 * Seconds left in the current segment, shown on selectionItem and saved as "current_time".
	 */
	private int timeTemp = 0;
	/**
	 * Seconds left in the whole workout, counting down from totalTime and saved as
	 * "current_time_counter".
	 */
	private int timeCounter;
	/**
	 * Sum of the kept segments' times, used as the 100% base in the quit dialog.
	 */
	private int totalTime;
	/**
	 * segmentSteps[i] is the number of kept segments before section i, with one extra entry for
	 * the total; sections keeping 2, 0 and 3 segments give [0, 2, 2, 5].
	 */
	private int[] segmentSteps; // to map a segment to its section.
	private WorkoutHistory workoutHistory;
	private Activity mActivity;
	private WorkOutEntity workoutEntity;
	/**
	 * True when the fragment was created without arguments; it selects the resume branch of
	 * playBackgroundMusic.
	 */
	private boolean mIsResumeWorkout;
	private boolean isPaused = false;
	private FlashApp flashApp;
	private MusicService musicSrv;
	private List<Song> mSongList = new ArrayList<Song>();
	/**
	 * True for music type 1 and for unknown types; with it set, onBeginNewSection switches to each
	 * section's embedded track.
	 */
	private boolean isSetEmbededMusic = false;
	private Intent playIntent;
	

	/**
	 * Wraps one tile layout. The constructor looks up all child views and then shows or hides
	 * parts by tile type, so each layout must contain every id used in findViews, even for parts
	 * the type hides.
	 */
	private static class ItemWrapper {
		private Context context;

		public enum Type {
			RPM, RESISTANCE, FTW, TIME, POSITION, SELECTION
		}

		public View layoutRoot;
		public TextView textviewContent;
		public LinearLayout layoutLineSelection;
		public View viewCover;
		public TextView textviewDescription1;
		public TextView textviewDescription2;
		public ImageView imageviewDesciption;
		public View layoutTimer;
		public TextView textViewMin;
		public TextView textViewSec;

		public ItemWrapper(Context context, View view, Type type) {
			this.context = context;
			findViews(view);
			setupView(type);
		}

		private void findViews(View view) {
			layoutRoot = view.findViewById(R.id.layout_root);
			textviewContent = (TextView) view.findViewById(R.id.textview_content);
			layoutLineSelection = (LinearLayout) view.findViewById(R.id.layout_line_selection);
			viewCover = view.findViewById(R.id.view_cover);
			textviewDescription1 = (TextView) view.findViewById(R.id.textview_description_1);
			textviewDescription2 = (TextView) view.findViewById(R.id.textview_description_2);
			imageviewDesciption = (ImageView) view.findViewById(R.id.imageview_desciption);
			layoutTimer = view.findViewById(R.id.layout_timer);
			// Min and sec are looked up inside layout_timer, so that container must exist in every
			// tile layout, including those whose timer is hidden.
			textViewMin = (TextView) layoutTimer.findViewById(R.id.textview_min);
			textViewSec = (TextView) layoutTimer.findViewById(R.id.textview_sec);

			Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/futura-condensed-extrabold.ttf");
			textviewContent.setTypeface(typeface, Typeface.BOLD);
			textviewContent.setSelected(true);
			textViewMin.setTypeface(typeface, Typeface.BOLD);
			textViewSec.setTypeface(typeface, Typeface.BOLD);

			// The cover view stays at 10% opacity for every tile type.
			viewCover.setAlpha(0.1f);
		}

		/**
		 * The four value tiles show textviewContent. TIME shows the min:sec timer instead, and
		 * SELECTION shows the timer plus a line of five bars in the five level colours.
		 */
		private void setupView(Type type) {
			switch (type) {
			case RPM:
				textviewDescription1.setText(R.string.workout_launch_rpm_text_1);
				textviewDescription2.setText(R.string.workout_launch_rpm_text_2);
				imageviewDesciption.setImageResource(R.drawable.routine_rpm_icon);
				imageviewDesciption.setScaleType(ImageView.ScaleType.FIT_END);

				layoutLineSelection.setVisibility(View.GONE);
				layoutTimer.setVisibility(View.GONE);
				textviewContent.setVisibility(View.VISIBLE);

				break;
			case RESISTANCE:
				textviewDescription1.setText(R.string.workout_launch_resistance_text_1);
				textviewDescription2.setText(R.string.workout_launch_resistance_text_2);
				imageviewDesciption.setImageResource(R.drawable.routine_launch_icon);
				imageviewDesciption.setScaleType(ImageView.ScaleType.FIT_END);

				layoutLineSelection.setVisibility(View.GONE);
				layoutTimer.setVisibility(View.GONE);
				textviewContent.setVisibility(View.VISIBLE);

				break;
			case POSITION:
				textviewDescription1.setText(R.string.workout_launch_position_text_1);
				textviewDescription2.setText(R.string.workout_launch_position_text_2);
				imageviewDesciption.setImageResource(R.drawable.routine_seated_icon);
				imageviewDesciption.setScaleType(ImageView.ScaleType.FIT_END);

				layoutLineSelection.setVisibility(View.GONE);
				layoutTimer.setVisibility(View.GONE);
				textviewContent.setVisibility(View.VISIBLE);

				break;
			case FTW:
				textviewDescription1.setText(R.string.workout_launch_ftp_text_1);
				textviewDescription2.setText(R.string.workout_launch_ftp_text_2);
				imageviewDesciption.setImageResource(R.drawable.routine_ftp_icon);
				imageviewDesciption.setScaleType(ImageView.ScaleType.FIT_END);

				layoutLineSelection.setVisibility(View.GONE);
				layoutTimer.setVisibility(View.GONE);
				textviewContent.setVisibility(View.VISIBLE);
				break;
			case TIME:
				textviewDescription1.setText(R.string.workout_launch_time_text_1);
				textviewDescription2.setText(R.string.workout_launch_time_text_2);
				imageviewDesciption.setImageResource(R.drawable.routine_clock_icon);
				imageviewDesciption.setScaleType(ImageView.ScaleType.FIT_END);

				layoutLineSelection.setVisibility(View.GONE);
				layoutTimer.setVisibility(View.VISIBLE);
				textviewContent.setVisibility(View.GONE);

				break;
			case SELECTION:
				textviewDescription1.setText(R.string.workout_launch_selection_text_1);
				textviewDescription2.setText(R.string.workout_launch_selection_text_2);
				imageviewDesciption.setImageResource(R.drawable.workout_launch_icon);
				imageviewDesciption.setScaleType(ImageView.ScaleType.FIT_END);

				layoutLineSelection.setVisibility(View.VISIBLE);
				layoutLineSelection.findViewById(R.id.view_selection_1).setBackgroundColor(
						layoutLineSelection.getContext().getResources().getColor(R.color.workout_launch_level_1));
				layoutLineSelection.findViewById(R.id.view_selection_2).setBackgroundColor(
						layoutLineSelection.getContext().getResources().getColor(R.color.workout_launch_level_2));
				layoutLineSelection.findViewById(R.id.view_selection_3).setBackgroundColor(
						layoutLineSelection.getContext().getResources().getColor(R.color.workout_launch_level_3));
				layoutLineSelection.findViewById(R.id.view_selection_4).setBackgroundColor(
						layoutLineSelection.getContext().getResources().getColor(R.color.workout_launch_level_4));
				layoutLineSelection.findViewById(R.id.view_selection_5).setBackgroundColor(
						layoutLineSelection.getContext().getResources().getColor(R.color.workout_launch_level_5));

				layoutTimer.setVisibility(View.VISIBLE);
				textviewContent.setVisibility(View.GONE);

				break;

			default:
				break;
			}
		}

		/**
		 * Splits whole seconds into minutes and seconds with no hour part: 125 becomes "02:" and
		 * "05", and 3725 becomes "62:" and "05".
		 */
		public void setTime(int time) {
			int mins = time / 60;
			long second = time - (mins * 60);
			String min = String.format("%02d", mins);
			String sec = String.format("%02d", second);

			textViewMin.setText(min + ":");
			textViewSec.setText(sec);
		}

		/**
		 * Text, timer digits and icon turn black for levels 1 and 4 and white for other levels;
		 * the background takes the level colour from getResColorId, so levelNo is expected to be 1
		 * to 5.
		 */
		public void setColor(final SegmentEntity segmentEntity, boolean animated) {
			int foreGroundColor = 0x00000000;
			int backGroundColor = 0x00000000;
			if ((segmentEntity.levelNo == 1) || (segmentEntity.levelNo == 4)) {
				foreGroundColor = layoutRoot.getContext().getResources().getColor(R.color.black_1);
			} else {
				foreGroundColor = layoutRoot.getContext().getResources().getColor(R.color.text_white);
			}
			backGroundColor = layoutRoot.getContext().getResources().getColor(getResColorId(segmentEntity.levelNo));

			textviewContent.setTextColor(foreGroundColor);
			textViewMin.setTextColor(foreGroundColor);
			textViewSec.setTextColor(foreGroundColor);

			textviewDescription1.setTextColor(foreGroundColor);
			textviewDescription2.setTextColor(foreGroundColor);
			imageviewDesciption.setColorFilter(foreGroundColor);

			// A final copy lets the anonymous animation listener read the colour.
			final int backGroundColor2 = backGroundColor;

			// When animated, the tile dims to 85% over 250 ms, takes the new background at the dim
			// point, then fades back to full over another 250 ms; otherwise the colour is set at
			// once.
			if (animated) {
				AlphaAnimation fadeOut = new AlphaAnimation(1f, 0.85f);
				fadeOut.setDuration(250);
				layoutRoot.setAnimation(fadeOut);
				fadeOut.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						layoutRoot.setBackgroundColor(backGroundColor2);
						AlphaAnimation fadeIn = new AlphaAnimation(0.85f, 1f);
						fadeIn.setDuration(250);
						layoutRoot.setAnimation(fadeIn);
					}
				});

			} else {
				layoutRoot.setBackgroundColor(backGroundColor);
			}
		}

		/**
		 * Maps levels 1 to 5 to their colour resource ids; any other level gives 0.
		 */
		private int getResColorId(int level) {
            switch (level) {

			case 1:
				return R.color.workout_launch_level_1;

			case 2:
				return R.color.workout_launch_level_2;

			case 3:
				return R.color.workout_launch_level_3;

			case 4:
				return R.color.workout_launch_level_4;
			case 5:
				return R.color.workout_launch_level_5;

			default:
				return 0;
			}
		}
	}

	/**
	 * Builds a new history record from the current session aggregate of the BikeData singleton:
	 * name, current date, workout id, totals, and per-zone distance, calories, percent and seconds
	 * for zones 0 to 4. Lap data is stored as strings, and the user's weight and training mode are
	 * read from BikeData's user data.
	 */
	public static WorkoutHistory UpdateWorkoutHistoryFromBikeData(String genre, String workoutTitle, String workoutId) {
		BikeData bikeData = BikeData.getInstance();
		Session session = bikeData.getSession();
		AggregateData aggregate = session.getSessionAggregate();

		WorkoutHistory item = new WorkoutHistory();

		item.setName(workoutTitle);
		item.setDate(new Date());
		// Called after the name and date are set.
		item.fixBadWorkoutHistoryId();
		item.setWorkoutId(workoutId);

		// zones: 0 white, 1 blue, 2 green, 3 yellow, 4 red
		item.setCalories(aggregate.getCalories());
		item.setKilometers(aggregate.getDistance());
		item.setKmInWhite(aggregate.getDistanceInZone(0));
		item.setKmInBlue(aggregate.getDistanceInZone(1));
		item.setKmInGreen(aggregate.getDistanceInZone(2));
		item.setKmInYellow(aggregate.getDistanceInZone(3));
		item.setKmInRed(aggregate.getDistanceInZone(4));
		item.setCaloriesInWhite(aggregate.getCaloriesInZone(0));
		item.setCaloriesInBlue(aggregate.getCaloriesInZone(1));
		item.setCaloriesInGreen(aggregate.getCaloriesInZone(2));
		item.setCaloriesInYellow(aggregate.getCaloriesInZone(3));
		item.setCaloriesInRed(aggregate.getCaloriesInZone(4));
		item.setBpmAvg(aggregate.getHrAvg());
		item.setBpmMax(aggregate.getHrMax());
		item.setIntensityFactor(aggregate.getIntensityFactor());
		item.setPercentInWhite(aggregate.getPercentInZone(0));
		item.setPercentInBlue(aggregate.getPercentInZone(1));
		item.setPercentInGreen(aggregate.getPercentInZone(2));
		item.setPercentInYellow(aggregate.getPercentInZone(3));
		item.setPercentInRed(aggregate.getPercentInZone(4));
		item.setPowerAverage(aggregate.getPowerAvg());
		item.setPowerAvgPerBPM(aggregate.getPowerToHrAvg());
		item.setPowerAvgPerKg(aggregate.getPowerToWeightAvg());
		item.setPowerMax(aggregate.getPowerMax());
		item.setRpmAvg(aggregate.getCadenceAvg());
		item.setRpmMax(aggregate.getCadenceMax());
		item.setSecondsInWhite(aggregate.getTimeInZone(0));
		item.setSecondsInBlue(aggregate.getTimeInZone(1));
		item.setSecondsInGreen(aggregate.getTimeInZone(2));
		item.setSecondsInYellow(aggregate.getTimeInZone(3));
		item.setSecondsInRed(aggregate.getTimeInZone(4));
		item.setKmhAvg(aggregate.getSpeedAvg());
		item.setKmhMax(aggregate.getSpeedMax());

		item.setTrainingStressScore(aggregate.getTrainingStressScore());
		item.setUserKilograms((float) BikeData.getInstance().getUserData().getWeight());
		// Lap lists are flattened to strings through CommonUtils before being stored.
		item.setSecondsPerLap(CommonUtils.convertIntegerListToString(session.getSecondsPerLap()));
		item.setKmPerLap(CommonUtils.convertFloatListToString(session.getKmPerLap()));

		item.setTrainingMode(bikeData.getUserData().getTrainingMode().name());
		item.setGenre(genre);

		// Left and right power shares are filled only when the session holds pedalling data;
		// otherwise they keep the record's defaults.
		if (session.getLastPedallingData() != null) {
			ICGPedallingData data = session.getLastPedallingData();
			item.setPowerPercentageAvgLeft(data.getLeftPowerPercentageAvg());
			item.setPowerPercentageAvgRight(data.getRightPowerPercentageAvg());
		}
		return item;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadDataIfNeed();
		startMusic();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		playIntent = new Intent(this.getActivity(), MusicService.class);
		// Binds through the application context; onDestroy unbinds through the same context, as
		// Android requires the context that bound.
		getActivity().getApplicationContext().bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		flashApp = (FlashApp) getActivity().getApplication();
		// A no-op when onCreate already loaded the workout; setupActionBar below reads its title,
		// so this must come first.
		loadDataIfNeed();
		setupActionBar();
		View view = inflater.inflate(R.layout.fragment_workout_launch, container, false);
		findViews(view);

		// Resets the shared bike session each time the view is built, resumed runs included, so
		// the saved history covers only data from here on.
		BikeData.getInstance().resetSession();

		// The saved "current_workout" preference, not the presence of arguments, decides between a
		// fresh start and a resume.
		checkNeedResumeWorkout();

		return view;
	}

	/**
	 * Returns at once once a workout is loaded. With arguments it looks up "workout_id"; without
	 * them it marks a resume and uses the saved workout id, which can leave workoutEntity null.
	 */
	private void loadDataIfNeed() {
		if (workoutEntity != null) {
			return;
		}
		Bundle arg = this.getArguments();
		if (arg != null) {
			String workoutId = arg.getString("workout_id");
			workoutEntity = DataController.getInstance().getWorkOut(workoutId);
		} else {
			mIsResumeWorkout = true;
			// mActivity is set in onAttach, which runs before onCreate. Once the workout has ended
			// none is saved, e.g. when the system re-creates the player left in the back stack.
			String workoutId = UserSharedPreferences.getValue(mActivity, "current_workout", null);
			workoutEntity = workoutId == null ? null : DataController.getInstance().getWorkOut(workoutId);
		}
	}

	private void checkNeedResumeWorkout() {
		String currentWorkoutId = UserSharedPreferences.getValue(getActivity(), "current_workout", null);
		if (currentWorkoutId == null) {
			performWorkOut();
		} else {
			// A saved workout id takes precedence over any workout passed in arguments, because
			// renderSegment writes that id and only completion clears it.
			workoutEntity = DataController.getInstance().getWorkOut(currentWorkoutId);
			resumeWorkout();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (timer != null) {
			timer.cancelIfNeeded();
		}
		getActivity().findViewById(R.id.ibExit).setVisibility(View.INVISIBLE);
		((ImageView) getActivity().findViewById(R.id.ibBack)).setImageResource(R.drawable.arrow_drawer_back);
		setActionbarConnectedBikeIcon(null);

	}

	@Override
	public boolean onBackPressedV2() {
		if (isPaused) {
			onClick(layoutRoot);
		}

		return true;
	}

	/**
	 * Picks music from the workout's music item. Type 2 loads playlist songs when albumOrPlaylist
	 * is 1, and type 3 loads album songs by name when it is 2. Types 4 and 5 queue nothing, while
	 * type 1 and unknown types mark embedded music. With no music item, the list stays empty and
	 * the flag false.
	 */
	private void startMusic() {
		if (workoutEntity == null) {
			return;
		}
		MusicItem musicItem = DataController.getInstance().getWorkoutMusic(workoutEntity.workoutId);
		if (musicItem != null) {
			switch (musicItem.getTypeId()) {

			case 1:
				isSetEmbededMusic = true;
				break;

			case 2:
				mSongList = new ArrayList<Song>();
				if (musicItem.getAlbumOrPlaylist() == 1) {
					mSongList = getAllSongFromPlaylist(getActivity(), musicItem.getMusicColumId());
				}
				isSetEmbededMusic = false;
				break;
			case 3:
				mSongList = new ArrayList<Song>();
				if (musicItem.getAlbumOrPlaylist() == 2) {
					mSongList = getAllSongFromAlbum(getActivity(), musicItem.getMusicName());
				}
				isSetEmbededMusic = false;
				break;
			case 4:
				isSetEmbededMusic = false;
				break;
			case 5:
				isSetEmbededMusic = false;
				break;
			default:
				isSetEmbededMusic = true;
				break;
			}
		}
	}

	/**
	 * Returns an empty list when external storage may not be read; otherwise asks MusicManager
	 * with the fragment's activity.
	 */
	public List<Song> getAllSongFromPlaylist(Context context, long id) {
		if (!hasRightToReadExternalStorage()) {
			return new ArrayList<Song>();
		}
		return MusicManager.getAllSongFromPlaylist(getActivity(), id);
	}

	public List<Song> getAllSongFromAlbum(Context context, String albumName) {
		if (!hasRightToReadExternalStorage()) {
			return new ArrayList<Song>();
		}
		return MusicManager.getAllSongFromAlbum(getActivity(), albumName);
	}

	// connect to the service
	private ServiceConnection musicConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
			// get service
			musicSrv = binder.getService();
			// pass list
			musicSrv.setList(mSongList);
			playBackgroundMusic();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			musicSrv = null;
		}
	};

	/**
	 * On a fresh start it plays the first queued song from the beginning and saves its path. On a
	 * resume it replays the saved path for embedded music, or the saved playlist index for other
	 * music, and seeks to the saved "current_song_time".
	 */
	private void playBackgroundMusic() {
		if (!mIsResumeWorkout) {
			if (mSongList.size() > 0) {
				musicSrv.setSong(0);
				musicSrv.playSong();
				musicSrv.setSeekTo(0);
				Song song = mSongList.get(0);
				UserSharedPreferences.setValue(mActivity, "current_song", song.getPath());
			}

		} else {
			if (isSetEmbededMusic) {
				Song song = new Song();
				song.setPath(UserSharedPreferences.getValue(mActivity, "current_song", null));
				if (song.getPath() != null) {

					musicSrv.playNextSong(song);
					musicSrv.setSeekTo(UserSharedPreferences.getValue(mActivity, "current_song_time", 0));
				}
			} else {
				if (mSongList.size() > 0) {
					// The Integer.MAX_VALUE default fails the range check below, so nothing plays
					// when no index was saved.
					int index = UserSharedPreferences.getValue(mActivity, "current_playlist_song_index",
							Integer.MAX_VALUE);
					if (index >= 0 && index < mSongList.size()) {
						musicSrv.setSong(index);
						musicSrv.playSong();
						musicSrv.setSeekTo(UserSharedPreferences.getValue(mActivity, "current_song_time", 0));
					}

				}
			}
		}
	}

	/**
	 * Flattens the sections and starts at segment 0 with its full time. Sections with segment
	 * times [30, 0, 60] and [45] give three kept segments, segmentSteps [0, 2, 3] and totalTime
	 * 135. With no kept segment, nothing is rendered and no timer starts.
	 */
	private void performWorkOut() {
		totalTime = 0;
		segments = new ArrayList<SegmentEntity>();

		segmentSteps = new int[workoutEntity.sections.size() + 1];
		segmentSteps[0] = 0;

		int segmentsCount = 0;
		for (int i = 0; i < workoutEntity.sections.size(); i++) {
			SectionEntity section = workoutEntity.sections.get(i);
			for (SegmentEntity seg : section.segments) {
				if (seg.time > 0) { // filter out zero-time segment.
					segments.add(seg);
					totalTime += seg.time;
					segmentsCount++;
				}
			}
			segmentSteps[i + 1] = segmentsCount;
		}

		timeCounter = totalTime;

		if (!segments.isEmpty()) {
			currentSegmentIndex = 0;
			timeTemp = segments.get(currentSegmentIndex).time;
			renderSegment();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// Stored before super so that mActivity is set before onCreate reads preferences through
		// it.
		this.mActivity = activity;
		super.onAttach(activity);
	}

	/**
	 * Rebuilds the same flattened list as performWorkOut, so the saved index points at the same
	 * segment, then overwrites the counters with saved values. Each saved value defaults to 0 when
	 * missing.
	 */
	private void resumeWorkout() {
		totalTime = 0;
		segments = new ArrayList<SegmentEntity>();
		segmentSteps = new int[workoutEntity.sections.size() + 1];
		segmentSteps[0] = 0;

		int segmentsCount = 0;
		for (int i = 0; i < workoutEntity.sections.size(); i++) {
			SectionEntity section = workoutEntity.sections.get(i);
			for (SegmentEntity seg : section.segments) {
				if (seg.time > 0) { // filter out zero-time segment.
					segments.add(seg);
					totalTime += seg.time;
					segmentsCount++;
				}
			}
			segmentSteps[i + 1] = segmentsCount;
		}

		timeCounter = totalTime;

		if (!segments.isEmpty()) {
			timeCounter = UserSharedPreferences.getValue(mActivity, "current_time_counter", 0);
			currentSegmentIndex = UserSharedPreferences.getValue(mActivity, "current_segment", 0);
			timeTemp = UserSharedPreferences.getValue(mActivity, "current_time", 0);

			renderSegment();
		}
	}

	/**
	 * Resource id of the bike icon shown last; it starts at 0, so the first tick shows the "off"
	 * image.
	 */
	private int drawbleRecBlinkConnectedBike;

	/**
	 * Marks this workout as in progress, then paints the current segment. selectionItem takes the
	 * next segment's colour, or the current one's on the last segment. The section-start handler
	 * runs if this index opens a section, and a new countdown timer starts.
	 */
	private void renderSegment() {
		int[] images = { R.drawable.rec_blink_on };
		if (currentSegmentIndex < segments.size()) {
			UserSharedPreferences.setValue(getActivity(), "current_workout", workoutEntity.workoutId);
			setColorItem(segments.get(currentSegmentIndex), false);
			setDataItem(segments.get(currentSegmentIndex));

			// set time move line
			timeItem.setTime(timeCounter);

			if (currentSegmentIndex + 1 < segments.size()) {
				selectionItem.setColor(segments.get(currentSegmentIndex + 1), false);
			} else {
				selectionItem.setColor(segments.get(currentSegmentIndex), false);
			}
			getSectionBySegmentIndex(currentSegmentIndex);

			selectionItem.setTime(timeTemp);

			// Integer.MAX_VALUE ms is about 24.8 days, so the countdown itself does not end a
			// workout; onTick detects the end by its own counters, once a second.
			timer = new MyCountDownTimer(Integer.MAX_VALUE, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					updateRecBlinkConnectedBike();
					if (currentSegmentIndex < segments.size()) {

						// Normal tick: both counters drop by one, so a 30 s first segment of a 135
						// s workout shows 29 and 134. The new counters and the song position are
						// then saved.
						if (timeTemp != 0) {
							timeCounter -= 1;
							timeTemp -= 1;

							selectionItem.setTime(timeTemp);
							timeItem.setTime(timeCounter);

							UserSharedPreferences.setValue(mActivity, "current_segment", currentSegmentIndex);
							UserSharedPreferences.setValue(mActivity, "current_time_counter", timeCounter);
							UserSharedPreferences.setValue(mActivity, "current_time", timeTemp);
							if (musicSrv != null) {
								int time = musicSrv.getCurrentPosition();
								if (time % 1000 != 0) {
									time = time / 1000;
								}
								UserSharedPreferences.setValue(mActivity, "current_song_time", musicSrv.getCurrentPosition());
							}

						} else if (currentSegmentIndex < segments.size() - 1) {
							// When the segment reaches 0 and more remain, this advancing tick
							// counts as the new segment's first second, so a 60 s segment shows 59
							// and the workout total also drops by one.
							currentSegmentIndex += 1;
							timeTemp = segments.get(currentSegmentIndex).time - 1;
							timeCounter -= 1;

							setColorItem(segments.get(currentSegmentIndex), true);
							setDataItem(segments.get(currentSegmentIndex));

							selectionItem.setTime(timeTemp);
							timeItem.setTime(timeCounter);

							// On the last segment selectionItem keeps the colour it already has.
							if (currentSegmentIndex + 1 < segments.size()) {
								selectionItem.setColor(segments.get(currentSegmentIndex + 1), true);
							}
							getSectionBySegmentIndex(currentSegmentIndex);

							UserSharedPreferences.setValue(getActivity(), "current_segment", currentSegmentIndex);
							UserSharedPreferences.setValue(getActivity(), "current_time_counter", timeCounter);
							UserSharedPreferences.setValue(getActivity(), "current_time", timeTemp);

							if (musicSrv != null) {
								// The saved song time is reset at each segment change.
								UserSharedPreferences.setValue(mActivity, "current_song_time", 0);
							}

						} else {
							// Last segment finished: clears the in-progress marker so the next
							// launch starts fresh, stops the ticks and the music, and leaves for
							// the result screen.
							UserSharedPreferences.setValue(getActivity(), "current_workout", null);
							timer.cancel();

							if (musicSrv != null) {
								musicSrv.stop();
								musicSrv.setEnded(true);
							}

							switchToWorkOutComplete();
						}
					} else {
						timer.cancel();
					}
				}

			};
			// A freshly built timer is not running yet, so this always starts it.
			timer.startIfNeeded();
		}
	}

	/**
	 * This fires only when segmentIndex is the first segment of a section. A section without kept
	 * segments is skipped, so with [0, 2, 2, 5], index 2 maps to section 2 rather than section 1.
	 */
	private void getSectionBySegmentIndex(int segmentIndex) {
		for (int i = 0; i < segmentSteps.length; i++) {
			// The read at i + 1 stays in bounds because callers pass an index below
			// segments.size(), the last entry, so the first test fails at the last i.
			if (segmentIndex == segmentSteps[i] && segmentIndex < segmentSteps[i + 1]) {
				SectionEntity section = workoutEntity.sections.get(i);
				onBeginNewSection(section);
				return;
			}
		}
	}

	/**
	 * Acts only with embedded music. It stops the current song and, if the section's embedded
	 * entry has a title and a local path, appends it to mSongList, plays it from 0 and saves its
	 * path; otherwise the saved path becomes null.
	 */
	private void onBeginNewSection(SectionEntity section) {
		if (isSetEmbededMusic) {
			String path = null;

			if (musicSrv != null) {
				musicSrv.stop();
			}
			MusicEmbeddedEntity music = section.musicEmbedded;
			if (music != null && music.title != null && music.localPath != null) {
				Song song = new Song();
				song.setTitle(music.title);
				song.setPath(music.localPath);
				mSongList.add(song);
				path = song.getPath();
				if (musicSrv != null) {
					musicSrv.playNextSong(song);
					musicSrv.setSeekTo(0);
				}
			}
			UserSharedPreferences.setValue(mActivity, "current_song", path);
		}
	}

	@Override
	public void onClick(View v) {
		// Tapping the screen resumes when paused; a tap while running does nothing. Resuming
		// restores the pause icon, hides the overlay and restarts the timer.
		if (v == layoutRoot && isPaused) {
			isPaused = !isPaused;
			if (!isPaused) {
				mPlayPauseButton.setImageResource(R.drawable.workout_launch_pause);
				if (isSetEmbededMusic || mSongList.size() > 0) {
					musicSrv.start();
				}

				layoutPause.setVisibility(View.GONE);
				if (timer != null) {
					timer.startIfNeeded();
				}
			}
		}
	}

	/**
	 * Clears both resume markers. If the session covered any distance, it saves a history record
	 * and opens its detail by id, and it opens nothing when that id is empty. With zero distance
	 * it opens the completion screen with the workout's title, id, genre and training mode.
	 */
	private void switchToWorkOutComplete() {
		UserSharedPreferences.setValue(getActivity(), "current_workout", null);
		UserSharedPreferences.setValue(getActivity(), "current_song", null);

		Bundle bundle = new Bundle();
		AggregateData dataAccum = BikeData.getInstance().getSession().getSessionAggregate();
		if (dataAccum.getDistance() > 0) {
			this.workoutHistory = UpdateWorkoutHistoryFromBikeData(workoutEntity.genre, workoutEntity.title, workoutEntity.workoutId);
			if (workoutHistory == null) {
				return;
			}
			DataController.getInstance().saveWorkoutHistory(workoutHistory);
			String workoutHistoryId = workoutHistory.getWorkoutHistoryId();
			if (!TextUtils.isEmpty(workoutHistoryId)) {
				bundle.putString("WORKOUT_HISTORY_ID", workoutHistoryId);
				WorkoutHistoryDetailFragment historyDetailFragment = new WorkoutHistoryDetailFragment();
				historyDetailFragment.setArguments(bundle);
				replaceFragment(historyDetailFragment, WorkoutHistoryDetailFragment.class.getSimpleName(), null);
			}
		} else {
			bundle.putString("WORKOUT_LAUNCH_NAME", workoutEntity.title);
			bundle.putString("WORKOUT_ID", workoutEntity.workoutId);
			bundle.putString("WORKOUT_GENRE", workoutEntity.genre);
			bundle.putString("WORKOUT_TRAINING_MODE", BikeData.getInstance().getUserData().getTrainingMode().name());
			WorkOutCompleteFragment workOutCompleteFragment = new WorkOutCompleteFragment();
			workOutCompleteFragment.setArguments(bundle);
			replaceFragment(workOutCompleteFragment, WorkOutCompleteFragment.class.getSimpleName(), null);
		}
	}

	/**
	 * Totals seconds per level 1 to 5, for the segments before the saved index plus the part of
	 * the current segment already ridden. Levels [1, 2, 1] with times [30, 60, 45], saved index 2
	 * and timeTemp 15 give 60 s at level 1 and 60 s at level 2. The workout must have at least
	 * five level entries.
	 */
	private void setZone() {
		int timeLevel1 = workoutEntity.levels.get(0).duration;
		int timeLevel2 = workoutEntity.levels.get(1).duration;
		int timeLevel3 = workoutEntity.levels.get(2).duration;
		int timeLevel4 = workoutEntity.levels.get(3).duration;
		int timeLevel5 = workoutEntity.levels.get(4).duration;

		int timeLevel1Tem = 0;
		int timeLevel2Tem = 0;
		int timeLevel3Tem = 0;
		int timeLevel4Tem = 0;
		int timeLevel5Tem = 0;

		int segmentIndex = UserSharedPreferences.getValue(mActivity, "current_segment", 0);
		for (int i = 0; i < segmentIndex; i++) {
			SegmentEntity segmentEntity = segments.get(i);
			if (segmentIndex > 0) {

				switch (segmentEntity.levelNo) {
				case 1:
					timeLevel1Tem += segmentEntity.time;

					break;
				case 2:
					timeLevel2Tem += segmentEntity.time;

					break;
				case 3:
					timeLevel3Tem += segmentEntity.time;

					break;
				case 4:
					timeLevel4Tem += segmentEntity.time;

					break;
				case 5:
					timeLevel5Tem += segmentEntity.time;

					break;

				default:
					break;
				}
			}

		}
		int currentLevel = segments.get(segmentIndex).levelNo;
		SegmentEntity segmentEntity = segments.get(segmentIndex);
		switch (currentLevel) {
		case 1:
			timeLevel1Tem += (segmentEntity.time - timeTemp);
			break;
		case 2:
			timeLevel2Tem += (segmentEntity.time - timeTemp);

			break;
		case 3:
			timeLevel3Tem += (segmentEntity.time - timeTemp);

			break;
		case 4:
			timeLevel4Tem += (segmentEntity.time - timeTemp);

			break;
		case 5:
			timeLevel5Tem += (segmentEntity.time - timeTemp);

			break;

		default:
			break;
		}
	}

	/**
	 * Formats milliseconds as HH:MM:SS: 3,725,000 ms gives 1 h, 62 − 60 = 2 min and 3725 − 3720 =
	 * 5 s, so "01:02:05".
	 */
	private String setTime(int time) {
		return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(time), TimeUnit.MILLISECONDS.toMinutes(time)
				- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time)),
				TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
	}

	/**
	 * Integer percent, truncated: 7 of 40 gives 700 / 40 = 17, and 1 of 40 gives "2". Equal inputs
	 * return "100" before dividing, which covers 0 of 0; any other x with totalX 0 throws
	 * ArithmeticException.
	 */
	private String getPercent(int x, int totalX) {
		if (x == totalX) {
			return "100";
		}
		int percent = (x * 100) / totalX;
		if (percent == 0) {
			return "0";
		} else if (percent > 0 && percent < 10) {
			return String.format("%01d", percent);
		} else {
			return String.format("%02d", percent);
		}
	}

	private void setDataItem(SegmentEntity segment) {
		rpmItem.textviewContent.setText(String.valueOf(segment.rpm));
		resistanceItem.textviewContent.setText(segment.resistance);
		positionItem.textviewContent.setText(segment.position);
		ftwItem.textviewContent.setText(String.valueOf(segment.ftw));
	}

	/**
	 * Applies the segment's level colours to the five tiles in itemWrappers.
	 */
	private void setColorItem(SegmentEntity segment, boolean animated) {
		for (ItemWrapper itemWrapper : itemWrappers) {
			itemWrapper.setColor(segment, animated);
		}
	}

	/**
	 * Takes over the activity's back button as play/pause and shows the exit button. Pausing
	 * pauses music, shows the overlay, stops the timer and shows the play icon. Resuming restarts
	 * music when any is queued or embedded, hides the overlay and restarts the timer. The title
	 * comes from workoutEntity, which must be loaded.
	 */
	private void setupActionBar() {
		mPlayPauseButton = (ImageButton) getActivity().findViewById(R.id.ibBack);
		mPlayPauseButton.setVisibility(View.VISIBLE);
		mPlayPauseButton.setImageResource(R.drawable.workout_launch_pause);
		mPlayPauseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isPaused = !isPaused;
				if (isPaused) {

					musicSrv.pause(); // pause the music service right away
					layoutPause.setVisibility(View.VISIBLE);
					if (timer != null) {
						timer.cancelIfNeeded();
					}
					mPlayPauseButton.setImageResource(R.drawable.workout_launch_play);
				} else {
					if (isSetEmbededMusic || mSongList.size() > 0) {
						musicSrv.start();
					}
					layoutPause.setVisibility(View.GONE);
					if (timer != null) {
						timer.startIfNeeded();
					}
					mPlayPauseButton.setImageResource(R.drawable.workout_launch_pause);
				}
			}
		});

		ImageButton exitButton = (ImageButton) getActivity().findViewById(R.id.ibExit);
		exitButton.setVisibility(View.VISIBLE);
		exitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Exit always forces the paused state and stops timer and music before asking, so
				// the dialog's No branch can undo it.
				isPaused = true;
				if (timer != null) {
					timer.cancelIfNeeded();
				}
				musicSrv.pause();
				showDialogQuit();

			}
		});

		showSupportActionBar(true);
		setIcon(null);

		setTitle(workoutEntity.title);
	}

	/**
	 * Yes ends the workout through the same path as finishing it, saving history when distance was
	 * ridden. No resumes only when the pause overlay is hidden, meaning the user was running
	 * before pressing exit, and otherwise stays paused.
	 */
	private void showDialogQuit() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					switchToWorkOutComplete();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					if (layoutPause.getVisibility() != View.VISIBLE) {
						isPaused = !isPaused;
						if (isSetEmbededMusic || mSongList.size() > 0) {
							musicSrv.start();
						}

						if (timer != null && !isPaused) {
							timer.startIfNeeded();
						}
					}

					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
		// Not cancelable, so the dialog closes only through Yes or No.
		builder.setCancelable(false);
		// Share of the workout already ridden: totalTime 600 and timeCounter 450 give 150 / 600 ×
		// 100 = 25.
		int timeCounterAsPercentage = (int) ((float) (totalTime - timeCounter) / (float) totalTime * 100);
		builder.setMessage(
				MessageFormat.format(getActivity().getResources().getString(R.string.workout_launch_quit_message), timeCounterAsPercentage))
				.setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();
	}

	/**
	 * Builds the six tiles from their layouts. Only five go into itemWrappers; the pause overlay
	 * starts invisible, and taps on the root go to onClick.
	 */
	private void findViews(View view) {
		rpmItem = new ItemWrapper(getActivity(), view.findViewById(R.id.layout_rpm), ItemWrapper.Type.RPM);
		resistanceItem = new ItemWrapper(getActivity(), view.findViewById(R.id.layout_resistance), ItemWrapper.Type.RESISTANCE);
		positionItem = new ItemWrapper(getActivity(), view.findViewById(R.id.layout_position), ItemWrapper.Type.POSITION);
		ftwItem = new ItemWrapper(getActivity(), view.findViewById(R.id.layout_ftw), ItemWrapper.Type.FTW);
		timeItem = new ItemWrapper(getActivity(), view.findViewById(R.id.layout_time), ItemWrapper.Type.TIME);
		selectionItem = new ItemWrapper(getActivity(), view.findViewById(R.id.layout_selection), ItemWrapper.Type.SELECTION);
		selectionItem.layoutLineSelection.setVisibility(View.VISIBLE);

		itemWrappers = new ItemWrapper[] { rpmItem, resistanceItem, positionItem, ftwItem, timeItem };

		this.layoutRoot = view.findViewById(R.id.layout_root);
		this.layoutPause = view.findViewById(R.id.layout_pause);
		this.layoutPause.setVisibility(View.INVISIBLE);

		this.layoutRoot.setOnClickListener(this);

		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/futura-condensed-extrabold.ttf");
		((TextView) view.findViewById(R.id.textview_pause)).setTypeface(typeface, Typeface.BOLD);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isPaused) {
			if (musicSrv != null && isSetEmbededMusic) {
				musicSrv.start();
			}
			if (timer != null) {
				timer.startIfNeeded();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (musicSrv != null) {
			musicSrv.pause();
		}

		if (timer != null) {
			timer.cancelIfNeeded();
		}
	}

	@Override
	public void onDestroy() {
		// playIntent is set only in onActivityCreated, so stopping and unbinding happen only when
		// binding was attempted.
		if (playIntent != null) {
			getActivity().stopService(playIntent);
			getActivity().getApplicationContext().unbindService(musicConnection);
		}
		musicSrv = null;
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	private void updateRecBlinkConnectedBike() {
		if ((Utils.shouldSimulateBikes() && flashApp.getTestDevice() != null)
				|| (flashApp.getDevice() != null && BluetoothController.getInstance().isBluetoothConnected())) {
			if (drawbleRecBlinkConnectedBike == R.drawable.rec_blink_on) {
				setActionbarConnectedBikeIcon(getResources().getDrawable(R.drawable.rec_blink_off));
				drawbleRecBlinkConnectedBike = R.drawable.rec_blink_off;
			} else {
				drawbleRecBlinkConnectedBike = R.drawable.rec_blink_on;
				setActionbarConnectedBikeIcon(getResources().getDrawable(R.drawable.rec_blink_on));
			}
		} else {
			setActionbarConnectedBikeIcon(null);
		}
	}

	/**
	 * Keeps a running flag, so startIfNeeded and cancelIfNeeded act only when the state actually
	 * changes; repeated resume and pause calls from lifecycle, buttons and dialog then do not
	 * start or cancel twice in a row.
	 */
	private static abstract class MyCountDownTimer extends CountDownTimer {

		private boolean isRunning = false;

		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			isRunning = false;
		}

		public void startIfNeeded() {
			if (!isRunning) {
				isRunning = true;
				start();
			}
		}

		public void cancelIfNeeded() {
			if (isRunning) {
				isRunning = false;
				cancel();
			}
		}
	}
}
