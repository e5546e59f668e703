/*
 * Feeds a list of subtitle encodings to a list widget, one row per encoding showing its name and a
 * sample line prefixed by a localized label. Rows are inflated once and reused through a
 * ViewHolder kept in the row's tag.
 */
package com.drataza.cinexplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.subtitles.Encoding;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class EncodingAdapter extends BaseAdapter {
	
	private static final String TAG = "EncodingAdapter";

	private Context mContext;
	private LayoutInflater mInflater;
	private List<Encoding> mEncodings = new ArrayList<Encoding>();
	/**
	 * Read once in the constructor so that getView does not look up the resource string for every
	 * row.
	 */
	private String sampleLabel;
	
	static class ViewHolder {
		private TextView encodingName;
		private TextView sample;
	}
	
	public EncodingAdapter(Context context){
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		sampleLabel = mContext.getResources().getString(R.string.sample);
	}
	
	public void setEncodings(List<Encoding> encodings) {
		// The caller's list is stored as given rather than copied, and the view is told to redraw.
		mEncodings = encodings;
		notifyDataSetChanged();
	}

	public int getCount() {
		return mEncodings.size();
	}

	public Object getItem(int position) {
		return mEncodings.get(position);
	}

	public long getItemId(int position) {
		// The row id is just the position, because encodings carry no id of their own.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row already holds its ViewHolder in its tag, so inflation and view lookups
		// happen only for new rows.
		if(row==null)
		{
			row = mInflater.inflate(R.layout.encoding_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.encodingName=(TextView)row.findViewById(R.id.name);
			viewHolder.sample=(TextView)row.findViewById(R.id.sample);
			row.setTag(viewHolder);
		}
		Encoding encoding = (Encoding)getItem(position);
		if(encoding!=null)
		{
			ViewHolder viewHolder=(ViewHolder)row.getTag();
			viewHolder.encodingName.setText(encoding.getName());
			// For example, a label "Sample" and a sample "abc" produce "Sample abc".
			viewHolder.sample.setText(sampleLabel+" "+encoding.getSample());
		}
		return row;
	}

	/**
	 * Comparator that sorts two strings and ignores case
	 */
	class MyComparator implements Comparator<String> {
		public int compare(String strA, String strB) {
			return strA.compareToIgnoreCase(strB);
		}
	}

}
