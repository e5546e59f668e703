package com.drataza.cinexplayer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.drataza.cinexplayer.Favourite;
import com.drataza.cinexplayer.Folder;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.Utils;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.smb.Share;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a single SQLiteDatabase that is opened by open() and released by close(). Every public
 * method checks that the database is open and logs failures instead of throwing. Callers get a
 * default result instead: 0 rows, -1, null or an empty list.
 */
public class CineXPlayerDataAdapter {
	
	/** The log tag name */
	private static final String TAG = "CineXPlayerDataAdapter";
	
	/** The sqlite database helper for creating and upgrading */
	private final CineXPlayerDataHelper mDataHelper;
	
	/** The sqlite database instance */
	private SQLiteDatabase mDatabase;
	
	/**
	 * Constructor used to create an instance of this adapter.
	 * This sets up an SQLiteOpenHelper for managing creations and upgrades.
	 * @param context application context
	 */
	public CineXPlayerDataAdapter(Context context) {
		mDataHelper = new CineXPlayerDataHelper(context);
	}
	
	/**
	 * This is used to open (or create) the database for read and write.
	 * This should always be done within a try finally block to ensure the close() is always called.
	 * <br>
	 * <br>E.g.
	 * 	<pre>
	 * 	CineXPlayerDataAdapter dbAdapter = new CineXPlayerDataAdapter(context);
	 * 	try {
	 * 		dbAdapter.open();
	 *  	...
	 *  	//Use the various methods here to read / write
	 *  	//Start / end transaction if you need to
	 * 	   	...
	 *  } finally {
	 * 		dbAdapter.close();
	 *  } 
	 * 	</pre>
	 */
	public void open() {
		// The first call creates the database through onCreate, or migrates it through onUpgrade,
		// before returning.
		mDatabase = mDataHelper.getWritableDatabase();
	}
	
	/**
	 * This is used to close the database.
	 * Always wrap this in a finally on the open().
	 */
	public void close() {
		if(mDatabase != null) {
			if(mDatabase.isOpen()) {
				mDatabase.close();
			}
			// Clearing the field sends every later call into the "Database is not open" branch and
			// makes a second close() do nothing.
			mDatabase = null;
		}
	}
	
	/**
	 * This method syncs the database to a list of files. It will remove the files there that
	 * are not in the list. It will add the files that are new
	 * @param filesList - list of files.
	 * @return - List of files that have been removed
	 */
	public List<MediaFile> syncDBtoFiles(List<MediaFile> filesList){
		int deletes = 0;
		int inserts = 0;
		// This read happens before the transaction starts, and type 0 loads media of every type.
		// Both contains() checks below rely on MediaFile.equals.
		List<MediaFile> dbList = getMedia(0);
		List<MediaFile> removedFiles = new ArrayList<MediaFile>();
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				mDatabase.beginTransaction();
				for (MediaFile dbFile : dbList) {
					if(!filesList.contains(dbFile)){
						if(!dbFile.isStreaming()){
							//Streaming files are kept in the db
							Log.w(TAG, "Found a missing file to delete from the db");
							removedFiles.add(dbFile);
							delete(dbFile);
							deletes++;
						}
					}
				}
				for (MediaFile mediaFile : filesList) {
					if(!dbList.contains(mediaFile)){
						Log.w(TAG, "Found a new file to insert into the db");
						insert(mediaFile);
						inserts++;
					}
				}
				
				if (deletes == 0 && inserts == 0){
					Log.i(TAG, "List is already synched. Nothing to sync! ");
				} else {
					Log.i(TAG, "Synch deleted: " + deletes + ", inserted: " + inserts);
				}
				// This line is reached only when both loops finish. endTransaction in the finally
				// then commits; in any other case it rolls back.
				mDatabase.setTransactionSuccessful();
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			e.printStackTrace();
		} finally {
			// The guard keeps endTransaction from being called on a null or closed database, for
			// example when the "not open" branch was taken.
			if(mDatabase != null && mDatabase.isOpen()) {
				mDatabase.endTransaction();
			}
		}
		return removedFiles;
	}
	
	/**
	 * This method clears all resume points.
	 */
	public void clearResumePoints(){
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				ContentValues values = new ContentValues(1);
				values.put("resume", 0);
				// A null where clause resets resume on every media row; rows is the number
				// changed.
				int rows = mDatabase.update("media", values, null, null);
				Log.i(TAG, "Cleared " + rows + " resume points");
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		}
	}
	
	/**
	 * This method update a file in the database
	 * @param mediaFile media file to insert into the database
	 * @return - number of rows updated
	 */
	public int update(MediaFile mediaFile){
		int rows = 0;
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				ContentValues values = new ContentValues(13);
				values.put("filename", mediaFile.getFileName());
				values.put("filepath", mediaFile.getFilePath());
				values.put("subtitle", mediaFile.getSubtitleFileString());
				values.put("resume", mediaFile.getResumePoint());
				values.put("length", mediaFile.getLength());
				values.put("type", mediaFile.getType());
				values.put("track", mediaFile.getSubtitleTrack());
				values.put("alias", mediaFile.getAlias());
				values.put("encoding", mediaFile.getEncoding());
				values.put("offset", mediaFile.getOffset());
				values.put("imdbId", mediaFile.getImdbId());
				values.put("filehash", mediaFile.getFilehash());
				values.put("mevuid", mediaFile.getMeVuId());
				values.put("showcover", mediaFile.getShowCover());
				// Rows are matched on filename and filepath, not id. Because the same two values
				// are also written back, this update cannot rename or move a row; it returns 0
				// when nothing matches.
				String[] whereVals = {mediaFile.getFileName(), mediaFile.getFilePath()};
				rows = mDatabase.update("media", values, "filename = ? and filepath = ?", whereVals);
				Log.i(TAG, "Updating MediaFile: " + mediaFile);
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		}
		return rows;
	}
	
	/**
	 * This method updates a folder in the database
	 * @param folder - folder to update
	 * @return - number of rows updated
	 */
	public int update(Folder folder){
		int rows = 0;
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				ContentValues values = new ContentValues(5);
				values.put("name", folder.getName());
				// Booleans are stored as 1 or 0; getShortcutFolder and getDropBoxFolder query for
				// "1".
				values.put("locked", folder.isLocked() ? 1 : 0 );
				values.put("ord", folder.getOrder());
				values.put("dropbox", folder.isDropbox() ? 1 : 0 );
				values.put("shortcut", folder.isShortcut() ? 1 : 0 );
				String[] whereVals = {String.valueOf(folder.getId())};
				rows = mDatabase.update("folders", values, "id = ?", whereVals);
				Log.i(TAG, "Updating Folder: " + folder);
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		}
		return rows;
	}

    /**
     * This method updates a Share in the database
     * @param share the Share to update
     * @return - number of rows updated
     */
    public int update(Share share){
        int rows = 0;
        try {
            if(mDatabase != null && mDatabase.isOpen()) {
                ContentValues values = new ContentValues(4);
                values.put("path", share.getPath());
                values.put("domain", share.getDomain());
                values.put("username", share.getUsername());
                values.put("password", share.getPassword());
                String[] whereVals = {String.valueOf(share.getId())};
                rows = mDatabase.update("shares", values, "id = ?", whereVals);
                Log.i(TAG, "Updating Share: " + share.getId() + " " + share.getPath());
            } else {
                throw new CineXPlayerDataException("Database is not open");
            }
        } catch (CineXPlayerDataException e) {
            Log.e(TAG,e.getMessage());
        }
        return rows;
    }

	/**
	 * Update the order of folders
	 * @param foldersList folders in their new order
	 */
	public void updateOrder(List<Folder> foldersList){
		Log.d(getClass().getName(), "Updating order:" + foldersList);
        // One ContentValues is reused; each iteration overwrites its single "ord" entry.
        ContentValues values = new ContentValues(1);
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				mDatabase.beginTransaction();
		        for(int i = 0; i < foldersList.size(); i++) {
		        	Folder folder = foldersList.get(i);
		        	// The in-memory folders are renumbered along with the rows, so ord becomes
		        	// 0..n-1 in list order. For example, a list of three folders gets 0, 1 and 2.
		        	folder.setOrder(i);
		            values.put("ord", folder.getOrder());
		            String[] whereVals = {String.valueOf(folder.getId())};
		            mDatabase.update("folders", values, "id = ?", whereVals);
		        }
		        mDatabase.setTransactionSuccessful();
				
			} else {
				throw new CineXPlayerDataException("Database is not open");
			}
		} catch (Exception e) {
			Log.e(TAG,e.getMessage());
		} finally {
			if(mDatabase != null && mDatabase.isOpen()) {
				mDatabase.endTransaction();
			}
		}
		
	}
	
	/**
	 * Move mf from one folder to another
	 * @param mf media file to move
	 * @param newFolder folder to move it into
	 */
	public void moveToFolder(MediaFile mf, Folder newFolder){
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				// The old link is deleted and the new one inserted inside one transaction. Both
				// helpers log their own failures without rethrowing, so the transaction is still
				// marked successful if either step affected nothing.
				mDatabase.beginTransaction();
				
				//delete the old record (folder)
				deleteFromFolder(mf);
				
				//insert the new one
				insertIntoFolder(mf, newFolder);
				
				mDatabase.setTransactionSuccessful();
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		} finally {
			if(mDatabase != null && mDatabase.isOpen()) {
				mDatabase.endTransaction();
			}
		}
	}
		
	/**
	 * This method removes a subtitle file from all media files that use it
	 * @param mf the subtitle file to remove
	 * @return - number of rows updated
	 */
	public int removeSubtitle(MediaFile mf){
		int rows = 0;
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				String[] whereVals = {mf.getFullPath()};
				ContentValues values = new ContentValues(2);
				values.putNull("subtitle");
				values.putNull("track");
				// Every media row whose subtitle equals this file's full path loses both its
				// subtitle and its track, which are set to NULL.
				rows = mDatabase.update("media", values, "subtitle = ?", whereVals);
				Log.i(TAG, "Removed: " + mf.getFullPath() + " from " + rows + " files");
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		}
		return rows;
	}
	
	/**
	 * This method inserts a media file into the database
	 * Note: This method will create a new media file with a new id!
	 * @param mediaFile media file to insert into the database
	 * @return id
	 */
	public long insert(MediaFile mediaFile){
		long row = -1;
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				ContentValues values = new ContentValues(13);
				values.put("filename", mediaFile.getFileName());
				values.put("filepath", mediaFile.getFilePath());
				values.put("subtitle", mediaFile.getSubtitleFileString());
				values.put("resume", mediaFile.getResumePoint());
				values.put("length", mediaFile.getLength());
				values.put("type", mediaFile.getType());
				values.put("track", mediaFile.getSubtitleTrack());
				values.put("alias", mediaFile.getAlias());
				values.put("encoding", mediaFile.getEncoding());
				values.put("offset", mediaFile.getOffset());
				values.put("imdbId", mediaFile.getImdbId());
				values.put("filehash", mediaFile.getFilehash());
				values.put("mevuid", mediaFile.getMeVuId());
				// showcover is always 1 on insert, whatever the MediaFile holds; update(MediaFile)
				// writes the object's own value.
				values.put("showcover", 1);
				row = mDatabase.insert("media", "id", values);
				if(row != -1) {
					// The generated row id is narrowed to int and stored on the caller's object.
					// insertIntoFolder on the next lines needs that id.
					mediaFile.setId((int) row);
					//Make sure we assign first to the uncatalogued folder
					Folder folder = new Folder(-1);
					insertIntoFolder(mediaFile, folder);
				} else {
					throw new CineXPlayerDataException("insertMedia returned row: " + row);
				}
				Log.i(TAG, "Inserting MediaFile: " + mediaFile);
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		}
		return row;
	}

    /**
     * This method inserts a Share into the database
     * Note: This method will set the id on the param Share
     * @param share the share to insert
     * @return id
     */
    public long insert(Share share){
        long row = -1;
        try {
            if(mDatabase != null && mDatabase.isOpen()) {
                ContentValues values = new ContentValues(4);
                values.put("path", share.getPath());
                values.put("domain", share.getDomain());
                values.put("username", share.getUsername());
                values.put("password", share.getPassword());
                row = mDatabase.insert("shares", "id", values);
                if(row != -1) {
                    share.setId((int) row);
                } else {
                    throw new CineXPlayerDataException("insertShare returned row: " + row);
                }
                Log.i(TAG, "Inserting Share: " + share.getId() + " " + share.getPath());
            } else {
                throw new CineXPlayerDataException("Database is not open");
            }
        } catch (CineXPlayerDataException e) {
            Log.e(TAG,e.getMessage());
        }
        return row;
    }

	/**
	 * Add a shortcut to a video file
	 * @param mf media file to add as a shortcut
	 * @param context application context
	 */
	public void addShortcut(MediaFile mf, Context context) {

		Folder shortcutFolder = getShortcutFolder();
		//Create the shortcut folder if it doesn't exist
		if (shortcutFolder == null) {
			shortcutFolder = new Folder();
			shortcutFolder.setName(context.getString(R.string.shortcuts));
			shortcutFolder.setShortcut(true);
			// Using the current folder count as ord places the new folder after all existing ones,
			// e.g. ord 3 when three folders exist.
			shortcutFolder.setOrder(getFolders().size());
			insert(shortcutFolder);
			// insert(Folder) does not set the generated id on the object, so the folder is read
			// back to get it.
			shortcutFolder = getShortcutFolder();
		}
		if (shortcutFolder != null) {
			mf.setFolder(shortcutFolder);
			// insert always adds a new media row and links it to folder -1; moveToFolder then
			// relinks it to the shortcut folder.
			insert(mf);
			moveToFolder(mf, shortcutFolder);
		} else {
			Log.e(TAG, "Error adding shortcut");
		}
	}
	
	/**
	 * This method inserts a folder into the database
	 * Note: This method will create a new folder with a new id!
	 * @param folder folder to add to the database
	 */
	public void insert(Folder folder){
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				ContentValues values = new ContentValues(5);
				values.put("name", folder.getName());
				values.put("locked", folder.isLocked() ? 1 : 0 );
				values.put("ord", folder.getOrder());
				values.put("dropbox", folder.isDropbox() ? 1 : 0 );
				values.put("shortcut", folder.isShortcut() ? 1 : 0 );
				// The generated id is not copied back to the folder object.
				long row = mDatabase.insert("folders", "id", values);
				if(row == -1) {
					throw new CineXPlayerDataException("insertFolder returned row: " + row);
				}
				Log.i(TAG, "Inserting Folder: " + folder);
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		}
	}
	
	/**
	 * This inserts a media file into a folder (many to many)
	 * @param mf media file
	 * @param f folder
	 */
	public void insertIntoFolder(MediaFile mf, Folder f){
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				ContentValues values = new ContentValues(2);
				values.put("media_id", mf.getId());
				values.put("folder_id", f.getId());
				// media_folders has a composite primary key of (media_id, folder_id), so inserting
				// the same pair twice returns -1 and is only logged.
				long row = mDatabase.insert("media_folders", "id", values);
				if(row == -1) {
					throw new CineXPlayerDataException("insertIntoFolder returned row: " + row);
				}
				Log.i(TAG, "insertIntoFolder: " + mf + ", " + f);
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		}
	}
	
	/**
	 * This method inserts an array of media files into the database
	 * @param mediaFileList media files to insert
	 */
	public void insertMediaArray(List<MediaFile> mediaFileList){
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				//Do in a transaction for speed
				mDatabase.beginTransaction();
				for(MediaFile mf : mediaFileList) {
					insert(mf);
				}
				mDatabase.setTransactionSuccessful();
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		} finally {
			if(mDatabase != null && mDatabase.isOpen()) {
				mDatabase.endTransaction();
			}
		}
	}

	/**
	 * This method gets all of the folders from data in ascending order.
	 * @return array of folders.
	 */
	public ArrayList<Folder> getFolders(){
		ArrayList<Folder> locals = new ArrayList<Folder>();
		Cursor cursor = null;
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				cursor = mDatabase.query("folders", SQLConstants.SELECT_FOLDERS, null, null, null, null, "ord asc");
				Log.d(TAG, "Getting all folders: " + cursor.getCount());
				if (cursor.getCount() > 0) {
					for(int i=0; i < cursor.getCount(); i++){
						// A new cursor sits before the first row, so moveToNext is called once per
						// counted row.
						cursor.moveToNext();					
						locals.add(new Folder(cursor));
					}
				}
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		} finally {
			finaliseCursor(cursor);
		}
		return locals;
	}

    /**
     * Returns all of the shares from the database in ascending order
     * @return array list of Shares
     */
    public ArrayList<Share> getShares(){
        ArrayList<Share> locals = new ArrayList<Share>();
        Cursor cursor = null;
        try {
            if(mDatabase != null && mDatabase.isOpen()) {
                cursor = mDatabase.query("shares", SQLConstants.SELECT_SHARES, null, null, null, null, "path asc");
                Log.d(TAG, "Getting all shares: " + cursor.getCount());
                if (cursor.getCount() > 0) {
                    for(int i=0; i < cursor.getCount(); i++){
                        cursor.moveToNext();
                        locals.add(new Share(cursor));
                    }
                }
            } else {
                throw new CineXPlayerDataException("Database is not open");
            }
        } catch (CineXPlayerDataException e) {
            Log.e(TAG,e.getMessage());
        } finally {
            finaliseCursor(cursor);
        }
        return locals;
    }

    /**
     * Returns all of the share paths from the database in ascending order.
     * The paths are returned without a trailing slash.
     * @return array list of paths
     */
    public ArrayList<String> getSharePaths(){
        ArrayList<String> locals = new ArrayList<String>();
        Cursor cursor = null;
        try {
            if(mDatabase != null && mDatabase.isOpen()) {
                cursor = mDatabase.query("shares", SQLConstants.SELECT_SHARES, null, null, null, null, "path asc");
                Log.d(TAG, "Getting all shares: " + cursor.getCount());
                if (cursor.getCount() > 0) {
                    for(int i=0; i < cursor.getCount(); i++){
                        cursor.moveToNext();
                        Share share = new Share(cursor);
                        String path = share.getPath();
                        // Only one trailing slash is removed: "/music/" becomes "/music", and
                        // "/music//" becomes "/music/".
                        if (path.endsWith("/")) {
                            path = path.substring(0, path.length() - 1);
                        }
                        locals.add(path);
                    }
                }
            } else {
                throw new CineXPlayerDataException("Database is not open");
            }
        } catch (CineXPlayerDataException e) {
            Log.e(TAG,e.getMessage());
        } finally {
            finaliseCursor(cursor);
        }
        return locals;
    }

    /**
	 * Get the shortcut folder
	 * @return shortcut folder or null if not found
	 */
	public Folder getShortcutFolder() {
		Folder shortcutFolder = null;
		Cursor cursor = null;
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				String[] selectionArgs = { "1" };
				// If several folders are flagged as shortcuts, the one with the lowest ord is
				// returned.
				cursor = mDatabase.query("folders", SQLConstants.SELECT_FOLDERS, "shortcut = ?", selectionArgs, null, null, "ord asc");
				if (cursor.getCount() > 0) {
					cursor.moveToNext();					
					shortcutFolder = new Folder(cursor);
					Log.d(TAG, "Getting shortcutFolder: " + shortcutFolder);
				} else {
					Log.e(TAG, "No shortcut folder found");	
				}
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		} finally {
			finaliseCursor(cursor);
		}
		return shortcutFolder;
	}
	
	/**
	 * This method gets all of the media file for a media type from the database.
	 * If type == 0, all types are queried.
	 * @param type of file to query
	 * @return array of MediaFiles.
	 */
	public ArrayList<MediaFile> getMedia(int type){
		ArrayList<MediaFile> locals = new ArrayList<MediaFile>();
		Cursor cursor = null;
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				// Type 0 means no type filter. The LEFT OUTER JOINs keep media rows without a
				// folder link, with the folder columns set to NULL. A media row linked to several
				// folders appears once per link.
				if(type == 0) {
					cursor = mDatabase.rawQuery("SELECT media.id, filename, filepath, subtitle, resume, length, type, track, alias, encoding, offset, imdbid, filehash, mevuid, showcover, folders.id, folders.name, folders.locked, folders.ord, folders.dropbox, folders.shortcut from media LEFT OUTER JOIN media_folders ON media.id = media_folders.media_id LEFT OUTER JOIN folders ON folder_id = folders.id", null);
				} else {
					String[] selectionArgs = { String.valueOf(type) };
					cursor = mDatabase.rawQuery("SELECT media.id, filename, filepath, subtitle, resume, length, type, track, alias, encoding, offset, imdbid, filehash, mevuid, showcover, folders.id, folders.name, folders.locked, folders.ord, folders.dropbox, folders.shortcut from media LEFT OUTER JOIN media_folders ON media.id = media_folders.media_id LEFT OUTER JOIN folders ON folder_id = folders.id WHERE type = ?", selectionArgs);
				}
                Log.d(TAG, "Getting media files: " + cursor.getCount());
				if (cursor.getCount() > 0) {
					for(int i=0; i < cursor.getCount(); i++){
						cursor.moveToNext();
						locals.add(new MediaFile(cursor));
					}
				}
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		} finally {
			finaliseCursor(cursor);
		}
		return locals;
	}

	
	/**
	 * This method gets all the media files of type 1 for a particular folder
	 * @param folder - the folder to get the media files for
	 * @return - list of MediaFiles for the folder
	 */
	public ArrayList<MediaFile> getMediaForFolder(Folder folder){
		ArrayList<MediaFile> locals = new ArrayList<MediaFile>();
		Cursor cursor = null;
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				// The type is fixed at 1. Filtering on media_folders.folder_id in the WHERE clause
				// drops rows that have no link, so only files in this folder are returned.
				String[] selectionArgs = { String.valueOf(1), String.valueOf(folder.getId())};
				cursor = mDatabase.rawQuery("SELECT media.id, filename, filepath, subtitle, resume, length, type, track, alias, encoding, offset, imdbid, filehash, mevuid, showcover from media LEFT OUTER JOIN media_folders ON media.id = media_folders.media_id WHERE type = ? AND media_folders.folder_id = ?", selectionArgs);
				Log.d(TAG, "Getting media files: " + cursor.getCount());

				if (cursor.getCount() > 0) {
					for(int i=0; i < cursor.getCount(); i++){
						cursor.moveToNext();					
						locals.add(new MediaFile(cursor));
					}
				}
			
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		} finally {
			finaliseCursor(cursor);
		}
		return locals;
	}
	
	/**
	 * This method returns the folder for the dropbox
	 * @return the drop box folder
	 */
	public Folder getDropBoxFolder() {
		Folder folder = null;
		Cursor cursor = null;
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				String[] selectionArgs = { "1" };
				cursor = mDatabase.query("folders", SQLConstants.SELECT_FOLDERS, "dropbox = ?", selectionArgs, null, null, "ord asc");
				Log.d(TAG, "Getting dropbox folder:  " + cursor.getCount());
				// Exactly one match is required; both zero and several dropbox folders give null.
				if(cursor.getCount() == 1) {
					cursor.moveToNext();
					folder = new Folder(cursor);
				}
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		} finally {
			finaliseCursor(cursor);
		}
		return folder;
	}

	
	/**
	 * This method returns a fully populated media file object from a full path.
	 * @param fullPath - full path of the MediaFile to return.
	 * @return media file object or null.
	 */
	public MediaFile get(String fullPath){
		return get(Utils.getFileNameFromPath(fullPath), Utils.getFilePathFromPath(fullPath));
	}
	
	/**
	 * This method returns a fully populated media file object from a file name and path.
	 * @param fname media file name.
	 * @param fpath dir in which the file lives.
	 * @return media file object or null.
	 */
	public MediaFile get(String fname, String fpath){
		MediaFile localF = null;
		Cursor cursor = null;
		try {
			// A null name returns before any query; the finally still runs with a null cursor,
			// which finaliseCursor skips.
			if (fname == null) {
				return null;
			}
			if(mDatabase != null && mDatabase.isOpen()) {
				String[] selectionArgs = { fname, fpath };
				cursor = mDatabase.rawQuery("SELECT media.id, filename, filepath, subtitle, resume, length, type, track, alias, encoding, offset, imdbid, filehash, mevuid, showcover, folders.id, folders.name, folders.locked, folders.ord, folders.dropbox, folders.shortcut from media LEFT OUTER JOIN media_folders ON media.id = media_folders.media_id LEFT OUTER JOIN folders ON folder_id = folders.id WHERE filename = ? and filepath = ?", selectionArgs);
				if (cursor.getCount() < 1) {
					Log.e(TAG, "No file found found with filename: " + fname + " and path: " + fpath);
					return null;
				}
				//there should be only one returned
				cursor.moveToFirst();
				localF = new MediaFile(cursor);
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		} finally {
			finaliseCursor(cursor);
		}
		Log.d(TAG, "Returning MediaFile: " + localF);
		return localF;
	}
	
	/**
	 * This method returns a fully populated media file object from an id
	 * @param id - id of the MediaFile to return.
	 * @return media file object or null.
	 */
	public MediaFile get(int id){
		MediaFile localF = null;
		Cursor cursor = null;
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				String[] selectionArgs = { String.valueOf(id) };
				// Unlike the other media getters, this queries the media table alone with the
				// SQLConstants.SELECT_MEDIA columns and no folder join.
				cursor = mDatabase.query("media", SQLConstants.SELECT_MEDIA, "id = ?", selectionArgs, null, null, "id asc");
				if (cursor.getCount() < 1) {
					Log.e(TAG, "No file found found with id: " + id);
					return null;
				}
				//there should be only one returned
				cursor.moveToFirst();					
				localF = new MediaFile(cursor);
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		} finally {
			finaliseCursor(cursor);
		}
		Log.d(TAG, "Returning MediaFile: " + localF);
		return localF;
	}

	/**
	 * This method returns the first fully populated MediaFile in the database whose filename is like
	 * filenameNoExtension + ".%" and whose type matches
	 * @param filenameNoExtension - filename with no extension
	 * @param mediatype - media type to match
	 * @return MediaFile
	 */
	public MediaFile getLike(String filenameNoExtension, int mediatype){
		MediaFile localF = null;
		Cursor cursor = null;
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				// For a name "movie" the pattern is "movie.%", which matches "movie.avi" and also
				// "movie.en.srt". A % or _ inside the name also acts as a wildcard, and the type
				// must match exactly.
				String[] selectionArgs = { filenameNoExtension + ".%", String.valueOf(mediatype) };
				cursor = mDatabase.rawQuery("SELECT * FROM media WHERE filename LIKE ? and type = ?", selectionArgs);
				if (cursor.getCount() < 1) {
					Log.e(TAG, "No file found with filename starting: " + filenameNoExtension);
					return null;
				}
				//there should be only one returned
				cursor.moveToFirst();					
				localF = new MediaFile(cursor);
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		} finally {
			finaliseCursor(cursor);
		}
		Log.d(TAG, "Returning MediaFile: " + localF);
		return localF;
	}

	/**
	 * This method deletes a media file from the database.
	 * @param mediaFile the media file to delete
	 */
	public void delete(MediaFile mediaFile){
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				String[] whereVals = {mediaFile.getFileName(), mediaFile.getFilePath()};
				// Only the media row is removed here; its media_folders rows are left in place.
				int rows = mDatabase.delete("media", "filename = ? and filepath = ?", whereVals);
				if(rows != 1) {
					throw new CineXPlayerDataException("delete returned rows: " + rows);
				}
				Log.i(TAG, "Deleting file: " + mediaFile);
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		}
	}

    /**
     * This method deletes a Share from the database.
     * @param share the share to delete
     */
    public void delete(Share share){
        try {
            if(mDatabase != null && mDatabase.isOpen()) {
                String[] whereVals = {String.valueOf(share.getId())};
                int rows = mDatabase.delete("shares", "id = ?", whereVals);
                if(rows != 1) {
                    throw new CineXPlayerDataException("delete returned rows: " + rows);
                }
                Log.i(TAG, "Deleting share: " + share.getId() + " " + share.getPath());
            } else {
                throw new CineXPlayerDataException("Database is not open");
            }
        } catch (CineXPlayerDataException e) {
            Log.e(TAG,e.getMessage());
        }
    }

    /**
	 * This method deletes a media file from a folder
	 * @param mf the media file to remove from its folder
	 */
	public void deleteFromFolder(MediaFile mf){
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				String[] whereVals = {String.valueOf(mf.getId())};
				int rows = mDatabase.delete("media_folders", "media_id = ?", whereVals);
				// Every link of this media file is deleted. A count other than one is logged as an
				// error, but the rows are already gone by then.
				if(rows != 1) {
					throw new CineXPlayerDataException("delete returned rows: " + rows);
				}
				Log.i(TAG, "Deleting  " + rows + " rows from folders: " + mf);
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		}
	}
	
	/**
	 * This method deletes a folder from the database.
	 * You must delete from folder before deleting folder
	 * @param folder the folder to delete
	 */
	public void delete(Folder folder){
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				String[] whereVals = {String.valueOf(folder.getId())};
				int rows = mDatabase.delete("folders", "id = ?", whereVals);
				if(rows != 1) {
					throw new CineXPlayerDataException("delete returned rows: " + rows);
				}
				Log.i(TAG, "Deleting folder: " + folder);
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		}
	}
	
	/**
	 * Moves all media files of a folder back into the uncatalogued folder
	 * @param folder the folder to empty
	 */
	public void deleteFromFolder(Folder folder) {
		try {
			if (mDatabase != null && mDatabase.isOpen()) {
				// getMediaForFolder returns only type 1 files, so files of other types keep their
				// link to this folder. Each move runs in its own transaction.
				List<MediaFile> mediaFiles = getMediaForFolder(folder);
				if (mediaFiles != null && mediaFiles.size() > 0) {
					for (MediaFile mf : mediaFiles) {
						moveToFolder(mf, new Folder(-1));
					}
				}
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		}
	}
	
	/**
	 * Add a favourite
	 * @param favourite the favourite to add
	 */
	public void addFavourite(Favourite favourite){
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				ContentValues values = new ContentValues(2);
				values.put("name", favourite.getName());
				values.put("url", favourite.getUrl());
				long row = mDatabase.insert("favourites", "id", values);
				if(row == -1) {
					throw new CineXPlayerDataException("addFavourite returned row: " + row);
				}
				Log.i(TAG, "addFavourite: " + favourite);
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		}
	}
	
	/**
	 * This method deletes a favourite from the database.
	 * @param favourite the favourite to delete
	 */
	public void deleteFavourite(Favourite favourite){
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				String[] whereVals = {String.valueOf(favourite.getId())};
				int rows = mDatabase.delete("favourites", "id = ?", whereVals);
				if(rows != 1) {
					throw new CineXPlayerDataException("delete returned rows: " + rows);
				}
				Log.i(TAG, "Deleting favourite: " + favourite);
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		}
	}
	
	/**
	 * This method gets all of the favourites from data in ascending order.
	 * @return List of favourites
	 */
	public ArrayList<Favourite> getFavourites(){
		ArrayList<Favourite> locals = new ArrayList<Favourite>();
		Cursor cursor = null;
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				cursor = mDatabase.query("favourites", SQLConstants.SELECT_FAVOURITES, null, null, null, null, "id asc");
				Log.d(TAG, "Getting all favourites: " + cursor.getCount());
				if (cursor.getCount() > 0) {
					for(int i=0; i < cursor.getCount(); i++){
						cursor.moveToNext();					
						locals.add(new Favourite(cursor));
					}
				}
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		} finally {
			finaliseCursor(cursor);
		}
		return locals;
	}
	
	/**
	 * Unlock all the folders
	 */
	public void  unlockAllFolders(){
		try {
			if(mDatabase != null && mDatabase.isOpen()) {
				ContentValues values = new ContentValues(1);
				values.put("locked", 0);
				// A null where clause updates every folder row.
				mDatabase.update("folders", values, null, null);
				Log.i(TAG, "Unlocking folders");
			} else {
				throw new CineXPlayerDataException("Database is not open");	
			}
		} catch (CineXPlayerDataException e) {
			Log.e(TAG,e.getMessage());
		}
	}
	
	/**
	 * This is a helper method for closing the cursor if not used.
	 * @param cursor the cursor to close
	 */
	private void finaliseCursor(Cursor cursor) {
		// The cursor stays null when the query was never run, and close is skipped for a cursor
		// that is already closed.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
	/**
	 * Helper class for creating the CineXPlayer SQLite database.
	 */
	static class CineXPlayerDataHelper extends SQLiteOpenHelper {
		
		/** The log tag */
		private static final String TAG = "CineXPlayerDataHelper";
		
		/** The SQLite database constants have a version number. 
		 * This is used for upgrading to new DB schemas */
		private static final int DB_VERSION = 6;

		/**
		 * Constructor for initialising the superclass database name.
		 * @param context application context.
		 */
		public CineXPlayerDataHelper(Context context){
			// DB_VERSION is passed here, so raising it makes SQLiteOpenHelper call onUpgrade with
			// the stored version as oldVersion on the next open.
			super(context, "cinexplayer.db", null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A failing statement is only logged, and the statements after it in this block are
			// skipped. The helper still treats the database as created at DB_VERSION.
			try {
				Log.d(TAG, "Creating " + db);
				db.execSQL("CREATE TABLE IF NOT EXISTS media (id INTEGER PRIMARY KEY AUTOINCREMENT,  filename VARCHAR,  filepath VARCHAR,  subtitle VARCHAR,  resume INTEGER,  length INTEGER,  type INTEGER,  track VARCHAR,  alias VARCHAR,  encoding VARCHAR,  offset INTEGER,  imdbid VARCHAR,  filehash VARCHAR,  mevuid VARCHAR,  showcover INTEGER);");
				db.execSQL("CREATE TABLE IF NOT EXISTS folders (id INTEGER PRIMARY KEY AUTOINCREMENT,  name VARCHAR,  locked INTEGER,  ord INTEGER,  dropbox INTEGER,  shortcut INTEGER);");
				db.execSQL("CREATE TABLE IF NOT EXISTS media_folders (media_id INTEGER, folder_id INTEGER, PRIMARY KEY(media_id, folder_id));");
				// The id is written as the quoted text "-1", but SQLite converts it to the integer
				// -1 for the INTEGER PRIMARY KEY column. AUTOINCREMENT ids start at 1, so this row
				// never collides with a generated folder id. insert(MediaFile) and
				// deleteFromFolder(Folder) rely on this row by building Folder(-1).
				db.execSQL("INSERT INTO folders VALUES (\"-1\", \"Uncatalogued\", 0, 0, 0, 0)");
				db.execSQL("CREATE TABLE IF NOT EXISTS favourites (id INTEGER PRIMARY KEY AUTOINCREMENT,  name VARCHAR,  url VARCHAR);");
                db.execSQL("CREATE TABLE IF NOT EXISTS shares (id INTEGER PRIMARY KEY AUTOINCREMENT,  path VARCHAR,  domain VARCHAR,  username VARCHAR,  password VARCHAR);");

			} catch (SQLException e) {
				Log.e(TAG, "Error onCreate" + e.getMessage());
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db,
				int oldVersion, int currentVersion) {
			Log.i(TAG, "Need an upgrade from: " + oldVersion + " to: " + currentVersion);
			//Each old version runs every later upgrade step in order
			if(oldVersion == 1) {
				upgrade1to2(db);
				upgrade2to3(db);
				upgrade3to4(db);
				upgrade4to5(db);
				upgrade5to6(db);
			}
			if(oldVersion == 2) {
				upgrade2to3(db);
				upgrade3to4(db);
				upgrade4to5(db);
				upgrade5to6(db);
			}
			if(oldVersion == 3) {
				upgrade3to4(db);
				upgrade4to5(db);
				upgrade5to6(db);
			}
			if(oldVersion == 4) {
				upgrade4to5(db);
				upgrade5to6(db);
			}
			if(oldVersion == 5) {
				upgrade5to6(db);
			}
		}
		
		/**
		 * Recreates the media table and creates the folder tables with the uncatalogued folder
		 * @param db the database to upgrade
		 */
		private void upgrade1to2(SQLiteDatabase db){
			try {
				// Dropping the table discards every media row stored at version 1. Each step
				// catches SQLException, so a failing statement skips the rest of that step, but
				// the later steps still run.
				db.execSQL("DROP TABLE IF EXISTS media");
				db.execSQL("CREATE TABLE IF NOT EXISTS media (id INTEGER PRIMARY KEY AUTOINCREMENT,  filename VARCHAR,  filepath VARCHAR,  subtitle VARCHAR,  resume INTEGER,  length INTEGER,  type INTEGER,  track VARCHAR,  alias VARCHAR,  encoding VARCHAR,  offset INTEGER,  imdbid VARCHAR,  filehash VARCHAR,  mevuid VARCHAR,  showcover INTEGER);");
				db.execSQL("CREATE TABLE IF NOT EXISTS folders (id INTEGER PRIMARY KEY AUTOINCREMENT,  name VARCHAR,  locked INTEGER,  ord INTEGER,  dropbox INTEGER,  shortcut INTEGER);");
				db.execSQL("CREATE TABLE IF NOT EXISTS media_folders (media_id INTEGER, folder_id INTEGER, PRIMARY KEY(media_id, folder_id));");
				db.execSQL("INSERT INTO folders VALUES (\"-1\", \"Uncatalogued\", 0, 0, 0, 0)");
				db.execSQL("ALTER TABLE media ADD COLUMN alias VARCHAR;");
				db.execSQL("ALTER TABLE media ADD COLUMN encoding VARCHAR;");
				db.execSQL("ALTER TABLE media ADD COLUMN offset INTEGER;");
				db.execSQL("ALTER TABLE media ADD COLUMN imdbid VARCHAR;");
				db.execSQL("ALTER TABLE media ADD COLUMN filehash VARCHAR;");
				db.execSQL("ALTER TABLE media ADD COLUMN mevuid VARCHAR;");
				Log.i(TAG, "Upgrade from db version 1 to version 2 completed");
			} catch (SQLException e) {
				Log.e(TAG, "Error upgrade1to2" + e.getMessage());
			}
		}
		
        /**
         * Adds showcover to media
         * @param db the database to upgrade
         */
        private void upgrade2to3(SQLiteDatabase db){
                try {
                        db.execSQL("ALTER TABLE media ADD COLUMN showcover INTEGER;");
                        // Existing rows get showcover 1, the same value insert(MediaFile) always
                        // writes for new rows.
                        db.execSQL("UPDATE media SET showcover=1;");
                        Log.i(TAG, "Upgrade from db version 2 to version 3 completed");
                } catch (SQLException e) {
                        Log.e(TAG, "Error upgrade2to3" + e.getMessage());
                }
        }
		
	    /**
	     * Upgrades to DB version 4
	     * @param db the database to upgrade
	     */
	    private void upgrade3to4(SQLiteDatabase db){
	            try {
	            	db.execSQL("CREATE TABLE IF NOT EXISTS favourites (id INTEGER PRIMARY KEY AUTOINCREMENT,  name VARCHAR,  url VARCHAR);");
	                Log.i(TAG, "Upgrade to db version 4 completed");
	            } catch (SQLException e) {
	                    Log.e(TAG, "Error upgradeto4" + e.getMessage());
	            }
	    }
	    
	    /**
	     * Upgrades to DB version 5
	     * @param db the database to upgrade
	     */
	    private void upgrade4to5(SQLiteDatabase db){
	            try {
	            	db.execSQL("ALTER TABLE folders ADD COLUMN shortcut INTEGER;");
                    // Existing folders get 0 instead of NULL, matching the 1/0 that insert(Folder)
                    // and update(Folder) write.
                    db.execSQL("UPDATE folders SET shortcut=0;");
	                Log.i(TAG, "Upgrade to db version 5 completed");
	            } catch (SQLException e) {
	                    Log.e(TAG, "Error upgradeto5" + e.getMessage());
	            }
	    }

        /**
         * Upgrades to DB version 6
         * @param db the database to upgrade
         */
        private void upgrade5to6(SQLiteDatabase db){
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS shares (id INTEGER PRIMARY KEY AUTOINCREMENT,  path VARCHAR,  domain VARCHAR,  username VARCHAR,  password VARCHAR);");
                Log.i(TAG, "Upgrade to db version 6 completed");
            } catch (SQLException e) {
                Log.e(TAG, "Error upgradeto6" + e.getMessage());
            }
        }
	}
}
