/*
 * Lists folders and tracks a single highlighted row. setSelected and deselectAll repaint the
 * visible rows directly through the ListView. getView repaints from the stored selected index when
 * rows are bound or recycled. Flags set by the owner control whether locked folder names are
 * hidden and whether lock icons appear. A folder with id -1 is shown under the uncatalogued label.
 */
package com.drataza.cinexplayer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drataza.cinexplayer.Folder;
import com.drataza.cinexplayer.core.R;

import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends BaseAdapter {
	
	private static final String TAG = "FolderAdapter";

	private Context mContext;
	private LayoutInflater mInflater;
	private List<Folder> mFolders = new ArrayList<Folder>();
	/**
	 * -1 means no folder is selected.
	 */
	private int selected = -1;
	private boolean folderLock = false;
	private boolean showLockIcons = true;
	
	static class ViewHolder {
		private TextView name;
		private ImageView locked;
	}
	
	public FolderAdapter(Context context){
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}
	
	public void setFolderLock(boolean folderLock) {
		this.folderLock = folderLock;
	}
	
	public void showLockIcons(boolean showIcons) {
		this.showLockIcons = showIcons;
	}
	
	public void setFolders(List<Folder> folders) {
		mFolders = folders;
		notifyDataSetChanged();
	}

	public void setSelected(int position, ListView listView) {
		// The ListView only has children for rows on screen, so the adapter position is shifted by
		// the first visible position; for example, with row 5 at the top, position 7 is child 2.
		// If that row is off screen, the child is null and the selection stays as it was.
		int wantedChild = position - listView.getFirstVisiblePosition();
        View view = listView.getChildAt(wantedChild);
        if(view!=null) {
        	// Every visible row is cleared before the new one is painted, so at most one row shows
        	// the highlight.
        	deselectAll(listView);
			this.selected = position; 
			LinearLayout row = (LinearLayout) view.findViewById(R.id.row);
			row.setBackgroundColor(mContext.getResources().getColor(R.color.primarycolor));
        }
	}
	
	public void deselectAll(ListView listView) {
		this.selected = -1; 
		// Each folder index is mapped to a child index; ViewGroup.getChildAt returns null for
		// indexes outside the visible range, so only on-screen rows are repainted.
		for(int i = 0; i < mFolders.size(); i++) {
			int wantedChild = i - listView.getFirstVisiblePosition();
			View view = listView.getChildAt(wantedChild);
	        if(view!=null) {
				LinearLayout row = (LinearLayout) view.findViewById(R.id.row);
				row.setBackgroundColor(Color.TRANSPARENT);
	        }
		}
	}
		
	public int getSelected() {
		return selected;
	}

	public List<Folder> getFolders() {
		return mFolders;
	}

	public int getCount() {
		return mFolders.size();
	}

	public Object getItem(int position) {
		return mFolders.get(position);
	}

	public long getItemId(int position) {
		return mFolders.get(position).getId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if(row==null)
		{
			row = mInflater.inflate(R.layout.folder_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.name=(TextView)row.findViewById(R.id.name);
			viewHolder.locked=(ImageView)row.findViewById(R.id.locked);
			row.setTag(viewHolder);
		}
		Folder folder = (Folder)getItem(position);
		if(folder!=null)
		{
			ViewHolder viewHolder=(ViewHolder)row.getTag();
			// An id of -1 marks the uncatalogued folder
			if(folder.getId() == -1) {
				viewHolder.name.setText(mContext.getResources().getString(R.string.uncatalogued));
			} else if(folderLock && folder.isLocked()) {
				viewHolder.name.setText(R.string.locked_folder);
			} else {
				viewHolder.name.setText(folder.getName());
			}
			// The background is set on every bind because recycled rows keep whatever color they
			// last had.
			if(position == selected) {
				row.setBackgroundColor(mContext.getResources().getColor(R.color.primarycolor));
			} else {
				row.setBackgroundColor(Color.TRANSPARENT);
			}
			// With icons on, unlocked folders use INVISIBLE so they keep the icon's space and
			// names stay aligned; with icons off, GONE removes that space.
			if(showLockIcons) {
				viewHolder.locked.setVisibility(View.VISIBLE);
				if(folder.isLocked()) {
					viewHolder.locked.setVisibility(View.VISIBLE);
				} else {
					viewHolder.locked.setVisibility(View.INVISIBLE);
				}
			} else {
				viewHolder.locked.setVisibility(View.GONE);
			}
		}
		return row;
	}

}
