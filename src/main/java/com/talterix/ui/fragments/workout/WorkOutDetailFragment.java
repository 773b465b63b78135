/*
 * Shows the details of one workout: per-level times, a ring chart of level percentages, and
 * controls whose look and behavior depend on the workout's type and download state. The workout is
 * looked up from DataController by the "workout_id" argument. Taps move its downloadState from
 * free or priced, to ready, to downloading, to downloaded. Each change is written back through
 * updateWorkout and redrawn by refreshState. WorkOutDownloader callbacks, registered in
 * onCreateView and removed in onDestroyView, drive the progress bar and the final state. Deleting
 * either resets a downloaded type 0 workout or removes another type locally and on the server, and
 * the server's answer decides what happens to a tracking record.
 */
package com.talterix.ui.fragments.workout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.entity.IabHelper;
import com.android.vending.billing.entity.IabResult;
import com.android.vending.billing.entity.Purchase;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talterix.R;
import com.talterix.common.CommonUtils;
import com.talterix.common.DataController;
import com.talterix.common.InAppBillingController;
import com.talterix.common.WorkOutDownloader;
import com.talterix.entity.TrackingEntity;
import com.talterix.entity.WorkOutEntity;
import com.talterix.ui.fragments.MediaPlayerBaseFragmentV2;
import com.talterix.ui.fragments.instructor.ListMyClassFragment;
import com.talterix.ui.fragments.instructor.master.CreateNewWorkOutFragment;
import com.talterix.ui.widgets.circularview.CircularView;
import com.talterix.volley.RequestManager;
import com.talterix.volley.request.DeleteWorkoutRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the one click listener for all of its clickable views and as the download listener.
 * onClick tells views apart by comparing references.
 */
public class WorkOutDetailFragment extends MediaPlayerBaseFragmentV2 implements View.OnClickListener, WorkOutDownloader.WorkOutDownloadListener {

    private TextView textviewContent;
    private TextView textviewTimeLevel1;
    private TextView textviewTimeLevel2;
    private TextView textviewTimeLevel3;
    private TextView textviewTimeLevel4;
    private TextView textviewTimeLevel5;
    private TextView textviewWorkoutDuration;
    private ImageView imageEye;
    private ImageView imageTrash;
    private ImageView imageMusic;
    private ImageView imageCancelDownload;
    private ImageView imageFriend;
    private View layoutWorkoutState;
    private TextView textviewWorkoutState;
    private View viewDownloadProcess;
    private Button buttonDownloadState;
    private Button buttonDownloadState2;
    private CircularView circularViewWorkoutChart;


    /**
     * Shared mutable state for every handler below. Handlers change downloadState on this object,
     * then persist it with updateWorkout and redraw with refreshState.
     */
    private WorkOutEntity workoutEntity;
    /**
     * Read from the "is_edit_mode" argument, which defaults to false. When true, back navigation
     * pops past ListMyClassFragment, the main button opens the editor for type 1, the second
     * download button does nothing, and the trash and music icons are forced to look enabled.
     */
    private boolean isEditMode = false;

    /**
     * Built by initLoadingDialog each time the view is created. It is shown only while an in-app
     * purchase flow is running.
     */
    private Dialog mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set, with "workout_id" in them, before the fragment is created;
        // getArguments() is dereferenced without a check.
        loadDataIfNeed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_workout_detail, container, false);
        // Reloaded here as well as in onCreate, so each new view reads the workout as
        // DataController holds it at that moment. This call must come before findView and
        // setupActionBar, which both read workoutEntity.
        loadDataIfNeed();
        findView(view);
        setupActionBar();
        // Paired with the unregister in onDestroyView, so download callbacks, which touch view
        // fields, only arrive while this view exists.
        WorkOutDownloader.getInstance().registerWorkOutDownloadListener(this);
        initLoadingDialog();
        return view;
    }

    private void loadDataIfNeed() {
        Bundle bundle = getArguments();
        isEditMode = bundle.getBoolean("is_edit_mode", false);
        String workoutId = bundle.getString("workout_id");
        workoutEntity = DataController.getInstance().getWorkOut(workoutId);
    }

    @Override
    public void onDestroyView() {
        // Unregistering before super.onDestroyView stops progress callbacks before the views they
        // resize are torn down.
        WorkOutDownloader.getInstance().unregisterWorkOutDownloadListener(this);
        super.onDestroyView();
    }

    private void initLoadingDialog() {
        // Full-screen, transparent and not cancelable, so the user cannot dismiss it while a
        // purchase is pending. Only dismissLoadingDialog closes it, and that happens in the
        // purchase callback.
        mProgress = new Dialog(getActivity());
        mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgress.setContentView(R.layout.loading_dialog);
        mProgress.setCancelable(false);
        mProgress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mProgress.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void showLoadingDialog() {
        CommonUtils.showLoading(getActivity().getBaseContext(), mProgress);
    }

    private void dismissLoadingDialog() {
        CommonUtils.dismissLoading(mProgress);
    }

    @Override
    public boolean onBackPressedV2() {
        // POP_BACK_STACK_INCLUSIVE removes the ListMyClassFragment entry and everything above it.
        // Returning true marks the back press as handled, so the base class does not also act on
        // it.
        if (isEditMode) {
            getFragmentManager().popBackStack(ListMyClassFragment.TRANSACTION_NAME,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        }
        return super.onBackPressedV2();
    }

    private void setupActionBar() {
        // The back button belongs to the activity layout, not to this fragment's view. Its
        // listener repeats onBackPressedV2's edit-mode rule. Otherwise it pops one entry, or falls
        // back to the activity's own back handling when the stack is empty.
        ImageButton imageButtonBack = (ImageButton) getActivity().findViewById(R.id.ibBack);
        imageButtonBack.setVisibility(View.VISIBLE);
        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEditMode) {
                    getFragmentManager().popBackStack(ListMyClassFragment.TRANSACTION_NAME,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    if (getFragmentManager().getBackStackEntryCount() > 0) {
                        getFragmentManager().popBackStack();
                    } else {
                        getActivity().onBackPressed();
                    }
                }
            }
        });
        showSupportActionBar(true);
        setTitle(workoutEntity.title);
        setIcon(null);
    }

    private void findView(View view) {
        textviewContent = (TextView) view.findViewById(R.id.textview_content);
        textviewTimeLevel1 = (TextView) view.findViewById(R.id.textview_time_level1);
        textviewTimeLevel2 = (TextView) view.findViewById(R.id.textview_time_level2);
        textviewTimeLevel3 = (TextView) view.findViewById(R.id.textview_time_level3);
        textviewTimeLevel4 = (TextView) view.findViewById(R.id.textview_time_level4);
        textviewTimeLevel5 = (TextView) view.findViewById(R.id.textview_time_level5);
        textviewWorkoutDuration = (TextView) view.findViewById(R.id.textview_workout_duration);
        imageMusic = (ImageView) view.findViewById(R.id.image_music);
        imageEye = (ImageView) view.findViewById(R.id.image_eye);
        imageTrash = (ImageView) view.findViewById(R.id.image_trash);
        imageFriend = (ImageView) view.findViewById(R.id.image_friend);
        imageCancelDownload = (ImageView) view.findViewById(R.id.image_cancel_download);
        layoutWorkoutState = view.findViewById(R.id.layout_workout_state);
        textviewWorkoutState = (TextView) view.findViewById(R.id.textview_workout_state);
        viewDownloadProcess = view.findViewById(R.id.view_download_process);

        // The font is loaded from assets each time the view is built and is applied only to the
        // state label.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/futura-condensed-extrabold.ttf");
        textviewWorkoutState.setTypeface(font, Typeface.BOLD);

        // Renders the total minutes followed by a space and the localized suffix; for example, 45
        // minutes becomes "45 " plus the suffix string.
        textviewWorkoutDuration.setText(workoutEntity.getTotalDurationMinutes() + " " +
                getActivity().getResources().getString(R.string.workout_detail_workout_duration));

        imageEye.setOnClickListener(this);
        imageTrash.setOnClickListener(this);
        imageMusic.setOnClickListener(this);
        imageFriend.setOnClickListener(this);
        imageCancelDownload.setOnClickListener(this);

        layoutWorkoutState.setOnClickListener(this);
        buttonDownloadState = (Button) view.findViewById(R.id.button_download_state);
        buttonDownloadState2 = (Button) view.findViewById(R.id.button_download_state_2);

        circularViewWorkoutChart = (CircularView) view.findViewById(R.id.circularView_workout_chart);
        // Must come after circularViewWorkoutChart is assigned, because both chart passes use it.
        setupWorkOutChart();

        // levels is read at indexes 0 to 4 here and in the chart, so it needs at least five
        // entries or get throws.
        textviewTimeLevel1.setText(workoutEntity.levels.get(0).getTimeMinutes());
        textviewTimeLevel2.setText(workoutEntity.levels.get(1).getTimeMinutes());
        textviewTimeLevel3.setText(workoutEntity.levels.get(2).getTimeMinutes());
        textviewTimeLevel4.setText(workoutEntity.levels.get(3).getTimeMinutes());
        textviewTimeLevel5.setText(workoutEntity.levels.get(4).getTimeMinutes());
        textviewContent.setText(workoutEntity.description);

        // Runs only after every view field is assigned, since it sets all of them.
        // setupFriendStatus runs after it, so in edit mode its icon changes overwrite the ones
        // refreshState chose.
        refreshState();
        buttonDownloadState.setOnClickListener(this);
        buttonDownloadState2.setOnClickListener(this);

        setupFriendStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView, so imageFriend is set. This only enables or disables the friend
        // icon, depending on whether any friends are loaded; whether it is visible at all is
        // decided by refreshState, which shows it only for type 1.
        if (DataController.getInstance().getListFriends().size() > 0) {
            imageFriend.setClickable(true);
            imageFriend.setEnabled(true);
        } else {
            imageFriend.setClickable(false);
            imageFriend.setEnabled(false);
        }
    }

    /**
     * Maps type and downloadState to control states. For type 0, downloadState 0 to 4 each select
     * a layout; other values leave the views as they were. Type 1 ignores downloadState and shows
     * an Edit button, the "do workout" bar and the friend icon. Type 2 shows only the "do workout"
     * bar. Any other type changes nothing.
     */
    private void refreshState() {
        if (workoutEntity.type == 0) {
            switch (workoutEntity.downloadState) {
                case 0: // Free
                    buttonDownloadState.setVisibility(View.VISIBLE);
                    buttonDownloadState2.setVisibility(View.INVISIBLE);
                    buttonDownloadState.setText(getActivity().getResources().getString(R.string.workout_download_state_free));
                    layoutWorkoutState.setVisibility(View.INVISIBLE);
                    imageTrash.setImageResource(R.drawable.workout_detail_trash_disable);
                    imageMusic.setImageResource(R.drawable.workout_detail_music_disable);
                    imageCancelDownload.setVisibility(View.INVISIBLE);
                    viewDownloadProcess.setVisibility(View.INVISIBLE);
                    imageFriend.setVisibility(View.GONE);
                    break;
                case 1: // Has price
                    buttonDownloadState.setVisibility(View.VISIBLE);
                    buttonDownloadState2.setVisibility(View.INVISIBLE);
                    // The price is shown with String.valueOf, with no currency formatting.
                    buttonDownloadState.setText(String.valueOf(workoutEntity.price));
                    layoutWorkoutState.setVisibility(View.INVISIBLE);
                    imageTrash.setImageResource(R.drawable.workout_detail_trash_disable);
                    imageMusic.setImageResource(R.drawable.workout_detail_music_disable);
                    imageCancelDownload.setVisibility(View.INVISIBLE);
                    viewDownloadProcess.setVisibility(View.INVISIBLE);
                    imageFriend.setVisibility(View.GONE);
                    break;
                // The second button, with the cloud background, is the tap target that starts a
                // download from this state; see the buttonDownloadState2 branch in onClick.
                case 2: // Start download
                    buttonDownloadState.setVisibility(View.INVISIBLE);
                    buttonDownloadState2.setVisibility(View.VISIBLE);
                    buttonDownloadState2.setBackgroundResource(R.drawable.workout_clound);
                    layoutWorkoutState.setVisibility(View.INVISIBLE);
                    imageTrash.setImageResource(R.drawable.workout_detail_trash_disable);
                    imageMusic.setImageResource(R.drawable.workout_detail_music_disable);
                    imageCancelDownload.setVisibility(View.INVISIBLE);
                    viewDownloadProcess.setVisibility(View.VISIBLE);
                    textviewWorkoutState.setText(R.string.workout_detail_download);
                    imageFriend.setVisibility(View.GONE);

                    break;
                case 3: // Downloading
                    buttonDownloadState.setVisibility(View.INVISIBLE);
                    buttonDownloadState2.setVisibility(View.INVISIBLE);
                    // The state bar stays visible while downloading, because
                    // onProcessWorkOutDownload sizes the progress view from its width.
                    layoutWorkoutState.setVisibility(View.VISIBLE);
                    textviewWorkoutState.setText(R.string.workout_detail_downloading);
                    imageTrash.setImageResource(R.drawable.workout_detail_trash_disable);
                    imageMusic.setImageResource(R.drawable.workout_detail_music_disable);
                    imageCancelDownload.setVisibility(View.VISIBLE);
                    viewDownloadProcess.setVisibility(View.VISIBLE);
                    imageFriend.setVisibility(View.GONE);
                    break;
                case 4: // Downloaded
                    buttonDownloadState.setVisibility(View.INVISIBLE);
                    buttonDownloadState2.setVisibility(View.INVISIBLE);
                    layoutWorkoutState.setVisibility(View.VISIBLE);
                    textviewWorkoutState.setText(R.string.workout_detail_do_workout);
                    imageTrash.setImageResource(R.drawable.workout_detail_trash_enable);
                    imageMusic.setImageResource(R.drawable.workout_detail_music_enable);
                    imageCancelDownload.setVisibility(View.INVISIBLE);
                    viewDownloadProcess.setVisibility(View.INVISIBLE);
                    imageFriend.setVisibility(View.GONE);
                    break;
            }
        } else if (workoutEntity.type == 1) {
            buttonDownloadState.setVisibility(View.VISIBLE);
            buttonDownloadState2.setVisibility(View.INVISIBLE);
            layoutWorkoutState.setVisibility(View.VISIBLE);
            textviewWorkoutState.setText(R.string.workout_detail_do_workout);
            imageTrash.setImageResource(R.drawable.workout_detail_trash_enable);
            imageMusic.setImageResource(R.drawable.workout_detail_music_enable);
            imageCancelDownload.setVisibility(View.INVISIBLE);
            viewDownloadProcess.setVisibility(View.INVISIBLE);
            buttonDownloadState.setText(R.string.edit);
            imageFriend.setVisibility(View.VISIBLE);
        } else if (workoutEntity.type == 2) {
            buttonDownloadState.setVisibility(View.INVISIBLE);
            buttonDownloadState2.setVisibility(View.INVISIBLE);
            layoutWorkoutState.setVisibility(View.VISIBLE);
            textviewWorkoutState.setText(R.string.workout_detail_do_workout);
            imageTrash.setImageResource(R.drawable.workout_detail_trash_enable);
            imageMusic.setImageResource(R.drawable.workout_detail_music_enable);
            imageCancelDownload.setVisibility(View.INVISIBLE);
            viewDownloadProcess.setVisibility(View.INVISIBLE);
            imageFriend.setVisibility(View.GONE);
        }
    }

    /**
     * Only forces the trash and music icons to their enabled images in edit mode. It has no effect
     * on the friend icon.
     */
    private void setupFriendStatus() {
        if (isEditMode) {
            imageTrash.setImageResource(R.drawable.workout_detail_trash_enable);
            imageMusic.setImageResource(R.drawable.workout_detail_music_enable);
        }
    }

    /**
     * Five empty background rings are drawn at once. After 500 ms they are replaced by the real
     * level rings, so the render(true) call in the delayed pass runs on a chart that already has a
     * layout.
     */
    private void setupWorkOutChart() {
        drawBackGroundWorkOutChart();
        drawWorkOutChartAtDelay(500);
    }

    private void drawWorkOutChartAtDelay(long milliseconds) {
        // new Handler() binds to the calling thread's looper, here the main thread, so the
        // runnable can touch the chart directly.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clears the five background items, then adds the real ones from index 4 down to
                // 0. This matches the levelNo 5 to 1 order of drawBackGroundWorkOutChart, so each
                // ring keeps its position. Colors come from each level's own levelNo and sizes
                // from its percent.
                circularViewWorkoutChart.removeAllItem();
                circularViewWorkoutChart.addItem(CircularView.createDefaultCycleItem(getColorFromResource(WorkOutEntity.getLevelColorResId(workoutEntity.levels.get(4).levelNo)),
                        getColorFromResource(WorkOutEntity.getLevelBackgroundColorResId(workoutEntity.levels.get(4).levelNo)),
                        workoutEntity.levels.get(4).percent));
                circularViewWorkoutChart.addItem(CircularView.createDefaultCycleItem(getColorFromResource(WorkOutEntity.getLevelColorResId(workoutEntity.levels.get(3).levelNo)),
                        getColorFromResource(WorkOutEntity.getLevelBackgroundColorResId(workoutEntity.levels.get(3).levelNo)),
                        workoutEntity.levels.get(3).percent));
                circularViewWorkoutChart.addItem(CircularView.createDefaultCycleItem(getColorFromResource(WorkOutEntity.getLevelColorResId(workoutEntity.levels.get(2).levelNo)),
                        getColorFromResource(WorkOutEntity.getLevelBackgroundColorResId(workoutEntity.levels.get(2).levelNo)),
                        workoutEntity.levels.get(2).percent));
                circularViewWorkoutChart.addItem(CircularView.createDefaultCycleItem(getColorFromResource(WorkOutEntity.getLevelColorResId(workoutEntity.levels.get(1).levelNo)),
                        getColorFromResource(WorkOutEntity.getLevelBackgroundColorResId(workoutEntity.levels.get(1).levelNo)),
                        workoutEntity.levels.get(1).percent));
                circularViewWorkoutChart.addItem(CircularView.createDefaultCycleItem(getColorFromResource(WorkOutEntity.getLevelColorResId(workoutEntity.levels.get(0).levelNo)),
                        getColorFromResource(WorkOutEntity.getLevelBackgroundColorResId(workoutEntity.levels.get(0).levelNo)),
                        workoutEntity.levels.get(0).percent));
                circularViewWorkoutChart.render(true);
            }
        }, milliseconds);
    }

    private void drawBackGroundWorkOutChart() {
        // Adds one item per levelNo from 5 down to 1, each with a transparent foreground, that
        // level's background color and 0 percent, so only the empty tracks show.
        for (int levelNo = 5; levelNo >= 1; levelNo--) {
            circularViewWorkoutChart.addItem(CircularView.createDefaultCycleItem(Color.TRANSPARENT, getActivity().getResources().getColor(WorkOutEntity.getLevelBackgroundColorResId(levelNo)), 0));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == buttonDownloadState) {
            if (isEditMode == false) {
                // A free workout skips straight to 2. Calling onClick(buttonDownloadState2) then
                // moves it to 3 and starts the download, so one tap goes 0 → 2 → 3. The check for
                // 1 below then sees 3, so the purchase branch cannot also run.
                if (workoutEntity.downloadState == 0) {
                    workoutEntity.downloadState = 2;
                    DataController.getInstance().updateWorkout(workoutEntity);
                    refreshState();
                    onClick(buttonDownloadState2);
                }
                if (workoutEntity.downloadState == 1) {
                    showLoadingDialog();
                    // The workout id is used as the billing SKU. The loading dialog is dismissed
                    // before the result is examined, so it closes on failure as well. A failed
                    // purchase leaves downloadState at 1.
                    InAppBillingController.getInstace().launchPurchaseFlow(getActivity(), workoutEntity.workoutId, new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            dismissLoadingDialog();
                            if (result.isFailure()) {
                                return;
                            }
                            // Only a purchase whose SKU matches this workout unlocks it, taking
                            // the same 2 → 3 path as the free case.
                            if (purchase.getSku().equals(workoutEntity.workoutId)) {
                                workoutEntity.downloadState = 2;
                                DataController.getInstance().updateWorkout(workoutEntity);
                                refreshState();
                                onClick(buttonDownloadState2);
                            }
                        }
                    });
                }
            } else {
                // In edit mode, only type 1 workouts react to the main button, by opening the
                // editor; for other types the tap is ignored.
                if (workoutEntity.type == 1) {
                    gotoMyClass();
                }
            }
        } else if (v == buttonDownloadState2) {
            if (!isEditMode) {
                // Acts only from state 2. The state is saved as 3 and redrawn before the
                // downloader starts, so the first progress callback finds the downloading layout
                // already in place.
                if (workoutEntity.downloadState == 2) {
                    workoutEntity.downloadState = 3;
                    DataController.getInstance().updateWorkout(workoutEntity);
                    refreshState();

                    WorkOutDownloader.getInstance().start(workoutEntity);
                }
            }

        } else if (v == imageEye) {
            goToWorkOutPreview();
        } else if (v == imageMusic) {
            // Music settings and deletion are allowed only for a downloaded workout (state 4) or a
            // type 1 workout. For other states the tap does nothing, whatever the icon shows.
            if (workoutEntity.downloadState == 4 || workoutEntity.type == 1) {
                goToSetMusic();
            }
        } else if (v == imageTrash) {
            if (workoutEntity.downloadState == 4 || workoutEntity.type == 1) {
                performDeleteWorkout();
            }
        } else if (v == imageCancelDownload) {
            // Only asks the downloader to stop. The reset to state 2 and the hiding of the bar
            // happen in onCancelWorkOutDownload.
            WorkOutDownloader.getInstance().cancel(workoutEntity);
        } else if (v == layoutWorkoutState) {
            // Launches the workout when it is downloaded or is type 1. In state 2 it performs the
            // same 2 → 3 step as the second download button.
            if (workoutEntity.downloadState == 4 || workoutEntity.type == 1) {
                goToWorkOutLaunch();
            } else if (workoutEntity.downloadState == 2) {
                workoutEntity.downloadState = 3;
                WorkOutDownloader.getInstance().start(workoutEntity);
                refreshState();
                DataController.getInstance().updateWorkout(workoutEntity);
            }
        } else if (v == imageFriend) {
            assignWorkout();
        }
    }

    /**
     * Opens CreateNewWorkOutFragment for this workout with "is_edit_mode" true, passing the same
     * argument keys this fragment reads.
     */
    private void gotoMyClass() {
        CreateNewWorkOutFragment fragment = new CreateNewWorkOutFragment();
        Bundle bundle = new Bundle();
        bundle.putString("workout_id", workoutEntity.workoutId);
        bundle.putBoolean("is_edit_mode", true);
        fragment.setArguments(bundle);
        replaceFragment(fragment, CreateNewWorkOutFragment.class.getSimpleName(), null);
    }

    private void goToSetMusic() {
        WorkOutMusicFragment fragment = new WorkOutMusicFragment();
        // The id is passed in the arguments, which a re-created screen keeps. The back stack name
        // lets the music screen return to this detail screen.
        Bundle bundle = new Bundle();
        bundle.putString("workout_id", workoutEntity.workoutId);
        fragment.setArguments(bundle);
        replaceFragment(fragment, WorkOutMusicFragment.class.getSimpleName(), "GOTO_DETAIL_WORKOUT");
    }

    /**
     * Preview is available in any type or download state.
     */
    private void goToWorkOutPreview() {
        WorkOutPreviewFragment fragment = new WorkOutPreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("workout_id", workoutEntity.workoutId);
        fragment.setArguments(bundle);
        replaceFragment(fragment, WorkOutPreviewFragment.class.getSimpleName(), null);
    }

    /**
     * Music Feature to Launch WorkOut
     */
    private void goToWorkOutLaunch() {
        // Wrapped in a runnable so the launch screen can be opened either right away or from the
        // permission helper.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WorkOutLaunchFragment workOutLaunchFragment = new WorkOutLaunchFragment();
                Bundle bundle = new Bundle();
                bundle.putString("workout_id", workoutEntity.workoutId);
                workOutLaunchFragment.setArguments(bundle);
                replaceFragment(workOutLaunchFragment, WorkOutLaunchFragment.class.getSimpleName(), null);
            }
        };

        // External music needs the permission to read external storage
        if (DataController.getInstance().hasExternalMusic(workoutEntity.workoutId)) {
            // Both arguments are the same runnable, so whichever one the helper runs, the launch
            // screen opens.
            executeWithPermissionToReadExternalStorage(runnable, runnable);
        } else {
            runnable.run();
        }
    }

    private void assignWorkout() {
        WorkOutFriendAssignFragment fragment = new WorkOutFriendAssignFragment();
        Bundle bundle = new Bundle();
        bundle.putString("workout_id", workoutEntity.workoutId);
        fragment.setArguments(bundle);
        replaceFragment(fragment, WorkOutFriendAssignFragment.class.getSimpleName(), null);
    }

    /**
     * Asks for confirmation in a dialog that cannot be cancelled, so the user must choose Yes or
     * No. Type 2 gets its own message. The Yes action depends on type.
     */
    private void performDeleteWorkout() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        if (workoutEntity.type == 0) {
                            // A type 0 workout is not removed. Its downloadState goes back to 2,
                            // so it returns to the ready-to-download layout.
                            workoutEntity.downloadState = 2;
                            DataController.getInstance().updateWorkout(workoutEntity);
                            refreshState();
                        } else {
                            // Removes the workout locally, informs the server, then leaves the
                            // screen. The fragment's workoutEntity reference still holds the data
                            // after the local deletion, which requestDeleteWorkout needs in order
                            // to build its tracking record.
                            DataController.getInstance().deleteWorkOut(workoutEntity.workoutId);
                            requestDeleteWorkout(workoutEntity.workoutId);
                            getFragmentManager().popBackStack();
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
        builder.setCancelable(false);
        builder.setMessage(workoutEntity.type == 2 ? R.string.workout_received_delete_message : R.string.workout_detail_delete_message)
                .setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }

    private void requestDeleteWorkout(String workoutId) {
        // The tracking record is created before the request. The listener later decides whether it
        // is saved or deleted.
        TrackingEntity trackingEntity = workoutEntity.generateTrackingEntity(TrackingEntity.ACTION_TYPE_DELETE_WORKOUT);
        WorkoutRequestListener listener = new WorkoutRequestListener(trackingEntity);
        // Sent on the background queue. The same listener object handles both success and network
        // error.
        RequestManager.queue().useBackgroundQueue().addRequest(new DeleteWorkoutRequest(getActivity(), workoutId), listener, listener).start();
    }

    @Override
    public void onProcessWorkOutDownload(WorkOutDownloader.WorkOutThreadWorker thread, WorkOutEntity workOutEntity, float progress) {
        if (workOutEntity.workoutId.equals(workoutEntity.workoutId)) {
            if (workoutEntity.downloadState != 3) {
                workoutEntity.downloadState = 3;
                refreshState();
            }
            viewDownloadProcess.setVisibility(View.VISIBLE);
            float width = layoutWorkoutState.getWidth() * progress;
            // Layout params are replaced as a whole on each update, with full height and the
            // computed width.
            RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams((int) width, RelativeLayout.LayoutParams.FILL_PARENT);
            viewDownloadProcess.setLayoutParams(parm);
        }
    }

    @Override
    public void onFinishedWorkOutDownload(WorkOutDownloader.WorkOutThreadWorker thread, WorkOutEntity workOutEntity) {
        if (workOutEntity.workoutId.equals(workoutEntity.workoutId)) {
            // Saves state 4 so the workout stays downloaded. The bar is then shrunk to zero width
            // and hidden, ready for any later download.
            workoutEntity.downloadState = 4;
            DataController.getInstance().updateWorkout(workoutEntity);
            refreshState();

            viewDownloadProcess.setLayoutParams(new RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.FILL_PARENT));
            viewDownloadProcess.setVisibility(View.INVISIBLE);

        }
    }

    @Override
    public void onCancelWorkOutDownload(WorkOutDownloader.WorkOutThreadWorker thread, WorkOutEntity workOutEntity) {
        // Resets the bar to zero width and saves the workout back to state 2, so the download can
        // be started again.
        if (workOutEntity.workoutId.equals(workoutEntity.workoutId)) {
            viewDownloadProcess.setLayoutParams(new RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.FILL_PARENT));
            viewDownloadProcess.setVisibility(View.INVISIBLE);

            workoutEntity.downloadState = 2;
            DataController.getInstance().updateWorkout(workoutEntity);
            refreshState();
        }
    }

    /**
     * Static, so it holds no reference to the fragment. It can safely outlive the screen, which is
     * popped right after the request is queued.
     */
    private static class WorkoutRequestListener implements Response.Listener<String>,
            Response.ErrorListener {

        private TrackingEntity trackingEntity;

        public WorkoutRequestListener(TrackingEntity trackingEntity) {
            this.trackingEntity = trackingEntity;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            //if request is error, store in db data controller
            DataController.getInstance().saveTracking(trackingEntity);
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject data = new JSONObject(response);
                String status = data.getString("status");

                // On "error" the tracking record is saved; on "success" it is deleted by objectId.
                // Any other status leaves it untouched. A body that is not JSON, or has no
                // "status" key, throws a JSONException, which is only printed.
                if (status.equals("error")) {
                    DataController.getInstance().saveTracking(trackingEntity);
                } else if (status.equals("success")) {
                    DataController.getInstance().deleteTracking(trackingEntity.objectId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
