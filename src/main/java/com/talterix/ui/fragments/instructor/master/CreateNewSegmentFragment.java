/*
 * Builds the screen for creating or editing one segment of a workout section held by the
 * WorkoutCreator singleton. Five rows (rpm, resistance, position, ftw, time) each wrap a
 * HorizontalPicker in a SegmentElementWapper. Values flow from a source segment into the temp
 * fields, then into picker indices through updateUIBinding, and back out through fetchUIBinding
 * before saving. Save either appends a new segment to the section's list or overwrites the edited
 * segment in place, then pops the back stack; delete removes the edited segment. loadDataIfNeed
 * must run before findViews and setupSegment, because both read isEditMode and segmentEntity.
 */
package com.talterix.ui.fragments.instructor.master;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talterix.R;
import com.talterix.ble.util.Log;
import com.talterix.entity.SectionEntity;
import com.talterix.entity.SegmentEntity;
import com.talterix.entity.WorkOutEntity;
import com.talterix.ui.fragments.BaseFragmentV2;
import com.talterix.util.Utils;
import com.obvetor.ui.HorizontalPicker;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CreateNewSegmentFragment extends BaseFragmentV2 implements SegmentElementWapper.OnValueChangeListener, View.OnClickListener {

	private static final String TAG = "CreateNewSegmentFragment";
	private SegmentElementWapper elementWapperRpm;
	private SegmentElementWapper elementWapperResistance;
	private SegmentElementWapper elementWapperPosition;
	private SegmentElementWapper elementWapperFtw;
	private SegmentElementWapper elementWapperTime;

	private RelativeLayout layoutSave;
	private RelativeLayout layoutDelete;
	private TextView textViewSave;
	private TextView textViewDelete;
	private RelativeLayout layoutRpm;
	private RelativeLayout layoutResistance;
	private RelativeLayout layoutPosition;
	private RelativeLayout layoutFtw;
	private RelativeLayout layoutTime;

	/**
	 * Defaults used when there is no source segment; DEFAULT_TIME is replaced in loadDataIfNeed in
	 * both modes.
	 */
	private final static int DEFAULT_RPM = 80;
	private final static int DEFAULT_RESISTANCE = 1;
	private final static int DEFAULT_POSITION = 0;
	private final static int DEFAULT_FTW = 1;
	private final static int DEFAULT_TIME = 30;
	private final static int MAX_TIME = 3599;

	/**
	 * Temp fields hold real rpm and ftw values, array indices for resistance and position, and a
	 * time value that equals its picker index.
	 */
	private int tempRPM = DEFAULT_RPM;
	private int tempIntensity = DEFAULT_RESISTANCE;
	private int tempPosition = DEFAULT_POSITION;
	private int tempFTW = DEFAULT_FTW;
	private int tempTime = DEFAULT_TIME;

	private final static int MAX_RPM = 120;
	private final static int MAX_FTW = 150;
	private final static String[] RESISTANCE_ARRAY = {"LOW", "MED", "HIGH"};
	private final static String[] POSITION_ARRAY = {"SIT", "STAND"};

	private SectionEntity sectionEntity;
	private SegmentEntity segmentEntity;
	/**
	 * Null means the arguments have not been read yet; loadDataIfNeed uses that to do its work
	 * only once.
	 */
	private Boolean isEditMode = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadDataIfNeed();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_instructor_create_new_segment, container, false);
		// The null check on isEditMode makes this a no-op when onCreate has already loaded the
		// data.
		loadDataIfNeed();
		setupActionBar();
		findViews(v);
		setupSegment();
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void loadDataIfNeed() {
		if (isEditMode == null) {
			Bundle bundle = getArguments();
			if (bundle != null) isEditMode = bundle.getBoolean("is_edit_mode", false);
			else isEditMode = false;

			// The section is dereferenced without a null check, so the singleton must hold a
			// section before this fragment opens.
			sectionEntity = WorkoutCreator.getInstance().getSectionEnity();

			if (isEditMode) {
				// Edit mode needs the singleton's segment to be set, since its time is read at
				// once.
				segmentEntity = WorkoutCreator.getInstance().getSegmentEntity();
				tempTime = segmentEntity.time;
			} else {
				// New segments start from the values of the last existing segment
				if (sectionEntity.segments != null && sectionEntity.segments.size() > 0) {
					final int size = sectionEntity.segments.size();
					// This is the last existing segment, used only to seed the pickers; delete is
					// hidden outside edit mode, so it is never removed from here.
					segmentEntity = sectionEntity.segments.get(size - 1);
				}
				// Example: music of 300 with segments of 120 and 90 gives a starting time of 90.
				// With no music the result is 0, which save rejects until the picker is moved.
				tempTime = calculateRemainingMusicTime(sectionEntity, null);
			}
		}
	}

	private int calculateRemainingMusicTime(SectionEntity sectionEntity, SegmentEntity segmentEntityEdit) {
		int remainingTime = 0;
		if (sectionEntity == null || sectionEntity.musicEmbedded == null) return remainingTime;

		remainingTime = sectionEntity.musicEmbedded.duration;
		if (sectionEntity.segments != null) {
			for (SegmentEntity segment : sectionEntity.segments) {
				// Compares by reference, so only the exact edited object is skipped; the one call
				// here passes null, so every segment is subtracted.
				if (segment == segmentEntityEdit) continue;
				remainingTime -= segment.time;
			}
		}
		// An overfilled section yields 0 instead of a negative picker index.
		remainingTime = Math.max(0, remainingTime);

		return remainingTime;
	}

	private void setupActionBar() {
		ImageButton ibBack = (ImageButton) getActivity().findViewById(R.id.ibBack);
		ibBack.setVisibility(View.VISIBLE);
		ibBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});

		showSupportActionBar(true);
		setTitle(R.string.instructor_build_workout_create_segment_action_bar);
		setIcon(null);
	}

	private void findViews(View v) {
		layoutSave = (RelativeLayout) v.findViewById(R.id.layout_save);
		layoutDelete = (RelativeLayout) v.findViewById(R.id.layout_delete);
		layoutRpm = (RelativeLayout) v.findViewById(R.id.layout_rpm);
		layoutResistance = (RelativeLayout) v.findViewById(R.id.layout_resistance);
		layoutPosition = (RelativeLayout) v.findViewById(R.id.layout_position);
		layoutFtw = (RelativeLayout) v.findViewById(R.id.layout_ftw);
		layoutTime = (RelativeLayout) v.findViewById(R.id.layout_time);

		textViewDelete = (TextView) v.findViewById(R.id.textView_delete);
		textViewSave = (TextView) v.findViewById(R.id.textView_save);

		applyFont(textViewSave);
		applyFont(textViewDelete);

		layoutSave.setOnClickListener(this);
		layoutDelete.setOnClickListener(this);

		// Delete only makes sense for an existing segment, so it is hidden in create mode.
		if (!isEditMode) {
			layoutDelete.setVisibility(View.GONE);
		}
	}

	private void setupSegment() {
		elementWapperRpm = new SegmentElementWapper(getActivity(), layoutRpm);
		elementWapperResistance = new SegmentElementWapper(getActivity(), layoutResistance);
		elementWapperPosition = new SegmentElementWapper(getActivity(), layoutPosition);
		elementWapperFtw = new SegmentElementWapper(getActivity(), layoutFtw);
		elementWapperTime = new SegmentElementWapper(getActivity(), layoutTime);

		elementWapperRpm.imageTarget.setImageResource(R.drawable.routine_rpm_icon);
		// The rpm picker lists 20 to 120 (101 entries), so an index is rpm minus 20 and the last
		// label is "120+".
		setupPicker(elementWapperRpm.picker, 20, MAX_RPM, "+");

		elementWapperResistance.imageTarget.setImageResource(R.drawable.routine_launch_icon);
		setupPicker(elementWapperResistance.picker, RESISTANCE_ARRAY);

		elementWapperPosition.imageTarget.setImageResource(R.drawable.routine_seated_icon);
		setupPicker(elementWapperPosition.picker, POSITION_ARRAY);

		elementWapperFtw.imageTarget.setImageResource(R.drawable.routine_ftp_icon);
		setupPicker(elementWapperFtw.picker, 1, MAX_FTW, "+");

		elementWapperTime.imageTarget.setImageResource(R.drawable.routine_clock_icon);
		// The time picker has 3601 entries, indices 0 to 3600, each index being the time value
		// itself.
		setupTimePicker(elementWapperTime.picker, 0, MAX_TIME + 1);

		// Each pair matches the first and last index of that row's picker, e.g. rpm 0 to 100 and
		// ftw 0 to 149.
		elementWapperTime.setLimit(new int[]{0, MAX_TIME + 1});
		elementWapperRpm.setLimit(new int[]{0, MAX_RPM - 20});
		elementWapperResistance.setLimit(new int[]{0, RESISTANCE_ARRAY.length - 1});
		elementWapperPosition.setLimit(new int[]{0, POSITION_ARRAY.length - 1});
		elementWapperFtw.setLimit(new int[]{0, MAX_FTW - 1});

		if (segmentEntity != null) {
			tempRPM = segmentEntity.rpm;
			tempFTW = segmentEntity.ftw;

			// A resistance or position string that matches no array entry, compared without case,
			// falls back to index 0 (LOW or SIT).
			tempIntensity = tempPosition = 0;

			for (int i = 0; i < RESISTANCE_ARRAY.length; i++) {
				if (RESISTANCE_ARRAY[i].equalsIgnoreCase(segmentEntity.resistance)) {
					tempIntensity = i;
					break;
				}
			}

			for (int j = 0; j < POSITION_ARRAY.length; j++) {
				if (POSITION_ARRAY[j].equalsIgnoreCase(segmentEntity.position)) {
					tempPosition = j;
					break;
				}
			}
		}
		updateUIBinding();
		// Called directly once because the value listeners are only registered below.
		changeColor(tempFTW);

		elementWapperRpm.registerOnValueChangeListener(this);
		elementWapperResistance.registerOnValueChangeListener(this);
		elementWapperPosition.registerOnValueChangeListener(this);
		elementWapperFtw.registerOnValueChangeListener(this);
		elementWapperTime.registerOnValueChangeListener(this);
	}

	private void updateUIBinding() {
		// Rpm below 20 is clamped to index 0; e.g. rpm 80 gives index 60, and ftw 1 gives index 0.
		final int rpmIndex = Math.max(0, tempRPM - 20);
		final int resistanceIndex = tempIntensity;
		final int positionIndex = tempPosition;
		final int ftwIndex = tempFTW - 1;
		final int timeIndex = tempTime;

		elementWapperRpm.picker.setSelectedIndex(rpmIndex);
		elementWapperResistance.picker.setSelectedIndex(resistanceIndex);
		elementWapperPosition.picker.setSelectedIndex(positionIndex);
		elementWapperFtw.picker.setSelectedIndex(ftwIndex);
		elementWapperTime.picker.setSelectedIndex(timeIndex);
	}

	private void fetchUIBinding() {
		// Adds back the offsets removed in updateUIBinding, so these fields hold real rpm and ftw
		// again.
		tempRPM = elementWapperRpm.picker.getSelectedIndex() + 20;
		tempIntensity = elementWapperResistance.picker.getSelectedIndex();
		tempPosition = elementWapperPosition.picker.getSelectedIndex();
		tempFTW = elementWapperFtw.picker.getSelectedIndex() + 1;
		tempTime = elementWapperTime.picker.getSelectedIndex();
	}

	private void setupPicker(HorizontalPicker picker, int from, int to, String endOfValue) {
		List<String> pickerValues = new ArrayList<String>();
		for (int i = from; i <= to; i++) {
			// Only the final value gets the suffix, and only when the suffix is non-empty; 1 to
			// 150 with "+" gives "1" to "149" and then "150+".
			if (i >= to && endOfValue.length() >= 1) {
				pickerValues.add(i + endOfValue);
			} else {
				pickerValues.add("" + i);
			}
		}
		picker.setData(pickerValues);
	}

	private void setupTimePicker(HorizontalPicker picker, int from, int to) {
		List<String> pickerValues = new ArrayList<String>();
		for (int i = from; i <= to; i++) {
			// The label for each index comes from WorkOutEntity.getTimeMinutes.
			pickerValues.add(WorkOutEntity.getTimeMinutes(i));
		}
		picker.setData(pickerValues);
	}

	private void setupPicker(HorizontalPicker picker, String[] values) {
		List<String> pickerValues = new ArrayList<String>();
		for (String string : values) {
			pickerValues.add(string);
		}
		picker.setData(pickerValues);
	}

	/**
	 * Returns a fresh entity with no ids, mapping the picker indices back to their resistance and
	 * position strings.
	 */
	private SegmentEntity generateEntity() {
		fetchUIBinding();
		SegmentEntity segmentEntity = new SegmentEntity();
		segmentEntity.rpm = tempRPM;
		segmentEntity.ftw = tempFTW;
		segmentEntity.position = POSITION_ARRAY[tempPosition];
		segmentEntity.resistance = RESISTANCE_ARRAY[tempIntensity];
		segmentEntity.time = tempTime;
		return segmentEntity;
	}

	@Override
	public void onClick(View v) {
		// Read first so the time check below uses the current picker positions.
		fetchUIBinding();
		if (v == layoutSave) {
			// Segments shorter than 30 are refused with a toast, and the screen stays open.
			if (tempTime < 30) {
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.instructor_build_workout_valid_time), Toast.LENGTH_LONG).show();
				return;
			}

			if (!isEditMode) {
				SegmentEntity segmentEntity = generateEntity();
				segmentEntity.sectionId = sectionEntity.id;
				segmentEntity.workoutId = sectionEntity.workoutId;
				// The new segment gets the section's ids and a random "segment_" id before being
				// appended to the shared list, which the caller sees after the back stack pops.
				segmentEntity.id = "segment_" + UUID.randomUUID().toString();
				segmentEntity.getLevelByFTW();
				sectionEntity.segments.add(segmentEntity);
				getFragmentManager().popBackStack();
			} else {
				SegmentEntity segmentEntity = generateEntity();
				// The five values are copied onto the existing object, so its ids and its place in
				// the section's list stay the same.
				this.segmentEntity.rpm = segmentEntity.rpm;
				this.segmentEntity.ftw = segmentEntity.ftw;
				this.segmentEntity.position = segmentEntity.position;
				this.segmentEntity.resistance = segmentEntity.resistance;
				this.segmentEntity.time = segmentEntity.time;
				this.segmentEntity.getLevelByFTW();
				getFragmentManager().popBackStack();
			}
		} else if (v == layoutDelete) {
			// Removes the edited object from the section's list by reference to what was loaded in
			// edit mode.
			sectionEntity.segments.remove(segmentEntity);
			getFragmentManager().popBackStack();
		}
	}

	private int getTotalTimeSegments() {
		int totalTime = 0;
		// Sums the time of every segment in the section.
		for (SegmentEntity segmentEntity : sectionEntity.segments) {
			totalTime += segmentEntity.time;
		}
		return totalTime;
	}

	private boolean isTotalTimeLongerThanSongDuration() {
		// A section with no music counts as already full. Otherwise the check is inclusive: a 300
		// duration with segments of 180 and 120 returns true.
		if (sectionEntity.musicEmbedded == null) return true;

		return (getTotalTimeSegments() >= sectionEntity.musicEmbedded.duration);
	}

	@Override
	public void onValueChange(SegmentElementWapper element, int newValue) {
		// The element and new value are ignored; all pickers are re-read and the color follows the
		// current ftw.
		fetchUIBinding();
		changeColor(tempFTW);
	}

	private void changeColor(int ftw) {
		// One color, derived from the ftw value, is applied to all five rows; any failure is
		// logged so the screen keeps working without the recolor.
		try {
			final int colorInt = Utils.colorIntForFtwValue(ftw, getActivity().getResources());
			elementWapperRpm.applyColor(colorInt);
			elementWapperResistance.applyColor(colorInt);
			elementWapperPosition.applyColor(colorInt);
			elementWapperFtw.applyColor(colorInt);
			elementWapperTime.applyColor(colorInt);
		} catch (Exception e) {
			Log.e(TAG, "changeColor", e);
		}
	}
}
