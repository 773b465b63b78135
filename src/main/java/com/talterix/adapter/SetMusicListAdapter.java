/*
 * Lists music choices for a workout and highlights the row of the current choice, remembering that
 * row view in mCurrentHighLightRowView. On first startup row 0 is the highlighted choice;
 * otherwise the workout's stored music from DataController is matched, by music column id when
 * mAlbumOrPlaylist is 1 or 2 and by type id otherwise. When a regular workout has no embedded
 * music, row 0 is disabled and its text greyed.
 */
package com.talterix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talterix.R;
import com.talterix.common.CommonUtils;
import com.talterix.common.DataController;
import com.talterix.entity.MusicItem;
import com.talterix.entity.WorkOutEntity;

import java.util.List;

public class SetMusicListAdapter extends ArrayAdapter<MusicItem> {

	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * The view last given the highlight; since rows are recycled, it may later be bound to another
	 * position.
	 */
	public View mCurrentHighLightRowView;

	private boolean mfirstTimeStartup;
	/**
	 * 1 or 2 switches matching to column ids; constructors that don't set it leave 0, which
	 * matches by type id.
	 */
	public int mAlbumOrPlaylist;
	/**
	 * Becomes false only in the workoutId constructor, for a regular workout without embedded
	 * music; it then disables and greys row 0.
	 */
	public boolean isHasEmbbededMusic = true;
	private MusicItem mMusicItem;

	public SetMusicListAdapter(Context context, List<MusicItem> list,
			boolean firstTimeStartup) {
		super(context, 0, list);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mfirstTimeStartup = firstTimeStartup;
	}

	public SetMusicListAdapter(Context context, List<MusicItem> list,
			boolean firstTimeStartup, String workoutId) {
		super(context, 0, list);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mfirstTimeStartup = firstTimeStartup;
		WorkOutEntity workOut = DataController.getInstance()
				.getSimpleWorkOut(workoutId);
		if (!workOut.hasEmbeddedMusic && workOut.type == WorkOutEntity.TYPE_REGULAR)
			isHasEmbbededMusic = false;
		// The stored choice is loaded only when this is not the first startup, matching the
		// condition under which getView compares against it.
		if (!mfirstTimeStartup) {
			mMusicItem = DataController.getInstance().getWorkoutMusic(workoutId);
		}
	}
	/**
	 * This constructor sets the album or playlist mode and leaves isHasEmbbededMusic at true.
	 */
	public SetMusicListAdapter(Context context, List<MusicItem> list,
			boolean firstTimeStartup, String workoutId, int albumOrPlaylist) {
		super(context, 0, list);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mfirstTimeStartup = firstTimeStartup;
		mAlbumOrPlaylist = albumOrPlaylist;
		if (!mfirstTimeStartup) {
			mMusicItem = DataController.getInstance().getWorkoutMusic(workoutId);
		}
	}

	/**
	 * Sets neither the stored music nor the album mode.
	 */
	public SetMusicListAdapter(Context context, MusicItem[] list,
			boolean firstTimeStartup) {
		super(context, 0, list);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mfirstTimeStartup = firstTimeStartup;
	}

	@Override
	public boolean isEnabled(int position) {
		// The first row is disabled when the workout has no embedded music
		if (position == 0 && !isHasEmbbededMusic)
			return false;
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_list_music, parent, false);
			holder = ViewHolder.create((RelativeLayout) convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Clears any highlight left on a recycled view before this row's state is decided.
		CommonUtils.unhighlightCurrentRow(mContext, convertView);
		// On first startup row 0 is treated as the current choice and becomes the tracked row even
		// when it is only greyed.
		if (mfirstTimeStartup && position == 0) {
			mCurrentHighLightRowView = convertView;
			if (isHasEmbbededMusic)
				CommonUtils.highlightCurrentRow(mContext, convertView, R.color.blue_2);
			else {
				// With no embedded music, row 0 is greyed instead of highlighted.
				holder.tvMusicName.setTextColor(mContext.getResources().getColor(
						R.color.black_3));
			}
		} else {
			CommonUtils.unhighlightCurrentRow(mContext, convertView);
			if (!isHasEmbbededMusic && position == 0)
				holder.tvMusicName.setTextColor(mContext.getResources().getColor(
						R.color.black_3));
		}

		// Item
		final MusicItem item = getItem(position);
		if (item != null) {
			String name = item.getMusicName();
			holder.tvMusicName.setText(name);

			if (!mfirstTimeStartup) {
				if(mAlbumOrPlaylist == 2 || mAlbumOrPlaylist == 1){
					// Check id to highlight current playing for albums & playlist
					if(mMusicItem.getMusicColumId() != 0 && item.getMusicColumId() == mMusicItem.getMusicColumId()){
						mCurrentHighLightRowView = convertView;
						CommonUtils.highlightCurrentRow(mContext, convertView, R.color.blue_2);
					}
				} else{
					// Check id to highlight current playing
					if (item.getTypeId() == mMusicItem.getTypeId()) {
						mCurrentHighLightRowView = convertView;
						CommonUtils.highlightCurrentRow(mContext, convertView, R.color.blue_2);
					}
				}

			}
		}
		// The returned root is the inflated or recycled row.
		return holder.rootView;
	}

	private static class ViewHolder {
		public final RelativeLayout rootView;
		public final TextView tvMusicName;

		private ViewHolder(RelativeLayout rootView, TextView tvMusicName) {
			this.rootView = rootView;
			this.tvMusicName = tvMusicName;
		}

		/**
		 * Finds the name view once per inflated row.
		 */
		public static ViewHolder create(RelativeLayout rootView) {
			// TextView
			TextView tvMusicName = (TextView) rootView
					.findViewById(R.id.tvMusicName);
			return new ViewHolder(rootView, tvMusicName);
		}
	}
}
