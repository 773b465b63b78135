/*
 * Loads every stored workout history, attaches the paths of up to five .jpg files from each
 * workout's album directory, and shows the histories in a ListView through
 * WorkoutHistoryListAdapter. Tapping a row with no average rpm (null or zero) toggles that row's
 * image strip; tapping any other row opens WorkoutHistoryDetailFragment with the history id.
 * Deleting goes in two steps that share mCurrentDeleteWorkout: the row's delete callback records
 * the workout and shows the confirmation dialog, and the dialog's listener then deletes that
 * workout's album from disk, the list entry and the stored record, then refreshes the adapter. The
 * static fields that track the open image strip are cleared in onDestroy.
 */
package com.talterix.ui.fragments.workouthistory;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talterix.R;
import com.talterix.adapter.WorkoutHistoryListAdapter;
import com.talterix.common.CommonUtils;
import com.talterix.common.DataController;
import com.talterix.entity.WorkoutHistory;
import com.talterix.ui.fragments.BaseFragmentV2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WorkoutHistoryFragment extends BaseFragmentV2 implements View.OnClickListener {
    private ListView mlistViewWorkoutHistory;
    /**
     * Static and public, so it outlives any one fragment instance. onCreateView replaces it with a
     * fresh load, and this same list object is handed to the adapter, so the confirm handler's
     * remove followed by notifyDataSetChanged updates the rows shown.
     */
    public static List<WorkoutHistory> mlistWorkoutHistorys = new ArrayList<WorkoutHistory>();
    private WorkoutHistoryListAdapter mlistWorkoutHistoryAdapter;
    private ImageButton mibBack = null;

    private WorkoutHistoryListAdapter.OnDeleteClick onRowDeleteButtonClick = new WorkoutHistoryListAdapter.OnDeleteClick() {
        @Override
        public void onDeleteWorkoutHistory(final int position, final WorkoutHistory workoutHistory) {
            // The dialog listener only receives the dialog and the button, so the workout to
            // delete has to be kept in a field until the user confirms.
            mCurrentDeleteWorkout = workoutHistory;
            CommonUtils.showAlertDeleteLog(getActivity(), workoutHistory, onConfirmDeleteClick);
        }
    };

    /**
     * Written by the row delete callback and read by onConfirmDeleteClick; it holds the last
     * workout whose delete button was tapped.
     */
    private WorkoutHistory mCurrentDeleteWorkout;

    private DialogInterface.OnClickListener onConfirmDeleteClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // remove the workout's image album from disk
            if(mCurrentDeleteWorkout != null &&
                    mCurrentDeleteWorkout.getAlbumPath() != null){
                // The album goes first, while the workout still holds its path; the list entry and
                // the stored record are removed after that.
                String albumPath =  mCurrentDeleteWorkout.getAlbumPath();
                deleteDirectory(new File(albumPath));
            }
            mlistWorkoutHistorys.remove(mCurrentDeleteWorkout);
            DataController.getInstance().deleteWorkoutHistory(mCurrentDeleteWorkout);
            // refresh listWorkoutHistory
            mlistWorkoutHistoryAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_workout_history, container, false);
        // Reference
        mlistViewWorkoutHistory = (ListView) v.findViewById(R.id.listViewWorkoutHistory);

        TextView emptyView = (TextView) v.findViewById(android.R.id.empty);
        mlistViewWorkoutHistory.setEmptyView(emptyView);

        // Reloaded each time the view is created, so deletions made on earlier visits are not
        // shown again.
        mlistWorkoutHistorys = loadWorkoutHistories();

        // add adapter
        mlistWorkoutHistoryAdapter = new WorkoutHistoryListAdapter(getActivity(), this, mlistWorkoutHistorys);
        mlistViewWorkoutHistory.setAdapter(mlistWorkoutHistoryAdapter);

        // Add listener
        mlistWorkoutHistoryAdapter.setOnDeleteListener(onRowDeleteButtonClick);
        mlistViewWorkoutHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WorkoutHistory workoutHistory = (WorkoutHistory) parent.getItemAtPosition(position);
                // For example, a workout with rpmAvg 0 never opens the detail screen; tapping it
                // only shows or hides its photos.
                if (workoutHistory.getRpmAvg() == null || workoutHistory.getRpmAvg().intValue() == 0) {
                    // Only one strip stays open: tapping another position hides the one opened
                    // earlier, while tapping the same row leaves it to the toggle below, which
                    // closes it.
                    if(mHsvCurrentOpenScrollImage != null && mCurrentOpenScrollImage != position){
                        mHsvCurrentOpenScrollImage.setVisibility(View.GONE);
                    }
                    //show image
                    HorizontalScrollView hsv = (HorizontalScrollView) view.findViewById(R.id.hsvImagesWorkoutHistory);
                    if(hsv.getVisibility() == View.GONE){
                        hsv.setVisibility(View.VISIBLE);
                        mHsvCurrentOpenScrollImage = hsv;
                    } else {
                        hsv.setVisibility(View.GONE);
                    }
                    // The position is recorded even when the strip was just closed, so a later tap
                    // on another row still finds the old strip and hides it (already hidden).
                    mCurrentOpenScrollImage = position;
                    return;
                }
                String workoutId = workoutHistory.getWorkoutHistoryId();
                // Without an id there is nothing for the detail screen to load, so the tap is
                // ignored.
                if (TextUtils.isEmpty(workoutId)) {
                    return;
                }
                Bundle savedBundle = new Bundle();
                savedBundle.putBoolean(WorkoutHistoryDetailFragment.CAME_FROM_HISTORY, true);
                savedBundle.putString("WORKOUT_HISTORY_ID", workoutId);
                WorkoutHistoryDetailFragment workoutHistoryDetailFragment = new WorkoutHistoryDetailFragment();
                workoutHistoryDetailFragment.setArguments(savedBundle);
                replaceFragment(workoutHistoryDetailFragment, WorkoutHistoryDetailFragment.class.getSimpleName(), null);
            }
        });

        Typeface.createFromAsset(getActivity().getAssets(), "fonts/futura-condensed-extrabold.ttf");

        setupActionBar();
        return v;
    }
    /**
     * Static, so they survive across fragment instances; onDestroy resets them so a new instance
     * never hides a strip left over from views already destroyed.
     */
    private static int mCurrentOpenScrollImage = -1;
    private static HorizontalScrollView mHsvCurrentOpenScrollImage;

    /**
     * Works depth-first: children are removed before the directory itself, because a directory can
     * only be deleted once it is empty. Results of deleting the children are ignored; the return
     * value is only that of the final path.delete(), which is false when the path does not exist.
     * For a plain file, listFiles() returns null, so only the file itself is deleted.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return (path.delete());
    }

    private void setupActionBar() {
        setTitle(getResources().getString(R.string.left_menu_workout_story_menu));
        setIcon(getResources().getDrawable(R.drawable.ic_left_menu_activity));
        // The back button belongs to the activity's layout, not to this fragment's view, so it is
        // looked up through getActivity() and pressing it forwards to onBackPressed().
        mibBack = (ImageButton) getActivity().findViewById(R.id.ibBack);
        mibBack.setVisibility(View.VISIBLE);
        mibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Histories whose album path is null keep whatever image list they already carried; the rest
     * get their list replaced with at most five image paths.
     */
    private List<WorkoutHistory> loadWorkoutHistories() {
        List<WorkoutHistory> workoutHistoryArrayList = DataController.getInstance().getAllWorkoutHistory();
        for (WorkoutHistory workoutHistory : workoutHistoryArrayList) {
            if (workoutHistory.getAlbumPath() != null) {
                List<String> listFilesPath = loadAllImages(workoutHistory.getAlbumPath());
                workoutHistory.setListFilesPath(listFilesPath);
            }
        }
        return workoutHistoryArrayList;
    }

   /**
    * Collects non-empty .jpg files directly inside dirPath. Results from subdirectories are not
    * added to the list. At most the 5 photos a workout can take are kept.
    */
   private List<String> loadAllImages(String dirPath) {
        List<String> list = new ArrayList<>();
        File f = new File(dirPath);
        if (f.isDirectory()) {
            File[] files = f.listFiles();
           if (files != null && files.length > 0) {
               for (File inFile : files) {
                    if (inFile.isDirectory()) {
                        loadAllImages(inFile.getAbsolutePath());
                    } else if(inFile != null && inFile.length() > 0){
                        // The suffix check is case sensitive, so a file named photo.JPG is
                        // skipped.
                        if(inFile.getAbsolutePath().endsWith(".jpg")) {
                            list.add(inFile.getAbsolutePath());
                        }
                    }
                }
            }
        }
        // For example, seven matching files give the first five in listFiles() order, which the
        // platform does not guarantee to be sorted; subList returns a view backed by the full
        // list.
        if(list.size() >= 5){
            return list.subList(0, 5);
        } else{
            return list;
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHsvCurrentOpenScrollImage = null;
        mCurrentOpenScrollImage = -1;
    }
}
