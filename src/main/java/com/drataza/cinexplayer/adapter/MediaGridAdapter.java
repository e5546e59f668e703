/*
 * Fills a grid of media files. Each cell shows either a lock placeholder, a screenshot loaded by
 * ImageLoader, or a file type label, plus a resume progress bar, a subtitle icon and a name
 * colored by playability. Setters called by the owner control locked folders, spacing between
 * cells and link icons between neighbours; they take effect on the next bind. Each cell keeps its
 * original screenshot padding and scale type in its ViewHolder so that a cell recycled from the
 * lock placeholder can be put back. Screenshot lookups cast the context to BaseActivity and
 * Activity, so the adapter must be built with such an activity.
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
import android.widget.TextView;

import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.activities.BaseActivity;
import com.drataza.cinexplayer.core.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MediaGridAdapter extends BaseAdapter {

	private static final String TAG = "MediaGridAdapter";

	private final Context mContext;
	private final LayoutInflater mInflater;
	private List<MediaFile> mMediaFiles = new ArrayList<MediaFile>();
	/**
	 * Full width of the progress bar, taken from the first layout that needs it; 0 until then.
	 */
	private int progressWidth;
	private boolean foldersLocked = false;
	private boolean addSpacing = false;
	private boolean showLink = false;
	private int spacing;
	private View view;
	private float mScale;
	private int left;
	private int top;
	private int right;
	private int bottom;
	/**
	 * Loaded from an asset once here and applied to the type label in every bind.
	 */
	private final Typeface mTypeface;
	
	static class ViewHolder {
		private TextView name;
		private ImageView screenShot;
		private ImageView linkIcon;
		private ImageView ccImg;
		private TextView type;
		private View frontSpacer;
		private View spacer;
		private View progress;
		private ImageView.ScaleType scaleType;
		private int[] padding;
	}
	
	private final ImageLoader imageLoader;

	public MediaGridAdapter(Context context){
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		imageLoader = new ImageLoader(mContext.getApplicationContext());
		mTypeface = Typeface.createFromAsset(mContext.getAssets(), "CALIBRIB.TTF");
		
		mScale = mContext.getResources().getDisplayMetrics().density;
		
		// Converts dp to pixels with rounding; at density 2.0, 115 dp gives 230 px and 88 dp gives
		// 176 px. Used as padding around the lock image.
		left = (int) (115 * mScale + 0.5f);
		top = (int) (88 * mScale + 0.5f);
		right = (int) (115 * mScale + 0.5f);
		bottom = (int) (88 * mScale + 0.5f);
	}

	public void setMediaFiles(List<MediaFile> mediaFiles) {
		mMediaFiles = mediaFiles;
		notifyDataSetChanged();
	}
	
	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}
	
	public void setView(View view) {
		this.view = view;
	}
	
	public View getView() {
		return this.view;
	}
	
	public void setFoldersLocked(boolean foldersLocked) {
		this.foldersLocked = foldersLocked;
	}
	
	public void addSpacing(boolean add) {
		this.addSpacing = add;
	}
	
	public void showLink(boolean show) {
		this.showLink = show;
	}
	
	public int getCount() {
		return mMediaFiles.size();
	}

	public Object getItem(int position) {
		return mMediaFiles.get(position);
	}

	public long getItemId(int position) {
		return mMediaFiles.get(position).getId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.browser_grid_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.name=(TextView)convertView.findViewById(R.id.name);
			viewHolder.screenShot = (ImageView)convertView.findViewById(R.id.screenshot);
			// The layout's original scale type and padding are saved so that cells reused after
			// showing the lock image can be restored.
			viewHolder.scaleType = viewHolder.screenShot.getScaleType();
			viewHolder.padding = new int[] {viewHolder.screenShot.getPaddingLeft(), viewHolder.screenShot.getPaddingTop(),
					viewHolder.screenShot.getPaddingRight(), viewHolder.screenShot.getPaddingBottom()};
			viewHolder.ccImg = (ImageView) convertView.findViewById(R.id.cc_icon);
			viewHolder.type=(TextView)convertView.findViewById(R.id.file_type);
			viewHolder.linkIcon=(ImageView)convertView.findViewById(R.id.link);
			viewHolder.spacer = convertView.findViewById(R.id.spacer);
			viewHolder.frontSpacer = convertView.findViewById(R.id.front_spacer);
			viewHolder.progress = convertView.findViewById(R.id.progress_layer);
			convertView.setTag(viewHolder);
		}
		MediaFile mf = (MediaFile)getItem(position);
		if(mf!=null)
		{
			ViewHolder viewHolder=(ViewHolder)convertView.getTag();
			viewHolder.type.setTypeface(mTypeface);
			
			// A locked folder hides the name, type, progress and subtitle icon and shows the lock
			// drawable at alpha 125 of 255 with the wide padding.
			if(foldersLocked && mf.getFolder().isLocked()) {
				viewHolder.name.setText(null);
				viewHolder.screenShot.setImageResource(R.drawable.locked);
				viewHolder.screenShot.setAlpha(125);
				viewHolder.screenShot.setPadding(left, top, right, bottom);
				viewHolder.screenShot.setScaleType(ImageView.ScaleType.FIT_XY);
				viewHolder.screenShot.setVisibility(View.VISIBLE);
				viewHolder.type.setVisibility(View.GONE);
				if (viewHolder.progress != null) {
					viewHolder.progress.setVisibility(View.GONE);
				}
				viewHolder.ccImg.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.name.setText(mf.getName());
				
				// Show the screenshot if there is one and the cover should be shown
				if (mf.hasScreenshot((BaseActivity)mContext) && mf.showCover()) {
					viewHolder.type.setVisibility(View.GONE);
					viewHolder.screenShot.setVisibility(View.VISIBLE);
					ViewGroup.LayoutParams lp = viewHolder.screenShot.getLayoutParams();
					lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
					lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
					viewHolder.screenShot.setLayoutParams(lp);
					viewHolder.screenShot.setAlpha(255);
					viewHolder.screenShot.setPadding(viewHolder.padding[0], viewHolder.padding[1],
							viewHolder.padding[2], viewHolder.padding[3]);
					viewHolder.screenShot.setScaleType(viewHolder.scaleType);
					// The path is stored as the image view's tag right before loading, so the view
					// carries the path it was last asked to show.
					viewHolder.screenShot.setTag(mf.getScreenshotPath((BaseActivity)mContext));
					imageLoader.displayImage(mf.getScreenshotPath((BaseActivity)mContext), (Activity) mContext, viewHolder.screenShot);
				} else {
					viewHolder.screenShot.setImageBitmap(null);
					viewHolder.screenShot.setVisibility(View.GONE);
					viewHolder.type.setText(mf.getTypeResource());
					viewHolder.type.setVisibility(View.VISIBLE);
				}
	
				// See if a progress marker should be placed for this media file
				if (mf.hasResume()) {
					if (viewHolder != null && viewHolder.progress != null) {
						viewHolder.progress.setVisibility(View.VISIBLE);
						// For example, a resume point of 30000 in a length of 120000 gives 0.25,
						// so a 200 px bar becomes 50 px wide.
						float percentage = (float)mf.getResumePoint()/ (float)mf.getLength();
						ViewGroup.LayoutParams lp = viewHolder.progress.getLayoutParams();
						// The full width is captured once because lp.width is overwritten below
						// with the scaled width; reading it again from a reused cell would give an
						// already shortened value.
						if(progressWidth == 0) { 
							progressWidth = lp.width;
							Log.v(TAG, "Found progress width: "+progressWidth);
						}
				        lp.width = (int)((float)progressWidth*percentage);
						viewHolder.progress.setLayoutParams(lp);
					}
				} else {
					if (viewHolder != null && viewHolder.progress != null) {
						viewHolder.progress.setVisibility(View.GONE);
					}
				}
	
				if (mf.hasSubtitles()) {
					viewHolder.ccImg.setVisibility(View.VISIBLE);
				} else {
					viewHolder.ccImg.setVisibility(View.INVISIBLE);
				}
				// Files that cannot be played from the browser get the disabled color list.
				if(mf.isPlayableFromBrowser(mContext)) {
					viewHolder.name.setTextColor(mContext.getResources().
							getColorStateList(R.drawable.browser_grid_item_colorlist));
				} else {
					viewHolder.name.setTextColor(mContext.getResources().
							getColorStateList(R.drawable.browser_item_colorlist_disabled));
				}
				
			}
			// With spacing on, only the first cell gets the front spacer, sized as the spacing
			// minus 8 dp; for example, a spacing of 40 at density 2.0 gives 24 px.
			if(addSpacing) {
				if(position == 0) {
					ViewGroup.LayoutParams params = viewHolder.frontSpacer.getLayoutParams();
					params.width = spacing - (int) (8 * mScale + 0.5f);
					viewHolder.frontSpacer.setLayoutParams(params);
					viewHolder.frontSpacer.setVisibility(View.VISIBLE);
				} else {
					viewHolder.frontSpacer.setVisibility(View.GONE);
				}
				// Every cell except the last shows the link icon in place of the spacer, at the
				// same width, so neighbours look joined; the last cell, or any cell when links are
				// off, gets a plain spacer.
				if(showLink && position < mMediaFiles.size()-1) {
					viewHolder.spacer.setVisibility(View.GONE);
					viewHolder.linkIcon.setVisibility(View.VISIBLE);
					ViewGroup.LayoutParams params = viewHolder.spacer.getLayoutParams();
					params.width = spacing;
					viewHolder.spacer.setLayoutParams(params);
					params = viewHolder.linkIcon.getLayoutParams();
					params.width = spacing;
					viewHolder.linkIcon.setLayoutParams(params);
				} else {
					ViewGroup.LayoutParams params = viewHolder.spacer.getLayoutParams();
					params.width = spacing;
					viewHolder.spacer.setLayoutParams(params);
					viewHolder.spacer.setVisibility(View.VISIBLE);
					viewHolder.linkIcon.setVisibility(View.GONE);
				}
			} else {
				// Without spacing both the spacer and the link icon are removed; the front spacer
				// keeps whatever visibility it had.
				viewHolder.spacer.setVisibility(View.GONE);
				viewHolder.linkIcon.setVisibility(View.GONE);
			}
		}
		return convertView;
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
