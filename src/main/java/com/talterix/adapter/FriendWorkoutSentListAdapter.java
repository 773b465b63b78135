/*
 * Lists sent-workout history entries, one row each, showing the sent workout's title in upper case
 * and the date it was sent. The title comes from the workout that DataController returns for the
 * entry's sent name, not from the entry itself. The stored timestamp is parsed with a full
 * date-and-time pattern and shown again with only the year, month and day. Rows are reused through
 * a ViewHolder kept as the view tag.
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
import com.talterix.entity.WorkOutEntity;
import com.talterix.entity.WorkoutSentHistory;
import com.talterix.ui.fragments.BaseFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FriendWorkoutSentListAdapter extends ArrayAdapter<WorkoutSentHistory> {

	private LayoutInflater mInflater;
	private Context mContext;
	BaseFragment m_fragment;

	public FriendWorkoutSentListAdapter(Context context, List<WorkoutSentHistory> list) {
		// Resource id 0 because getView inflates its own row layout and never uses ArrayAdapter's
		// default view.
		super(context, 0, list);
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}
	
	public FriendWorkoutSentListAdapter(Context context, WorkoutSentHistory[] list) {
		super(context, 0, list);
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView = convertView;
		if (rowView == null) {
			// Inflating against the parent without attaching gives the row the parent's layout
			// params.
			rowView = mInflater.inflate(R.layout.item_list_workout_sent_friends, parent, false);
			holder = ViewHolder.create((RelativeLayout) rowView);
			rowView.setTag(holder);
		}
		else
		{
	        holder = (ViewHolder)rowView.getTag();
	    }
		
      
        //Item
        final WorkoutSentHistory item = getItem(position);
        if (item != null) {
            String name = item.getWorkoutSentName();
            
            // The history entry stores only a name; it is used as the key for the workout lookup.
            WorkOutEntity workout = DataController.getInstance().getSimpleWorkOut(name);
        	
            // Upper-casing uses the device's default locale.
            holder.tvFirstName.setText(workout.title.toUpperCase());
            
            String dateStr = item.getWorkoutSentDate();
            // Parses the stored string as date plus time, then the formatter below keeps only the
            // date part, dropping hours, minutes and seconds.
            Date date = CommonUtils.getDateFromString(dateStr, "yyyy-MM-dd HH:mm:ss");
            
            // A new formatter is made on each bind.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            String formatedDate = formatter.format(date);
            
            holder.tvDate.setText(formatedDate);
        }
		// rootView is the same view as rowView, so the inflated or recycled row is returned.
		return holder.rootView;
	}

	/**
	 * Holds the row's two text views so they are looked up once per inflated row.
	 */
	private static class ViewHolder {
	    public final RelativeLayout rootView;
	    public final TextView tvFirstName;
	    public final TextView tvDate;
	    private ViewHolder(RelativeLayout rootView, 
	    					TextView firstNameTextView,
	    					TextView tvDateTxt) {
	        this.rootView = rootView;
	        this.tvFirstName = firstNameTextView;
	        this.tvDate = tvDateTxt;
	 	}
	    /**
	     * Finds the name and date views inside a newly inflated row.
	     */
	    public static ViewHolder create(RelativeLayout rootView) {
        	//TextView
        	TextView firstNameTextView = (TextView) rootView.findViewById(R.id.tvFriendName);
        	TextView tvDateTxt = (TextView) rootView.findViewById(R.id.tvFriendDate);
        	return new ViewHolder( rootView, 
        						    firstNameTextView,
        						    tvDateTxt
        						    );
        }	   
	}
}
