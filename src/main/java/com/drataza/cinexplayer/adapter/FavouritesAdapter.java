/*
 * Shows favourites in a list, one row per favourite with its name. Rows reuse a ViewHolder kept in
 * the row's tag, and row ids come from each favourite's own id.
 */
package com.drataza.cinexplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drataza.cinexplayer.Favourite;
import com.drataza.cinexplayer.core.R;

import java.util.ArrayList;
import java.util.List;

public class FavouritesAdapter extends BaseAdapter {
	
	private static final String TAG = "FavouritesAdapter";

	private Context mContext;
	private LayoutInflater mInflater;
	private List<Favourite> mFavs = new ArrayList<Favourite>();
	
	static class ViewHolder {
		private TextView name;
	}
	
	public FavouritesAdapter(Context context){
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}
	
	public void setFavs(List<Favourite> favourites) {
		// The caller's list is stored as given, so later changes to it show up after the next
		// refresh.
		mFavs = favourites;
		notifyDataSetChanged();
	}

	public int getCount() {
		return mFavs.size();
	}

	public Object getItem(int position) {
		return mFavs.get(position);
	}

	public long getItemId(int position) {
		// The row id is the favourite's own id, not its position, so ids stay with items when the
		// list is reordered.
		return mFavs.get(position).getId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Inflation and the name lookup run only when no recycled row is supplied.
		if(row==null)
		{
			row = mInflater.inflate(R.layout.favourites_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.name=(TextView)row.findViewById(R.id.name);
			row.setTag(viewHolder);
		}
		Favourite fav = (Favourite)getItem(position);
		if(fav!=null)
		{
			ViewHolder viewHolder=(ViewHolder)row.getTag();
			viewHolder.name.setText(fav.getName());
		}
		return row;
	}

}
