/*
 * Shows a read-only preview of a workout as a list with one row per segment, grouped by section.
 * The workout is loaded once by the "workout_id" argument. getPreviewItem flattens it into
 * PreviewItem rows that carry the segment, its level color and the section's music title, plus a
 * section header on each section's first row only. WorkOutPreviewAdapter draws these rows and
 * caches each row's child views in a ViewHolder.
 */
package com.talterix.ui.fragments.workout;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talterix.R;
import com.talterix.common.DataController;
import com.talterix.entity.SectionEntity;
import com.talterix.entity.SegmentEntity;
import com.talterix.entity.WorkOutEntity;
import com.talterix.ui.fragments.BaseFragmentV2;

import java.util.ArrayList;
import java.util.List;

public class 	WorkOutPreviewFragment extends BaseFragmentV2 {
    /**
     * Kept across view re-creation, so coming back from the back stack reuses the loaded workout
     * instead of querying again.
     */
    private WorkOutEntity workoutEntity;
    private ListView listView;
	/**
	 * Rebuilt in full on each onCreateView. Order follows sections, then segments within each
	 * section.
	 */
	private ArrayList<PreviewItem> previewItems;
	private WorkOutPreviewAdapter adapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loading here means the workout is usually ready before any view exists. onCreateView
        // calls loadDataIfNeed again, which does nothing once the field is set.
        loadDataIfNeed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
    		View view = inflater.inflate(R.layout.fragment_workout_preview, container,
                false);
            loadDataIfNeed();
    	    listView = (ListView) view.findViewById(R.id.listView);
    	    setupActionBar();
    	    getPreviewItem();
    	    adapter = new WorkOutPreviewAdapter(getActivity(), previewItems);
    	    listView.setAdapter(adapter);
    	    return view;
    }
    
    /**
     * Queries DataController only while workoutEntity is null, so repeat calls cost nothing. If a
     * lookup leaves the field null, the next call tries again.
     */
    private void  loadDataIfNeed(){
        if (workoutEntity == null) {
            String workoutId = getArguments().getString("workout_id");
            workoutEntity = DataController.getInstance().getWorkOut(workoutId);
        }
    }

    private void setupActionBar()
    {
        ImageButton ibBack = (ImageButton) getActivity().findViewById(R.id.ibBack);
        ibBack.setVisibility(View.VISIBLE);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    	
        showSupportActionBar(true);
        setTitle(getResources().getString(R.string.workout_preview_title_action_bar));
        setIcon(null);
    }
   
    
	
	/**
	 * Walks sections in order and adds one PreviewItem per segment. A section with no segments
	 * adds no row, so its header and music never appear.
	 */
	private void getPreviewItem(){
    	previewItems = new ArrayList<PreviewItem>();
    	for (SectionEntity section : workoutEntity.sections) {
    		// An empty string stands for no embedded music. The adapter treats it like null and
    		// hides the music icon.
    		String music = "";

            if (section.musicEmbedded != null)
            	music = section.musicEmbedded.title;

            for (int i = 0; i < section.segments.size(); i++) {
                SegmentEntity seg = section.segments.get(i);
                // The segment's level number picks a color resource id, resolved here to a color
                // value. The adapter then applies it to that row's metric icons and texts.
                int color = getActivity().getResources().getColor(WorkOutEntity.getLevelColorResId(seg.levelNo));
                // Only the first segment of a section carries the header, so each header shows
                // once at the top of its section.
                if (i == 0) {
                    String title = "";
                    // Joins the trimmed, upper-cased prefix and title with " - " when both are
                    // non-blank. For example, prefix " warm up " and title "Intro" give "WARM UP -
                    // INTRO". If both are blank, title stays "", which still shows the header
                    // block but hides its title line.
                    if (!section.prefix.trim().isEmpty() && !section.title.trim().isEmpty()) {
                        title = section.prefix.trim().toUpperCase() + " - " + section.title.trim().toUpperCase();
                    } else if (!section.prefix.trim().isEmpty()) {
                        title = section.prefix.trim().toUpperCase();
                    } else if (!section.title.trim().isEmpty()) {
                        title = section.title.trim().toUpperCase();
                    }

                    previewItems.add(new PreviewItem(seg, color, music, title));
                } else {
                	// Later rows get a null section title, which tells the adapter to hide the
                	// whole header block.
                	previewItems.add(new PreviewItem(seg, color, music));
                }

            }
        }

    }
    
    
    /**
     * Row model for the preview list. A null sectionTitle marks a plain segment row; a non-null
     * one means the row also shows the section header and music.
     */
    private static class PreviewItem {
        public SegmentEntity segmentEntity;
        public int color;
        public String  music;
        public String sectionTitle;
        
        public PreviewItem(SegmentEntity segment, int textColor, String music){
        	this(segment, textColor, music, null);
        }
        public PreviewItem(SegmentEntity segment, int textColor, String music, String section){
            this.segmentEntity = segment;
            this.sectionTitle = section;
          	this.color = textColor;
           	this.music = music;
        }
    }

    /**
     * Renders PreviewItem rows from item_workout_preview. It passes 0 as the resource id to the
     * superclass because getView inflates and binds rows itself.
     */
    public static class WorkOutPreviewAdapter extends ArrayAdapter<PreviewItem> {
        private LayoutInflater mInflater;
        private Typeface tf;

        public WorkOutPreviewAdapter(Context context, List<PreviewItem> items) {
            super(context, 0, items);

            mInflater = LayoutInflater.from(context);
            
            // The font is read from assets once per adapter and reused for every section title.
            tf=Typeface.createFromAsset(context.getAssets(), "fonts/futura-condensed-extrabold.ttf");

        }

        /**
         * Same setup as the list constructor, for callers holding an array.
         */
        public WorkOutPreviewAdapter(Context context, PreviewItem[] objects) {
            super(context, 0, objects);

            mInflater = LayoutInflater.from(context);
            tf=Typeface.createFromAsset(context.getAssets(), "fonts/futura-condensed-extrabold.ttf");

            
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and gets a ViewHolder as its tag. A recycled row reuses that
            // holder, so findViewById runs once per row view, not once per bind.
            if (convertView == null) {
                LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.item_workout_preview, parent, false);

                holder = ViewHolder.create(layout);
                layout.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            PreviewItem item = getItem(position);

            // Color and segment data are set on every call, because a recycled row still shows
            // values from the item it held before.
            holder.applyColor(item.color);
            holder.setData(item.segmentEntity);
            // There are three header states. Null hides the whole header; an empty string shows
            // the header and music but not the title line; any other text shows both, in the bold
            // condensed font.
            if (item.sectionTitle == null) {
            	holder.layoutSection.setVisibility(View.GONE);
            }else{
            	holder.layoutSection.setVisibility(View.VISIBLE);
            	
                if (item.sectionTitle.isEmpty())
                	holder.layoutSectionTitle.setVisibility(View.GONE);
                else{
                	holder.layoutSectionTitle.setVisibility(View.VISIBLE);
                	holder.textviewSection.setText(item.sectionTitle);
                	holder.textviewSection.setTypeface(tf, android.graphics.Typeface.BOLD) ; 
                }
            	// The music icon is tinted white whatever the segment color. It is made invisible,
            	// keeping its space, when the music text is null or empty.
            	holder.imageviewMusic.setColorFilter(getContext().getResources().getColor(R.color.white));
            	holder.textviewMusic.setText(item.music);
            	holder.imageviewMusic.setVisibility((item.music == null || item.music.isEmpty()) ? View.INVISIBLE : View.VISIBLE);
            	
            }

            // rootView is the inflated layout. When recycled it is the same object as convertView,
            // since the holder was stored as that layout's tag.
            return holder.rootView;
        }

        /**
         * Holds the child views found once in create, so getView can bind a row without any
         * lookups.
         */
        private static class ViewHolder {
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
            public final View layoutSectionTitle;
            
            public final LinearLayout rootView;


            private ViewHolder(LinearLayout rootView, LinearLayout layoutSection, TextView textviewSection,
                               ImageView imageviewRpm, TextView textviewRpm, ImageView imageviewLaunch,
                               TextView textviewLaunch, ImageView imageviewSeated, TextView textviewSeated,
                               ImageView imageviewFtw, TextView textviewFtw, ImageView imageviewClock,
                               TextView textviewDuration, ImageView imageviewMusic, TextView textviewMusic, View layoutMusic, View layoutSectionTitle) {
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
                this.layoutMusic =layoutMusic;
                this.layoutSectionTitle = layoutSectionTitle;
            }

            /**
             * Finds each child by id in the inflated row; the duration text uses the textview_time
             * id. The results go straight into the private constructor.
             */
            public static ViewHolder create(LinearLayout rootView) {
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
                View layoutSectionTitle = rootView.findViewById(R.id.layout_section_title);


                return new ViewHolder(rootView, layoutSection, textviewSection, imageviewRpm, textviewRpm,
                			imageviewLaunch, textviewLaunch, imageviewSeated, textviewSeated, imageviewFtw, textviewFtw,
                            imageviewClock,  textviewDuration, imageviewMusic, textviewMusic,layoutMusic, layoutSectionTitle);
            }

            /**
             * Tints the five metric icons and their texts with the level color. The section and
             * music views are left untouched, so the music icon keeps its white tint.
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
             * rpm and position become text through string concatenation, and ftw gets a percent
             * sign, so a value of 85 shows as "85%". Resistance is set as it is, and time is
             * formatted by WorkOutEntity.getTimeMinutes.
             */
            public void setData(SegmentEntity segment) {
                textviewRpm.setText(""+segment.rpm);
                textviewSeated.setText("" + segment.position);
                textviewFtw.setText(segment.ftw + "%");
                textviewLaunch.setText(segment.resistance);
                textviewDuration.setText(WorkOutEntity.getTimeMinutes(segment.time));

             }
        }
    }
    
}
