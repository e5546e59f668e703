/*
 * An embedded HTTP server that lets a browser on the local network remote-control the player. It
 * streams the file registered through setFileNameAndPath at /fileserve and library movies by id at
 * /download, shows an upload form, and turns play, stop, rewind, forward and volume query
 * parameters into calls on the hosting activity. Any other request gets a home page built from raw
 * text templates, with a now-playing block and a library list. The database adapter is opened on
 * first use and closed in stop(), and files in locked folders are hidden or refused while the
 * hosting activity reports a lock.
 */
package com.drataza.cinexplayer.server;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.activities.BaseActivity;
import com.drataza.cinexplayer.activities.BrowserActivity;
import com.drataza.cinexplayer.activities.PlayerActivityBase;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.db.CineXPlayerDataAdapter;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.conn.util.InetAddressUtils;

public class HTTPServer extends NanoHTTPD {
	
	private static final String TAG = "HTTPServer";
	
	public static final int SERVER_PORT = 8082;
	
	/**
	 * Static, so every server instance serves the same file; while either value is null,
	 * /fileserve falls through to the home page.
	 */
	private static String mFileNameToBeServed = null;
	private static String mFilePath = null;
	
	private Context context;
	private Handler handler;
	private CineXPlayerDataAdapter dataAdapter;
	
	public static void setFileNameAndPath(String fileName, String filePath) {
		mFileNameToBeServed = fileName;
		mFilePath = filePath;
	}
	
	/**
	 * Get IP address from first non-localhost interface
	 * @param useIPv4  true=return ipv4, false=return ipv6
	 * @return  address or "127.0.0.1" if none is found
	 */
	private static String getIPAddress(boolean useIPv4) {
	    // Walks every interface in order and returns the first non-loopback address of the
	    // requested family; any exception, or no match, gives the loopback string below.
	    try {
	        List<NetworkInterface> interfaces = Collections.list(
	        		NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            List<InetAddress> addrs = Collections.list(
	            		intf.getInetAddresses());
	            for (InetAddress addr : addrs) {
	                if (!addr.isLoopbackAddress()) {
	                     String sAddr = addr.getHostAddress().toUpperCase();
	                    boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 
	                    if (useIPv4) {
	                        if (isIPv4) 
	                            return sAddr;
	                    } else {
	                        if (!isIPv4) {
	                            // The address is upper-cased first, so for example fe80::1%wlan0
	                            // becomes FE80::1%WLAN0 and is returned as FE80::1.
	                            int delim = sAddr.indexOf('%'); // drop ipv6 zone index suffix
	                            return delim<0 ? sAddr : sAddr.substring(0, delim);
	                        }
	                    }
	                }
	            }
	        }
	    } catch (Exception ex) { 
	    	ex.printStackTrace();
	    }
	    return "127.0.0.1";
	}
	
	public static String getFileServeUrl() {
		String ipAddr = getIPAddress(true);
		if (ipAddr != null)
			return "http://" + ipAddr + ":"+ HTTPServer.SERVER_PORT +  "/fileserve";
		return null;
	}
	
	
	/**
	 * The context must be the hosting activity: the remote-control actions only reach a
	 * BrowserActivity or PlayerActivityBase, and any other context still gets pages but no
	 * actions.
	 */
	public HTTPServer(Context context, Handler handler, int port, File uploadDir) throws IOException {
		super(port, null, uploadDir, context);
		this.context = context;
		this.handler = handler;
	}


	@Override
	public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        StringBuilder buf = new StringBuilder();
		for (Map.Entry<Object, Object> kv : header.entrySet()) {
			buf.append(kv.getKey() + " : " + kv.getValue() + "\n");
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
		
		// Both feed the home template: mf is the file from a download or play request, and action
		// "stop" tells parseHomeTemplate not to show the player's current file.
		MediaFile mf = null;
		String action = "";
		
		try {
			if (uri != null)
				Log.d(TAG, "-------- URI:" + uri);
			if (uri.equals("/fileserve")) {
				if (mFileNameToBeServed != null && mFilePath != null) {
					File homeDir = new File(mFilePath);
					return serveFile(mFileNameToBeServed, header, homeDir, false);
				}
			}
			else if (uri.equals("/download") && parms.get("id") != null) {
				// A non-numeric id throws NumberFormatException, which is caught below, so the
				// client gets the home page instead.
				int id = Integer.parseInt((String) parms.get("id"));
				Log.i(TAG, "Serving movie: " + id);
				mf = getDataAdapter().get(id);
				// Checked before the file path is read, so a locked movie is never streamed.
				if (isInLockedFolder(mf))
					return new Response("403 Forbidden", "text/plain", "Forbidden");
				
				File homeDir = new File(mf.getFilePath());
				return serveFile(mf.getFileName(), header, homeDir, false);
			}
			else if (uri.equals("/server/loading.gif")) {
				return serveAsset("server/loading.gif", header);
			}
			else if (uri.equals("/favico.ico")) {
				return new Response();
			}
			else if (uri.startsWith("/upload")) {
				// Display form to upload files to CXP
				String template = BaseActivity.getTextAsset(context, R.raw.server_upload);
				String parsedTemplate = parseUploadTemplate(template);
				// "success" is tested before "fail", so a path containing both reports success;
				// the template is parsed on every upload request even when it is not returned.
				return uri.contains("success") ? new Response("200 OK", "text/html", "Upload succeeded!")
						: uri.contains("fail") ? new Response("200 OK", "text/html", "Upload failed")
						: new Response("200 OK", "text/html", parsedTemplate);
			}
			else if (parms.get("play") != null) {
				int id = Integer.parseInt((String) parms.get("play"));
				Log.i(TAG, "Sending play msg: " + id);
				mf = getDataAdapter().get(id);
				
				// A locked file sends no play message, and clearing mf keeps it out of the
				// now-playing section.
				if (isInLockedFolder(mf))
					mf = null;
				else
					sendPlayMsg(mf);
			}
			else if (parms.get("stop") != null) {
				action = "stop";
				sendStopMsg();
			}
			
			else if (parms.get("rewind") != null)
				sendRewindMsg();
			
			else if (parms.get("forward") != null)
				sendForwardMsg();
			
			else if (parms.get("vol_down") != null)
				sendVolDownMsg();
			
			else if (parms.get("vol_up") != null)
				sendVolUpMsg();
			
		}
		catch (NumberFormatException npe) {
			// Reached for a bad id or play value; the home page is still rendered below.
			npe.printStackTrace();
		}
		
		String template = BaseActivity.getTextAsset(context, R.raw.server_home);
		String parsedTemplate = parseHomeTemplate(template, mf, action);
		return new Response("200 OK", "text/html", parsedTemplate);
	}
	
	@Override
	public void stop() {
		// The adapter is closed after the server itself stops.
		super.stop();
		if (dataAdapter != null)
			dataAdapter.close();
	}
	
	private void sendStopMsg() {
		if (context instanceof PlayerActivityBase) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					((PlayerActivityBase) context).closeFromServer();
				}
			});
		}
	}
	
	/**
	 * Unlike the volume, stop and play actions, rewind and forward call the activity directly on
	 * the request thread rather than posting to the handler.
	 */
	private void sendRewindMsg() {
		if (context instanceof PlayerActivityBase) {
			((PlayerActivityBase) context).flingLeft();
		}
	}
	
	private void sendForwardMsg() {
		if (context instanceof PlayerActivityBase) {
			((PlayerActivityBase) context).flingRight();
		}
	}
	
	private void sendVolDownMsg() {
		if (context instanceof PlayerActivityBase) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					((PlayerActivityBase) context).volumeDown();
				}
			});
		}
	}
	
	private void sendVolUpMsg() {
		if (context instanceof PlayerActivityBase) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					((PlayerActivityBase) context).volumeUp();
				}
			});
		}
	}

	
	/**
	 * A BrowserActivity starts playback itself, while an open player is asked to switch to the
	 * requested file; any other context ignores the request.
	 */
	private void sendPlayMsg(final MediaFile mf) {
		if (context instanceof BrowserActivity) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					((BrowserActivity) context).playMedia(mf, false, null, null);
				}
			});
		}
		else if (context instanceof PlayerActivityBase) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					((PlayerActivityBase) context).playRequestedFile(mf);
				}
			});
		}
	}

	
	private String parseUploadTemplate(String template) {
		String parsedTemplate = template;
		parsedTemplate = parsedTemplate.replaceAll("%TITLE%", context.getString(R.string.upload_to_cxp));
		parsedTemplate = parsedTemplate.replaceAll("%INSTRUCTIONS%", context.getString(R.string.select_file_and_press));
		return parsedTemplate;
	}
	
	private String parseHomeTemplate(String template, MediaFile nowPlayingFile, String action) {
		String parsedTemplate = template;
		
		// While a player hosts the server, it shows the player's own current file rather than the
		// one just requested; after a stop it uses nowPlayingFile, which that branch leaves null,
		// so the section is empty.
		if (context instanceof PlayerActivityBase && !action.equals("stop")) {
			parsedTemplate = parsedTemplate.replace("%NOWPLAYING%",
					buildNowPlayingSection(((PlayerActivityBase) context).getMediaFile()));
		}
		else
			parsedTemplate = parsedTemplate.replace("%NOWPLAYING%", buildNowPlayingSection(nowPlayingFile));
		
		// The two title placeholders are replaced with replaceAll, while the now-playing section
		// and library list are replaced with replace.
		parsedTemplate = parsedTemplate.replaceAll("%TITLE%", context.getString(R.string.cxp_remote_control));
		parsedTemplate = parsedTemplate.replaceAll("%LIBRARYTITLE%", context.getString(R.string.my_library));
		parsedTemplate = parsedTemplate.replace("%LIBRARYLIST%", buildLibraryList());
		return parsedTemplate;
	}


	/**
	 * Returns an empty string for a null file so the placeholder is removed rather than left in
	 * the page.
	 */
	private String buildNowPlayingSection(MediaFile nowPlayingFile) {
		String s;
		if (nowPlayingFile == null)
			s = "";
		else {
			String nowPlayingSection = BaseActivity.getTextAsset(context, R.raw.server_now_playing);
			s = nowPlayingSection
					.replace("%NOWPLAYING%", context.getResources().getString(R.string.now_playing) + " " + nowPlayingFile.getName())
					.replaceAll("%MOVIEID%", String.valueOf(nowPlayingFile.getId()));
		}
		return s;
	}

	private String buildLibraryList() {
		String playString = context.getResources().getString(R.string.play);
		StringBuilder sb = new StringBuilder();
		List<MediaFile> files = getDataAdapter().getMedia(1);
		// Locked files are removed before sorting, and the sort uses MediaFile's natural ordering.
		removeLockedFiles(files);
		Collections.sort(files);
		
		// The row template is read once and filled in for each file.
		String libraryRow = BaseActivity.getTextAsset(context, R.raw.server_library_row);
		for (MediaFile mf : files) {
			sb.append(libraryRow
					.replaceAll("%MOVIEID%", String.valueOf(mf.getId()))
					.replace("%MOVIENAME%", mf.getName())
					.replaceAll("%PLAY%", playString));
		}
		return sb.toString();
	}
	
	
	private void removeLockedFiles(List<MediaFile> files) {
		// Iterating the copy lets files.remove run without a ConcurrentModificationException on
		// the list being changed.
		List<MediaFile> copy = new ArrayList<MediaFile>(files);
		Collections.copy(copy, files);
		boolean isLocked = false;
		
		if (context instanceof BrowserActivity)
			isLocked = ((BrowserActivity) context).isLocked();
		else if (context instanceof PlayerActivityBase)
			isLocked = ((PlayerActivityBase) context).browserLocked;
		
		// Files are removed only when the hosting activity reports a lock and the file's own
		// folder is locked.
		if (isLocked && files != null) {
			for (MediaFile mf : copy)
				if (mf != null && mf.getFolder() != null && mf.getFolder().isLocked())
					files.remove(mf);
		}
	}
	
	private boolean isInLockedFolder(MediaFile mf) {
		boolean isLocked = false;
		if (context instanceof BrowserActivity)
			isLocked = ((BrowserActivity) context).isLocked();
		else if (context instanceof PlayerActivityBase)
			isLocked = ((PlayerActivityBase) context).browserLocked;
		// Both locks must hold: a locked folder is still served while the activity reports no
		// lock, and a null file or folder counts as unlocked.
		return isLocked && mf != null && mf.getFolder() != null && mf.getFolder().isLocked();
	}
	
	/**
	 * Synchronized so that concurrent requests open only one adapter.
	 */
	private synchronized CineXPlayerDataAdapter getDataAdapter() {
		if (dataAdapter == null) {
			dataAdapter = new CineXPlayerDataAdapter(context);
			dataAdapter.open();
		}
		return dataAdapter;
	}
	
	
}
