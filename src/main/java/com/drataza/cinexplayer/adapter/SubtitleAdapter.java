/*
 * Backs a ListView of subtitle files, with a "no subtitle required" entry at position 0 whose id
 * is -1, and tracks up to two chosen subtitles in a map keyed by full path. A click on a row
 * changes that map and calls setSelected, which repaints the rows on screen through the ListView
 * given to setListView. getView paints rows that are recycled or scrolled into view from the same
 * map. A long click passes a real subtitle to the host activity's delete dialog. The encoding
 * button opens the encoding dialog only for a selected subtitle. setListView must be called before
 * setSelected or any click, because repainting reads mListView.
 */
package com.drataza.cinexplayer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.activities.BaseActivity;
import com.drataza.cinexplayer.activities.BrowserActivity;
import com.drataza.cinexplayer.activities.PlayerActivityBase;
import com.drataza.cinexplayer.core.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubtitleAdapter extends BaseAdapter{
private static final String TAG = "SubtitleAdapter";
	
	private List<MediaFile> mSubtitles = new ArrayList<MediaFile>();
	/**
	 * Keys are full paths. setSelected replaces this with the caller's map object, so later clicks
	 * change that same map.
	 */
	private Map<String,MediaFile> mSelected = new HashMap<String, MediaFile>();
	private Context mContext;
	private MediaFile mMediaFile;
	/**
	 * Label shown in a row when the subtitle's encoding is null.
	 */
	private String defaultTxt;
	
	private LayoutInflater mInflater;
	
	private ListView mListView;
	
	
	/**
	 * Compares names ignoring case, so "a.srt" against "B.srt" gives a negative result.
	 */
	class MyComparator implements Comparator<String> {

		@Override
		public int compare(String str1, String str2) {
			 
			return str1.compareToIgnoreCase(str2);
		}
	}
	
	/**
	 * Kept in each row's tag so a reused row skips the findViewById lookups.
	 */
	static class ViewHolder {
		private TextView normalName;
		private Button encodingBtn;
		private TextView encodingCode;
		private LinearLayout listRow;
	}
	
	public SubtitleAdapter(Context context){
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		defaultTxt = mContext.getResources().getString(R.string.enc_default);
	}
	
	public void setListView(ListView lv) {
		this.mListView = lv;
	}
	
	public void setMediaFile(MediaFile mf) {
		mMediaFile = mf;
	}
	
	/**
	 * Set list of subtitle files
	 * @param subtitles
	 */
	public void setSubtitles(List<MediaFile> subtitles) {
		// The caller's list is kept by reference, and each call inserts one more entry at index 0
		// of that list. The list must accept add, or the insert throws
		// UnsupportedOperationException.
		this.mSubtitles = subtitles;
		
		// Id -1 marks the placeholder row. The click, long-click and selection code test for it.
		MediaFile mf = new MediaFile(-1, null, null, 0, 0, null, 2, null);
		
		mf.setFileName(mContext.getResources().getText(R.string.no_subtitle_required).toString());
		this.mSubtitles.add(0, mf);
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		 
		return mSubtitles.size();
	}

	@Override
	public Object getItem(int index) {
		 
		return mSubtitles.get(index);
	}

	@Override
	public long getItemId(int position) {
		 
		// Returns -1 for the placeholder row.
		return mSubtitles.get(position).getId();
	}

	public void select(List<MediaFile> txt,ListView lv){
}
	
	/*
	 * Changes the background color of the item at ListView mSubtitleList position 
	 */
	private void selectSubtitleListRow(int postion,ListView lv){
		// Turns an adapter position into a child index among the visible rows: position 5 with
		// first visible 3 gives child 2. Rows off screen have no child, so nothing is painted for
		// them.
		int pos = postion - lv.getFirstVisiblePosition();
		
		View view = lv.getChildAt(pos);
		if(view != null){
		LinearLayout linearLayoutParent = (LinearLayout) view.findViewById(R.id.list_row);
		linearLayoutParent.setBackgroundColor(mContext.getResources().getColor(R.color.primarycolor));
		TextView filename = (TextView) view.findViewById(R.id.normal_title);
		filename.setSelected(true);
		}
	}
	
	/**
	 * Repaints only visible rows. getView reapplies the same highlight to other rows when they
	 * appear.
	 */
	public void setSelected(Map<String,MediaFile> selected){
		this.mSelected = selected;
		deselectAll();
		int count = 0;
		// If Map is empty, selected is the 1st element (No subtitle required)
		if(selected.size() == 0){
			selectSubtitleListRow(count,mListView);
		}else{
			
			// We are navigating the List of subtitles. Once we've found the selected files, we will apply different colors
			for(MediaFile mf : mSubtitles){
				if(mf.getId() != -1){
					// comparison is made based on fullpath
					if(mf.equals(selected.get(mf.getFullPath()))){
						selectSubtitleListRow(count,mListView);	
					} 
				}
				// Counts every row, the skipped placeholder too, so count stays equal to the
				// adapter position.
				count ++;
			}
		}
	}
	
	/*
	 * Resets the background color of all visible rows
	 */
	public void deselectAll(){
		// Walks every position, but only those with a visible child are reset.
		for(int i=0;i<mSubtitles.size();i++){
			int pos = i - mListView.getFirstVisiblePosition();
			View childView = mListView.getChildAt(pos);
			if(childView != null){
				LinearLayout linearLayoutParent = (LinearLayout) childView.findViewById(R.id.list_row);
				linearLayoutParent.setBackgroundColor(Color.TRANSPARENT);
				TextView filename = (TextView) childView.findViewById(R.id.normal_title);
				filename.setSelected(false);
			}
		}
}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.subtitle_item, null);
			ViewHolder holder = new ViewHolder();
			holder.listRow = (LinearLayout) convertView.findViewById(R.id.list_row);
			holder.normalName = (TextView) convertView.findViewById(R.id.normal_title);
			holder.encodingBtn = (Button) convertView.findViewById(R.id.encoding_button);
			holder.encodingCode = (TextView) convertView.findViewById(R.id.enc_code);
			convertView.setTag(holder);
		}
		
		final MediaFile subtitle = (MediaFile) getItem(position);
		
		if (subtitle != null) {
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			
			viewHolder.normalName.setText(subtitle.getName());
			
			// Show encoding code
			String code = subtitle.getEncoding() == null ? defaultTxt : subtitle.getEncoding();
			viewHolder.encodingCode.setText(code);
			
			viewHolder.listRow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				
					Log.i(TAG, "Clicked on subtitle: "+subtitle);
					// Selection can only be toggled once a media file is set
					if (mMediaFile != null) {
						// Clears the file's current subtitle track before the selection changes.
						mMediaFile.setSubtitleTrack(null);
						// No subtitle option
						if (subtitle.getId() == -1) {
							mSelected.clear();
							deselectAll();
					
						} else  {
							
							// At most two subtitles can be selected: drop one to make room for the new one
							if (mSelected.size() == 2 && mSelected.get(subtitle.getFullPath()) == null) {
								// With two selected and a new one clicked, removes whichever key
								// the HashMap iterator gives first, which need not be the older
								// one. Selected A and B plus a click on C leaves C and one of A or
								// B.
								mSelected.remove(mSelected.keySet().iterator().next());
							}
							
							// A click on an already selected subtitle removes it, so clicks
							// toggle.
							if (mSelected.get(subtitle.getFullPath()) != null) {
								mSelected.remove(subtitle.getFullPath());
							} else {
								mSelected.put(subtitle.getFullPath(),subtitle);	
							}
						}
					
						// Passes the same map back so visible rows are repainted to match it.
						setSelected(mSelected);
					}
				}
			});
			
			viewHolder.listRow.setOnLongClickListener(new View.OnLongClickListener() {

                        public boolean onLongClick(View view) {
                            Log.i(TAG, "Long-clicked on a subtitle: "+subtitle);
                            // The placeholder row cannot be deleted.
                            if (subtitle.getId() != -1) {
                                // Show confirmation dialog
                                if (mContext instanceof BrowserActivity) {
                                    ((BrowserActivity) mContext).setSelectedFile(subtitle);
                                    ((BrowserActivity) mContext).showConfirmDeleteDialog(subtitle);
                                } else if (mContext instanceof PlayerActivityBase) {
                                    ((PlayerActivityBase) mContext).setSelectedFile(subtitle);
                                    ((PlayerActivityBase) mContext).showConfirmDeleteDialog();
                                }
                            }
                            // Returning true consumes the long click, so no normal click follows
                            // it.
                            return true;
                        }
                    });
			
			viewHolder.encodingBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.i(TAG, "Clicked on encoding button for subtitle: "+subtitle);
					// Only a selected subtitle can have its encoding changed, and only when the
					// host is a BaseActivity.
					if (mSelected.get(subtitle.getFullPath()) != null && mContext instanceof BaseActivity) {
						// The user can change the encoding if the clicked subtitle is "selected"
						((BaseActivity)mContext).showChooseEncodingDialog(subtitle);
					}
				}
			});
			
			// A recycled row keeps its old background, so each branch sets it again. With an empty
			// map the placeholder row is highlighted.
			if (mSelected.size() == 0 && position == 0) {
				viewHolder.listRow.setBackgroundColor(mContext
						.getResources().getColor(R.color.primarycolor));
			} else {
			
				// Highlight line if this line is the selected subtitle
				if(mSelected.get(subtitle.getFullPath()) != null){
					viewHolder.normalName.setSelected(true);
                    viewHolder.listRow.setBackgroundColor(mContext
                            .getResources().getColor(R.color.primarycolor));
				}else{
					viewHolder.normalName.setSelected(false);
					viewHolder.listRow.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}
		
		return convertView;
	}
}
