/*
 * Static helpers for splitting paths, hashing strings, formatting millisecond times and fetching
 * data over HTTP. The path helpers work only on "/" and "." positions and return null for null
 * input. The network methods block the calling thread and swallow every exception, so callers see
 * false or null but never the cause.
 */
package com.drataza.cinexplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utils {
	
	public static final String TAG = "Utils";
	/**
	 * String.split drops trailing empty tokens, so "/a/b.mp4" and "/a/b.mp4/" both give "b.mp4". A
	 * path with no "/" is returned whole.
	 */
	public static String getFileNameFromPath(String filePath){
		String fileName = null;
		if (filePath != null) {
			String [] tokens = filePath.split("/");
			if (tokens != null) {
				fileName = tokens[tokens.length-1];
			}
		}
		return fileName;
	}
	/**
	 * Keeps everything up to and including the last "/", so "/a/b.mp4" gives "/a/". A name with no
	 * "/" gives "", because lastIndexOf returns -1 and substring(0, 0) is empty.
	 */
	public static String getFilePathFromPath(String filePath){
		String fileName = null;
		if (filePath != null) {
			fileName = filePath.substring(0,filePath.lastIndexOf("/")+1);
		}
		return fileName;
	}
	/**
	 * The result includes the dot: "clip.mp4" gives ".mp4". Because index must be above 0, a name
	 * whose only dot comes first, such as ".nomedia", yields null.
	 */
	public static String getExtension (String fileName){
		if (fileName != null){
			int index = fileName.lastIndexOf(".");
			if (index > 0){
				return fileName.substring(index);
			}
		}
		return null;
	}
	/**
	 * Unlike getExtension, a leading dot counts here: ".nomedia" gives "" and "a.b.mp4" gives
	 * "a.b".
	 */
	public static String getFileNameWithoutExtension (String fileName) {
        return (fileName != null) ? (fileName.lastIndexOf(".") >= 0 ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName) : null;
    }
	
	/**
	 * The scheme check is case-sensitive. url must not be null, since startsWith is called on it.
	 */
	public static String parseURL (String url){
		String newURL = url;
		if (!url.startsWith("http://") && !url.startsWith("https://")){
			newURL = "http://" + url;
		}
		
		return newURL;
	}
	/**
	 * Only an existing regular file gives true; directories and missing paths give false.
	 */
	public static boolean fileExists(String fileName) {
		if (fileName != null){
			File f = new File(fileName);
		    if(f.exists() && f.isFile()) { 
		    	Log.d(TAG,"File exists! " + fileName);
		    	return true;
		    } else {
		    	Log.d(TAG,"File missing: " + fileName);
		    	return false;
		    }
		}
		return false;
	}
	/**
	 * Produces lowercase hex, two digits per byte, so byte 0x0A becomes "0a" rather than "a".
	 * getBytes uses the platform default charset.
	 */
	public static String generateMD5Hash (String string) {
		try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        md.update(string.getBytes());
	        byte[] digest = md.digest();
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<digest.length;i++) {
	            String hex = Integer.toHexString(0xFF & digest[i]);
	            if (hex.length() < 2) {
                    hex = "0" + hex;
	            }
	            hexString.append(hex);
	        }
	        return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
		   e.printStackTrace();
		   return "";
		}
	}
	
	/**
	 * Decompresses the gzip body of a GET into fileName in 1 KB chunks. success is set only after
	 * both streams close cleanly, so a network, gzip or write failure returns false and may leave
	 * a partial file.
	 */
	public static boolean uncompressAndSave(String url, String fileName){
		boolean success = false;
		int len = 0;
		byte[] buf = new byte[1024];
		Log.v(TAG,"Trying to get file: " + url);
		
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpGet);

			InputStream compressedInputStream =  response.getEntity().getContent();
			GZIPInputStream ginstream = null;
			FileOutputStream outstream = null;
			try {
			ginstream = new GZIPInputStream(compressedInputStream);
			outstream = new FileOutputStream(fileName);
			
			while((len = ginstream.read(buf)) > 0)
			{
				outstream.write(buf, 0, len);
			}
			
			Log.i(TAG,"Successfully saved file: " + fileName);

			// Closing here, before success is set, makes a failure during close count as a
			// failure. The later closes in finally then have no effect.
			ginstream.close();
			outstream.close();
			success = true;
			} finally {
				closeQuietly(outstream);
				closeQuietly(ginstream);
				closeQuietly(compressedInputStream);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
	/**
	 * Null-safe, so the finally block works even when a stream was never opened; close errors are
	 * logged, not rethrown.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Buffers the whole response in memory before decoding it. Returns null on any exception, and
	 * also when BitmapFactory cannot decode the bytes.
	 */
	public static Bitmap getBitmap(String url) {

		Log.v(TAG,"Trying to get image: " + url);
		
		try{
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpGet httpGet = new HttpGet(url);
		    HttpResponse response = httpclient.execute(httpGet);
		     
		    InputStream compressedInputStream =  response.getEntity().getContent();
		     
		    BufferedInputStream bis = new BufferedInputStream(compressedInputStream);
		     
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    int current = 0;
		    while((current = bis.read()) != -1){
		        baos.write((char)current);
		    }
		    Bitmap bmp = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
		    return bmp;
		}catch(Exception e){
		    e.printStackTrace();
		}
		return null;
	}

	/**
	 * Formats as H:MM:SS with unpadded hours and the sub-second part dropped. For example, 3723500
	 * ms is 3723 s, which is 1 h, 2 min and 3 s, giving "1:02:03"; -65000 gives "-0:01:05".
	 */
	public static String convertTimeToText(int iTimeMs) {
		Integer iSecPerHour = 60 * 60;
		Integer iSecPerMinute = 60;
		String sSign = "";
		if (iTimeMs < 0) {
			sSign = "-";
			iTimeMs *= -1;
		}
		int iTimeSecond = iTimeMs / 1000;
		int iTimeHour = iTimeSecond / iSecPerHour;
		iTimeSecond = iTimeSecond % iSecPerHour;
		int iTimeMinute = iTimeSecond / iSecPerMinute;
		iTimeSecond = iTimeSecond % iSecPerMinute;
		String sTime = sSign + String.valueOf(iTimeHour) + ":" + (iTimeMinute < 10 ? "0" : "") + String.valueOf(iTimeMinute) + ":" + (iTimeSecond < 10 ? "0" : "") + String.valueOf(iTimeSecond);
	    return sTime;
	}
	/**
	 * Same arithmetic on long, so values beyond int range work: 3600000000000 ms gives
	 * "1000000:00:00".
	 */
	public static String convertTimeToText(long iTimeMs) {
		Integer iSecPerHour = new Integer(60 * 60);
		Integer iSecPerMinute = new Integer(60);
		String sSign = "";
		if (iTimeMs < 0) {
			sSign = "-";
			iTimeMs *= -1;
		}
		long iTimeSecond = iTimeMs / 1000;
		long iTimeHour = iTimeSecond / iSecPerHour;
		iTimeSecond = iTimeSecond % iSecPerHour;
		long iTimeMinute = iTimeSecond / iSecPerMinute;
		iTimeSecond = iTimeSecond % iSecPerMinute;
		String sTime = sSign + String.valueOf(iTimeHour) + ":" + (iTimeMinute < 10 ? "0" : "") + String.valueOf(iTimeMinute) + ":" + (iTimeSecond < 10 ? "0" : "") + String.valueOf(iTimeSecond);
	    return sTime;
	}
}
