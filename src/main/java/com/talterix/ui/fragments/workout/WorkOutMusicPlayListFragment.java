/*
 * Lists the playlists returned by MusicManager.getAllPlayList so the user can pick one as a
 * workout's music. onCreateView builds the rows, reads the workout's saved music counts and wires
 * row clicks. A click stores type 2 together with the playlist's name and column id through
 * saveMusicItem. It then pops back to the workout detail screen, past the music type screen that
 * opened this one.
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

public class WorkOutMusicPlayListFragment extends BaseFragmentV2 {
    public String mWorkoutId;
    private ListView listView;
    private SetMusicListAdapter adapter;
    private List<MusicItem> musicItems;
    private long countSetMusic = 0;
    private long countChildSetMusic = 0;
    private boolean mFirstTimeStartup = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    mWorkoutId = getArguments().getString("workout_id");
	    View view = inflater.inflate(R.layout.fragment_workout_music, container,
	            false);

	    listView = (ListView) view.findViewById(R.id.listView);

	    setupActionBar();
	    setupMusicData();
	    countSetMusic = DataController.getInstance().countWorkoutMusic(mWorkoutId);
	    // Only the count for child value 1, the same value saved as albumOrPlaylist, decides the
	    // first-start flag. countSetMusic separately decides whether saveMusicItem updates the
	    // existing record.
	    countChildSetMusic =  DataController.getInstance().countWorkoutChildMusic(mWorkoutId, 1);
	    if (countChildSetMusic > 0 ){
	    	mFirstTimeStartup = false;
	    }
	    adapter = new SetMusicListAdapter(getActivity(), musicItems, mFirstTimeStartup, mWorkoutId, 1);
	    listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			 	MusicItem item  =(MusicItem) parent.getItemAtPosition(position);

 				CommonUtils.unhighlightCurrentRow(getActivity(), adapter.mCurrentHighLightRowView);              
 				view.setSelected(true);  
			 	// Type 2 matches the id the music type screen gives its playlist row. The name and
			 	// column id come from the clicked row as built in setupMusicData.
			 	saveMusicItem(2, item.getMusicName(), item.getMusicColumId(), 1);
			 	gotoDetailFragment();
			}
		});
		
	    return view;
	}
    
	/**
	 * Starts from the stored record when countSetMusic was positive at view creation. It then
	 * overwrites all five fields, so the record points at the chosen playlist whatever it held
	 * before.
	 */
	private void saveMusicItem(int type, String playListName, long playListColumId, int albumOrPlaylist){
    	MusicItem item = new MusicItem();
    	if (countSetMusic > 0 ){
    		item = DataController.getInstance().getWorkoutMusic(mWorkoutId);
    	}
    	item.setWorkoutId(mWorkoutId);
    	item.setTypeId(type);
    	item.setMusicName(playListName);
    	item.setMusicColumId(playListColumId);
    	item.setAlbumOrPlaylist(albumOrPlaylist);
		DataController.getInstance().saveWorkoutMusic(item);
    }
    
    /**
     * The inclusive pop to the GOTO_DETAIL_WORKOUT entry removes this screen and the music type
     * screen below it in one step.
     */
    private void gotoDetailFragment(){
		 getFragmentManager().popBackStack("GOTO_DETAIL_WORKOUT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    
    private void setupActionBar()
    {
        ImageButton ibBack = (ImageButton) getActivity().findViewById(R.id.ibBack);
        ibBack.setVisibility(View.VISIBLE);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back one entry only, returning to the music type screen without saving
                // anything.
                getFragmentManager().popBackStack();
            }
        });
    	
        showSupportActionBar(true);
        setTitle(getResources().getString(R.string.workout_music_playlist_title_action_bar));
        setIcon(null);
    }
   
    /**
     * Each map from getAllPlayList is read as one playlist: its first key becomes the column id
     * and that key's value the name, so further entries are ignored. Each map needs at least one
     * entry, or iterator().next() throws NoSuchElementException. An empty list simply gives no
     * rows.
     */
    private void setupMusicData(){
    	musicItems = new ArrayList<MusicItem>(); 
        List<Map<Long, String>> items =  MusicManager.getAllPlayList(getActivity());
        for (int i = 0; i < items.size(); i++){
        	Map<Long, String> map =  items.get(i);
        	musicItems.add(new MusicItem(mWorkoutId,2, map.keySet().iterator().next(), map.get(map.keySet().iterator().next())));
         }

    }

}
