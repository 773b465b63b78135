/*
 * Shows one saved workout history record in a fragment: time and share per zone, averages and
 * maxima, per-lap distance and time, a circular zone chart and an optional left/right leg power
 * split. onCreateView loads the record from DataController using the fragment arguments, sets up
 * the activity's back and share buttons, binds the views and then fills them; the back icon and
 * delete row depend on the flag read from the arguments, so loading must come first. The chart is
 * drawn twice: placeholders at once, then real ratios after 500 ms. Laps are added in batches by a
 * Runnable that reposts itself on a Handler until onDestroy stops it. Share builds an image and
 * sends it through a send intent, while delete asks for confirmation, removes the record and
 * finishes the activity.
 */
package com.talterix.ui.fragments.workouthistory;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ShareCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talterix.R;
import com.talterix.common.CommonUtils;
import com.talterix.common.DataController;
import com.talterix.common.SharingHelper;
import com.talterix.entity.WorkOutEntity;
import com.talterix.entity.WorkoutHistory;
import com.talterix.ui.MainActivity;
import com.talterix.ui.fragments.BaseFragmentV2;
import com.talterix.ui.widgets.circularview.CircularView;
import com.obvetor.social.SocialHelper;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Acts as its own click listener only for the delete button; the back and share buttons get
 * anonymous listeners in setupActionBar.
 */
public class WorkoutHistoryDetailFragment extends BaseFragmentV2 implements View.OnClickListener {

    /**
     * Boolean argument key; when true the back button shows the back arrow and the delete row is
     * visible. A missing value counts as false.
     */
    public static String CAME_FROM_HISTORY = "came_from_history";
    private static String TAG = WorkoutHistoryDetailFragment.class.getSimpleName();
    /**
     * Loaded once per fragment instance by loadDataIfNeed; stays null if there are no arguments or
     * the lookup returns null.
     */
    private WorkoutHistory workoutHistory;
    private View historyView;
    private CircularView circularViewWorkoutChart;
    private TextView tvCalories;
    private TextView tvKilometers;
    private TextView tvWattHr;
    private TextView tvWattKg;
    private TextView tvTssIf;
    private TextView tvWatt_AM;
    private TextView tvBPM_AM;
    private TextView tvRPM_AM;
    private TextView tvKMH_AM;
    private TextView tvWattKg_AM;
    private TextView tvZone1;
    private TextView tvZone2;
    private TextView tvZone3;
    private TextView tvZone4;
    private TextView tvZone5;
    private TextView tvTimeLevel1;
    private TextView tvTimeLevel2;
    private TextView tvTimeLevel3;
    private TextView tvTimeLevel4;
    private TextView tvTimeLevel5;

    private boolean cameFromHistory = false;
    private LinearLayout historyInfoLapsView;
    /**
     * Self-reposting batch task built by displayHistoryLapsList; kept in a field so onDestroy can
     * remove it from mHandler.
     */
    private Runnable mDisplayLapList;
    private Handler mHandler;
    /**
     * Index of the next lap to add; shared across runs of mDisplayLapList so each batch resumes
     * where the previous one stopped.
     */
    private int mIndexLapList;
    /**
     * Set when there are no laps, a lap fails to render, or the fragment is destroyed; once true,
     * the task no longer reposts itself.
     */
    private boolean mIsStoppedDisplayLapList = false;
    private RelativeLayout lnLRHeader;
    private RelativeLayout lnLeftLeg;
    private RelativeLayout lnRightLeg;
    private TextView tvLeftLeg;
    private TextView tvRightLeg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutWorkoutHistoryDetail = inflater.inflate(R.layout.fragment_workout_history_detail, container, false);
        // Must run before setupActionBar and initView, which read cameFromHistory and
        // workoutHistory; initData comes last because it writes into the views that initView
        // binds.
        loadDataIfNeed();
        setupActionBar();
        initView(layoutWorkoutHistoryDetail);
        initData();
        return layoutWorkoutHistoryDetail;
    }

    /**
     * Reuses the activity's ibBack and ibExit buttons: ibBack leaves to MainActivity and shows an
     * arrow when opened from history, or an exit icon otherwise; ibExit becomes a share button and
     * is hidden again in onDestroy.
     */
    private void setupActionBar() {

        final ImageButton btnBack = (ImageButton) getActivity().findViewById(R.id.ibBack);
        btnBack.setVisibility(View.VISIBLE);
        final ImageButton btnExit = (ImageButton) getActivity().findViewById(R.id.ibExit);
        btnExit.setVisibility(View.VISIBLE);
        btnBack.setImageDrawable(getResources().getDrawable(cameFromHistory ? R.drawable.arrow_drawer_back : R.drawable.ic_exit));
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                leaveHistory();
            }
        });

        btnExit.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_share));
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                shareWorkout();

            }
        });


        onBackPressed(cameFromHistory);
        showSupportActionBar(true);
        setIcon(null);
        setTitle(getActivity().getResources().getString(R.string.workout_complete_title_action_bar));
    }


    /**
     * Reads the arguments only while workoutHistory is null, so if the view is created again for
     * the same fragment instance, the record and flag are not reloaded.
     */
    private void loadDataIfNeed() {
        Bundle bundle = getArguments();

        if (workoutHistory == null && bundle != null) {
            cameFromHistory = bundle.getBoolean(CAME_FROM_HISTORY, false);
            String workoutHistoryId = bundle.getString("WORKOUT_HISTORY_ID");
            workoutHistory = DataController.getInstance().getWorkoutHistory(workoutHistoryId);
        }
    }

    private void initView(View layoutWorkoutHistoryDetail) {
        historyView = layoutWorkoutHistoryDetail.findViewById(R.id.layout_workout_visuals);

        tvTimeLevel1 = (TextView) layoutWorkoutHistoryDetail.findViewById(R.id.textview_time_level1);
        tvTimeLevel2 = (TextView) layoutWorkoutHistoryDetail.findViewById(R.id.textview_time_level2);
        tvTimeLevel3 = (TextView) layoutWorkoutHistoryDetail.findViewById(R.id.textview_time_level3);
        tvTimeLevel4 = (TextView) layoutWorkoutHistoryDetail.findViewById(R.id.textview_time_level4);
        tvTimeLevel5 = (TextView) layoutWorkoutHistoryDetail.findViewById(R.id.textview_time_level5);

        circularViewWorkoutChart = (CircularView) layoutWorkoutHistoryDetail.findViewById(R.id.circularView_workout_chart);

        tvCalories = (TextView) layoutWorkoutHistoryDetail.findViewById(R.id.tvCalories);
        tvKilometers = (TextView) layoutWorkoutHistoryDetail.findViewById(R.id.tvKilometers);
        tvWattHr = (TextView) layoutWorkoutHistoryDetail.findViewById(R.id.tvWattHr);
        tvWattKg = (TextView) layoutWorkoutHistoryDetail.findViewById(R.id.tvWattKg);
        tvTssIf = (TextView) layoutWorkoutHistoryDetail.findViewById(R.id.tvTssIf);
        tvWatt_AM = (TextView) layoutWorkoutHistoryDetail.findViewById(R.id.tvWatt_AM);
        tvBPM_AM = (TextView) layoutWorkoutHistoryDetail.findViewById(R.id.tvBPM_AM);
        tvRPM_AM = (TextView) layoutWorkoutHistoryDetail.findViewById(R.id.tvRPM_AM);
        tvKMH_AM = (TextView) layoutWorkoutHistoryDetail.findViewById(R.id.tvKMH_AM);
        tvWattKg_AM = (TextView) layoutWorkoutHistoryDetail.findViewById(R.id.tvWattKg_AM);

        tvZone1 = (TextView) layoutWorkoutHistoryDetail.findViewById(R.id.tvZone1);
        tvZone2 = (TextView) layoutWorkoutHistoryDetail.findViewById(R.id.tvZone2);
        tvZone3 = (TextView) layoutWorkoutHistoryDetail.findViewById(R.id.tvZone3);
        tvZone4 = (TextView) layoutWorkoutHistoryDetail.findViewById(R.id.tvZone4);
        tvZone5 = (TextView) layoutWorkoutHistoryDetail.findViewById(R.id.tvZone5);

        // The delete row is shown only when opened from history, though the button's listener is
        // attached either way.
        layoutWorkoutHistoryDetail.findViewById(R.id.rlDelete).setVisibility(cameFromHistory ? View.VISIBLE : View.GONE);
        layoutWorkoutHistoryDetail.findViewById(R.id.btnDelete).setOnClickListener(this);

        historyInfoLapsView = (LinearLayout) layoutWorkoutHistoryDetail.findViewById(R.id.layout_info);

        lnLRHeader = (RelativeLayout) layoutWorkoutHistoryDetail.findViewById(R.id.lnLRHeader);
        lnLeftLeg = (RelativeLayout) layoutWorkoutHistoryDetail.findViewById(R.id.lnLeftLeg);
        lnRightLeg = (RelativeLayout) layoutWorkoutHistoryDetail.findViewById(R.id.lnRightLeg);
        tvLeftLeg = (TextView) layoutWorkoutHistoryDetail.findViewById(R.id.tvLeftLeg);
        tvRightLeg = (TextView) layoutWorkoutHistoryDetail.findViewById(R.id.tvRightLeg);

        // Left/right leg rows are shown only when both power percentages are present and positive
        if (workoutHistory != null
                && workoutHistory.getPowerPercentageAvgLeft() != null
                && workoutHistory.getPowerPercentageAvgRight() != null
                && workoutHistory.getPowerPercentageAvgLeft() > 0
                && workoutHistory.getPowerPercentageAvgRight() > 0) {
            lnLRHeader.setVisibility(View.VISIBLE);
            lnLeftLeg.setVisibility(View.VISIBLE);
            lnRightLeg.setVisibility(View.VISIBLE);
            tvLeftLeg.setText(workoutHistory.getPowerPercentageAvgLeft() + "%");
            tvRightLeg.setText(workoutHistory.getPowerPercentageAvgRight() + "%");
        } else {
            lnLRHeader.setVisibility(View.GONE);
            lnLeftLeg.setVisibility(View.GONE);
            lnRightLeg.setVisibility(View.GONE);
        }
    }

    /**
     * Chart placeholders go in first so the chart has its five items before the delayed real draw.
     * All text fills share one try block, so a null record stops at the first failing line, leaves
     * later views and the lap list unfilled, and is only logged.
     */
    private void initData() {
        drawBackGroundWorkOutChart();
        drawWorkOutChartAtDelay(500);

        try {
            tvTimeLevel1.setText(CommonUtils.getHMS(workoutHistory.getSecondsInWhite()));
            tvTimeLevel2.setText(CommonUtils.getHMS(workoutHistory.getSecondsInBlue()));
            tvTimeLevel3.setText(CommonUtils.getHMS(workoutHistory.getSecondsInGreen()));
            tvTimeLevel4.setText(CommonUtils.getHMS(workoutHistory.getSecondsInYellow()));
            tvTimeLevel5.setText(CommonUtils.getHMS(workoutHistory.getSecondsInRed()));
            tvCalories.setText(Integer.toString(workoutHistory.getCalories()));
            // String.format without a Locale uses the device default, so the decimal separator may
            // be a comma.
            tvKilometers.setText(String.format("%.1f", workoutHistory.getKilometers()));
            tvWattHr.setText(String.format("%.1f", workoutHistory.getPowerAvgPerBPM()));
            tvWattKg.setText(String.format("%.1f", workoutHistory.getPowerAvgPerKg()));
            // Training stress score is shown with one decimal and intensity factor with two, e.g.
            // 85.0 / 0.92.
            tvTssIf.setText(String.format("%.1f / %.2f", workoutHistory.getTrainingStressScore(), workoutHistory.getIntensityFactor()));
            tvWatt_AM.setText(String.format("%d / %d", workoutHistory.getPowerAverage(), workoutHistory.getPowerMax()));
            tvBPM_AM.setText(String.format("%d / %d", workoutHistory.getBpmAvg(), workoutHistory.getBpmMax()));
            tvRPM_AM.setText(String.format("%d / %d", workoutHistory.getRpmAvg(), workoutHistory.getRpmMax()));
            tvKMH_AM.setText(String.format("%.1f / %.1f", workoutHistory.getKmhAvg(), workoutHistory.getKmhMax()));

            // The cast makes this a float division: 200 W over 80 kg gives 2.5, where int division
            // would give 2.
            float userWatKgAvg = (float) workoutHistory.getPowerAverage() / workoutHistory.getUserKilograms();
            float userWatKgMax = (float) workoutHistory.getPowerMax() / workoutHistory.getUserKilograms();
            tvWattKg_AM.setText(String.format("%.1f / %.1f", userWatKgAvg, userWatKgMax));

            // %% prints a literal percent sign, so 25 percent in white becomes "25% / " followed
            // by the getHMS text.
            tvZone1.setText(String.format("%d%% / %s", workoutHistory.getPercentInWhite(), CommonUtils.getHMS(workoutHistory.getSecondsInWhite())));
            tvZone2.setText(String.format("%d%% / %s", workoutHistory.getPercentInBlue(), CommonUtils.getHMS(workoutHistory.getSecondsInBlue())));
            tvZone3.setText(String.format("%d%% / %s", workoutHistory.getPercentInGreen(), CommonUtils.getHMS(workoutHistory.getSecondsInGreen())));
            tvZone4.setText(String.format("%d%% / %s", workoutHistory.getPercentInYellow(), CommonUtils.getHMS(workoutHistory.getSecondsInYellow())));
            tvZone5.setText(String.format("%d%% / %s", workoutHistory.getPercentInRed(), CommonUtils.getHMS(workoutHistory.getSecondsInRed())));

            displayHistoryLapsList(workoutHistory);
        } catch (NullPointerException e) {
            Log.e(TAG, "Error rendering history details", e);

        }
    }

    /**
     * Lap distances and durations are stored as strings and parsed into two parallel lists indexed
     * by lap. The task first runs 100 ms after this call and then every 100 ms, adding at most 100
     * rows per run, which keeps each run short on the main thread that owns this Handler.
     */
    private void displayHistoryLapsList(WorkoutHistory workoutHistory) {
        mHandler = new Handler();
        // Resetting the shared index makes a fresh call start again from lap one.
        mIndexLapList = 0;

        final ArrayList<Float> kmPerLapList = CommonUtils.convertStringToFloatList(workoutHistory.getKmPerLap());
        final ArrayList<Integer> secondPerLapList = CommonUtils.convertStringToIntegerList(workoutHistory.getSecondsPerLap());

        mDisplayLapList = new Runnable() {
            @Override
            public void run() {
                try {
                    // A null or empty distance list sets the stop flag, so the task ends after one
                    // run without adding rows.
                    if (kmPerLapList != null && kmPerLapList.size() > 0) {
                        // Laps are added in batches of 100 per pass
                        while (mIndexLapList < kmPerLapList.size()) {
                            View lapInfoView = LayoutInflater.from(getActivity())
                                    .inflate(R.layout.item_workout_history_detail_laps, null);
                            // Inflating with a null parent drops the item's root layout params, so
                            // full width and a fixed height from resources are set explicitly.
                            int itemHeight = (int) getResources().getDimension(R.dimen.instructor_create_new_workout_item_height_9);
                            lapInfoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
                            TextView tvLapIndex = (TextView) lapInfoView.findViewById(R.id.tvLapIndex);
                            TextView tvLapPairValue = (TextView) lapInfoView.findViewById(R.id.tvLapPairValue);

                            tvLapIndex.setText(MessageFormat.format(
                                    getResources().getString(R.string.workout_history_detail_lap_index),
                                    Integer.valueOf(mIndexLapList + 1)));
                            // The duration list is read at the same index; if it is shorter, get
                            // throws, the catch sets the stop flag and no further laps are added.
                            tvLapPairValue.setText(String.format("%.1fkm / %s", kmPerLapList.get(mIndexLapList), CommonUtils.getHMS(secondPerLapList.get(mIndexLapList))));

                            historyInfoLapsView.addView(lapInfoView);

                            mIndexLapList++;
                            // Example with 250 laps: the first run adds laps 1 to 100 and breaks,
                            // the second adds 101 to 200, and the third adds 201 to 250 and leaves
                            // the loop when the list runs out; later runs add nothing.
                            if (mIndexLapList % 100 == 0) {
                                break;
                            }
                        }
                    } else {
                        mIsStoppedDisplayLapList = true;
                    }
                } catch (Exception ex) {
                    mIsStoppedDisplayLapList = true;
                } finally {
                    // Reposting is skipped only when the stop flag is set, so after all laps are
                    // shown the task is still posted every 100 ms until onDestroy sets the flag.
                    if (!mIsStoppedDisplayLapList)
                        mHandler.postDelayed(mDisplayLapList, 100);
                }
            }
        };
        mHandler.postDelayed(mDisplayLapList, 100);
    }

    /**
     * Adds five placeholder items, level 5 down to level 1, built only from the level background
     * colors; they stay until drawWorkOutChartAtDelay removes them.
     */
    private void drawBackGroundWorkOutChart() {
        for (int i = 5; i >= 1; i--) {
            circularViewWorkoutChart.addItem(CircularView.createDefaultCycleItem(0, getActivity().getResources().getColor(WorkOutEntity.getLevelBackgroundColorResId(i)), 0));
        }
    }

    /**
     * Runs on a local Handler after delayTime ms (500 from initData). It replaces the placeholders
     * with one item per zone in the same order, red as level 5 down to white as level 1, each
     * using its zone time as a fraction of the longest zone time.
     */
    private void drawWorkOutChartAtDelay(long delayTime) {
        final Handler handler = new Handler();
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Any exception is printed; if it occurs after removeAllItem, the chart keeps only
                // the items added before it.
                try {
                    circularViewWorkoutChart.removeAllItem();
                    // Example: white 600 s, blue 300 s and the others 0 give maxTime 600, so white
                    // gets 1.0, blue 0.5 and the rest 0; the longest zone gets 1.0.
                    float maxTime = Math.max(workoutHistory.getSecondsInWhite(), Math.max(workoutHistory.getSecondsInBlue(), Math.max(workoutHistory.getSecondsInGreen(), Math.max(workoutHistory.getSecondsInYellow(), workoutHistory.getSecondsInRed()))));
                    circularViewWorkoutChart.addItem(CircularView.createDefaultCycleItem(
                            getColorFromResource(WorkOutEntity.getLevelColorResId(5)), getColorFromResource(WorkOutEntity.getLevelBackgroundColorResId(5)),
                            ((float) workoutHistory.getSecondsInRed() / maxTime)));
                    circularViewWorkoutChart.addItem(CircularView.createDefaultCycleItem(
                            getColorFromResource(WorkOutEntity.getLevelColorResId(4)), getColorFromResource(WorkOutEntity.getLevelBackgroundColorResId(4)),
                            ((float) workoutHistory.getSecondsInYellow() / maxTime)));
                    circularViewWorkoutChart.addItem(CircularView.createDefaultCycleItem(
                            getColorFromResource(WorkOutEntity.getLevelColorResId(3)), getColorFromResource(WorkOutEntity.getLevelBackgroundColorResId(3)),
                            ((float) workoutHistory.getSecondsInGreen() / maxTime)));
                    circularViewWorkoutChart.addItem(CircularView.createDefaultCycleItem(
                            getColorFromResource(WorkOutEntity.getLevelColorResId(2)), getColorFromResource(WorkOutEntity.getLevelBackgroundColorResId(2)),
                            ((float) workoutHistory.getSecondsInBlue() / maxTime)));
                    circularViewWorkoutChart.addItem(CircularView.createDefaultCycleItem(
                            getColorFromResource(WorkOutEntity.getLevelColorResId(1)), getColorFromResource(WorkOutEntity.getLevelBackgroundColorResId(1)),
                            ((float) workoutHistory.getSecondsInWhite() / maxTime)));
                    circularViewWorkoutChart.render(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        handler.postDelayed(run, delayTime);
    }

    /**
     * Opens MainActivity with a left-to-right transition and finishes the current activity, so
     * this screen is not left on the back stack.
     */
    private void leaveHistory() {
        Intent intent = new Intent(getActivity().getBaseContext(), MainActivity.class);
        startActivity(intent);
        pendingTransitionLeft2Right();
        getActivity().finish();
    }

    /**
     * Builds the share image from the record; an OutOfMemoryError there leads to a GC request and
     * a low-memory toast, and nothing is shared.
     */
    private void shareWorkout() {
        SocialHelper sHelper = new SocialHelper(getContext(), workoutHistory);
        Bitmap bitmap = null;
        try {
            bitmap = sHelper.createSocialImage();
        } catch (OutOfMemoryError e) {
            System.gc();
            Toast.makeText(getActivity(), R.string.memory_low, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The bitmap is written to a file and exposed through a content URI; any failure from
            // here on is only printed, with no message to the user.
            File imagePath = SharingHelper.createSharingFile(getContext());
            SharingHelper.writeBitmap(imagePath, bitmap);
            Uri uriForImg = SharingHelper.getURIForExternalUse(getContext(), imagePath);

            String mime = "image/png";

            // ShareCompat builds a send intent carrying the URI as its stream extra; getIntent
            // returns that intent directly rather than a chooser.
            final Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                    .setStream(uriForImg)
                    .getIntent();
            // The URI is also set as data, and a read grant is added, so the receiving app can
            // open the content URI. Data and type are set together because Intent.setData and
            // Intent.setType each clear the other.
            shareIntent.setDataAndType(uriForImg, mime);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // If no app handles the intent, startActivity throws and the catch below prints it.
            startActivity(shareIntent);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Confirmation callback: deletes the record through DataController, then finishes the host
     * activity rather than opening MainActivity as leaveHistory does.
     */
    private DialogInterface.OnClickListener onConfirmDeleteClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DataController.getInstance().deleteWorkoutHistory(workoutHistory);

            getActivity().finish();
        }
    };

    @Override
    public void onClick(View v) {
        // Only the delete button is routed here; the confirmation dialog from CommonUtils calls
        // onConfirmDeleteClick on confirm.
        if (v.getId() == R.id.btnDelete) {
            CommonUtils.showAlertDeleteLog(getActivity(), workoutHistory, onConfirmDeleteClick);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag and removeCallbacks together stop the lap task: pending posts are dropped and
        // no later run reposts itself.
        mIsStoppedDisplayLapList = true;
        if (mHandler != null) {
            mHandler.removeCallbacks(mDisplayLapList);
        }

        // ibExit belongs to the activity and was made visible as the share button in
        // setupActionBar, so it is hidden here.
        ImageButton btnExit = (ImageButton) getActivity().findViewById(R.id.ibExit);
        btnExit.setVisibility(View.INVISIBLE);
    }
}
