/*
 * Lists OpenSubtitlesSub results, one row per subtitle showing its name, download count and
 * rating; the count and the rating each follow a localized label. setSubs replaces the list and
 * redraws, and rows are recycled through a ViewHolder kept as the row's tag.
 */
package com.drataza.cinexplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.subtitles.OpenSubtitlesSub;

import java.util.ArrayList;
import java.util.List;

public class OpenSubtitleAdapter extends BaseAdapter {
    private static final String TAG = "OpenSubtitleAdapter";
    private Context mContext;
    private List<OpenSubtitlesSub> mSubs = new ArrayList<OpenSubtitlesSub>();

    private LayoutInflater mInflater;

    public OpenSubtitleAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    public void setSubs(List<OpenSubtitlesSub> subs) {
        mSubs = subs;
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return mSubs.size();
    }

    @Override
    public Object getItem(int position) {
        return mSubs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from each subtitle's own id, not its position.
        return mSubs.get(position).getId();
    }
    
    static class ViewHolder {
        private TextView name;
        private TextView count;
        private TextView rating;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = mInflater.inflate(R.layout.open_subtitle_item, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView) row.findViewById(R.id.name);
            viewHolder.count = (TextView) row.findViewById(R.id.count);
            viewHolder.rating = (TextView) row.findViewById(R.id.rating);
            row.setTag(viewHolder);
        }

        OpenSubtitlesSub sub = (OpenSubtitlesSub) getItem(position);
        if (sub != null) {
            ViewHolder viewHolder = (ViewHolder) row.getTag();
            viewHolder.name.setText(sub.getName());
            // The label and the value are joined by one space. With label text L and 42 downloads,
            // the row reads "L 42". The rating is joined the same way, so its text is whatever
            // string conversion getRating yields.
            viewHolder.count.setText(mContext.getResources().getString(R.string.downloads)+" "+String.valueOf(sub.getDownloadCount()));
            viewHolder.rating.setText(mContext.getResources().getString(R.string.rating)+" "+sub.getRating());
        }
        return row;
    }
}
