/*
 * Lists friends for picking, each row showing the friend's upper-cased name in a bold asset font.
 * The row background reflects the entity's checked flag, blue_2 when set and black_3 otherwise.
 * The flag is read on every bind, so callers change the selection by setting checked on the entity
 * and refreshing the adapter. Rows are reused through a ViewHolder kept as the view tag, which
 * also holds the content view that gets the background colour.
 */
package com.talterix.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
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

public class FriendsAssignListAdapter extends ArrayAdapter<FriendEntity>{
    private LayoutInflater mInflater;
    private Context mContext;
    BaseFragment m_fragment;

    public FriendsAssignListAdapter(Context context, List<FriendEntity> friendList) {
        // Resource id 0 because getView inflates item_list_friends itself.
        super(context, 0, friendList);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public FriendsAssignListAdapter(Context context, FriendEntity[] friendList) {
        super(context, 0, friendList);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;
        if (rowView == null) {
            // Inflated against the parent without attaching, for correct layout params.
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
            String name = item.getName();
            // An empty name clears the recycled row's previous text.
            if(!TextUtils.isEmpty(name)){
                // Upper-casing uses the device's default locale.
                holder.tvFirstName.setText(name.toUpperCase());
            } else {
                holder.tvFirstName.setText("");
            }


            // The font is loaded from assets on every bind of a non-null item, not cached.
            Typeface tf = Typeface.createFromAsset(mContext.getAssets(),
                    "fonts/futura-condensed-extrabold.ttf");
            holder.tvFirstName.setTypeface(tf, Typeface.BOLD);
        }

        // if select person item, it will turn blue color
        if (item.checked) {
            // Both branches set a colour so a recycled row never keeps the previous friend's
            // selection colour.
            holder.layout_content
                    .setBackgroundColor(mContext.getResources().getColor(R.color.blue_2));
        } else {
            holder.layout_content
                    .setBackgroundColor(mContext.getResources().getColor(R.color.black_3));
        }

        return holder.rootView;
    }

    private static class ViewHolder {
        public final RelativeLayout rootView;
        public final TextView tvFirstName;
        /**
         * The inner content view whose background shows the selection, distinct from the row's
         * root.
         */
        public final View layout_content;
        private ViewHolder(RelativeLayout rootView,
                           TextView firstNameTextView,
                           View layoutContent) {
            this.rootView = rootView;
            this.tvFirstName = firstNameTextView;
            this.layout_content = layoutContent;
        }
        /**
         * Looks up the name view and the content layout once per inflated row.
         */
        public static ViewHolder create(RelativeLayout rootView) {
            //TextView
            TextView firstNameTextView = (TextView) rootView.findViewById(R.id.tvFriendName);

            View layoutContent = rootView.findViewById(R.id.layout_content);

            return new ViewHolder( rootView,
                    firstNameTextView,
                    layoutContent
            );
        }
    }
}
