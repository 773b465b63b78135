/*
 * Feeds a grid of genre items, each cell showing a background image, a title and a subtitle. The
 * image URL is the fixed base URL with the item's background path appended, and the image is
 * loaded through the Universal Image Loader singleton. The adapter keeps the caller's list rather
 * than a copy, and rows are reused through a ViewHolder kept as the view tag.
 */
package com.talterix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talterix.R;
import com.talterix.entity.ItemGenre;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GenreAdapter extends BaseAdapter {
	/**
	 * The initial empty list is replaced by the constructor's argument, so the adapter reads the
	 * caller's list directly.
	 */
	private List<ItemGenre> items = new ArrayList<ItemGenre>();

	private LayoutInflater mInflater;

	public GenreAdapter(Context context, List<ItemGenre> results) {
		mInflater = LayoutInflater.from(context);
		items = results;
	}

	@Override
	public int getCount() {
		// Count follows the held list, so the caller must call notifyDataSetChanged after changing
		// that list.
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView = convertView;
		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.item_genre_grid, parent, false);
			// The row layout's root must be a FrameLayout for this cast.
			holder = ViewHolder.create((FrameLayout) rowView);
			rowView.setTag(holder);
		}
		else
		{
	        holder = (ViewHolder)rowView.getTag();
	    }
		final ItemGenre item = (ItemGenre) getItem(position);
		if (item != null) {
			// concat adds no separator, so the background value must carry any leading slash
			// itself, e.g. a value "/a.jpg" is appended directly after the base.
			String url = "https://assets.example/flash_workouts".concat(item.getBackground());
			// Universal Image Loader needs its singleton configured before displayImage is first
			// called.
			ImageLoader.getInstance().displayImage(url, holder.imgGenreGrid);

			holder.tvGenreGrid.setText(item.getTitle());
			holder.tvGenreGridDescription.setText(item.getSubtitle());
		}
		return holder.rootView;
	}

	private static class ViewHolder {
	    public final FrameLayout rootView;
	    
	    public final ImageView imgGenreGrid;
	    public final TextView tvGenreGrid;
		public final TextView tvGenreGridDescription;
		public final RelativeLayout lnGenreGrid;
	    
	    private ViewHolder(FrameLayout rootView, 
	    					ImageView imgGenreGrid,
	    					TextView tvGenreGrid,
	    					TextView tvGenreGridDescription,
	    					RelativeLayout lnGenreGrid) {
	        this.rootView = rootView;
	        this.imgGenreGrid = imgGenreGrid;
	        this.tvGenreGrid = tvGenreGrid;
	        this.tvGenreGridDescription = tvGenreGridDescription;
	        this.lnGenreGrid = lnGenreGrid ;
	 	}
	    /**
	     * Looks up the image, both text views and the inner layout once per inflated cell.
	     */
	    public static ViewHolder create(FrameLayout rootView) {
	    	ImageView imgGenreGrid = (ImageView) rootView.findViewById(R.id.imgGenreGrid);

    		TextView tvGenreGrid = (TextView) rootView.findViewById(R.id.tvGenreGrid);
			TextView tvGenreGridDescription = (TextView) rootView.findViewById(R.id.tvGenreGridDescription);
			
			RelativeLayout lnGenreGrid = (RelativeLayout) rootView.findViewById(R.id.lnGenreGrid);
	        return new ViewHolder( rootView, 
	        						imgGenreGrid, 
	        						tvGenreGrid,
	        						tvGenreGridDescription,
	        						lnGenreGrid
	        						);
	    }	   
	}
}
