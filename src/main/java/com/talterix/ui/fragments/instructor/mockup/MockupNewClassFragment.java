/*
 * Builds an instructor's new-class form out of stacked sections, each holding workout segments
 * entered one at a time. The fragment creates the first section when its view is created. Each
 * section, once its first segment is confirmed, calls back so the fragment appends another section
 * below it. A section opens a segment editor when its routine row is tapped and hides that row
 * until the segment is confirmed, so each section has at most one open editor. The editor writes
 * RPM, FTW, time, posture and intensity straight into its SegmentEntity, which the section's
 * SectionEntity already holds, and on confirmation swaps its inputs for a level-coloured preview.
 */
package com.talterix.ui.fragments.instructor.mockup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talterix.R;
import com.talterix.entity.SectionEntity;
import com.talterix.entity.SegmentEntity;
import com.talterix.entity.WorkOutEntity;
import com.talterix.ui.fragments.BaseFragmentV2;
import com.talterix.ui.widgets.timepicker.THTimePicker;
import com.talterix.ui.widgets.timepicker.THTimePickerDialog;

import java.util.ArrayList;
import java.util.List;

public class MockupNewClassFragment extends BaseFragmentV2 {

    private ScrollView scrollView;
    private ViewGroup contentScrollView;
    private ViewGroup sectionContainer;
    private TextView textviewClassDescription;
    private EditText editTextClassDescription;

    /**
     * Sections in the order they were added to sectionContainer; entries are only appended, one
     * per addSection call.
     */
    private List<MySectionWapper> sectionWapperList;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_class, container, false);
        // findViews must run before addSection, which attaches the new section to
        // sectionContainer, and the list must exist before addSection appends to it.
        findViews(view);
        setupActionBar();
        sectionWapperList = new ArrayList<>();
        addSection(getString(R.string.first_section_title_hint));
        return view;
    }

    /**
     * Appends a section view and its wrapper, hints the name field with the given text and moves
     * focus there. The registered callback makes this section, when its first segment is
     * confirmed, append the next section. Each section fires that callback at most once, so
     * confirming more segments in the same section adds nothing more.
     */
    private void addSection(String hint) {
        MySectionWapper section = new MySectionWapper(getActivity());
        section.registerOnFristSegmentConfirmedListener(new MySectionWapper.OnFristSegmentConfirmedListener() {
            @Override
            public void onFristSegmentConfirmed() {
                addSection(getString(R.string.next_section_title));
            }
        });
        sectionContainer.addView(section.getView());
        sectionWapperList.add(section);
        // Focus moves to the newest section, so adding a section pulls input away from whatever
        // field had focus.
        section.editTextClassName.setHint(hint);
        section.editTextClassName.requestFocus();
    }

    /**
     * The back button is looked up in the activity rather than in this fragment's view, and pops
     * the top entry of the fragment manager's back stack; the action bar is then shown with the
     * new-class title and no icon.
     */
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
        setTitle(getString(R.string.new_class));
        setIcon(null);
    }

    private void findViews(View view) {
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        contentScrollView = (ViewGroup) view.findViewById(R.id.layout_content_scrollView);
        sectionContainer = (ViewGroup) view.findViewById(R.id.layout_section_container);
        textviewClassDescription = (TextView) view.findViewById(R.id.textview_class_description);
        editTextClassDescription = (EditText) view.findViewById(R.id.editText_class_description);
        // The description label starts hidden and is driven only by the focus listener below.
        textviewClassDescription.setVisibility(View.GONE);
        editTextClassDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The label shows while the description field has focus. After focus leaves, it
                // stays only if text was entered, so leaving an empty field hides it again.
                if (hasFocus) {
                    textviewClassDescription.setVisibility(View.VISIBLE);
                } else if (editTextClassDescription.length() > 0) {
                    textviewClassDescription.setVisibility(View.VISIBLE);
                } else {
                    textviewClassDescription.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Wraps one inflated section view and its SectionEntity. Tapping the routine row opens a
     * segment editor, which reports back through onSegmentConfirmed; that reopens the row and, the
     * first time only, asks the fragment for a further section.
     */
    public static class MySectionWapper implements MySegmentWapper.OnSegmentConfirmListener, View.OnClickListener {

        private Context context;
        private ViewGroup rootView;
        private ViewGroup container;
        public EditText editTextClassName;
        public TextView textviewAddMusic;
        private View viewRoutine;

        /**
         * Receives each segment entity as soon as its editor is created, so it includes segments
         * that are not yet confirmed.
         */
        private SectionEntity entity;

        /**
         * Segment editors in creation order, kept parallel to entity.segments.
         */
        private List<MySegmentWapper> segmentWapperList;

        public MySectionWapper(Context context) {
            this.context = context;
            entity = new SectionEntity();

            // Inflated without a parent; the fragment attaches the returned view to its section
            // container.
            rootView = (ViewGroup) View.inflate(context, R.layout.mockup_item_new_class_section, null);

            //find views
            viewRoutine = rootView.findViewById(R.id.layout_routine);
            textviewAddMusic = (TextView) rootView.findViewById(R.id.textview_add_music);
            editTextClassName = (EditText) rootView.findViewById(R.id.editText_class_name);
            container = (ViewGroup) rootView.findViewById(R.id.layout_container);

            segmentWapperList = new ArrayList<>();

            //bind events
            viewRoutine.setOnClickListener(this);
            textviewAddMusic.setOnClickListener(this);

        }

        public View getView() {
            return rootView;
        }

        public SectionEntity getEntity() {
            return entity;
        }

        @Override
        public void onClick(View v) {

            if (v == viewRoutine) {
                // Hiding the routine row stops a second editor from opening in this section until
                // the current one is confirmed.
                viewRoutine.setVisibility(View.GONE);
                MySegmentWapper segmentWapper = new MySegmentWapper(context);
                segmentWapper.registerOnSegmentConfirmListener(this);
                container.addView(segmentWapper.getView());
                segmentWapperList.add(segmentWapper);
                // The section entity holds the same object the editor later writes into, so values
                // chosen in the editor reach the section's data without any copy step.
                entity.segments.add(segmentWapper.getEntity());
            } else if (v == textviewAddMusic) {

            }

        }

        /**
         * Called by a segment editor when its done row is tapped. hasSegment is set only when a
         * listener is present, so the add-section callback runs once per section; a confirmation
         * made before any listener is registered leaves a later one still able to notify.
         */
        @Override
        public void onSegmentConfirmed(MySegmentWapper source) {
            viewRoutine.setVisibility(View.VISIBLE);
            if (listener != null && !hasSegment) {
                hasSegment = true;
                listener.onFristSegmentConfirmed();
            }
        }

        public static interface OnFristSegmentConfirmedListener {
            void onFristSegmentConfirmed();
        }

        /**
         * True once this section has asked the fragment for a following section.
         */
        private boolean hasSegment;
        private OnFristSegmentConfirmedListener listener;

        /**
         * Private, yet callable from the fragment because both are nested in the same top-level
         * class; only one listener is kept, so a later call replaces it.
         */
        private void registerOnFristSegmentConfirmedListener(OnFristSegmentConfirmedListener listener) {
            this.listener = listener;
        }

    }

    /**
     * Editor for one segment. Tapping a field opens a number dialog, a time picker or a spinner,
     * and each choice is stored in the segment entity at once. Tapping done locks the editor,
     * notifies the section and replaces the inputs with a preview.
     */
    private static class MySegmentWapper implements View.OnClickListener {

        private Context context;
        private SegmentEntity entity;
        private View rootView;
        private View previewRoutineView;
        private View inputSegmentView;

        private View layoutDone;
        private TextView textviewDone;
        private TextView textviewRpm;
        private TextView textviewIntensity;
        private TextView textviewPosture;
        private TextView textviewFtw;
        private TextView textviewtime;

        private Spinner spinnerIntensity;
        private Spinner spinnerPosture;

        /**
         * Views of the read-only preview shown after the segment is confirmed.
         */
        private PreviewViewHolder previewHolder;

        public View getView() {
            return rootView;
        }

        public SegmentEntity getEntity() {
            return entity;
        }

        public MySegmentWapper(Context context) {
            this.context = context;
            rootView = View.inflate(context, R.layout.mockup_item_new_class_segment, null);
            findViews(rootView);
            entity = new SegmentEntity();
        }

        public void registerOnSegmentConfirmListener(OnSegmentConfirmListener listener) {
            this.listener = listener;
        }

        private void findViews(View view) {
            previewRoutineView = view.findViewById(R.id.layout_preview_routine);
            inputSegmentView = view.findViewById(R.id.layout_input_segment);

            layoutDone = view.findViewById(R.id.layout_done);
            textviewDone = (TextView) view.findViewById(R.id.textview_done);
            textviewRpm = (TextView) view.findViewById(R.id.textview_rpm);
            textviewIntensity = (TextView) view.findViewById(R.id.textview_intensity);
            textviewPosture = (TextView) view.findViewById(R.id.textview_posture);
            textviewFtw = (TextView) view.findViewById(R.id.textview_ftw);
            textviewtime = (TextView) view.findViewById(R.id.textview_time);

            //bind events
            textviewRpm.setOnClickListener(this);
            textviewIntensity.setOnClickListener(this);
            textviewPosture.setOnClickListener(this);
            textviewFtw.setOnClickListener(this);
            textviewtime.setOnClickListener(this);
            layoutDone.setOnClickListener(this);

            // Spinner ---
            // Spinner Posture
            spinnerPosture = (Spinner) view.findViewById(R.id.spinner_posture);
            setupPostureSpinner();
            // Spinner Intensity
            spinnerIntensity = (Spinner) view.findViewById(R.id.spinner_intensity);
            setupIntensitySpinner();

            // Both the preview's section header and the whole preview start hidden; the preview
            // becomes visible only when done is tapped.
            previewHolder = PreviewViewHolder.create(previewRoutineView);
            previewHolder.layoutSection.setVisibility(View.GONE);
            previewRoutineView.setVisibility(View.GONE);
        }

        /**
         * Two choices, seated and standing; the chosen label itself, not its index, becomes the
         * entity's position.
         */
        private void setupPostureSpinner() {
            List<String> spinnerArray = new ArrayList<String>();
            spinnerArray.add(context.getString(R.string._seated));
            spinnerArray.add(context.getString(R.string._stand));

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    context, android.R.layout.simple_spinner_item, spinnerArray);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerPosture.setAdapter(adapter);
            spinnerPosture.setSelection(-1);
            spinnerPosture.setOnItemSelectedListener(new OnMySpinnerItemSelectedListener(textviewPosture));
        }

        /**
         * Low, medium and high; the chosen label is stored in entity.resistance, which the preview
         * later shows in its launch row.
         */
        private void setupIntensitySpinner() {
            List<String> spinnerArray = new ArrayList<String>();
            spinnerArray.add(context.getString(R.string._low));
            spinnerArray.add(context.getString(R.string._medium));
            spinnerArray.add(context.getString(R.string._high));

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    context, android.R.layout.simple_spinner_item, spinnerArray);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerIntensity.setAdapter(adapter);
            spinnerIntensity.setOnItemSelectedListener(new OnMySpinnerItemSelectedListener(textviewIntensity));
        }

        /**
         * Cleared for good when done is tapped, so every later tap on this editor's fields is
         * ignored.
         */
        private boolean isClickAble = true;

        @Override
        public void onClick(View v) {

            if (!isClickAble) {
                return;
            }

            // Intensity and posture open their spinner's dropdown through a simulated click; RPM
            // and FTW open number prompts and time opens a picker.
            if (v == textviewRpm) {
                showInputRPMDialog(context);
            } else if (v == textviewIntensity) {
                spinnerIntensity.performClick();
            } else if (v == textviewPosture) {
                spinnerPosture.performClick();
            } else if (v == textviewFtw) {
                showInputFTWDialog(context);
            } else if (v == textviewtime) {
                showSetTimeDialog(context, textviewtime);
            } else if (v == layoutDone) {
                // The listener runs before the preview is filled, so the section reopens its
                // routine row as this editor collapses into its preview.
                isClickAble = false;
                layoutDone.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onSegmentConfirmed(this);
                }
                inputSegmentView.setVisibility(View.GONE);
                previewRoutineView.setVisibility(View.VISIBLE);
                displayPreview();
            }

        }

        /**
         * The colour comes from the level that WorkOutEntity derives from the FTW value, resolved
         * to a colour resource, and is applied before the values are written.
         */
        private void displayPreview() {
            int c = context.getResources().getColor(WorkOutEntity.getLevelColorResId(entity.getLevelByFTW()));
            previewHolder.applyColor(c);
            previewHolder.setData(entity);
        }

        private OnSegmentConfirmListener listener;

        private static interface OnSegmentConfirmListener {
            void onSegmentConfirmed(MySegmentWapper source);
        }

        /**
         * Holds the preview row's views. The music views and the section header are looked up, but
         * this class never tints or fills them; the header is only hidden, from findViews.
         */
        private static class PreviewViewHolder {

            public final View rootView;
            public final LinearLayout layoutSection;  // gone
            public final TextView textviewSection;
            public final ImageView imageviewRpm; //rpm
            public final TextView textviewRpm; //rpm
            public final ImageView imageviewLaunch; //launch
            public final TextView textviewLaunch; //launch
            public final ImageView imageviewSeated; //position
            public final TextView textviewSeated; //position
            public final ImageView imageviewFtw; //ftw
            public final TextView textviewFtw; //ftw
            public final ImageView imageviewClock; //duration
            public final TextView textviewDuration; //duration
            public final ImageView imageviewMusic; //ignore
            public final TextView textviewMusic; //ignore
            public final View layoutMusic; //ignore

            private PreviewViewHolder(View rootView, LinearLayout layoutSection, TextView textviewSection, ImageView imageviewRpm, TextView textviewRpm, ImageView imageviewLaunch, TextView textviewLaunch, ImageView imageviewSeated, TextView textviewSeated, ImageView imageviewFtw, TextView textviewFtw, ImageView imageviewClock, TextView textviewDuration, ImageView imageviewMusic, TextView textviewMusic, View layoutMusic) {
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
            }

            public static PreviewViewHolder create(View view) {
                LinearLayout layoutSection = (LinearLayout) view.findViewById(R.id.layout_section);
                TextView textviewSection = (TextView) view.findViewById(R.id.textview_section);
                ImageView imageviewRpm = (ImageView) view.findViewById(R.id.imageview_rpm);
                TextView textviewRpm = (TextView) view.findViewById(R.id.textview_rpm);
                ImageView imageviewLaunch = (ImageView) view.findViewById(R.id.imageview_launch);
                TextView textviewLaunch = (TextView) view.findViewById(R.id.textview_launch);
                ImageView imageviewSeated = (ImageView) view.findViewById(R.id.imageview_seated);
                TextView textviewSeated = (TextView) view.findViewById(R.id.textview_seated);
                ImageView imageviewFtw = (ImageView) view.findViewById(R.id.imageview_ftw);
                TextView textviewFtw = (TextView) view.findViewById(R.id.textview_ftw);
                ImageView imageviewClock = (ImageView) view.findViewById(R.id.imageview_clock);
                // The duration label uses the same id as the editor's time field, textview_time;
                // this lookup is scoped to the preview subtree passed in.
                TextView textviewDuration = (TextView) view.findViewById(R.id.textview_time);
                ImageView imageviewMusic = (ImageView) view.findViewById(R.id.imageview_music);
                TextView textviewMusic = (TextView) view.findViewById(R.id.textview_music);
                View layoutMusic = view.findViewById(R.id.layout_music);

                return new PreviewViewHolder(view, layoutSection, textviewSection, imageviewRpm, textviewRpm, imageviewLaunch, textviewLaunch, imageviewSeated,
                        textviewSeated, imageviewFtw, textviewFtw, imageviewClock, textviewDuration, imageviewMusic, textviewMusic, layoutMusic);
            }

            /**
             * Tints the five icons and colours their labels with one resolved colour value; the
             * music row keeps its own colours.
             */
            public void applyColor(int c) {
                imageviewRpm.setColorFilter(c);
                textviewRpm.setTextColor(c);
                imageviewLaunch.setColorFilter(c);
                textviewLaunch.setTextColor(c);
                imageviewSeated.setColorFilter(c);
                textviewSeated.setTextColor(c);
                imageviewFtw.setColorFilter(c);
                textviewFtw.setTextColor(c);
                imageviewClock.setColorFilter(c);
                textviewDuration.setTextColor(c);
            }

            /**
             * Numbers become text through string concatenation. FTW appears without the percent
             * sign the editor shows, and the stored minutes are formatted by WorkOutEntity.
             */
            public void setData(SegmentEntity entity) {
                textviewRpm.setText(entity.rpm + "");
                textviewSeated.setText(entity.position + "");
                textviewFtw.setText(entity.ftw + "");
                textviewLaunch.setText(entity.resistance);
                textviewDuration.setText(WorkOutEntity.getTimeMinutes(entity.time));
            }
        }

        /**
         * The picker opens at 0:00 each time rather than at the stored time.
         */
        private void showSetTimeDialog(Context context, final TextView target) {
            THTimePickerDialog timePickerDialog = new THTimePickerDialog(context, new THTimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(THTimePicker view, int hourOfDay, int minute) {
                    target.setText(WorkOutEntity.getTimeMinutes(hourOfDay, minute, ":"));
                    // Stored as total minutes, e.g. 1 hour 15 minutes gives 1 * 60 + 15 = 75,
                    // while the label is formatted by WorkOutEntity with a colon separator.
                    entity.time = (hourOfDay * 60 + minute);
                }
            }, 0, 0);
            timePickerDialog.show();
        }

        /**
         * Opens a modal numeric prompt pre-filled with the current RPM. A parsed value updates
         * both the field label and entity.rpm; the No button only closes the dialog.
         */
        private void showInputRPMDialog(Context context) {

            final EditText editText = new EditText(context);
            editText.setText(entity.rpm + "");
            // Digits-only input without a sign, so only non-negative values arrive; a digit string
            // too long for an int still fails parseInt.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setMessage(R.string.input_rpm)
                    .setView(editText)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int value;
                            try {
                                value = Integer.parseInt(editText.getText().toString().trim());
                            } catch (NumberFormatException e) {
                                // empty or out-of-range input keeps the previous value
                                return;
                            }
                            textviewRpm.setText(value + "");
                            entity.rpm = value;
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create();
            // Touches outside the dialog do not dismiss it, so the prompt ends through a button or
            // the back key.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // Runs after show so the cursor sits after the pre-filled number; e.g. with 90 shown,
            // typing 5 gives 905.
            editText.setSelection(editText.getText().length());
        }

        /**
         * Same flow as the RPM prompt, applied to the FTW value.
         */
        private void showInputFTWDialog(Context context) {

            final EditText editText = new EditText(context);
            editText.setText(entity.ftw + "");
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setMessage(R.string.input_ftp)
                    .setView(editText)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int value;
                            try {
                                value = Integer.parseInt(editText.getText().toString().trim());
                            } catch (NumberFormatException e) {
                                // empty or out-of-range input keeps the previous value
                                return;
                            }
                            // The label gets a trailing percent sign, e.g. 85 shows as 85%, while
                            // entity.ftw stores the bare 85 that displayPreview later uses to
                            // choose the colour.
                            textviewFtw.setText(value + "%");
                            entity.ftw = value;
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            editText.setSelection(editText.getText().length());
        }


        /**
         * Inner rather than static so it can compare against this editor's spinners and write into
         * its entity. Each spinner gets its own instance, so each has its own first-call flag.
         */
        private class OnMySpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {

            private boolean isFirstTime = true;
            private TextView textTarget;

            public OnMySpinnerItemSelectedListener(TextView text) {
                this.textTarget = text;
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Android reports a spinner's initial selection once it is laid out; skipping that
                // first call keeps the default item out of the label and the entity until the user
                // picks.
                if (isFirstTime) {
                    isFirstTime = false;
                    return;
                }
                String value = (String) parent.getAdapter().getItem(position);
                textTarget.setText(value);
                // The same listener class serves both spinners, so the parent spinner decides
                // which entity field receives the label.
                if (parent == spinnerPosture) {
                    entity.position = value; // posture
                } else if (parent == spinnerIntensity) {
                    entity.resistance = value;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        }


    }
}
