/*
 * Edits the sections of a workout that is being built. The workout comes from the WorkoutCreator
 * singleton, and each section is wrapped in a SectionWrapper view, plus a blank trailing wrapper
 * when the last one has segments. Adding or editing a segment hands the section to WorkoutCreator
 * and opens CreateNewSegmentFragment, while picking music goes through the system audio picker and
 * onActivityResult. Saving checks segment times against music lengths, writes the non-empty
 * sections back and calls updateOrinalSection, and leaving with changes asks for confirmation.
 * While a row is dragged, the root view auto-scrolls through two Handlers that re-post themselves.
 */
package com.talterix.ui.fragments.instructor.master;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talterix.FlashApp;
import com.talterix.R;
import com.talterix.common.CommonUtils;
import com.talterix.common.MusicManager;
import com.talterix.entity.SectionEntity;
import com.talterix.entity.SegmentEntity;
import com.talterix.entity.Song;
import com.talterix.entity.WorkOutEntity;
import com.talterix.ui.fragments.MediaPlayerBaseFragmentV2;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CreateNewSectionFragment extends MediaPlayerBaseFragmentV2
		implements View.OnClickListener, SectionWrapper.OnAddNewSegmentClickListener,
		SectionWrapper.OnAddSongClickListener, SectionWrapper.OnEditSegmentClickListener,
		SectionWapperControler.OnSegmentDropListener {

	/**
	 * Null until loadDataIfNeed runs, and loaded only once per instance, so it survives the view
	 * being rebuilt when the segment editor pops back.
	 */
	private WorkOutEntity workoutEntity;

	private LinearLayout layoutContentScrollView;
	private View mRootView;
	private TextView textViewSave;
	private RelativeLayout layoutSaveFinish;
	private ScrollView scrollView;
	/**
	 * Saved just before the segment editor opens, and restored by displaySection when the view is
	 * rebuilt.
	 */
	private int scrollPosition;
	private final static int REQUEST_PICK_AUDIO = 1;// request to take media for
													// Music
	private List<SectionWrapper> listSectionWrapper;
	/**
	 * Remembers which wrapper asked for a song, because the pick result arrives later in
	 * onActivityResult.
	 */
	private SectionWrapper activeSectionWrapper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadDataIfNeed();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(
				R.layout.fragment_instructor_create_new_section, container,
				false);
		// Returns at once when the data is already loaded, so the wrappers created by onCreate are
		// reused when the view is recreated.
		loadDataIfNeed();
		setupActionBar();
		findViews(mRootView);
		displaySection();

		mRootView.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				// Handles each of the expected events
				View view = (View) event.getLocalState();
				switch (event.getAction()) {

				case DragEvent.ACTION_DRAG_STARTED:
					// A drag with no local state (another app's) is not taken.
					return view != null;

				case DragEvent.ACTION_DRAG_ENTERED:
					// Hides the dragged row while the pointer is over the root view, and EXITED or
					// DROP makes it visible again.
					view.setAlpha(0);
					return true;

				case DragEvent.ACTION_DRAG_EXITED:
					stopAutoScroll();
					view.setAlpha(1);
					return true;

				case DragEvent.ACTION_DRAG_ENDED:
					break;

				case DragEvent.ACTION_DROP:
					stopAutoScroll();
					view.setAlpha(1);
					return true;
				case DragEvent.ACTION_DRAG_LOCATION:

					System.out.println("ROOT ACTION_DRAG_LOCATION");

					// Near the top, within the height of the first section's name header, the view
					// scrolls up. Near the bottom, at or below the save bar's y minus its height,
					// it scrolls down. Anywhere else it stops. For example, with a 120 px header,
					// a drag at y = 80 scrolls up.
					if (event.getY() <= listSectionWrapper.get(0).layoutSectionName
							.getHeight()) {
						startAutoScrollUp();
					} else if (event.getY() >= layoutSaveFinish.getY()
							- layoutSaveFinish.getHeight()) {
						startAutoScrollDown();
					} else {
						stopAutoScroll();
					}

					break;

				default:
					break;
				}
				// Only DRAG_STARTED, ENTERED, EXITED and DROP report true. DRAG_STARTED takes a row's
				// drag, so under Android drag rules this root view receives its later events.
				return false;
			}
		});
		return mRootView;
	}

	/**
	 * Set by the handlers once they run, so repeated DRAG_LOCATION events do not start a second
	 * scroll loop.
	 */
	boolean isScrolling = false;

	@Override
	public void onSegmentDroped() {
		stopAutoScroll();
	}

	/**
	 * Each message moves the view 2 px and re-posts itself after SCROLL_NEXT_STEP (5 ms), which is
	 * about 400 px per second, until stopAutoScroll removes the pending message.
	 */
	private Handler scrollUpHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			scrollView.setScrollY(scrollView.getScrollY() - 2);
			isScrolling = true;
			scrollUpHandler.sendEmptyMessageDelayed(1, SCROLL_NEXT_STEP);
			return false;
		}
	});

	private Handler scrollDownHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			scrollView.setScrollY(scrollView.getScrollY() + 2);
			isScrolling = true;
			scrollDownHandler.sendEmptyMessageDelayed(1, SCROLL_NEXT_STEP);
			return false;
		}
	});

	private static final long SCROLL_NEXT_STEP = 5;

	private void startAutoScrollUp() {

		// Starts only when idle, and cancels any pending message for the opposite direction.
		if (!isScrolling) {
			scrollUpHandler.sendEmptyMessage(1);

			scrollDownHandler.removeMessages(1, null);
		}
	}

	private void startAutoScrollDown() {

		if (!isScrolling) {
			scrollDownHandler.sendEmptyMessage(1);

			scrollUpHandler.removeMessages(1, null);
		}
	}

	/**
	 * Called from the root drag listener and also from onSegmentDroped, when a segment is dropped
	 * inside a wrapper.
	 */
	public void stopAutoScroll() {
		isScrolling = false;

		scrollUpHandler.removeMessages(1, null);
		scrollDownHandler.removeMessages(1, null);
	}

	private void loadDataIfNeed() {
		if (workoutEntity == null) {
			// Every edit on this screen goes into this entity, and both save paths call
			// updateOrinalSection afterwards.
			workoutEntity = WorkoutCreator.getInstance().getCopyWorkoutEntity();
			listSectionWrapper = new ArrayList<SectionWrapper>();
			if (!workoutEntity.sections.isEmpty()) {
				for (SectionEntity entity : workoutEntity.sections) {
					SectionWrapper wrapper = new SectionWrapper(getActivity(),
							entity);
					listSectionWrapper.add(wrapper);

				}
			} else {
				// An empty workout still gets one blank wrapper, so index 0 exists for
				// DRAG_LOCATION and size - 1 exists for displaySection.
				SectionWrapper wrapper = new SectionWrapper(getActivity());
				listSectionWrapper.add(wrapper);

			}
		}

	}

	private void enableInputSectionName(boolean isEnable) {
		for (SectionWrapper wrapper : listSectionWrapper) {
			wrapper.enableInputSectionName(isEnable);
		}
	}

	private void displaySection() {

		for (int i = 0; i < listSectionWrapper.size(); i++) {
			SectionWrapper wrapper = listSectionWrapper.get(i);
			wrapper.registerOnSegmentDropListener(this);
			wrapper.registerOnAddNewSegmentClickListener(this);
			wrapper.registerOnAddSongClickListener(this);
			wrapper.registerOnEditSegmentClickListener(this);
			wrapper.render();

			// Hints are numbered from 1 in list order.
			wrapper.setSectionHint(i + 1);
			layoutContentScrollView.addView(wrapper.getView());

		}
		// The blank trailing wrapper is added only after the last section has segments. It lets
		// the user start a new section, and it is left out at save time because it has no
		// segments.
		if (listSectionWrapper.get(listSectionWrapper.size() - 1).getEntity().segments
				.size() > 0) {
			SectionWrapper wrapper = new SectionWrapper(getActivity());
			wrapper.registerOnSegmentDropListener(this);
			wrapper.registerOnAddNewSegmentClickListener(this);
			wrapper.registerOnAddSongClickListener(this);
			wrapper.registerOnEditSegmentClickListener(this);
			listSectionWrapper.add(wrapper);
			wrapper.render();

			wrapper.setSectionHint(listSectionWrapper.size());

			layoutContentScrollView.addView(wrapper.getView());
		}
		// Posted so the saved scroll offset is applied after the section views added above are
		// processed.
		scrollView.post(new Runnable() {

			@Override
			public void run() {
				scrollView.setScrollY(scrollPosition);
			}
		});

	}

	/**
	 * Rebuilds the sections from the wrappers and drops any wrapper without segments. The "Track
	 * n" prefix uses the wrapper index, not the position among kept sections. For example, with
	 * wrappers [empty, B], B is saved as "Track 2" when its music title is non-empty.
	 */
	private void addSectionToWorkout() {
		workoutEntity.sections.clear();
		for (int i = 0; i < listSectionWrapper.size(); i++) {
			SectionWrapper sectionWrapper = listSectionWrapper.get(i);
			SectionEntity entity = sectionWrapper.getEntity();
			if (!entity.segments.isEmpty()) {
				entity.workoutId = workoutEntity.workoutId;
				entity.title = sectionWrapper.getTitle();
				if(entity.musicEmbedded!=null){
					entity.musicEmbedded.title = sectionWrapper.getMusicName();
					if(!entity.musicEmbedded.title.isEmpty()){
						entity.prefix = "Track "+(i+1);
					}
				}
			    
				workoutEntity.sections.add(entity);

			}
		}
	}

	private void updateSectionTitle() {
		// Pairs the i-th section with the i-th wrapper and copies the typed title into it.
		for (int i = 0; i < workoutEntity.sections.size(); i++) {
			SectionWrapper sectionWrapper = listSectionWrapper.get(i);
			SectionEntity sectionEntity = workoutEntity.sections.get(i);
			sectionEntity.title = sectionWrapper.getTitle();
		}
	}

	/**
	 * Returns "" when every section matches. Otherwise the message names the first failing section
	 * (its title, or its prefix when the title is empty), plus a count of the rest. For example, 3
	 * failures give "<title> and 2 others".
	 */
	private String checkTimeMusic() {
		List<SectionEntity> listSectionError = new ArrayList<SectionEntity>();

		int countError = 0;
		String message = "";
		for (int i = 0; i < listSectionWrapper.size(); i++) {
			SectionWrapper sectionWrapper = listSectionWrapper.get(i);
			SectionEntity sectionEntity = sectionWrapper.getEntity();

			if (!isMatchRoutineMusicDuration(sectionEntity)) {
				countError++;
				listSectionError.add(sectionEntity);
			}

		}

		if (countError == 0) {
			return message;
		}

		if (countError == 1) {
			String sectionTitle = listSectionError.get(0).title;
			if (sectionTitle.equals("")) {
				sectionTitle = listSectionError.get(0).prefix;
			}

			message = MessageFormat
					.format(getActivity().getResources().getString(
							R.string.the_routines_are_not_match_the_music),
							sectionTitle);
			return message;

		} else {

			String sectionTitle = listSectionError.get(0).title;
			if (sectionTitle.equals("")) {
				sectionTitle = listSectionError.get(0).prefix;
			}

			sectionTitle += " and " + (countError - 1) + " others";

			message = MessageFormat
					.format(getActivity().getResources().getString(
							R.string.the_routines_are_not_match_the_music),
							sectionTitle);
			return message;
		}
	}

	/**
	 * Sections without music always pass. Otherwise the sum of segment times must equal the music
	 * duration exactly. For example, segments of 30 + 45 pass only against a duration of 75.
	 */
	private boolean isMatchRoutineMusicDuration(SectionEntity sectionEntity) {
		int totalSegmentDuration = 0;

		for (SegmentEntity segmentEntity : sectionEntity.segments) {
			totalSegmentDuration += segmentEntity.time;
		}

		if (sectionEntity.musicEmbedded != null) {
			if (totalSegmentDuration != sectionEntity.musicEmbedded.duration) {
				return false;
			}

		}
		return true;

	}

	private void setupActionBar() {
		ImageButton button = (ImageButton) getActivity().findViewById(
				R.id.ibBack);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitCreateNewSection();
			}
		});
		showSupportActionBar(true);

		setTitle(workoutEntity.titleTemp.toUpperCase());
		setIcon(null);
	}

	private void findViews(View rootView) {
		layoutSaveFinish = (RelativeLayout) rootView
				.findViewById(R.id.layout_save_finish);
		scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
		layoutContentScrollView = (LinearLayout) rootView
				.findViewById(R.id.layout_content_scrollView);

		textViewSave = (TextView) rootView.findViewById(R.id.textView_save);

		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/futura-condensed-extrabold.ttf");

		textViewSave.setTypeface(font, Typeface.BOLD);
		layoutSaveFinish.setOnClickListener(this);
	}

	@Override
	public boolean onBackPressedV2() {
		exitCreateNewSection();
		return true;
	}

	private void exitCreateNewSection() {
		updateSectionTitle();
		// Leaves without asking only when the section count equals the wrapper count minus the
		// blank trailing wrapper and WorkoutCreator reports no change. For example, 2 sections
		// with 3 wrappers leaves directly. Titles were copied in first by updateSectionTitle.
		if (workoutEntity.sections.size() == listSectionWrapper.size() - 1
				&& !WorkoutCreator.getInstance().sectionHasChanged()) {
			this.getFragmentManager().popBackStack();
		} else {
			showDialogExit();
		}

	}

	private void showDialogExit() {

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Yes button clicked
					CreateNewSectionFragment.this.getFragmentManager()
							.popBackStack();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// No button clicked
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getView()
				.getContext());
		builder.setCancelable(false);
		builder.setMessage(
				getActivity().getResources().getString(
						R.string.the_workout_will_not_saved_confirm))
				.setPositiveButton(R.string.discard_change, dialogClickListener)
				.setNegativeButton(R.string.cancel, dialogClickListener).show();

	}

	private void showDialogCheckTimeMusic(String message) {

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Yes button clicked
					addSectionToWorkout();
					WorkoutCreator.getInstance().updateOrinalSection();
					CreateNewSectionFragment.this.getFragmentManager()
							.popBackStack();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// No button clicked
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getView()
				.getContext());
		builder.setCancelable(false);
		builder.setMessage(message)
				.setPositiveButton(R.string.save_anyway, dialogClickListener)
				.setNegativeButton(R.string.cancel, dialogClickListener).show();

	}

	@Override
	public void onClick(View v) {
		if (v == layoutSaveFinish) {
			String message = checkTimeMusic();
			if (!message.equals("")) {
				showDialogCheckTimeMusic(message);
			} else {
				addSectionToWorkout();
				WorkoutCreator.getInstance().updateOrinalSection();
				this.getFragmentManager().popBackStack();
			}

		}

	}

	@Override
	public void onAddNewSegmentClick(SectionWrapper sectionWrapper, int index) {
		// Segments can be added only once the section has a music name or a title.
		if (!validateMusicAndName(sectionWrapper)) {
			return;
		}
		scrollPosition = scrollView.getScrollY();
		sectionWrapper.saveSectionTitle();
		CreateNewSegmentFragment fragment = new CreateNewSegmentFragment();
		SectionEntity sectionEntity = sectionWrapper.getEntity();

		// A section gets a random UUID the first time a segment is added to it.
		if (sectionEntity.id == null) {
			sectionEntity.id = UUID.randomUUID().toString();
		}
		sectionEntity.workoutId = workoutEntity.workoutId;

		// WorkoutCreator carries the section to the segment editor, which is added without a
		// transaction name.
		WorkoutCreator.getInstance().setSectionEnity(sectionEntity);

		replaceFragment(fragment,
				CreateNewSegmentFragment.class.getSimpleName(), null);

	}

	@Override
	public void onAddSongClick(SectionWrapper sectionWrapper) {

		activeSectionWrapper = sectionWrapper;

		executeWithPermissionToReadExternalStorage(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
				// The picker intent is limited to the package named in FlashApp.PACKAGE_NAME.
				intent.setPackage(FlashApp.PACKAGE_NAME);
				startActivityForResult(intent, REQUEST_PICK_AUDIO);
			}
		});
	}

	@Override
	public void onEditSegmentClick(SectionWrapper sectionWrapper, SegmentEntity segmentEntity) {
		if (!validateMusicAndName(sectionWrapper)) {
			return;
		}
		scrollPosition = scrollView.getScrollY();
		sectionWrapper.saveSectionTitle();
		CreateNewSegmentFragment fragment = new CreateNewSegmentFragment();

		WorkoutCreator.getInstance().setSegmentEntity(segmentEntity);

		WorkoutCreator.getInstance().setSectionEnity(sectionWrapper.getEntity());
		Bundle args = new Bundle();
		args.putBoolean("is_edit_mode", true);
		fragment.setArguments(args);
		replaceFragment(fragment,
				CreateNewSegmentFragment.class.getSimpleName(), null);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PICK_AUDIO) {
			if (resultCode == Activity.RESULT_OK) {
				// The URI is resolved to a file path and then read as a Song. A null Song, from
				// missing permission or a read error, ends in a toast instead of setting the
				// music.
				Uri selectedAudioUri = data.getData();

				String selectedAudioPath = CommonUtils.getRealPathFromURI(
						getActivity(), selectedAudioUri);

				Song songData = getSongFromPath(getActivity(),
						selectedAudioPath);

				if (songData != null) {
					activeSectionWrapper
							.setMusic(songData.getTitle(),
									songData.getPath(), songData.getDuration());
				} else {
					Toast.makeText(getActivity().getApplicationContext(),
							"Could not read song", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public Song getSongFromPath(Context context, String path) {
		// Without the read permission this shows the snackbar and returns null instead of reading
		// the file.
		if (!hasRightToReadExternalStorage()) {
			showReadExternalSnackbarDialog();
			return null;
		}
		try {
			// Any exception from reading the file is printed and turned into a null result.
			return MusicManager.getSongFromPath(getActivity(), path);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	private boolean validateMusicAndName(SectionWrapper sectionWrapper) {
		boolean isValid = true;
		// Invalid only when both the music name and the title are empty, and the toast explains
		// this.
		if (sectionWrapper.getMusicName().isEmpty() && sectionWrapper.getTitle().isEmpty()) {
			Toast.makeText(
					getActivity(),
					R.string.please_fill_in_either_one_of_section_title_or_music,
					Toast.LENGTH_SHORT).show();
			isValid = false;
			return isValid;
		}

		return isValid;
	}

	// Explains the missing storage permission and offers the application settings
	public void showReadExternalSnackbarDialog() {
	    // Shown on the root of the whole view hierarchy, and its action opens the application
	    // settings so the permission can be granted.
	    Snackbar snackbar = Snackbar.make(mRootView.getRootView(), R.string.need_access_to_the_external_storage_to_load_music, Snackbar.LENGTH_LONG);
	    snackbar.setAction("Application Settings", new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
				showApplicationSettings();
	        }
	    });
	    snackbar.show();
	}
}
