/*
 * Shows the workouts of one genre as a grid of rows and drives each row's download state. In
 * onCreateView, the genre and optional member name are read from the host activity's intent, the
 * list is loaded, and the grid and adapter are built on that same list. Each row has two state
 * buttons, and ButtonDownloadStateOnClickHandler moves a workout through states 0 (free), 1 (to be
 * purchased), 2 (waiting), 3 (downloading) and 4 (downloaded), persisting each change through
 * DataController. WorkOutDownloader reports finished and cancelled downloads back to the fragment,
 * which finds the matching row by workout id and refreshes the adapter.
 */
package com.talterix.ui.fragments.workout;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.entity.IabHelper;
import com.android.vending.billing.entity.IabResult;
import com.android.vending.billing.entity.Purchase;
import com.talterix.R;
import com.talterix.common.CommonUtils;
import com.talterix.common.DataController;
import com.talterix.common.InAppBillingController;
import com.talterix.common.UserEnv;
import com.talterix.common.WorkOutDownloader;
import com.talterix.entity.ItemGenre;
import com.talterix.entity.LevelEntity;
import com.talterix.entity.WorkOutEntity;
import com.talterix.ui.fragments.MediaPlayerBaseFragmentV2;
import com.talterix.ui.widgets.circularview.CircularView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class WorkOutListFragment extends MediaPlayerBaseFragmentV2
        implements AdapterView.OnItemClickListener, WorkOutDownloader.WorkOutDownloadListener {

    protected WorkOutAdapter mAdapter;
    protected GridView mGridview;
    /**
     * The same list object is handed to the adapter, so changing an item's fields and calling
     * notifyDataSetChanged is enough to redraw its row.
     */
    protected List<WorkOutEntity> mWorkouts;
    protected FrameLayout mLayoutRoot;

    // define value change by receive from other activity
    private static String m_Genre_type;
    /**
     * Both fields are static, so they hold the values from the most recent intent read by any
     * instance and are shared by every instance of this class.
     */
    private static String mAssignedMember;
    protected ImageButton m_ibBack = null;

    /**
     * Built once per view in initLoadingDialog; it is shown while the purchase flow runs and
     * dismissed when its callback arrives.
     */
    private Dialog mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // get value pass from other activity
        Bundle extras = getActivity().getIntent().getExtras();
        // Without extras, the action bar setup and list loading are both skipped and mWorkouts
        // keeps its previous value.
        if (extras != null) {
            m_Genre_type = extras.getString("genre_type");
            mAssignedMember = extras.getString("friend_name");
            // m_Genre_type must be assigned before these two calls, because both setupActionBar
            // and getWorkoutList read it.
            setupActionBar();
            loadDataIfNeed();
        }

        mLayoutRoot = new FrameLayout(getActivity());
        mLayoutRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // getContentView builds the adapter from mWorkouts, so the list has to be loaded above
        // before this line runs.
        mLayoutRoot.addView(getContentView());

        // Registration here is paired with unregistration in onDestroyView under the same check,
        // so the downloader never keeps a listener that was not added.
        if (isHandledWorkOutDownloadProgess()) {
            WorkOutDownloader.getInstance().registerWorkOutDownloadListener(this);
        }

        initLoadingDialog();

        return mLayoutRoot;
    }

    private void loadDataIfNeed() {
        mWorkouts = getWorkoutList();
    }

    //----------------------------------------------------------------------------
    // Function: Load the workouts of the genre; received workouts are
    // filtered by the assigned member when one is given.
    //----------------------------------------------------------------------------
    protected List<WorkOutEntity> getWorkoutList() {
        // For the "received" genre, the list comes from the user's received workouts and is not
        // passed through filterHidden. An empty member name means all received workouts for the
        // user's email; any other name narrows the list to workouts assigned by that member.
        if (m_Genre_type.equals("received")) {
            if (!mAssignedMember.equals("")) {
                String email = UserEnv.getUserEmail(getActivity().getBaseContext());
                return DataController.getInstance().getReceivedWorkoutListByAssigned(mAssignedMember, email);
            } else {

                String email = UserEnv.getUserEmail(getActivity().getBaseContext());
                return DataController.getInstance().getReceivedWorkoutList(email);
            }
        } else {
            // Every other genre loads its catalogue list and drops the hidden, unpurchased items.
            return filterHidden(DataController.getInstance().getWorkoutList(m_Genre_type));
        }
    }

    /**
     * Builds a new list in the original order and leaves the input unchanged. For example, items
     * with (hidden, purchased) of (0,0), (1,0) and (1,1) give a result holding the first and
     * third.
     */
    protected List<WorkOutEntity> filterHidden(List<WorkOutEntity> pWorkouts) {
        List<WorkOutEntity> result = new ArrayList<>();
        for (WorkOutEntity item : pWorkouts) {
            if (item.hidden != 0) {
                // hidden is true
                if (item.purchased != 0) {
                    // purchased is true
                    // hidden workouts are shown once purchased
                    result.add(item);
                }
            } else {
                // hidden is false
                result.add(item);
            }
        }
        return result;
    }
    //----------------------------------------------------------------------------

    protected View getContentView() {
        View contentView = View.inflate(getActivity(), R.layout.fragment_workout_list, null);
        mGridview = (GridView) contentView.findViewById(R.id.gridview);
        // Every row's click handlers get this fragment, so a purchase or launch started from a row
        // calls back into it.
        mAdapter = new WorkOutAdapter(getActivity(), this, mWorkouts);
        mGridview.setAdapter(mAdapter);
        mGridview.setOnItemClickListener(this);

        return contentView;
    }

    private void initLoadingDialog() {
        // The dialog has no title bar, cannot be dismissed by the user and has a transparent
        // full-screen window, so only dismissLoadingDialog closes it.
        mProgress = new Dialog(getActivity());
        mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgress.setContentView(R.layout.loading_dialog);
        mProgress.setCancelable(false);
        mProgress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mProgress.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    private void showLoadingDialog() {
        CommonUtils.showLoading(getActivity().getBaseContext(), mProgress);
    }

    private void dismissLoadingDialog() {
        CommonUtils.dismissLoading(mProgress);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This check must match the one in onCreateView so that unregistration mirrors
        // registration.
        if (isHandledWorkOutDownloadProgess()) {
            WorkOutDownloader.getInstance().unregisterWorkOutDownloadListener(this);
        }
    }

    /**
     * Progress is not shown; a row changes only when its download finishes or is cancelled.
     */
    @Override
    public void onProcessWorkOutDownload(WorkOutDownloader.WorkOutThreadWorker pWorker, WorkOutEntity pEntity, float pProgress) {
        // no-op
    }

    /**
     * The downloader's entity may be a different object from the one in this list, so its state is
     * set and the list item with the same id (compared ignoring case) is updated too. Only the
     * first match is changed, and the adapter is refreshed only when a match is found.
     */
    @Override
    public void onFinishedWorkOutDownload(WorkOutDownloader.WorkOutThreadWorker pWorker, WorkOutEntity pEntity) {
        // 4: downloaded, ready to go
        pEntity.downloadState = 4;
        if (mWorkouts != null) {
            for (WorkOutEntity item : mWorkouts) {
                if (pEntity.workoutId.equalsIgnoreCase(item.workoutId)) {
                    item.downloadState = 4;
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Resetting to state 2 makes the row show the waiting icon again, so another tap on the second
     * button restarts the download. Every matching item is reset, and the adapter is refreshed
     * even when nothing matched.
     */
    @Override
    public void onCancelWorkOutDownload(WorkOutDownloader.WorkOutThreadWorker pWorker, WorkOutEntity pEntity) {
        // 2: waiting for download
        pEntity.downloadState = 2;
        // As on finish, the cancelled entity may be another object than the one in this list.
        if (mWorkouts != null) {
            for (WorkOutEntity item : mWorkouts) {
                if (pEntity.workoutId.equalsIgnoreCase(item.workoutId)) {
                    item.downloadState = 2;
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mWorkouts directly because the adapter is backed by this same list.
        WorkOutEntity workoutEntity = mWorkouts.get(position);

        WorkOutDetailFragment fragment = new WorkOutDetailFragment();

        Bundle args = new Bundle();
        args.putString("workout_id", workoutEntity.workoutId);
        args.putBoolean("is_edit_mode", false);

        fragment.setArguments(args);

        // The detail screen is opened in read mode, with the workout id as its only key and the
        // class name as the transaction tag.
        super.replaceFragment(fragment, WorkOutDetailFragment.class.getSimpleName(), null);
    }

    //----------------------------------------------------------------------------
    // Function: Change name on the action bar with current location show.
    //----------------------------------------------------------------------------
    protected void setupActionBar() {
        //--------------Setup Title Bar---------------
        m_ibBack = (ImageButton) getActivity().findViewById(R.id.ibBack);
        // The back button is a view in the host activity; its click is passed to the activity's
        // back handling.
        m_ibBack.setVisibility(View.VISIBLE);
        m_ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // process go to back activity
                getActivity().onBackPressed();
            }
        });
        showSupportActionBar(true);

        //--------------Setup Title-------------------
        ItemGenre itemGenre = DataController.getInstance().getGenre(m_Genre_type);
        // For an unknown genre, the title and icon are left as they were.
        if (itemGenre != null) {
            setTitle(itemGenre.getTitle());
            String strUrlImageIcon = "https://cdn.example/flash_workouts";
            // concat adds no separator, so the icon path from the genre is joined to the base
            // address exactly as stored.
            strUrlImageIcon = strUrlImageIcon.concat(itemGenre.getIcon());

            // Only a completed load changes anything: the bitmap is wrapped in a drawable and set
            // as the action bar icon. On start, failure or cancel the icon stays unchanged.
            ImageLoader.getInstance().loadImage(strUrlImageIcon, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    BitmapDrawable dbImg = new BitmapDrawable(loadedImage);
                    setIcon(dbImg);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

    /**
     * Opens the launch screen for a downloaded workout. The fragment transaction is wrapped in a
     * Runnable so it can be deferred behind the storage permission check.
     */
    private void goToWorkOutLaunch(final WorkOutEntity pWorkoutEntity) {
        Runnable launchTask = new Runnable() {
            @Override
            public void run() {
                WorkOutLaunchFragment fragment = new WorkOutLaunchFragment();
                Bundle args = new Bundle();
                args.putString("workout_id", pWorkoutEntity.workoutId);

                fragment.setArguments(args);

                replaceFragment(fragment, WorkOutLaunchFragment.class.getSimpleName(), null);
            }
        };
        // The permission step is needed only when the workout uses external music; otherwise the
        // launch runs at once on the calling thread.
        boolean external = DataController.getInstance().hasExternalMusic(pWorkoutEntity.workoutId);
        if (external) {
            // The same task is passed for both callbacks of the permission helper.
            executeWithPermissionToReadExternalStorage(launchTask, launchTask);
        } else {
            launchTask.run();
        }
    }

    /**
     * A subclass that returns false skips both registering and unregistering with
     * WorkOutDownloader.
     */
    protected boolean isHandledWorkOutDownloadProgess() {
        return true;
    }

    /**
     * Carries the workout entity into the purchase callback, which reads it to compare the
     * purchased SKU and update the state.
     */
    private abstract static class MyIabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
        WorkOutEntity workoutEntity;

        public MyIabPurchaseFinishedListener(WorkOutEntity pWorkoutEntity) {
            this.workoutEntity = pWorkoutEntity;
        }
    }

    /**
     * Each row shows a workout's name, total minutes, a level chart, two state buttons and music
     * markers.
     */
    public static class WorkOutAdapter extends ArrayAdapter<WorkOutEntity> {
        private LayoutInflater mInflater;
        private OnAdapterGetViewListener listener;
        private WorkOutListFragment fragment;

        public interface OnAdapterGetViewListener {
            View onAdapterGetView(int position, WorkOutEntity item, ViewHolder holder);
        }

        /**
         * Only this constructor stores the fragment that the row click handlers call back into.
         */
        public WorkOutAdapter(Context context, WorkOutListFragment pFrag, List<WorkOutEntity> objects) {
            super(context, 0, objects);
            fragment = pFrag;
            mInflater = LayoutInflater.from(context);
        }

        public WorkOutAdapter(Context context, WorkOutEntity[] objects) {
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row and holder are inflated on every call; convertView is not used.
            final ViewHolder holder = ViewHolder.create((RelativeLayout) mInflater.inflate(R.layout.item_workout_list, parent, false));

            WorkOutEntity item = getItem(position);

            holder.textviewWorkoutName.setText(item.title);
            // The duration is shown as a bare number of minutes, with no unit.
            holder.textviewTotalTime.setText(String.valueOf(item.getTotalDurationMinutes()));

            ArrayList<LevelEntity> lstLevel = item.levels;
            // A non-empty level list is read at indices 4 down to 0, so it must hold at least five
            // levels. The chart items are added in reverse order, each with a level color, a
            // background color and the level's percent.
            if (!lstLevel.isEmpty()) {
                holder.circularViewWorkoutChart.addItem(CircularView.createDefaultCycleItem(getContext().getResources().getColor(WorkOutEntity.getLevelColorResId(lstLevel.get(4).levelNo)), getContext().getResources().getColor(WorkOutEntity.getLevelBackgroundColorResId(lstLevel.get(4).levelNo)), lstLevel.get(4).percent));
                holder.circularViewWorkoutChart.addItem(CircularView.createDefaultCycleItem(getContext().getResources().getColor(WorkOutEntity.getLevelColorResId(lstLevel.get(3).levelNo)), getContext().getResources().getColor(WorkOutEntity.getLevelBackgroundColorResId(lstLevel.get(3).levelNo)), lstLevel.get(3).percent));
                holder.circularViewWorkoutChart.addItem(CircularView.createDefaultCycleItem(getContext().getResources().getColor(WorkOutEntity.getLevelColorResId(lstLevel.get(2).levelNo)), getContext().getResources().getColor(WorkOutEntity.getLevelBackgroundColorResId(lstLevel.get(2).levelNo)), lstLevel.get(2).percent));
                holder.circularViewWorkoutChart.addItem(CircularView.createDefaultCycleItem(getContext().getResources().getColor(WorkOutEntity.getLevelColorResId(lstLevel.get(1).levelNo)), getContext().getResources().getColor(WorkOutEntity.getLevelBackgroundColorResId(lstLevel.get(1).levelNo)), lstLevel.get(1).percent));
                holder.circularViewWorkoutChart.addItem(CircularView.createDefaultCycleItem(getContext().getResources().getColor(WorkOutEntity.getLevelColorResId(lstLevel.get(0).levelNo)), getContext().getResources().getColor(WorkOutEntity.getLevelBackgroundColorResId(lstLevel.get(0).levelNo)), lstLevel.get(0).percent));
            }

            // Two buttons share the status spot. The text button is visible in states 0, 1 and 4
            // (free label, price, go label), and the icon button is visible in states 2 and 3
            // (cloud icon, or spinning loading icon). Any other value leaves the inflated
            // defaults.
            switch (item.downloadState) {
                case 0: // free
                    holder.buttonDownloadState2.setVisibility(View.INVISIBLE);
                    holder.buttonDownloadState.setVisibility(View.VISIBLE);
                    holder.buttonDownloadState.setText(getContext().getResources().getString(R.string.workout_download_state_free));
                    break;
                case 1: // to be purchased
                    holder.buttonDownloadState2.setVisibility(View.INVISIBLE);
                    holder.buttonDownloadState.setVisibility(View.VISIBLE);
                    // The price is shown with String.valueOf and no currency formatting.
                    holder.buttonDownloadState.setText(String.valueOf(item.price));
                    break;
                case 2: // waiting for download
                    holder.buttonDownloadState2.setVisibility(View.VISIBLE);
                    holder.buttonDownloadState.setVisibility(View.INVISIBLE);
                    holder.buttonDownloadState2.setBackgroundResource(R.drawable.workout_clound);
                    break;
                case 3: // downloading
                    holder.buttonDownloadState2.setVisibility(View.VISIBLE);
                    holder.buttonDownloadState.setVisibility(View.INVISIBLE);
                    holder.buttonDownloadState2.setBackgroundResource(R.drawable.loading_icon);
                    // If a finished rotation is already attached, it is restarted; otherwise a new
                    // rotation is loaded and started.
                    if (holder.buttonDownloadState2.getAnimation() != null && holder.buttonDownloadState2.getAnimation().hasEnded()) {
                        holder.buttonDownloadState2.getAnimation().startNow();
                    } else {
                        Animation animation = AnimationUtils.loadAnimation(getContext(),
                                R.anim.workout_downloading_rotation);
                        holder.buttonDownloadState2.startAnimation(animation);
                    }
                    break;
                case 4: // downloaded, ready to go
                    holder.buttonDownloadState2.setVisibility(View.INVISIBLE);
                    holder.buttonDownloadState.setVisibility(View.VISIBLE);
                    // The rotation is cancelled only when it has already ended; a rotation still
                    // running is left alone.
                    if (holder.buttonDownloadState2.getAnimation() != null && holder.buttonDownloadState2.getAnimation().hasEnded()) {
                        holder.buttonDownloadState2.getAnimation().cancel();
                    }
                    holder.buttonDownloadState.setText(getContext().getResources().getString(R.string.workout_download_state_go));
                    break;
                default:
                    break;
            }

            // Each button carries the row's entity and the other button as tags. This lets the
            // click handler switch the visibility of both buttons without access to the holder.
            holder.buttonDownloadState.setTag(R.string.workout_list_key_entity, item);
            holder.buttonDownloadState.setTag(R.string.workout_list_key_button, holder.buttonDownloadState2);
            // Both buttons get their own handler, and the handler tells them apart by view id. The
            // context must be a FragmentActivity, or the cast here fails.
            holder.buttonDownloadState.setOnClickListener(new ButtonDownloadStateOnClickHandler(fragment, this, ((FragmentActivity) getContext()).getSupportFragmentManager()));
            holder.buttonDownloadState2.setTag(R.string.workout_list_key_entity, item);
            holder.buttonDownloadState2.setTag(R.string.workout_list_key_button, holder.buttonDownloadState);
            holder.buttonDownloadState2.setOnClickListener(new ButtonDownloadStateOnClickHandler(fragment, this, ((FragmentActivity) getContext()).getSupportFragmentManager()));

            holder.imageviewMusicEmbedded.setVisibility(item.hasEmbeddedMusic ? View.VISIBLE : View.GONE);
            holder.imageviewMusicVoiceOver.setVisibility(item.hasVoiceOver ? View.VISIBLE : View.GONE);

            // A registered listener may decorate or replace the row; its returned view is what the
            // grid shows.
            if (listener != null) {
                return listener.onAdapterGetView(position, item, holder);
            } else {
                return holder.rootView;
            }
        }

        /**
         * At most one listener is kept; a later call replaces the earlier one, and null removes
         * it.
         */
        public void registerOnAdapterGetViewListener(OnAdapterGetViewListener pListener) {
            listener = pListener;
        }

        public static class ViewHolder {
            public final RelativeLayout rootView;
            public final CircularView circularViewWorkoutChart;
            public final TextView textviewWorkoutName;
            public final TextView textviewTotalTime;
            public final Button buttonDownloadState;
            public final Button buttonDownloadState2;
            public final ImageView imageviewMusicEmbedded;
            public final ImageView imageviewMusicVoiceOver;

            private ViewHolder(RelativeLayout rootView, CircularView circularViewWorkoutChart, TextView textviewWorkoutName, TextView textviewTotalTime,
                               Button buttonDownloadState, Button buttonDownloadState2,
                               ImageView imageviewMusicEmbedded, ImageView imageviewMusicVoiceOver) {
                this.rootView = rootView;
                this.circularViewWorkoutChart = circularViewWorkoutChart;
                this.textviewWorkoutName = textviewWorkoutName;
                this.textviewTotalTime = textviewTotalTime;
                this.buttonDownloadState = buttonDownloadState;
                this.buttonDownloadState2 = buttonDownloadState2;
                this.imageviewMusicEmbedded = imageviewMusicEmbedded;
                this.imageviewMusicVoiceOver = imageviewMusicVoiceOver;
            }

            /**
             * Looks up each child view of an inflated row layout by id and bundles them into one
             * holder.
             */
            public static ViewHolder create(RelativeLayout rootView) {
                CircularView circularViewWorkoutChart = (CircularView) rootView.findViewById(R.id.circularView_workout_chart);
                TextView textviewWorkoutName = (TextView) rootView.findViewById(R.id.textview_workout_name);
                TextView textviewTotalTime = (TextView) rootView.findViewById(R.id.textview_total_time);
                Button buttonDownloadState = (Button) rootView.findViewById(R.id.button_download_state);
                Button buttonDownloadState2 = (Button) rootView.findViewById(R.id.button_download_state_2);
                ImageView imageviewMusicEmbedded = (ImageView) rootView.findViewById(R.id.imageview_music_embedded);
                ImageView imageviewMusicVoiceOver = (ImageView) rootView.findViewById(R.id.imageview_voice_over);
                return new ViewHolder(rootView, circularViewWorkoutChart, textviewWorkoutName, textviewTotalTime, buttonDownloadState, buttonDownloadState2, imageviewMusicEmbedded, imageviewMusicVoiceOver);
            }
        }

        //----------------------------------------------------------------------------
        // Function: handle clicks on the download state buttons of a workout row:
        // - free: start the download.
        // - to be purchased: launch the purchase flow, then start the download.
        // - downloaded: open the workout.
        // - waiting for download: start the downloader.
        //----------------------------------------------------------------------------
        private static class ButtonDownloadStateOnClickHandler implements View.OnClickListener {
            /**
             * mFragment is null for rows built through the array constructor, which does not store
             * a fragment.
             */
            private WorkOutListFragment mFragment;
            private FragmentManager mFragmentManager;
            private BaseAdapter mAdapter;

            public ButtonDownloadStateOnClickHandler(WorkOutListFragment pFragment, BaseAdapter pAdapter, FragmentManager pFragmentManager) {
                super();
                this.mFragment = pFragment;
                this.mAdapter = pAdapter;
                this.mFragmentManager = pFragmentManager;
            }

            @Override
            public void onClick(View v) {

                final WorkOutEntity workoutEntity = (WorkOutEntity) v.getTag(R.string.workout_list_key_entity);
                if (v.getId() == R.id.button_download_state) {
                    // Action When Click
                    if (workoutEntity.downloadState == 0) {
                        // The state must be 2 before the recursive call below, or the second
                        // button's branch would skip the download. The new state is persisted
                        // first, so the stored value matches what the row shows.
                        workoutEntity.downloadState = 2;

                        DataController.getInstance().updateWorkout(workoutEntity);

                        Button buttonDownloadState = (Button) v;
                        Button buttonDownloadState2 = (Button) v.getTag(R.string.workout_list_key_button);
                        buttonDownloadState.setVisibility(View.INVISIBLE);
                        buttonDownloadState2.setVisibility(View.VISIBLE);

                        // start the download through the second button
                        onClick(buttonDownloadState2);

                    } else if (workoutEntity.downloadState == 1) {
                        // The dialog stays up until the purchase callback runs, whatever its
                        // result.
                        mFragment.showLoadingDialog();
                        InAppBillingController.getInstace().launchPurchaseFlow(mFragment.getActivity(), workoutEntity.workoutId, new MyIabPurchaseFinishedListener(workoutEntity) {

                            @Override
                            public void onIabPurchaseFinished(IabResult pResult, Purchase pPurchase) {
                                mFragment.dismissLoadingDialog();
                                // On failure, the state stays 1 and the price button stays
                                // visible, so the user can retry.
                                if (pResult.isFailure()) {
                                    return;
                                } else {
                                    // Only a purchase whose SKU equals this workout's id moves it
                                    // on; any other SKU leaves the row unchanged. After the match,
                                    // the flow follows the free path: state 2, persisted, buttons
                                    // swapped, then the download is started through the second
                                    // button.
                                    if (pPurchase.getSku().equals(workoutEntity.workoutId)) {
                                        workoutEntity.downloadState = 2;

                                        DataController.getInstance().updateWorkout(workoutEntity);

                                        Button buttonDownloadState = (Button) v;
                                        Button buttonDownloadState2 = (Button) v.getTag(R.string.workout_list_key_button);
                                        buttonDownloadState.setVisibility(View.INVISIBLE);
                                        buttonDownloadState2.setVisibility(View.VISIBLE);

                                        // start the download through the second button
                                        onClick(buttonDownloadState2);
                                    }
                                }
                            }
                        });
                    } else if (workoutEntity.downloadState == 4) {
                        // A downloaded workout opens its launch screen, behind the storage
                        // permission check when it uses external music.
                        mFragment.goToWorkOutLaunch(workoutEntity);
                    }
                } else if (v.getId() == R.id.button_download_state_2) {
                    // Only state 2 starts a download, so tapping the spinning icon in state 3 does
                    // not start a second one.
                    if (workoutEntity.downloadState == 2) {
                        // start downloading the workout
                        WorkOutDownloader.getInstance().start(workoutEntity);

                        // The state moves to 3 and is persisted right after the start, and the
                        // icon is switched to the spinner by hand instead of redrawing the whole
                        // list.
                        workoutEntity.downloadState = 3;
                        DataController.getInstance().updateWorkout(workoutEntity);

                        Button buttonDownloadState = (Button) v;
                        buttonDownloadState.setBackgroundResource(R.drawable.loading_icon);

                        Animation animation = AnimationUtils.loadAnimation(v.getContext(),
                                R.anim.workout_downloading_rotation);
                        buttonDownloadState.startAnimation(animation);
                    }
                }
            }
        }
    }
}
