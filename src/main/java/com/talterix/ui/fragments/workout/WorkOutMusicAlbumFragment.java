/*
 * Lists the device's music albums so one can be chosen as a workout's music. When the view is
 * built, it counts the workout's existing music records and passes a first-startup flag to the
 * list adapter. Tapping an album saves it to the workout's music record, updating the record if
 * one exists and creating it if not. It then pops the back stack through the entry named
 * "GOTO_DETAIL_WORKOUT".
 */
package com.talterix.ui.fragments.workout;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.talterix.R;
import com.talterix.adapter.SetMusicListAdapter;
import com.talterix.common.CommonUtils;
import com.talterix.common.DataController;
import com.talterix.common.MusicManager;
import com.talterix.entity.MusicItem;
import com.talterix.ui.fragments.BaseFragmentV2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WorkOutMusicAlbumFragment extends BaseFragmentV2 {
    /**
     * Read from the arguments ("workout_id") when the view is created, so a re-created screen
     * keeps it; every count and save uses it.
     */
    public String mWorkoutId;

    private ListView listView;
    private SetMusicListAdapter adapter;
    private List<MusicItem> musicItems;

    /**
     * A value above zero means a music record already exists for the workout, so saveMusicItem
     * updates that record instead of creating a new one.
     */
    private long countSetMusic = 0;
    private long countChildSetMusic = 0;
    /**
     * Stays true only when no album-mode child music is stored for the workout; the adapter
     * receives this flag.
     */
    private boolean mFirstTimeStartup = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWorkoutId = getArguments().getString("workout_id");
        View view = inflater.inflate(R.layout.fragment_workout_music, container, false);

        listView = (ListView) view.findViewById(R.id.listView);
        setupActionBar();
        setupMusicData();

        // 2: album
        countSetMusic = DataController.getInstance().countWorkoutMusic(mWorkoutId);
        // The count is taken after setupMusicData, and both counts are read before the adapter is
        // built, because the flag passed to the adapter depends on them.
        countChildSetMusic = DataController.getInstance().countWorkoutChildMusic(mWorkoutId, 2);
        if (countChildSetMusic > 0) {
            mFirstTimeStartup = false;
        }

        // init adapter call to here.
        adapter = new SetMusicListAdapter(getActivity(), musicItems, mFirstTimeStartup, mWorkoutId, 2);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MusicItem item = (MusicItem) parent.getItemAtPosition(position);
                // The previously highlighted row is cleared before the tapped row is selected, so
                // only one row looks selected.
                CommonUtils.unhighlightCurrentRow(getActivity(), adapter.mCurrentHighLightRowView);
                view.setSelected(true);

                // Click Action on row in list music here
                saveMusicItem(3, item.getMusicName(), item.getMusicColumId(), 2);

                // The screen closes right after saving, so the choice takes effect with one tap.
                gotoDetailFragment();
            }
        });
        return view;
    }
//----------------------------------------------------------------------------
// Function: save music Item that was check on list music
//----------------------------------------------------------------------------
    private void saveMusicItem(int musicType, String musicName, long musicId, int playlistOrInternal) {
        MusicItem musicItem = new MusicItem();

        // When a record exists, the loaded record replaces the blank one and its fields are
        // overwritten below, so the workout keeps a single music record.
        if (countSetMusic > 0) {
            musicItem = DataController.getInstance().getWorkoutMusic(mWorkoutId);
        }
        musicItem.setWorkoutId(mWorkoutId);
        musicItem.setTypeId(musicType);
        musicItem.setMusicName(musicName);
        musicItem.setMusicColumId(musicId);
        musicItem.setAlbumOrPlaylist(playlistOrInternal);
        DataController.getInstance().saveWorkoutMusic(musicItem);
    }
//----------------------------------------------------------------------------
//Function:  use for action go to back fragment detail workout
//----------------------------------------------------------------------------
    private void gotoDetailFragment() {

        // POP_BACK_STACK_INCLUSIVE also pops the named entry itself, not only the entries above
        // it.
        getFragmentManager().popBackStack("GOTO_DETAIL_WORKOUT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
//----------------------------------------------------------------------------
//function:  custom actionbar in this fragment.
//----------------------------------------------------------------------------
    private void setupActionBar() {
        ImageButton ibBack = (ImageButton) getActivity().findViewById(R.id.ibBack);
        ibBack.setVisibility(View.VISIBLE);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button pops only this screen; no music is saved.
                getFragmentManager().popBackStack();
            }
        });

        showSupportActionBar(true);

        setTitle(getResources().getString(R.string.workout_music_album_title_action_bar));
        setIcon(null);
    }
//----------------------------------------------------------------------------
//Function:  set Album data to adapter for and display all Album of phone.
//----------------------------------------------------------------------------
    private void setupMusicData(){

        musicItems = new ArrayList<MusicItem>();

        // Each album map is read through its first key as the album id and that key's value as the
        // name, so any further entries in a map are ignored.
        List<Map<Long, String>> albums = MusicManager.getAllAlbums(getActivity());
        for (int i = 0; i < albums.size(); i++) {

            Map<Long, String> map = albums.get(i);
            musicItems.add(new MusicItem(mWorkoutId, 3, map.keySet().iterator().next(), map.get(map.keySet().iterator().next())));
        }

    }

}
