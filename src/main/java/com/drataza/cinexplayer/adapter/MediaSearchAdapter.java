/*
 * Adapts a list of MediaFile search results to rows that show only each file's name. A ViewHolder
 * kept as the row's tag lets recycled rows skip view lookups, and setMediaFiles swaps in the
 * caller's list and redraws.
 */
package com.drataza.cinexplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.core.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MediaSearchAdapter extends BaseAdapter {
    private static final String TAG = "MediaSearchAdapter";
    private Context mContext;
    private List<MediaFile> mMediaFiles = new ArrayList<MediaFile>();

    private LayoutInflater mInflater;

    public MediaSearchAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * The caller's list is stored as is, and getCount and getItem read it directly.
     */
    public void setMediaFiles(List<MediaFile> mediaFiles) {
        mMediaFiles = mediaFiles;
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return mMediaFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return mMediaFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from each file's own id rather than its position.
        return mMediaFiles.get(position).getId();
    }
    
    static class ViewHolder {
        private TextView name;
    }

    class MyComparator implements Comparator<String> {
    	@Override
    	public int compare(String strA, String strB){
    		return strA.compareToIgnoreCase(strB);
    	}
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A new row is inflated only when the list view has none to recycle.
        if (row == null) {
            row = mInflater.inflate(R.layout.search_result_item, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView) row.findViewById(R.id.name);
            row.setTag(viewHolder);
        }

        MediaFile mf = (MediaFile) getItem(position);
        if (mf != null) {
            ViewHolder viewHolder = (ViewHolder) row.getTag();
            viewHolder.name.setText(mf.getName());
        }
        return row;
    }
    
}
