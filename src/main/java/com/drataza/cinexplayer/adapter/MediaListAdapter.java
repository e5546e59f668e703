/*
 * Binds a list of MediaFile objects to browser rows and groups the rows by folder. setMediaFiles
 * stores the list and rebuilds a map from each folder to the positions of its rows. getView checks
 * that map through showHeader and showFooter: it shows a folder title above a folder's first row
 * and a bottom strip under its last. Each row also shows a resume progress bar, a screenshot or a
 * file type label, and subtitle file names, or a lock placeholder when folder locking is on and
 * the folder is locked. For rows that are not locked, getView casts the context to BaseActivity,
 * so the adapter must be built with one.
 */
package com.drataza.cinexplayer.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drataza.cinexplayer.Folder;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.Utils;
import com.drataza.cinexplayer.activities.BaseActivity;
import com.drataza.cinexplayer.core.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaListAdapter extends BaseAdapter {
    private static final String TAG = "MediaListAdapter";
    private final Context mContext;
    private List<MediaFile> mMediaFiles = new ArrayList<MediaFile>();

    private final LayoutInflater mInflater;
	private final ImageLoader imageLoader;
    /**
     * Loaded once from the app's assets and applied to the file type label of every row.
     */
    private final Typeface mTypeface;
    /**
     * Full width of the progress bar as laid out, captured from the first row that has a resume
     * point. Zero means it has not been captured yet.
     */
    private int progressWidth;
    
    // Positions of the list rows belonging to each folder
    private Map<Folder,Set<Integer>> mSectionMap = new HashMap<Folder,Set<Integer>>();

    private String[] sections;
    private HashMap<String, Integer> alphaIndexer;
    /**
     * When true, rows whose folder reports itself locked are drawn with the lock image and locked
     * texts. Only getView reads it, so setting it does not redraw rows by itself.
     */
    private boolean foldersLocked = false;
    
    public MediaListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        imageLoader = new ImageLoader(mContext.getApplicationContext());
        mTypeface = Typeface.createFromAsset(mContext.getAssets(), "CALIBRIB.TTF");
    }
    
	public void setFoldersLocked(boolean foldersLocked) {
		this.foldersLocked  = foldersLocked;
	}

    /**
     * Stores the caller's list as is and rebuilds the folder-to-positions map in one pass, then
     * notifies the list view. A folder's rows need not be adjacent: for rows at 2, 3 and 7 the set
     * is {2, 3, 7}, so the header goes on row 2 and the footer on row 7. Files with no folder get
     * no entry and never show a header or footer.
     */
    public void setMediaFiles(List<MediaFile> mediaFiles) {
        mMediaFiles = mediaFiles;
        mSectionMap = new HashMap<Folder,Set<Integer>>();
        int position = 0;
        for (MediaFile mf : mMediaFiles) {
        	if ( mf.getFolder()!=null ) {
        		if ( mSectionMap.get(mf.getFolder()) != null ) {
        			Set<Integer> set = mSectionMap.get(mf.getFolder());
        			set.add(position);
        		} else {
        			Set<Integer> set = new HashSet<Integer>();
        			set.add(position);
        			mSectionMap.put(mf.getFolder(), set);
        		}
        	}
        	// The counter advances for every file, folderless ones included, so the stored
        	// positions match adapter positions.
        	position++;
        }
        notifyDataSetChanged();
    }
    
    // The header is shown on the first row of a folder
    private boolean showHeader( Integer position ) {
    	// A row gets the header when its position is the smallest in its folder's set. A folder
    	// with one row therefore gets both header and footer. With an empty map, or a file with no
    	// folder, the result is false.
    	if ( mSectionMap!=null && mSectionMap.size()>0 ) {
	    	MediaFile mf = mMediaFiles.get(position);
	    	if ( mf.getFolder()!=null ) {
		    	Set<Integer> set = mSectionMap.get(mf.getFolder());
		    	if ( set != null ) {
		    		if ( Collections.min(set).compareTo(position)==0 ) {
		    			return true;
		    		} else {
		    			return false;
		    		}
		    	}
	    	}
    	}
    	return false;
    }
    
    // The footer is shown on the last row of a folder
    private boolean showFooter( Integer position ) {
    	// Mirrors showHeader but compares against the largest position in the folder's set.
    	if ( mSectionMap!=null && mSectionMap.size()>0 ) {
	    	MediaFile mf = mMediaFiles.get(position);
	    	if ( mf.getFolder()!=null ) {
		    	Set<Integer> set = mSectionMap.get(mf.getFolder());
		    	if ( set != null ) {
		    		if ( Collections.max(set).compareTo(position)==0 ) {
		    			return true;
		    		} else {
		    			return false;
		    		}
		    	}
	    	}
    	}
    	return false;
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
        // Row ids come from each file's own id, not from its position.
        return mMediaFiles.get(position).getId();
    }
    
    /**
     * Holds the row's child views so a recycled row skips findViewById. It is stored as the row's
     * tag when the row is inflated.
     */
    static class ViewHolder {
        private RelativeLayout listRow;
        private TextView normalName;
        private ImageView folderIcon;
        private LinearLayout folderTop;
        private TextView folderName;
        private LinearLayout ccLayer;
        private TextView ccName;
        private TextView ccFile;
        private ImageView screenShot;        
        private ImageView ccIcon;
        private TextView fileType;
        private View folderBottom;
        private View progress;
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
        if (row == null) {
            row = mInflater.inflate(R.layout.browser_item, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.listRow = (RelativeLayout) row.findViewById(R.id.list_row);
            viewHolder.normalName = (TextView) row.findViewById(R.id.normal_title);
            viewHolder.folderIcon = (ImageView) row.findViewById(R.id.folder_icon);
            viewHolder.folderTop = (LinearLayout) row.findViewById(R.id.folder_top);
            viewHolder.folderName = (TextView) row.findViewById(R.id.folder_name);            
            viewHolder.ccLayer = (LinearLayout) row.findViewById(R.id.browser_cc_layer);
            viewHolder.ccName = (TextView) row.findViewById(R.id.cc_title); 
            viewHolder.ccFile = (TextView) row.findViewById(R.id.cc_file);
            viewHolder.screenShot = (ImageView) row.findViewById(R.id.screenshot);
            viewHolder.ccIcon = (ImageView) row.findViewById(R.id.cc_icon);
            viewHolder.fileType = (TextView) row.findViewById(R.id.file_type);
            viewHolder.folderBottom = row.findViewById(R.id.folder_bottom);
            viewHolder.progress = row.findViewById(R.id.progress_layer);
            row.setTag(viewHolder);
        }

        MediaFile mf = (MediaFile) getItem(position);
        if (mf != null) {
            ViewHolder viewHolder = (ViewHolder) row.getTag();
            viewHolder.fileType.setTypeface(mTypeface);
            if ( mf.getFolder()!=null ) {
            	// The folder name is set before the header check, so a hidden header still holds
            	// it. The lock branch below may overwrite it with the locked folder text.
            	viewHolder.folderName.setText(mf.getFolder().getName());
            }
            // Each view is given a visibility in both branches because rows are recycled and would
            // otherwise keep the previous item's state.
            if ( showHeader(position) ) {
            	viewHolder.folderName.setVisibility(View.VISIBLE);
            	viewHolder.folderTop.setVisibility(View.VISIBLE);
            	viewHolder.folderIcon.setVisibility(View.VISIBLE);
	        } else {
	        	viewHolder.folderName.setVisibility(View.GONE);
	        	viewHolder.folderTop.setVisibility(View.GONE);
	        	viewHolder.folderIcon.setVisibility(View.GONE);
	        }
        	if ( showFooter(position) ) {
        		viewHolder.folderBottom.setVisibility(View.VISIBLE);
    	    } else {
    	    	viewHolder.folderBottom.setVisibility(View.GONE);
    	    }

        	if ( mf.isDropbox() ) {
        		viewHolder.folderIcon.setImageResource(R.drawable.folder_dropbox_icon);
        	} else {
        		viewHolder.folderIcon.setImageResource(R.drawable.folder_title_icon);
        	}
        	
            if ( mf.hasResume() ) {
            	viewHolder.progress.setVisibility(View.VISIBLE);
            	// Fraction of the file already watched. For example, a resume point of 30 with a
            	// length of 120 and a captured width of 200 gives 0.25 and a bar 50 pixels wide.
            	float percentage = (float)mf.getResumePoint()/(float)mf.getLength();
            	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)viewHolder.progress.getLayoutParams();
            	// The full width is captured only once because lp.width is overwritten with the
            	// scaled value, so a recycled row's params no longer hold the full width.
            	if (progressWidth == 0) {
            		progressWidth = lp.width;
            		Log.v(TAG, "Found progress width: " + progressWidth);
            	}
            	lp.width = (int)(progressWidth*percentage);
            	viewHolder.progress.setLayoutParams(lp);
            } else {
            	viewHolder.progress.setVisibility(View.GONE);
            }
            
            viewHolder.normalName.setText(mf.getName());
            viewHolder.ccName.setText(mf.getName());
            viewHolder.listRow.setBackgroundResource(R.drawable.browser_item_background_selector);
            viewHolder.screenShot.setVisibility(View.VISIBLE);
            
            // This first lock check chooses what fills the thumbnail slot. A locked row clears the
            // image and renames the folder title. Otherwise a screenshot is loaded when the file
            // has one and showCover is true, or else the file type label is shown instead.
            if ( foldersLocked && mf.getFolder()!=null && mf.getFolder().isLocked() ) { 
            	viewHolder.fileType.setVisibility(View.INVISIBLE);
            	viewHolder.screenShot.setImageBitmap(null);
                viewHolder.folderName.setText(R.string.locked_folder);
                viewHolder.ccIcon.setVisibility(View.GONE);
            } else if ( mf.hasScreenshot((BaseActivity)mContext) && mf.showCover() ) {
            	viewHolder.screenShot.setVisibility(View.VISIBLE);
            	// Padding and alpha are reset here because the lock pass below changes both on
            	// rows that may be recycled.
            	viewHolder.screenShot.setPadding(10, 10, 10, 10);
            	viewHolder.screenShot.setAlpha(255);
            	viewHolder.fileType.setVisibility(View.INVISIBLE);
        		viewHolder.screenShot.setTag(mf.getScreenshotPath((BaseActivity)mContext));
            	imageLoader.displayImage(mf.getScreenshotPath((BaseActivity)mContext), (Activity)mContext, viewHolder.screenShot);
            } else {
            	viewHolder.screenShot.setImageBitmap(null);
            	viewHolder.screenShot.setVisibility(View.INVISIBLE);
            	viewHolder.fileType.setText(mf.getTypeResource());
            	viewHolder.fileType.setVisibility(View.VISIBLE);
            }

            // This second lock check runs after the thumbnail choice and overrides it. It shows
            // the lock image at reduced alpha with larger padding, hides the subtitle layer and
            // puts the locked file text in the plain name slot.
            if ( foldersLocked && mf.getFolder()!=null && mf.getFolder().isLocked() ) { 
            	viewHolder.fileType.setVisibility(View.VISIBLE);
            	viewHolder.fileType.setText(null);
            	viewHolder.screenShot.setImageResource(R.drawable.locked);
            	viewHolder.screenShot.setAlpha(125);
            	viewHolder.screenShot.setPadding(49, 75, 49, 75);
            	viewHolder.ccLayer.setVisibility(View.INVISIBLE);
            	viewHolder.normalName.setVisibility(View.VISIBLE);
            	viewHolder.normalName.setText(R.string.locked_file);
            } else {
	            // Only the first two subtitle paths are shown, as file names joined by " | ". A
	            // third or later path is ignored.
	            if ( mf.hasSubtitles() ) {
	            	StringBuilder sb = new StringBuilder();
	            	sb.append(Utils.getFileNameFromPath(mf.getSubtitles()[0]));
	            	if ( mf.getSubtitles().length>1 ) {
	            		sb.append(" | "); 
	            		sb.append(Utils.getFileNameFromPath(mf.getSubtitles()[1]));
	            	}	            	
	            	viewHolder.ccFile.setText(sb.toString());
	            } else {
	            	viewHolder.ccFile.setText(null);
	            }
	
	            // Both TextViews hold the same name. With subtitles the subtitle layer shows it
	            // and the plain name is hidden; without them, the reverse.
	            if ( mf.hasSubtitles() ) {
	            	viewHolder.ccLayer.setVisibility(View.VISIBLE);
	            	viewHolder.ccIcon.setVisibility(View.VISIBLE);
	            	viewHolder.normalName.setVisibility(View.INVISIBLE);
	            } else {
	            	viewHolder.ccLayer.setVisibility(View.INVISIBLE);
	            	viewHolder.ccIcon.setVisibility(View.INVISIBLE);
	            	viewHolder.normalName.setVisibility(View.VISIBLE);
	            }
	            
	            // The name's color state list depends on whether the file can be played from the
	            // browser.
	            if ( mf.isPlayableFromBrowser(mContext) ) {
	                viewHolder.normalName.setTextColor(mContext.getResources().getColorStateList(R.drawable.browser_item_colorlist));
	            } else {
	                viewHolder.normalName.setTextColor(mContext.getResources().getColorStateList(R.drawable.browser_item_colorlist_disabled)); 
	            }
            }
        }
        return row;
    }
}
