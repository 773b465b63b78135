/*
 * Binds workout history records to list rows showing the creation time, title, a mode icon, a
 * horizontal strip of captured image thumbnails and a delete button. The icon comes from a remote
 * genre icon when DataController knows the genre, otherwise from a local drawable picked by
 * training mode. Each thumbnail carries its file path as a tag, and tapping it opens an
 * ImageDialogFragment with that path through the fragment manager of mfragment or, when that is
 * null, of the hosting activity. Delete taps are forwarded with the row position and record to the
 * listener set by setOnDeleteListener.
 */
package com.talterix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talterix.R;
import com.talterix.ble.common.UserData;
import com.talterix.common.CommonUtils;
import com.talterix.common.DataController;
import com.talterix.entity.ItemGenre;
import com.talterix.entity.WorkoutHistory;
import com.talterix.ui.fragments.BaseFragment;
import com.talterix.ui.fragments.ImageDialogFragment;
import com.talterix.ui.widgets.ImageWorkoutHistoryView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.List;

public class WorkoutHistoryListAdapter extends ArrayAdapter<WorkoutHistory> {

    /**
     * The genre icon string is appended directly to this base by concat, so any separator between
     * them must come from the icon value.
     */
    private static final String AWS_URL = "https://cdn.example/flash_workouts";

    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Shared by every thumbnail click handler as the dialog's target fragment and as the source of
     * its fragment manager.
     */
    BaseFragment mfragment;

    /**
     * Caches a row's child views in the row's tag so getView skips the findViewById lookups for
     * recycled rows.
     */
    private static class ViewHolder {
        public final RelativeLayout rootView;

        public final ImageView imgWorkoutTrainingMode;
        public final TextView tvWorkoutName;
        public final TextView tvTimeHistory;
        public final HorizontalScrollView hsvImagesWorkoutHistory;
        public final LinearLayout linearImages;
        public final ImageButton deleteButton;

        private ViewHolder(RelativeLayout rootView, ImageView imgWorkoutTrainingMode, TextView tvWorkoutName,
                           TextView tvTimeHistory, HorizontalScrollView hsvImagesWorkoutHistory,
                           LinearLayout linearImages, ImageButton ibDelete) {
            this.rootView = rootView;
            this.imgWorkoutTrainingMode = imgWorkoutTrainingMode;
            this.tvWorkoutName = tvWorkoutName;
            this.tvTimeHistory = tvTimeHistory;
            this.hsvImagesWorkoutHistory = hsvImagesWorkoutHistory;
            this.linearImages = linearImages;
            this.deleteButton = ibDelete;
        }

        /**
         * The ids come from item_list_workout_history; a missing id leaves that field null, which
         * the delete binding tolerates but the other bindings do not.
         */
        public static ViewHolder create(RelativeLayout rootView) {
            ImageView imgWorkoutTrainingMode = (ImageView) rootView.findViewById(R.id.imgWourkoutTrainingMode);
            TextView tvWorkoutName = (TextView) rootView.findViewById(R.id.tvWorkoutName);
            TextView tvTimeHistory = (TextView) rootView.findViewById(R.id.tvTimeHistory);
            HorizontalScrollView hsvImagesWorkoutHistory = (HorizontalScrollView) rootView.findViewById(R.id.hsvImagesWorkoutHistory);
            LinearLayout linearImages = (LinearLayout) rootView.findViewById(R.id.linearImages);
            ImageButton ibDelete = (ImageButton) rootView.findViewById(R.id.ibDelete);
            return new ViewHolder(rootView, imgWorkoutTrainingMode, tvWorkoutName, tvTimeHistory, hsvImagesWorkoutHistory, linearImages, ibDelete);
        }
    }

    private OnDeleteClick onDeleteListener;

    public interface OnDeleteClick {
        void onDeleteWorkoutHistory(int position, WorkoutHistory currentWorkoutHistory);
    }

    public void setOnDeleteListener(OnDeleteClick onDeleteListener) {
        this.onDeleteListener = onDeleteListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        if (convertView == null) {
            // Inflating with the parent but not attaching gives the row proper layout params while
            // leaving attachment to the list.
            convertView = mInflater.inflate(R.layout.item_list_workout_history, parent, false);
            // The cast requires the layout's root element to be a RelativeLayout.
            viewHolder = ViewHolder.create((RelativeLayout) convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final WorkoutHistory workoutHistory = getItem(position);
        if (workoutHistory != null) {
            // A recycled row still holds the thumbnails of its previous item, so they are removed
            // before new ones are added.
            viewHolder.linearImages.removeAllViews();
            // The pattern renders two-digit day, month and year, a dash, then 24-hour hours and
            // minutes.
            SimpleDateFormat idf = new SimpleDateFormat("dd.MM.yy - HH:mm");
            viewHolder.tvTimeHistory.setText(idf.format(workoutHistory.getCreatedAt()));

            final String title = workoutHistory.getWorkoutHistoryTitle();
            String genreTitle = workoutHistory.getGenre();
            // The genre is found by the record's genre title; an unknown title returns null and
            // selects the local icon branch.
            ItemGenre selectGenre = DataController.getInstance().getGenre(genreTitle);

            if (selectGenre != null) {
                final String imageUrl = AWS_URL.concat(selectGenre.getIcon());
                ImageLoader.getInstance().displayImage(imageUrl, viewHolder.imgWorkoutTrainingMode);

            } else {
                // A recycled row may still be loading the previous item's remote icon.
                ImageLoader.getInstance().cancelDisplayTask(viewHolder.imgWorkoutTrainingMode);
                // Only the heart-rate mode gets the heart icon; power training and any other or
                // unmatched value all get the watt icon.
                UserData.TrainingMode trainingMode = CommonUtils.getValueInEnum(workoutHistory.getTrainingMode(), UserData.TrainingMode.class);
                if (trainingMode == UserData.TrainingMode.HR_TRAINING) {
                    viewHolder.imgWorkoutTrainingMode.setImageResource(R.drawable.icon_heart_rate);

                } else if (trainingMode == UserData.TrainingMode.POWER_TRAINING) {
                    viewHolder.imgWorkoutTrainingMode.setImageResource(R.drawable.ic_icon_watt);

                } else {
                    viewHolder.imgWorkoutTrainingMode.setImageResource(R.drawable.ic_icon_watt);
                }
            }

            viewHolder.tvWorkoutName.setText(title);
            // add imagePaths to horizontalscrollview
            if (workoutHistory.getListFilesPath() != null) {
                List<String> imagePaths = workoutHistory.getListFilesPath();
                for (int i = 0; i < imagePaths.size(); i++) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 8 decodes every eighth pixel in each direction, so a 4000
                    // by 3000 photo becomes 500 by 375, one sixty-fourth of the pixels; an
                    // unreadable file yields a null bitmap and an empty thumbnail.
                    options.inSampleSize = 8;
                    Bitmap myBitmap = BitmapFactory.decodeFile(imagePaths.get(i), options);
                    addImagetoScrollView(mContext, viewHolder.linearImages, imagePaths.get(i), myBitmap);
                }
            } else {
                addTextViewtoScrollView(mContext, viewHolder.linearImages);
            }

            // The delete handler is rebound on every bind so it captures this row's current
            // position and record rather than those of an earlier use of the view.
            inflatDeleteButton(workoutHistory, position, viewHolder.deleteButton);
            viewHolder.hsvImagesWorkoutHistory.setTag(workoutHistory.getWorkoutHistoryId());
        }

        // This is the same view as convertView, whose tag holds the holder.
        return viewHolder.rootView;
    }

    /**
     * The button is checked for null because create stores whatever findViewById returned for
     * ibDelete.
     */
    private void inflatDeleteButton(final WorkoutHistory currentWorkoutHistory, final int position, final ImageButton deleteButton) {
        if (deleteButton != null) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, a delete tap does nothing.
                    if (onDeleteListener != null) {
                        onDeleteListener.onDeleteWorkoutHistory(position, currentWorkoutHistory);
                    }
                }
            });
        }
    }

    /**
     * Only this constructor sets the fragment. With the array constructor, mfragment is null, and
     * tapping a thumbnail shows the dialog in the context's activity, without a target fragment.
     */
    public WorkoutHistoryListAdapter(Context context, BaseFragment mfragment, List<WorkoutHistory> workoutHistoryList) {
        super(context, 0, workoutHistoryList);

        mInflater = LayoutInflater.from(context);
        mContext = context;

        this.mfragment = mfragment;
    }

    /**
     * This constructor leaves mfragment null, so thumbnail dialogs use the activity's fragment
     * manager.
     */
    public WorkoutHistoryListAdapter(Context context, WorkoutHistory[] workoutCompleteCaptures) {
        super(context, 0, workoutCompleteCaptures);

        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    /**
     * Each thumbnail gets a fixed pixel size from dimension resources and sits in its own vertical
     * wrapper inside the strip; its image view keeps the file path as a tag for the click handler.
     */
    public void addImagetoScrollView(final Context c, final LinearLayout scrollLinear, String imagePath,
                                     Bitmap myBitmap) {

        LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(
                c.getResources().getDimensionPixelSize(R.dimen.workoutcomplete_scrollview_width),
                c.getResources().getDimensionPixelSize(R.dimen.workoutcomplete_scrollview_heigth));
        LinearLayout.LayoutParams lpLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        ImageWorkoutHistoryView imageView = new ImageWorkoutHistoryView(c);
        imageView.ivImageWorkoutHistory.setTag(imagePath);
        imageView.ivImageWorkoutHistory.setImageBitmap(myBitmap);
        imageView.ivImageWorkoutHistory.setOnClickListener(new ButtonDownloadStateOnClickHandler(mfragment));
        final LinearLayout linear = new LinearLayout(c);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.addView(imageView, lpImage);

        scrollLinear.addView(linear, lpLayout);

    }

    /**
     * Static, so the handler keeps only the fragment reference and not the adapter.
     */
    private static class ButtonDownloadStateOnClickHandler implements View.OnClickListener {

        private BaseFragment mFragment;

        public ButtonDownloadStateOnClickHandler(BaseFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onClick(View v) {

            // The tag is the file path set in addImagetoScrollView, so the cast to String holds
            // for thumbnails built there.
            String filename = (String) v.getTag();

            Bundle bundle = new Bundle();
            bundle.putString("IMG_WORKOUT_COMPLETE_CAPTURE_ID", filename);
            ImageDialogFragment f = new ImageDialogFragment();
            f.setArguments(bundle);
            // Without a fragment the target is null and the dialog returns no result to a
            // fragment.
            f.setTargetFragment(mFragment, 0);
            // In the fallback the thumbnail's context must be a FragmentActivity, otherwise the
            // cast throws.
            f.show(mFragment != null ? mFragment.getFragmentManager()
                    : ((FragmentActivity) v.getContext()).getSupportFragmentManager(), "dialog");

        }

    }

    /**
     * Adds one centered, two-line, gray message spanning the strip's width to rows whose record
     * has no image list.
     */
    private void addTextViewtoScrollView(Context c, LinearLayout scrollLinear) {

        LinearLayout.LayoutParams lpTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // for message
        TextView textView = new TextView(c);
        textView.setText(c.getResources().getString(R.string.no_images_workout_history));
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(lpTextView);
        textView.setLines(2);
        textView.setTextColor(c.getResources().getColor(R.color.gray));
        scrollLinear.addView(textView, lpTextView);
    }
}
