/*
 * Displays a plain list of friends, one row each with the friend's name upper-cased and drawn in a
 * bold asset font. A null name leaves the row's text empty so a recycled row does not show the
 * previous friend. Rows are reused through a ViewHolder kept as the view tag.
 */
package com.talterix.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talterix.R;
import com.talterix.entity.FriendEntity;
import com.talterix.ui.fragments.BaseFragment;

import java.util.List;
import java.util.Locale;

public class FriendsListAdapter extends ArrayAdapter<FriendEntity>{

	private LayoutInflater mInflater;
	private Context mContext;
	BaseFragment m_fragment;

	public FriendsListAdapter(Context context, List<FriendEntity> list) {
		// Resource id 0 because the row layout is inflated in getView.
		super(context, 0, list);
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}
	
	public FriendsListAdapter(Context context, FriendEntity[] list) {
		super(context, 0, list);
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView = convertView;
		if (rowView == null) {
			// Inflated against the parent without attaching, so the row gets the parent's layout
			// params.
			rowView = mInflater.inflate(R.layout.item_list_friends, parent, false);
			holder = ViewHolder.create((RelativeLayout) rowView);
			rowView.setTag(holder);
		}
		else
		{
	        holder = (ViewHolder)rowView.getTag();
	    }
		
      
        //Item
        final FriendEntity item = getItem(position);
        if (item != null) {
        	
        	// Only null is tested; an empty name passes through and shows as empty text.
        	if(item.getName() != null)
        	{
            	// Locale.ENGLISH keeps the casing independent of the device locale, e.g. a
            	// lowercase i always becomes I.
            	holder.tvFirstName.setText(item.getName().toUpperCase(Locale.ENGLISH));
        	}
        	else
        	{
            	holder.tvFirstName.setText("");
        	}
        	
        	
        	// The asset font is loaded again on each bind of a non-null item.
        	Typeface tf = Typeface.createFromAsset(mContext.getAssets(), 
        											"fonts/futura-condensed-extrabold.ttf");
   		 	holder.tvFirstName.setTypeface(tf, Typeface.BOLD);
    		 	
        }
		return holder.rootView;
	}

	private static class ViewHolder {
	    public final RelativeLayout rootView;
	    public final TextView tvFirstName;
	    private ViewHolder(RelativeLayout rootView, 
	    					TextView firstNameTextView) {
	        this.rootView = rootView;
	        this.tvFirstName = firstNameTextView;
	 	}
	    /**
	     * Finds the name view once per inflated row.
	     */
	    public static ViewHolder create(RelativeLayout rootView) {
        	//TextView
        	TextView firstNameTextView = (TextView) rootView.findViewById(R.id.tvFriendName);
	        return new ViewHolder( rootView, 
	        						    firstNameTextView
	        						    );
        }	   
	}
}
