/*
 * Adapts a list of ItemGenre entries to grid cells that show a fixed avatar image centered in its
 * container, the genre title and a count line formed from the genre's subtitle. Count, item and
 * view lookups read the list passed to the constructor directly, and rows are recycled through a
 * ViewHolder kept in each cell's tag.
 */
package com.talterix.adapter;

import android.annotation.SuppressLint;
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

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class WorkoutReceivedAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The constructor replaces this empty list, so the argument must be non-null, since getCount
     * calls size on it.
     */
    private List<ItemGenre> items = new ArrayList<ItemGenre>();
    private LayoutInflater mInflater;

    public WorkoutReceivedAdapter(Context context, List<ItemGenre> items) {
        mInflater = LayoutInflater.from(context);
        // Kept by reference, so later changes to the caller's list show after
        // notifyDataSetChanged.
        this.items = items;
        mContext = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids do not tell items apart.
        return 0;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        if (convertView == null) {
            // The cast requires the root of item_genre_grid to be a FrameLayout.
            convertView = mInflater.inflate(R.layout.item_genre_grid, parent, false);
            viewHolder = ViewHolder.create((FrameLayout) convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ItemGenre itemGenre = (ItemGenre) getItem(position);
        if (itemGenre != null) {
            // Every genre gets the same avatar drawable; no per-genre image is loaded here.
            viewHolder.imgGenreGrid.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_left_menu_avatar));

            // New wrap-content RelativeLayout params with a center rule replace the image's layout
            // params on every bind.
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rllp.addRule(RelativeLayout.CENTER_IN_PARENT);
            viewHolder.imgGenreGrid.setLayoutParams(rllp);

            viewHolder.tvGenreGrid.setText(itemGenre.getTitle());
            // MessageFormat fills numbered placeholders in the resource string with the subtitle;
            // if the resource were {0} workouts and the subtitle 12, the line would read 12
            // workouts, and single quotes in the resource act as escapes.
            viewHolder.tvGenreGridDescription.setText(MessageFormat.format(mContext.getResources().getString(R.string.number_of_workouts),
                    itemGenre.getSubtitle()));
        }

        return viewHolder.rootView;
    }

    /**
     * Holds a cell's child views looked up once at inflation, so recycled cells skip the
     * findViewById calls.
     */
    private static class ViewHolder {
        public final FrameLayout rootView;

        public final ImageView imgGenreGrid;
        public final TextView tvGenreGrid;
        public final TextView tvGenreGridDescription;
        public final RelativeLayout lnGenreGrid;

        private ViewHolder(FrameLayout rootView, ImageView imgGenreGrid, TextView tvGenreGrid, TextView tvGenreGridDescription,
                           RelativeLayout lnGenreGrid) {
            this.rootView = rootView;
            this.imgGenreGrid = imgGenreGrid;
            this.tvGenreGrid = tvGenreGrid;
            this.tvGenreGridDescription = tvGenreGridDescription;
            this.lnGenreGrid = lnGenreGrid;
        }

        public static ViewHolder create(FrameLayout rootView) {
            ImageView imgGenreGrid = (ImageView) rootView.findViewById(R.id.imgGenreGrid);
            TextView tvGenreGrid = (TextView) rootView.findViewById(R.id.tvGenreGrid);
            TextView tvGenreGridDescription = (TextView) rootView.findViewById(R.id.tvGenreGridDescription);
            RelativeLayout lnGenreGrid = (RelativeLayout) rootView.findViewById(R.id.lnGenreGrid);
            return new ViewHolder(rootView, imgGenreGrid, tvGenreGrid, tvGenreGridDescription, lnGenreGrid);
        }
    }

}
