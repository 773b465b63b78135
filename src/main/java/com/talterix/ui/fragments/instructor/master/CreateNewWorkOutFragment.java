/*
 * Builds or edits an instructor's custom workout: its name and description are typed here, and its
 * sections are built on a separate screen. `loadDataIfNeed` either creates a fresh `WorkOutEntity`
 * or looks one up by the `workout_id` argument, and registers it with the `WorkoutCreator`
 * singleton, which `onDestroy` tears down. Saving runs `validateWorkout`, takes the entity from
 * `WorkoutCreator`, fills in derived fields and replaces the local record through
 * `DataController`. It then queues a background server request and moves to the detail screen
 * without waiting for the reply. `WorkoutRequestListener` keeps or drops a tracking record
 * depending on the server's reply, and back navigation asks for confirmation whenever edits would
 * be lost.
 */
package com.talterix.ui.fragments.instructor.master;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talterix.R;
import com.talterix.common.DataController;
import com.talterix.common.UserEnv;
import com.talterix.common.WorkoutCSVParser;
import com.talterix.entity.SectionEntity;
import com.talterix.entity.TrackingEntity;
import com.talterix.entity.WorkOutEntity;
import com.talterix.ui.fragments.BaseFragmentV2;
import com.talterix.ui.fragments.instructor.ListMyClassFragment;
import com.talterix.ui.fragments.workout.WorkOutDetailFragment;
import com.talterix.volley.RequestManager;
import com.talterix.volley.request.DeleteWorkoutRequest;
import com.talterix.volley.request.SaveWorkoutRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateNewWorkOutFragment extends BaseFragmentV2 implements View.OnClickListener {
	private RelativeLayout layoutDescription;
	private RelativeLayout layoutDelete;
	private RelativeLayout layoutSaveFinish;
	private RelativeLayout layoutBuildWorkout;
	private LinearLayout layoutContentScrollView;
	private EditText editTextWorkoutName;
	private EditText editTextWorkoutDescription;
	private TextView textviewBuildWorkout;
	private TextView saveFinish;
	private View viewValidateBuildWorkout; // validation line for the build workout section
	/**
	 * Set from the `is_edit_mode` argument; true means `workoutEntity` was looked up in
	 * `DataController` instead of being created here.
	 */
	private boolean isEditMode;

	/**
	 * The workout being edited; on save it is replaced by the object returned from
	 * `WorkoutCreator.getCopyWorkoutEntity`, and that object is what gets saved and sent.
	 */
	private WorkOutEntity workoutEntity;

	public CreateNewWorkOutFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Also called from `onCreateView`; the null check inside means a later call only retries
		// when no entity was obtained yet.
		loadDataIfNeed();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(
				R.layout.fragment_instructor_create_new_workout, container,
				false);
		loadDataIfNeed();
		setupActionBar();
		findViews(root);
		// Null when the edit-mode lookup produced nothing; `onResume` then shows an error dialog
		// instead of the form.
		if (workoutEntity != null) {
			setupIfEditMode();
			// The build-workout line is red when there are no sections and green otherwise, which
			// mirrors the section check in `validateWorkout`.
			viewValidateBuildWorkout
					.setBackgroundResource(workoutEntity.sections.isEmpty() ? R.color.line_validation_not_ok
							: R.color.line_validation_ok);
		}
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (workoutEntity == null) {
			// The dialog is not cancelable and its only OK button pops the back stack, so the user
			// cannot stay on a screen with no workout.
			showErrorAndExit(R.string.workout_couldnt_be_loaded);
		}
	}

	@Override
	public void onDestroy() {
		WorkoutCreator.destroy();
		super.onDestroy();
	}

	/**
	 * Missing arguments or a false `is_edit_mode` mean create mode, so `bundle` is only read for
	 * `workout_id` when it is non-null.
	 */
	private void loadDataIfNeed() {
		if (workoutEntity == null) {
			Bundle bundle = getArguments();
			if (bundle != null) {
				isEditMode = bundle.getBoolean("is_edit_mode", false);
			} else {
				isEditMode = false;
			}
			// if case create new workout
			if (!isEditMode) {
				workoutEntity = new WorkOutEntity();
				// A new workout gets a random UUID as its id, the next order number from
				// `DataController`, and the signed-in user's email.
				workoutEntity.workoutId = UUID.randomUUID().toString();
				workoutEntity.orderNo = DataController.getInstance()
						.getNextOrderNoWorkout();
				workoutEntity.userEmail = UserEnv.getUserEmail(getActivity());
			} else {
				// case edit mode
				String workoutId = bundle.getString("workout_id");
				workoutEntity = DataController.getInstance()
						.getWorkOut(workoutId);
			}
			// The same entity object is handed to `WorkoutCreator`, so other code using that
			// singleton works on it.
			WorkoutCreator.getInstance().setWorkoutEntity(workoutEntity);
		}
	}

	private void setupActionBar() {
		ImageButton ibBack = (ImageButton) getActivity().findViewById(
				R.id.ibBack);
		ibBack.setVisibility(View.VISIBLE);
		ibBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exitCreateNewWorkout();
			}
		});
		showSupportActionBar(true);
		setTitle(R.string.instructor_build_workout_title_action_bar);
		setIcon(null);
	}

	private void findViews(View root) {
		layoutDescription = (RelativeLayout) root
				.findViewById(R.id.layout_description);
		layoutDelete = (RelativeLayout) root.findViewById(R.id.layout_delete);
		layoutSaveFinish = (RelativeLayout) root.findViewById(R.id.layout_next);
		layoutBuildWorkout = (RelativeLayout) root
				.findViewById(R.id.layout_build_workout);
		layoutContentScrollView = (LinearLayout) root
				.findViewById(R.id.layout_content_scrollView);
		editTextWorkoutName = (EditText) root
				.findViewById(R.id.editText_workout_name);
		editTextWorkoutDescription = (EditText) root
				.findViewById(R.id.editText_workout_description);
		saveFinish = (TextView) root.findViewById(R.id.textView_next);
		TextView textViewDelete = (TextView) root
				.findViewById(R.id.textView_delete);
		textviewBuildWorkout = (TextView) root
				.findViewById(R.id.textView_build_workout);
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/futura-condensed-extrabold.ttf");
		textviewBuildWorkout.setTypeface(tf, Typeface.BOLD);
		saveFinish.setTypeface(tf, Typeface.BOLD);
		textViewDelete.setTypeface(tf, Typeface.BOLD);
		layoutSaveFinish.setOnClickListener(this);
		layoutDelete.setOnClickListener(this);
		layoutBuildWorkout.setOnClickListener(this);
		viewValidateBuildWorkout = root
				.findViewById(R.id.view_validate_build_workout);
		// Each watcher recolours its own validation line: the name's line for the name field and
		// the description's line for the description field.
		editTextWorkoutName.addTextChangedListener(new MyTextWatcher(root
				.findViewById(R.id.view_validate_name), editTextWorkoutName));
		editTextWorkoutDescription.addTextChangedListener(new MyTextWatcher(
				root.findViewById(R.id.view_validate_description),
				editTextWorkoutDescription));
		// init view
		layoutDelete.setVisibility(View.GONE);
		// The button reads "edit" when the workout already has sections and "build" otherwise;
		// `setupIfEditMode` may overwrite this label afterwards.
		if (workoutEntity != null && !workoutEntity.sections.isEmpty()) {
			textviewBuildWorkout
					.setText(R.string.instructor_build_workout_text_edit_workout);
		} else {
			textviewBuildWorkout
					.setText(R.string.instructor_build_workout_text_build_workout);
		}
	}

	/**
	 * Runs after `findViews`, so in edit mode the stored title and description fill the fields and
	 * the label becomes the edit title.
	 */
	private void setupIfEditMode() {
		if (isEditMode) {
			editTextWorkoutName.setText(workoutEntity.title);
			editTextWorkoutDescription.setText(workoutEntity.description);
			textviewBuildWorkout
					.setText(getResources()
							.getString(
									R.string.instructor_edit_workout_title_action_bar));
		}
	}

	/**
	 * Checks run in order (name, description, sections); the first failure shows one toast and
	 * returns false. Because of `trim`, a name of only spaces counts as empty.
	 */
	private boolean validateWorkout() {
		if (editTextWorkoutName.getText().toString().trim().isEmpty()) {
			Toast.makeText(
					getActivity(),
					getActivity()
							.getResources()
							.getString(
									R.string.instructor_build_workout_valid_workout_name),
					Toast.LENGTH_LONG).show();
			return false;
		}
		if (editTextWorkoutDescription.getText().toString().trim().isEmpty()) {
			Toast.makeText(
					getActivity(),
					getActivity()
							.getResources()
							.getString(
									R.string.instructor_build_workout_valid_workout_description),
					Toast.LENGTH_LONG).show();
			return false;
		}
		if (workoutEntity.sections.isEmpty()) {
			Toast.makeText(
					getActivity(),
					getActivity().getResources().getString(
							R.string.instructor_build_workout_valid_routine),
					Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	@Override
	public boolean onBackPressedV2() {
		exitCreateNewWorkout();
		return true;
	}

	private void showErrorAndExit(int message) {
		DialogInterface.OnClickListener dialogListenner = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					getFragmentManager().popBackStack();
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
		builder.setCancelable(false);
		builder.setMessage(getActivity().getResources().getString(message))
				.setPositiveButton(R.string.ok, dialogListenner).show();
	}

	/**
	 * An invalid form asks to discard. A valid form whose trimmed name and description equal the
	 * stored ones leaves silently; otherwise it asks to discard. For example, stored title "Run"
	 * and typed "Run  " count as unchanged, but a new workout whose title is still null always
	 * triggers the dialog.
	 */
	private void exitCreateNewWorkout() {
		if (!isValidData()) {
			showDialogExit();
		} else {
			if (editTextWorkoutName.getText().toString().trim()
					.equals(workoutEntity.title)
					&& workoutEntity.description
							.equals(editTextWorkoutDescription.getText()
									.toString().trim()))
				getFragmentManager().popBackStack();
			else
				showDialogNotSaved();
		}
	}

	/**
	 * Only the positive "discard" button leaves the screen; cancel just closes the dialog because
	 * no case handles it.
	 */
	private void showDialogExit() {
		DialogInterface.OnClickListener dialogListenner = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					getFragmentManager().popBackStack();
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
		builder.setCancelable(false);
		builder.setMessage(
				getActivity()
						.getResources()
						.getString(
								R.string.your_workout_is_not_valid_confirm))
				.setPositiveButton(R.string.discard_change, dialogListenner)
				.setNegativeButton(R.string.cancel, dialogListenner).show();
	}

	private void showDialogNotSaved() {
		DialogInterface.OnClickListener dialogListenner = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					getFragmentManager().popBackStack();
					break;

				default:
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
		builder.setCancelable(false);
		builder.setMessage(
				getActivity()
						.getResources()
						.getString(
								R.string.the_workout_will_not_saved_confirm_2))
				.setPositiveButton(R.string.discard_change, dialogListenner)
				.setNegativeButton(R.string.cancel, dialogListenner).show();
	}

	/**
	 * The same three conditions as `validateWorkout` but without toasts, used only to choose which
	 * exit dialog to show.
	 */
	private boolean isValidData() {
		if (editTextWorkoutName.getText().toString().trim().isEmpty())
			return false;
		if (editTextWorkoutDescription.getText().toString().trim().isEmpty())
			return false;
		if (workoutEntity.sections.isEmpty())
			return false;
		if (workoutEntity.duration != 0) {
			return true;
		}
		return true;
	}

	/**
	 * Colours a validation line from the raw text length, so unlike `validateWorkout`, text made
	 * only of spaces shows as valid here.
	 */
	private static class MyTextWatcher implements TextWatcher {
		private EditText editText;
		private View viewValidate;

		public MyTextWatcher(View viewColor, EditText edittext) {
			super();
			this.viewValidate = viewColor;
			this.editText = edittext;
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() == 0) {
				viewValidate
						.setBackgroundResource(R.color.line_validation_not_ok);
			} else {
				viewValidate.setBackgroundResource(R.color.line_validation_ok);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	/**
	 * Clicks are dispatched by comparing the view with the stored layout references, so these must
	 * come from `findViews` on the current root.
	 */
	@Override
	public void onClick(View v) {
		if (v == layoutSaveFinish) {
			if (validateWorkout()) {
				// From here on the object returned by `WorkoutCreator` is used, so the form fields
				// and derived values are written onto it rather than onto the entity loaded
				// earlier.
				workoutEntity = WorkoutCreator.getInstance()
						.getCopyWorkoutEntity();
				workoutEntity.title = editTextWorkoutName.getText().toString()
						.trim();
				workoutEntity.description = editTextWorkoutDescription.getText()
						.toString().trim();
				// Total time and level entities are recomputed from the sections before saving, so
				// they match the sections as finally built.
				workoutEntity.caculateTotalTime();
				workoutEntity.generateLevelEntities();
				workoutEntity.downloadState = 4;
				workoutEntity.type = 1;
				workoutEntity.genre = "custom";
				// `updateAt` records the save moment in the entity's own time format.
				String updateAt = WorkOutEntity.formatTimeToString(System
						.currentTimeMillis());
				workoutEntity.updateAt = updateAt;

				// check for hasEmbeddedMusic
				workoutEntity.hasEmbeddedMusic = false;
				// `hasEmbeddedMusic` is true if any section's embedded music has a non-empty
				// title; the loop stops at the first match.
				for (SectionEntity section : workoutEntity.sections) {
					if (section.musicEmbedded != null
							&& section.musicEmbedded.title != null
							&& !section.musicEmbedded.title.isEmpty()) {
						workoutEntity.hasEmbeddedMusic = true;
						break;
					}
				}
				// Any stored record with this id is deleted before saving, so an edit replaces the
				// stored workout under the same id.
				DataController.getInstance().deleteWorkOut(
						workoutEntity.workoutId);
				DataController.getInstance().saveCustomWorkout(workoutEntity);
				// save to server
				requestSaveWorkout();
				// go to new fragment
				switchToDetailWorkOutFragment();
			}
		} else if (v == layoutDelete) {
			// Removes the workout locally, queues the server delete, and pops everything back to
			// and including the `ListMyClassFragment` transaction.
			DataController.getInstance().deleteWorkOut(workoutEntity.workoutId);
			requestDeleteWorkout(workoutEntity.workoutId);
			getFragmentManager().popBackStack(ListMyClassFragment.TRANSACTION_NAME,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else if (v == layoutBuildWorkout) {
			// The current typed name is kept in `titleTemp` before the section builder replaces
			// this screen.
			workoutEntity.titleTemp = editTextWorkoutName.getText().toString().trim();
			replaceFragment(new CreateNewSectionFragment(),
					CreateNewSectionFragment.class.getSimpleName(), null);
		}
	}

	/**
	 * The tracking entity is created before sending; its listener stores it if the request fails
	 * and deletes it when the server reports success.
	 */
	private void requestDeleteWorkout(String workoutId) {
		TrackingEntity trackingEntity = workoutEntity
				.generateTrackingEntity(TrackingEntity.ACTION_TYPE_DELETE_WORKOUT);
		WorkoutRequestListener requestListener = new WorkoutRequestListener(
				trackingEntity);
		RequestManager
				.queue()
				.useBackgroundQueue()
				.addRequest(
						new DeleteWorkoutRequest(getActivity(), workoutId),
						requestListener, requestListener).start();
	}

	private void requestSaveWorkout() {
		TrackingEntity trackingEntity = workoutEntity
				.generateTrackingEntity(TrackingEntity.ACTION_TYPE_SAVE_WORKOUT);
		WorkoutRequestListener requestListener = new WorkoutRequestListener(
				trackingEntity);
		// The server receives a CSV of a one-item list containing this workout, identified by the
		// tracking entity's `objectId`.
		List<WorkOutEntity> listWorkouts = new ArrayList<WorkOutEntity>();
		listWorkouts.add(workoutEntity);
		RequestManager
				.queue()
				.useBackgroundQueue()
				.addRequest(
						new SaveWorkoutRequest(getActivity(),
								trackingEntity.objectId, WorkoutCSVParser
										.writeToString(listWorkouts)),
						requestListener, requestListener).start();
	}

	/**
	 * In create mode, the detail screen is opened fresh with this workout's id and `is_edit_mode`
	 * set to true. In edit mode, the existing detail fragment, tagged with its simple class name,
	 * is marked `is_custom_workout` and this screen is popped back to it.
	 */
	private void switchToDetailWorkOutFragment() {
		if (!isEditMode) {
			WorkOutDetailFragment workoutDetailFragment = new WorkOutDetailFragment();
			Bundle bundle = new Bundle();
			bundle.putString("workout_id", workoutEntity.workoutId);
			bundle.putBoolean("is_edit_mode", true);
			workoutDetailFragment.setArguments(bundle);
			super.replaceFragment(workoutDetailFragment,
					WorkOutDetailFragment.class.getSimpleName(), null);
			return;
		}
		String tagFragment = WorkOutDetailFragment.class.getSimpleName();
		WorkOutDetailFragment fragment = (WorkOutDetailFragment) getFragmentManager()
				.findFragmentByTag(tagFragment);
		fragment.getArguments().putBoolean("is_custom_workout", true);
		getFragmentManager().popBackStack();
	}

	private static class WorkoutRequestListener implements Response.Listener<String>,
			Response.ErrorListener {

		private TrackingEntity trackingEntity;

		public WorkoutRequestListener(TrackingEntity trackingEntity) {
			super();
			this.trackingEntity = trackingEntity;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			DataController.getInstance().saveTracking(trackingEntity);
		}

		/**
		 * A status of "error" stores the tracking entity for later and "success" deletes it; any
		 * other status does nothing. Unparseable JSON or a missing status only prints the stack
		 * trace and leaves the tracking record unchanged.
		 */
		@Override
		public void onResponse(String json) {
			try {
				JSONObject jObject = new JSONObject(json);
				String status = jObject.getString("status");
				if (status.equals("error")) {
					DataController.getInstance().saveTracking(trackingEntity);
				} else if (status.equals("success")) {
					DataController.getInstance().deleteTracking(
							trackingEntity.objectId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
