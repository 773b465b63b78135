/*
 * Shows a fixed list of five music choices for one workout, identified by the "workout_id"
 * argument, and records which one the user picks. onCreateView builds the rows and checks whether
 * the workout already has saved music. It hands both to SetMusicListAdapter and wires a row click
 * listener. A click stores the chosen type through saveMusicItem, then either goes back to the
 * workout detail screen or opens the playlist or album picker, which receive this fragment's own
 * argument Bundle.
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
import com.talterix.entity.MusicItem;
import com.talterix.entity.WorkOutEntity;
import com.talterix.ui.fragments.MediaPlayerBaseFragmentV2;

import java.util.ArrayList;
import java.util.List;

public class WorkOutMusicFragment extends MediaPlayerBaseFragmentV2 {
    public String mWorkoutId;
    public     WorkOutEntity workoutEntity;
    private ListView listView;
    private SetMusicListAdapter adapter;
    private List<MusicItem> musicItems;
    public View mCurrentSelectedView;
    private boolean mFirstTimeStartup = true;
    private long countSetMusic = 0;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWorkoutId = getArguments().getString("workout_id");
        View view = inflater.inflate(R.layout.fragment_workout_music, container, false);


        listView = (ListView) view.findViewById(R.id.listView);
        setupActionBar();
        setupMusicData();
        
        // A count above zero means a music record already exists for this workout. This count
        // clears the first-start flag given to the adapter and also makes saveMusicItem update
        // that record rather than build a new one.
        countSetMusic = DataController.getInstance().countWorkoutMusic(mWorkoutId);
        if (countSetMusic > 0){
        	mFirstTimeStartup = false;
        }
        adapter = new SetMusicListAdapter(getActivity(), musicItems, mFirstTimeStartup, mWorkoutId);
        listView.setAdapter(adapter);


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

 				// Clears whatever row the adapter last highlighted before marking the tapped row
 				// selected, so only one row looks chosen at a time.
 				CommonUtils.unhighlightCurrentRow(getActivity(), adapter.mCurrentHighLightRowView);              
 				view.setSelected(true);    
 				MusicItem item  =(MusicItem) parent.getItemAtPosition(position);
 				// Type ids 2 and 3 lead on to a picker screen. Ids 1, 4, 5 and any unknown id save
 				// at once and return to the detail screen, with an unknown id stored as type 1.
 				switch (item.getTypeId()) {
				case 1:
		        	saveMusicItem(1);
		        	gotoDetailFragment();
					break;
				case 2:
		        	saveMusicItem(2);
		        	goToSetPlayList();
					break;
				case 3:
		        	saveMusicItem(3);
		        	goToSetAlbum();
					break;
				case 4:
		        	saveMusicItem(4);
		        	gotoDetailFragment();
					break;
				case 5:
					saveMusicItem(5);
					gotoDetailFragment();
					break;
				default:
		        	saveMusicItem(1);
		        	gotoDetailFragment();
					break;
				}
			}
		});
	
		return view;
    }
    
    /**
     * Reuses the stored record when countSetMusic, read once in onCreateView, was positive, so the
     * record's other fields keep their values. The music name is cleared because a bare type
     * choice names no track; the playlist picker sets a name when a playlist is chosen there.
     */
    private void saveMusicItem(int typeId){
    	MusicItem item = new MusicItem();
    	if (countSetMusic > 0 ){
    		item = DataController.getInstance().getWorkoutMusic(mWorkoutId);
    	}
    	item.setWorkoutId(mWorkoutId);
    	item.setTypeId(typeId);
    	item.setMusicName(null);
		DataController.getInstance().saveWorkoutMusic(item);
    }
    private void goToSetPlayList(){
    	// Navigation is wrapped in a Runnable handed to the inherited
    	// executeWithPermissionToReadExternalStorage helper rather than run directly. The picker
    	// gets this fragment's argument Bundle, so it reads the same workout_id.
    	executeWithPermissionToReadExternalStorage(new Runnable() {
			
			@Override
			public void run() {
				WorkOutMusicPlayListFragment fragment = new WorkOutMusicPlayListFragment();
		    	fragment.setArguments(getArguments());
		    	replaceFragment(fragment, WorkOutMusicPlayListFragment.class.getSimpleName(), null);
			}
		});
    	
    }
    
    private void goToSetAlbum(){
    	executeWithPermissionToReadExternalStorage(new Runnable() {
			
			@Override
			public void run() {
				WorkOutMusicAlbumFragment fragment = new WorkOutMusicAlbumFragment();
		    	fragment.setArguments(getArguments());
		    	replaceFragment(fragment, WorkOutMusicAlbumFragment.class.getSimpleName(), null);
			}
		});
    	
    }
    /**
     * Pops every back stack entry down to and including the one named GOTO_DETAIL_WORKOUT, so any
     * picker opened from here is removed too.
     */
    private void gotoDetailFragment(){
		 getFragmentManager().popBackStack("GOTO_DETAIL_WORKOUT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
    /**
     * The back button lives in the activity layout, so it is found through getActivity(). It pops
     * only the top back stack entry, unlike gotoDetailFragment, and saves nothing.
     */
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
        setTitle(getResources().getString(R.string.workout_music_title_action_bar));
        setIcon(getResources().getDrawable(R.drawable.workout_detail_music_enable));
    }
    
    /**
     * Builds the five rows with type ids 1 to 5 in display order. These ids are the values the
     * click switch branches on.
     */
    private void setupMusicData(){
     	musicItems = new ArrayList<MusicItem>(); 
    	musicItems.add(new MusicItem(mWorkoutId,1,getResources().getString(R.string.set_music_embedded)));
    	musicItems.add(new MusicItem(mWorkoutId,2,getResources().getString(R.string.set_music_playlist)));
    	musicItems.add(new MusicItem(mWorkoutId,3,getResources().getString(R.string.set_music_album)));
    	musicItems.add(new MusicItem(mWorkoutId,4,getResources().getString(R.string.set_music_no_music)));
     	musicItems.add(new MusicItem(mWorkoutId,5,getResources().getString(R.string.set_music_other)));


    }
      

}
