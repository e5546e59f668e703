/*
 * Represents one media or subtitle file and the data kept about it. An instance can be built from
 * a database cursor row, a Uri, a Dropbox entry or a plain path. All of a file's subtitle paths
 * are stored as one string joined by SUB_DELIMITER: setSubtitles joins them, getSubtitles splits
 * them, and getSubtitlesMap turns them back into subtitle MediaFile objects. Playability and
 * visibility checks upper-case the file extension and look it up in string arrays read from app
 * resources. Equality and hashing rely on getFullPath, and sorting goes by folder order and then
 * by display name.
 */
package com.drataza.cinexplayer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.dropbox.client2.DropboxAPI;
import com.drataza.cinexplayer.activities.BaseActivity;
import com.drataza.cinexplayer.activities.BrowserActivity;
import com.drataza.cinexplayer.core.R;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class MediaFile implements Comparable<MediaFile>{

	public static final String TAG = "MediaFile";

	/**
	 * Type codes held in the type field; from a cursor row the type is read out of column 6.
	 */
	public static final int TYPE_ALL = 0;
	public static final int TYPE_MEDIA = 1;
	public static final int TYPE_SUBTITLE = 2;

	private int id;
	private String fileName;
	private String filePath;
	private int resumePoint;
	private int length;
	private String subtitleFileString;
	private String subtitleTrack;
	private int type;
	private String alias;
	private Folder folder;
	private String encoding;
	private int offset;
	private String imdbId;
	private String filehash;
	private boolean dropbox = false;
	private boolean mIsFilmon = false;
	private DropboxAPI.Entry entry;

	private String meVuId;

	private int showCover;

	// Used to serialize subtitles array in a string
	public static final String SUB_DELIMITER = "XXX567XXX";

	public MediaFile(){};

	public MediaFile(int id, String fileName, String filePath, int resumePoint, int length, String subtitleFileString, int type, String subtitleTrack) {
		this.id = id;
		this.fileName = fileName;
		this.filePath = filePath;
		this.resumePoint = resumePoint;
		this.length = length;
		this.subtitleFileString = subtitleFileString;
		this.type = type;
		this.subtitleTrack = subtitleTrack;
	}

	/**
	 * Expects the columns in a fixed order, 0 through 14, so any change to the query's column
	 * order must be made here too.
	 */
	public MediaFile(Cursor cursor) {
		this.id = cursor.getInt(0);
		this.fileName = cursor.getString(1);
		this.filePath = cursor.getString(2);
		this.subtitleFileString = cursor.getString(3);
		this.resumePoint = cursor.getInt(4);
		this.length = cursor.getInt(5);
		this.type = cursor.getInt(6);
		this.subtitleTrack = cursor.getString(7);
		this.alias = cursor.getString(8);
		this.encoding = cursor.getString(9);
		this.offset = cursor.getInt(10);
		this.imdbId = cursor.getString(11);
		this.filehash = cursor.getString(12);
		this.meVuId = cursor.getString(13);
		this.showCover = cursor.getInt(14);

		// More than 15 columns means the row was joined with its folder, whose six values sit at
		// columns 15 to 20.
		if(cursor.getColumnCount() > 15)
			this.setFolder(new Folder(cursor.getInt(15),cursor.getString(16),cursor.getInt(17),cursor.getInt(18),cursor.getInt(19),cursor.getInt(20)));
	}
	public MediaFile(Uri fileUri) {
		this.fileName = fileUri.getLastPathSegment();
		this.filePath = fileUri.getHost();
		this.type = TYPE_MEDIA;
	}

	public MediaFile(DropboxAPI.Entry entry, Folder folder) {
		this.fileName = entry.fileName();
		// A Dropbox entry gets the path "/", so getFullPath yields "/" plus the entry's file name.
		this.filePath = "/";
		this.dropbox = true;
		this.setFolder(folder);
		this.entry = entry;
		this.type = TYPE_MEDIA;
	}

	public MediaFile(String fullPath, int type){
		this.fileName = Utils.getFileNameFromPath(fullPath);
		this.filePath = Utils.getFilePathFromPath(fullPath);
		this.type = type;
	}

	/**
	 * The name must be set before hasSubtitleExtension runs, because that check reads the
	 * extension and the hidden flag from fileName.
	 */
	public MediaFile(String fullPath, Context context){
		this.fileName = Utils.getFileNameFromPath(fullPath);
		this.filePath = Utils.getFilePathFromPath(fullPath);
		if(hasSubtitleExtension(context))
			this.type = TYPE_SUBTITLE;
		else
			this.type = TYPE_MEDIA;
	}

	public boolean isStreaming()
	{
		// The prefix test catches both http and https paths.
		return filePath != null && filePath.startsWith("http");
	}

	public boolean hasFilehash()
	{
		return filehash != null;
	}

	public boolean hasImdbId()
	{
		return imdbId != null;
	}

	public boolean hasMeVuId() {
		return meVuId != null;
	}

	/**
	 * Keys are subtitle paths and values are new TYPE_SUBTITLE entries, in stored order; with no
	 * subtitles the returned map is empty, not null.
	 */
	public LinkedHashMap<String, MediaFile> getSubtitlesMap() {
		LinkedHashMap<String, MediaFile> subMap = new LinkedHashMap<String, MediaFile>();
		if(hasSubtitles()){
			for (int i = 0; i < getSubtitles().length; i++) {
				String subPath = getSubtitles()[i];
				subMap.put(subPath, new MediaFile(subPath,TYPE_SUBTITLE));
			}
			return subMap;
		}
		else
			return subMap;
	}
	
	public String[] getSubtitles() {
		// The delimiter contains no regex metacharacters, so split treats it literally; for
		// example "a.srtXXX567XXXb.ass" gives ["a.srt", "b.ass"].
		return getSubtitleFileString() != null ? getSubtitleFileString().split(SUB_DELIMITER) : null;
	}
	
	/**
	 * Only the map's keys are kept. A null map leaves the stored string unchanged, and an empty
	 * map clears it to null.
	 */
	public void setSubtitles(LinkedHashMap<String, MediaFile> subtitles) {
		if(subtitles != null){
			if(subtitles.size() > 0){
				StringBuilder sb = new StringBuilder();
				Iterator<String> it = subtitles.keySet().iterator();
				while (it.hasNext()) {
					String path = it.next();			
					sb.append(path);
					// The delimiter goes only between paths, so a single path is stored as it is,
					// with nothing around it.
					if(it.hasNext())
						sb.append(SUB_DELIMITER);
				}    	
				setSubtitleFileString(sb.toString());
			}
			else
				setSubtitleFileString(null);
		}
	}

	/**
	 * Compares the end of the whole upper-cased file name, so "movie.mp4" becomes "MOVIE.MP4",
	 * ends with MP4, and yields type_mpeg.
	 */
	public int getTypeResource() {
		if(fileName.toUpperCase().endsWith("AVI"))
			return R.string.type_avi;
		else if(fileName.toUpperCase().endsWith("DIVX") || fileName.toUpperCase().endsWith("XVID"))
			return R.string.type_divx;
		else if(fileName.toUpperCase().endsWith("3GP") || fileName.toUpperCase().endsWith("MP4"))
			return R.string.type_mpeg;
		else if(fileName.toUpperCase().endsWith("MP3"))
			return R.string.type_mp3;
		else if(fileName.toUpperCase().endsWith("MKV"))
			return R.string.type_mkv;
		else
			return R.string.type_unknown;
	}

	public String getFolderName(Context context) {
		// Entries with no folder show the localized "uncatalogued" label.
		return folder != null ? folder.getName() : context.getResources().getString(R.string.uncatalogued);
	}

	public String getName() {
		// The alias, when set, takes priority over the real file name for display and for sorting
		// in compareTo.
		return getAlias() != null ? getAlias() : getFileName();
	}

	public String getScreenshotPath(BaseActivity context) {
		// The screenshot name is the MD5 hash of the full path plus ".png", inside the activity's
		// screenshot directory; hasScreenshot and getScreenshot build the same path, so all three
		// must stay in step.
		return context.getScreenShotDir() + Utils.generateMD5Hash(getFullPath()) +".png";
	}

	public boolean hasScreenshot(BaseActivity context) {        
		File screenshot = new File(context.getScreenShotDir() + Utils.generateMD5Hash(getFullPath()) +".png");
		return screenshot.exists();
	}

	public Bitmap getScreenshot(BaseActivity context) {        
		File screenshot = new File(context.getScreenShotDir() + Utils.generateMD5Hash(getFullPath()) +".png");
		// Returns null when no screenshot file exists yet.
		return screenshot.exists() ? BitmapFactory.decodeFile(screenshot.getAbsolutePath()) : null;
	}

	public boolean isHidden() {
		// A leading dot marks the file as hidden, and every extension check below returns false or
		// "hidden" for such files.
		return fileName.startsWith(".");
	}

	public boolean isSubtitle() {
		return getType() == TYPE_SUBTITLE;
	}

	public boolean hasMultiTrackSubtitle(Context context) {
		if(hasSubtitles() && getSubtitleFileString() != null){		
			List<String> allowed_types = Arrays.asList(context.getResources().getStringArray(R.array.sub_multi));
			return allowed_types.contains(Utils.getExtension(getSubtitleFileString()).toUpperCase());
		}
		return false;
	}

	private boolean hasSubtitleExtension(Context cntx) {
		if(!isHidden() && getExtension() != null){
			List<String> allowed_types = Arrays.asList(cntx.getResources().getStringArray(R.array.allowed_subtitle));
			return allowed_types.contains(getExtension().toUpperCase());
		}
		return false;
	}

	public boolean isPlayableFromBrowser(Context context) {    	

		return isPlayableFromBrowser(context, false);
	}

	/**
	 * canScanAudio counts only when the context is a BrowserActivity; an audio extension returns
	 * true at once, and anything else falls through to the browser_types list.
	 */
	public boolean isPlayableFromBrowser(Context context, boolean canScanAudio) {           
		if(!isHidden() && getExtension() != null){
			// Scan audio if user choice and audio type file
			if(context instanceof BrowserActivity && (((BrowserActivity) context).scanAudio() || canScanAudio))
				if(Arrays.asList(context.getResources().getStringArray(R.array.audio_types)).contains(getExtension().toUpperCase()))
					return true;
				// This check runs whether or not the audio branch above was taken, because the
				// nested ifs have no braces.
				List<String> allowed_types = Arrays.asList(context.getResources().getStringArray(R.array.browser_types));
				return allowed_types.contains(getExtension().toUpperCase());
		}
		return false;
	}

	public boolean isPlayableNative(Context context) {           
		if(!isHidden() && getExtension() != null){
			List<String> allowed_types = Arrays.asList(context.getResources().getStringArray(R.array.native_types));
			return allowed_types.contains(getExtension().toUpperCase());
		}
		return false;    	
	}

	public boolean isPlayableCinex(Context context) {           
		if(!isHidden() && getExtension() != null){
			List<String> allowed_types = Arrays.asList(context.getResources().getStringArray(R.array.cinex_types));
			return allowed_types.contains(getExtension().toUpperCase());
		}
		return false;    	
	}

	/**
	 * Hidden files are always hidden from the browser; other files are hidden only when their
	 * extension is in browser_hidden.
	 */
	public boolean isHiddenFromBrowser(Context context) {
		if(isHidden()) return true;
		if(getExtension() != null){
			List<String> allowed_types = Arrays.asList(context.getResources().getStringArray(R.array.browser_hidden));
			return allowed_types.contains(getExtension().toUpperCase());
		}
		return false;   
	}

	public String getExtension() {
		return Utils.getExtension(fileName);
	}

	public boolean hasResume(){
		// A resume point of 0 means playback starts from the beginning.
		return getResumePoint() != 0;
	}

	public boolean hasSubtitles() {
		return getSubtitles() != null;
	}

	public boolean hasSubtitleTrack() {
		return subtitleTrack != null;
	}

	public String getFullPath() {
		// Inserts a slash only when the path lacks one: "/sdcard/Movies" and "a.mkv" give
		// "/sdcard/Movies/a.mkv", while "/" gives "/a.mkv". The result is null if either part is
		// null.
		return filePath != null && fileName != null ? filePath + (filePath.endsWith("/") ? "" : "/") + fileName : null;
	}

	public void setId(int value) {
		id = value;
	}

	public int getId() {
		return id;
	}  

	public void setFileName(String value) {
		fileName = value;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFilePath(String value) {
		filePath = value;
	}

	public String getFilePath() {
		return filePath;
	} 

	public void setResumePoint(int value) {
		resumePoint = value;
	}

	public int getResumePoint() {
		return resumePoint;
	} 

	public void setLength(int value) {
		length = value;
	}

	public int getLength() {
		return length;
	}

	public void setSubtitleFileString(String value) {
		subtitleFileString = value;
	}

	public String getSubtitleFileString() {
		return subtitleFileString;
	}

	public void setSubtitleTrack(String value) {
		subtitleTrack = value;
	} 

	public String getSubtitleTrack() {
		return subtitleTrack;
	}

	public void setType(int value) {
		type = value;
	}

	public int getType() {
		return type;
	} 

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public Folder getFolder() {
		return folder;
	}

	public void setFolder(Folder folder) {
		this.folder = folder;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public String getImdbId() {
		return imdbId;
	}

	public void setImdbId(String imdbId) {
		this.imdbId = imdbId;
	}

	public String getFilehash() {
		return filehash;
	}

	public void setFilehash(String filehash) {
		this.filehash = filehash;
	}

	public boolean isDropbox() {
		return this.dropbox;
	}

	public void setDropbox(boolean dropbox) {
		this.dropbox = dropbox;
	}

	public boolean isFilmOn() {
		return mIsFilmon;
	}

	public void setFilmon(boolean isFilmon) {
		mIsFilmon = isFilmon;
	}

	public DropboxAPI.Entry getEntry() {
		return entry;
	}

	public void setEntry(DropboxAPI.Entry entry) {
		this.entry = entry;
	}

	public String getMeVuId() {
		return meVuId;
	}

	public void setMeVuId(String value) {
		meVuId = value;
	}

	public int getShowCover() {
		return showCover;
	}

	public void setShowCover(boolean showCover) {
		// Stored as 1 or 0 to match the integer read from cursor column 14.
		this.showCover = showCover ? 1 : 0;
	}

	public boolean showCover() {
		return showCover == 1;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) 
			return true;
		if (!(other instanceof MediaFile)) 
			return false;
		MediaFile otherMediaFile = (MediaFile)other;
		// Two entries are equal when their full paths match, whatever their ids, aliases or other
		// fields.
		return getFullPath().equals(otherMediaFile.getFullPath());
	}

	/**
	 * 0 marks the hash as not yet computed.
	 */
	volatile private int hashCode = 0;


	@Override
	public int hashCode() {   
		// The hash is computed from the full path on the first call and cached, so later calls to
		// setFileName or setFilePath do not change the value returned.
		if (hashCode == 0) {
			int result = getFullPath().hashCode() + 3059;
			hashCode = result;
		}   
		return hashCode;
	}


	@Override
	public String toString() {
		return "MediaFile [id=" + id + ", fileName=" + fileName + ", filePath="
				+ filePath + ", resumePoint=" + resumePoint + ", length="
				+ length + ", subtitleFileString=" + subtitleFileString
				+ ", subtitleTrack=" + subtitleTrack + ", type=" + type
				+ ", alias=" + alias + ", folder=" + folder + ", encoding="
				+ encoding + ", offset=" + offset + ", imdbId=" + imdbId
				+ ", filehash=" + filehash + ", dropbox=" + dropbox
				+ ", mIsFilmon=" + mIsFilmon + ", entry=" + entry + ", meVuId="
				+ meVuId + ", showCover=" + showCover + ", hashCode="
				+ hashCode + "]";
	}

	@Override
	public int compareTo(MediaFile other) {
		// If either entry has no folder, only the names are compared, ignoring case.
		if(getFolder() == null || other.getFolder() == null) return getName().compareToIgnoreCase(other.getName());
		Integer thisOrder =new Integer(getFolder().getOrder());
		Integer otherOrder =new Integer(other.getFolder().getOrder());
		// Folders with equal order fall back to the name, so entries from folders with orders 1
		// and 2 sort by folder, while two entries in order-1 folders sort alphabetically.
		if(thisOrder.compareTo(otherOrder) == 0)
			return getName().compareToIgnoreCase(other.getName());
		return thisOrder.compareTo(otherOrder);
	}
}
