/*
 * Builds and manages the editor view for one workout section: a name field, a music row, a list of
 * segment rows and an add-routine button. A wrapper wraps either an existing SectionEntity or a
 * new one with an empty title and a random id. It then needs render(), which inflates the layout,
 * looks up the views, creates the SectionWapperControler for the segment list and adds one row per
 * stored segment. Clicks on the add-routine button, the music row and each segment row go to
 * listeners registered by the owner. The entity itself is changed in place by saveSectionTitle,
 * setMusic and the segment swaps the controller reports.
 */
package com.talterix.ui.fragments.instructor.master;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.InputFilter;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talterix.R;
import com.talterix.entity.MusicEmbeddedEntity;
import com.talterix.entity.SectionEntity;
import com.talterix.entity.SegmentEntity;
import com.talterix.entity.WorkOutEntity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class SectionWrapper implements View.OnClickListener {

	/**
	 * Segment row views in the order they were added; its size is the position reported when a new
	 * segment is requested.
	 */
	private List<View> listSegmentView;
	private Context context;
	private SectionEntity entity;

	private ViewGroup rootView;

	private EditText editTextSectionName;
	private RelativeLayout layoutAddSong;
	public RelativeLayout layoutSectionName;
	private TextView textViewMusic;
	private LinearLayout layoutListRoutine;
	private RelativeLayout layoutAddRoutine;

	private ImageView imageAddMusic;
	private ImageView imageAddRoutine;

	private OnAddNewSegmentClickListener addNewSegmentlistener;
	private OnAddSongClickListener addAddSongListener;
	private OnEditSegmentClickListener editSegmentListener;

	private SectionWapperControler sectionControler;

	private SectionWapperControler.OnSegmentDropListener onSegmentDropListener;

	/**
	 * Wraps an existing section; no views exist until render() runs, so the view accessors and
	 * addNewSegment need render() first.
	 */
	public SectionWrapper(Context context, SectionEntity section) {
		super();
		this.context = context;
		this.entity = section;
		this.listSegmentView = new ArrayList<View>();
	}

	/**
	 * Starts a new section with an empty title and a random UUID as its id.
	 */
	public SectionWrapper(Context context) {
		super();
		this.context = context;
		this.entity = new SectionEntity();
		this.entity.title = "";
		this.entity.id = UUID.randomUUID().toString();
		this.listSegmentView = new ArrayList<View>();
	}

	public void render() {

		// Inflated without a parent, so the caller must add getView() to its own container.
		rootView = (ViewGroup) View.inflate(context, R.layout.item_instructor_preview_section, null);
		findViews();
		// findViews must run first, because the segment rows need layoutListRoutine and the
		// controller that findViews creates.
		handlerCreateSegmentLayout();

		// The text is set through post, so it runs later from the UI thread's queue; the music
		// label keeps its layout text when the section has no music title.
		editTextSectionName.post(new Runnable() {

			@Override
			public void run() {
				editTextSectionName.setText(entity.title);
			}
		});

		textViewMusic.post(new Runnable() {

			@Override
			public void run() {
				if (entity.musicEmbedded != null && entity.musicEmbedded.title != null && !entity.musicEmbedded.title.isEmpty())
					textViewMusic.setText(entity.musicEmbedded.title);
			}
		});
	}

	public void enableInputSectionName(boolean enable) {
		editTextSectionName.setEnabled(enable);

	}

	/**
	 * Reads the live field, not entity.title, which changes only when saveSectionTitle is called.
	 */
	public String getTitle() {
		return editTextSectionName.getText().toString().trim();
	}
	
	/**
	 * Returns "" while the label still shows the add-song hint, compared after trimming and
	 * ignoring case; otherwise returns the trimmed label.
	 */
	public String getMusicName(){
		if(textViewMusic.getText().toString().trim().equalsIgnoreCase(context.getString(R.string.instructor_build_workout_text_hint_add_song))){
			return "";
		}else{
			return textViewMusic.getText().toString().trim();
		}
			
	}

	public View getView() {
		return rootView;
	}

	public SectionEntity getEntity() {
		return entity;
	}

	public List<View> getListSegmentView() {
		return listSegmentView;
	}

	public void saveSectionTitle() {
		entity.title = editTextSectionName.getText().toString().trim();
	}

	/**
	 * Inflates a preview row, fills it, tints it by the segment's ftw colour, appends it to both
	 * the layout and listSegmentView, and tags it so the click handler can pass the segment on; it
	 * does not add the segment to entity.segments, and the parameter hides the entity field.
	 */
	public void addNewSegment(SegmentEntity entity) {
		View rootSegment = View.inflate(context, R.layout.item_workout_preview, null);
		rootSegment.findViewById(R.id.layout_preview_routine).setBackgroundResource(R.color.preview_routine);
		RoutineViewHolder viewHolder = RoutineViewHolder.create(rootSegment);
		viewHolder.setData(entity);
		viewHolder.applyColor(WorkOutEntity.getFtwColor(context, entity.ftw));
		layoutListRoutine.addView(rootSegment);
		listSegmentView.add(rootSegment);
		rootSegment.setTag(entity);

		rootSegment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (editSegmentListener != null)
					editSegmentListener.onEditSegmentClick(SectionWrapper.this, (SegmentEntity) v.getTag());
			}
		});

		// Runs after the row has been added to the layout the controller was built with.
		sectionControler.reBuild();
	}

	/**
	 * Runs once per render; the add-routine button is wired here rather than in findViews.
	 */
	private void handlerCreateSegmentLayout() {
		// style the "add routine" button like a segment row
		RoutineViewHolder viewHolder = RoutineViewHolder.create(layoutAddRoutine);
		viewHolder.applyColor(context.getResources().getColor(R.color.preview_routine));
		layoutAddRoutine.setOnClickListener(this);

		// Each stored segment becomes a row in list order, so at render time row i of
		// listSegmentView matches entity.segments index i.
		for (SegmentEntity segment : entity.segments) {
			addNewSegment(segment);
		}
	}

	@Override
	public void onClick(View v) {
		// The position passed on is the current row count, so with 3 rows a new segment is
		// requested at position 3, after the last row.
		if (v == layoutAddRoutine) {
			if (addNewSegmentlistener != null)
				addNewSegmentlistener.onAddNewSegmentClick(SectionWrapper.this, listSegmentView.size());
		} else if (v == layoutAddSong) {
			if (addAddSongListener != null)
				addAddSongListener.onAddSongClick(SectionWrapper.this);
		}
	}

	public interface OnAddNewSegmentClickListener {
		public void onAddNewSegmentClick(SectionWrapper sectionWrapper, int position);
	}

	public interface OnAddSongClickListener {
		public void onAddSongClick(SectionWrapper sectionWrapper);
	}

	public void registerOnAddNewSegmentClickListener(OnAddNewSegmentClickListener listener) {
		this.addNewSegmentlistener = listener;
	}

	public void registerOnAddSongClickListener(OnAddSongClickListener listener) {
		this.addAddSongListener = listener;
	}

	public void registerOnEditSegmentClickListener(OnEditSegmentClickListener listener) {
		this.editSegmentListener = listener;
	}

	public interface OnEditSegmentClickListener {
		public void onEditSegmentClick(SectionWrapper sectionWrapper, SegmentEntity segment);
	}

	/**
	 * Looks up the parts of one segment preview row; it is also used on the add-routine button,
	 * which shares the ids. Building one always hides that view's section header.
	 */
	private static class RoutineViewHolder {
		public final View rootView;
		public final LinearLayout layoutSection;
		public final TextView textviewSection;
		public final ImageView imageviewRpm;
		public final TextView textviewRpm;
		public final ImageView imageviewLaunch;
		public final TextView textviewLaunch;
		public final ImageView imageviewSeated;
		public final TextView textviewSeated;
		public final ImageView imageviewFtw;
		public final TextView textviewFtw;
		public final ImageView imageviewClock;
		public final TextView textviewDuration;
		public final ImageView imageviewMusic;
		public final TextView textviewMusic;
		public final View layoutMusic;

		private RoutineViewHolder(View rootView, LinearLayout layoutSection, TextView textviewSection, ImageView imageviewRpm,
				TextView textviewRpm, ImageView imageviewLaunch, TextView textviewLaunch, ImageView imageviewSeated, TextView textviewSeated,
				ImageView imageviewFtw, TextView textviewFtw, ImageView imageviewClock, TextView textviewDuration, ImageView imageviewMusic,
				TextView textviewMusic, View layoutMusic) {
			super();
			this.rootView = rootView;
			this.layoutSection = layoutSection;
			this.textviewSection = textviewSection;
			this.imageviewRpm = imageviewRpm;
			this.textviewRpm = textviewRpm;
			this.imageviewLaunch = imageviewLaunch;
			this.textviewLaunch = textviewLaunch;
			this.imageviewSeated = imageviewSeated;
			this.textviewSeated = textviewSeated;
			this.imageviewFtw = imageviewFtw;
			this.textviewFtw = textviewFtw;
			this.imageviewClock = imageviewClock;
			this.textviewDuration = textviewDuration;
			this.imageviewMusic = imageviewMusic;
			this.textviewMusic = textviewMusic;
			this.layoutMusic = layoutMusic;
			this.layoutSection.setVisibility(View.GONE);
		}

		public static RoutineViewHolder create(View rootView) {
			LinearLayout layoutSection = (LinearLayout) rootView.findViewById(R.id.layout_section);
			TextView textviewSection = (TextView) rootView.findViewById(R.id.textview_section);
			ImageView imageviewRpm = (ImageView) rootView.findViewById(R.id.imageview_rpm);
			TextView textviewRpm = (TextView) rootView.findViewById(R.id.textview_rpm);
			ImageView imageviewLaunch = (ImageView) rootView.findViewById(R.id.imageview_launch);
			TextView textviewLaunch = (TextView) rootView.findViewById(R.id.textview_launch);
			ImageView imageviewSeated = (ImageView) rootView.findViewById(R.id.imageview_seated);
			TextView textviewSeated = (TextView) rootView.findViewById(R.id.textview_seated);
			ImageView imageviewFtw = (ImageView) rootView.findViewById(R.id.imageview_ftw);
			TextView textviewFtw = (TextView) rootView.findViewById(R.id.textview_ftw);
			ImageView imageviewClock = (ImageView) rootView.findViewById(R.id.imageview_clock);
			TextView textviewDuration = (TextView) rootView.findViewById(R.id.textview_time);
			ImageView imageviewMusic = (ImageView) rootView.findViewById(R.id.imageview_music);
			TextView textviewMusic = (TextView) rootView.findViewById(R.id.textview_music);
			View layoutMusic = rootView.findViewById(R.id.layout_music);
			return new RoutineViewHolder(rootView, layoutSection, textviewSection, imageviewRpm, textviewRpm, imageviewLaunch, textviewLaunch,
					imageviewSeated, textviewSeated, imageviewFtw, textviewFtw, imageviewClock, textviewDuration, imageviewMusic, textviewMusic,
					layoutMusic);
		}

		/**
		 * Tints the five icon and text pairs; the section header and the music row keep their
		 * colours.
		 */
		public void applyColor(int color) {
			imageviewRpm.setColorFilter(color);
			textviewRpm.setTextColor(color);

			imageviewLaunch.setColorFilter(color);
			textviewLaunch.setTextColor(color);

			imageviewSeated.setColorFilter(color);
			textviewSeated.setTextColor(color);

			imageviewFtw.setColorFilter(color);
			textviewFtw.setTextColor(color);

			imageviewClock.setColorFilter(color);
			textviewDuration.setTextColor(color);
		}

		/**
		 * Numbers become text through concatenation, so an ftw of 75 shows "75%"; the time is
		 * formatted by WorkOutEntity.getTimeMinutes.
		 */
		public void setData(SegmentEntity entity) {
			textviewRpm.setText(entity.rpm + "");

			textviewSeated.setText(entity.position + "");

			textviewFtw.setText(entity.ftw + "%");

			textviewLaunch.setText(entity.resistance);

			textviewDuration.setText(WorkOutEntity.getTimeMinutes(entity.time));
		}
	}

	/**
	 * The listener is handed to the controller inside findViews, so it has to be registered before
	 * render(); one registered later is stored but not passed on.
	 */
	public void registerOnSegmentDropListener(SectionWapperControler.OnSegmentDropListener listener) {
		this.onSegmentDropListener = listener;
	}

	private void findViews() {
		editTextSectionName = (EditText) rootView.findViewById(R.id.editText_section_name);
		layoutAddSong = (RelativeLayout) rootView.findViewById(R.id.layout_add_song);
		textViewMusic = (TextView) rootView.findViewById(R.id.textView_music);
		layoutListRoutine = (LinearLayout) rootView.findViewById(R.id.layout_list_routine);
		layoutAddRoutine = (RelativeLayout) rootView.findViewById(R.id.layout_add_routine);
		layoutSectionName = (RelativeLayout) rootView.findViewById(R.id.layout_section_name);

		// Whatever is typed is upper-cased as it is entered.
		editTextSectionName.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

		layoutAddSong.setOnClickListener(this);

		imageAddMusic = (ImageView) rootView.findViewById(R.id.image_add_music);
		imageAddRoutine = (ImageView) rootView.findViewById(R.id.image_add_routine);

		imageAddMusic.setColorFilter(context.getResources().getColor(R.color.text_white));
		imageAddRoutine.setColorFilter(context.getResources().getColor(R.color.text_white));

		TextView textViewAddRoutine = (TextView) rootView.findViewById(R.id.textView_add_routine);

		// The font is loaded from the app's assets again on every render.
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/futura-condensed-extrabold.ttf");

		textViewAddRoutine.setTypeface(typeface, Typeface.BOLD);
		textViewMusic.setTypeface(typeface, Typeface.BOLD);

		sectionControler = new SectionWapperControler(layoutListRoutine);

		// Keeps entity.segments in the order the controller reports when a drag swaps two rows.
		sectionControler.registerOnSegmentSwapListener(new SectionWapperControler.OnSegmentSwapListener() {

			@Override
			public void onSegmentSwaped(int from, int to) {
				Collections.swap(entity.segments, from, to);
			}
		});

		// Returning true for every action, including the drag start, makes the name field accept
		// the drag, so a segment dropped on it still gets its opacity back.
		editTextSectionName.setOnDragListener(new View.OnDragListener() {

			@Override
			public boolean onDrag(View view, DragEvent event) {

				int dragEvent = event.getAction();
				switch (dragEvent) {
				case DragEvent.ACTION_DROP:

					// restore the dragged segment's opacity; another app's drag carries no segment
					View segmentView = (View) event.getLocalState();
					if (segmentView != null) {
						segmentView.setAlpha(1);
					}
					break;
				default:
					break;
				}
				return true;
			}
		});

		sectionControler.registerOnSegmentDropListener(onSegmentDropListener);
	}

	/**
	 * Indices 0 to 3 use their own ordinal strings; larger ones append the _th string to the
	 * number, so index 7 gives "7" plus that suffix. The ordinal fills argument {0} of the hint
	 * format, and the <i> wrapper parsed by Html.fromHtml makes the hint italic.
	 */
	public void setSectionHint(int index) {
		String ordinal = "";
		if (index == 0) {
			ordinal = context.getString(R.string.zst);
		} else if (index == 1) {
			ordinal = context.getString(R.string.fst);
		} else if (index == 2) {
			ordinal = context.getString(R.string._2nd);
		} else if (index == 3) {
			ordinal = context.getString(R.string._3rd);
		} else {
			ordinal = index + context.getString(R.string._th);
		}

		String text = context.getResources().getString(R.string.instructor_build_workout_text_hint_type_section);

		text = MessageFormat.format(text, new Object[] { ordinal });

		String html = "<i>" + text + "</i>";

		this.editTextSectionName.setHint(Html.fromHtml(html));
	}

	/**
	 * Replaces any earlier music with a new record that has its own random id and is linked to
	 * this section's id and workoutId; the label is updated at once, not posted.
	 */
	public void setMusic(String title, String localPath, int duration) {
		MusicEmbeddedEntity musicEmbeddedEntity = new MusicEmbeddedEntity();
		musicEmbeddedEntity.id = UUID.randomUUID().toString();
		musicEmbeddedEntity.workoutId = entity.workoutId;
		musicEmbeddedEntity.sectionId = entity.id;
		musicEmbeddedEntity.title = title;
		musicEmbeddedEntity.localPath = localPath;
		musicEmbeddedEntity.duration = duration;

		this.entity.musicEmbedded = musicEmbeddedEntity;
		this.textViewMusic.setText(title);
	}
}
