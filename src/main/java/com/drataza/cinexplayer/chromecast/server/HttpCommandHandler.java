/*
 * Serves one file as the body of HTTP responses with an mp4 content type. The file's path is set
 * through a static setter and is shared by every handler instance. handle builds a streaming
 * entity whose producer copies the file in 4096-byte chunks when the response body is written, and
 * it attaches the header and entity only when a path has been set. The path is read once in handle
 * and again at write time, so a change in between alters what is sent.
 */
package com.drataza.cinexplayer.chromecast.server;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class HttpCommandHandler implements HttpRequestHandler {
	private final static String TAG = HttpCommandHandler.class.getName();
	private Context context = null;
	/**
	 * Static, so a path set through any instance applies to all handlers and every later request
	 * until it is replaced; null means nothing is served.
	 */
	private static String mFileNameToBeServed = null;
	
	public HttpCommandHandler (Context context) {
		this.context = context;
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context)
			throws HttpException, IOException {
		Log.d (TAG, "---------- handle -------------");
		// Without a response object there is nothing to fill, so the request is dropped.
		if (response == null) {
			Log.d (TAG, "---------- handle: response Null -------------");
			return;
		}
		if (request != null) {
			Header[] headers = request.getAllHeaders(); 
			if (headers != null) Log.d (TAG, "------- headers:"+(headers.toString())); 
		}
		
		// The producer runs later, when the server writes the body, not during handle.
		HttpEntity entity = new EntityTemplate (new ContentProducer() {

			@Override
			public void writeTo (OutputStream outstream) throws IOException
			{
				try {
					if (mFileNameToBeServed != null) {
						Log.d (TAG, "---------- mFileNameToBeServed: "+(mFileNameToBeServed));
						File tagFile = new File (mFileNameToBeServed);

						// A missing or unreadable file throws here, and the catch below rethrows
						// it as an IOException.
						InputStream inStream = new FileInputStream (tagFile);
						try {
						byte buffer[] = new byte[4096];
						int len;
						while ((len = inStream.read (buffer)) != -1) 
						{
							outstream.write (buffer, 0, len);
						}
						} finally {
							inStream.close();
						}
						outstream.close();
						outstream.flush();
					} else {
						Log.d (TAG, "---------- mFileNameToBeServed: NULL -------------");
					}
				}catch (Exception e) {
					e.printStackTrace();
					Log.d (TAG, "---------- write: Exception -------------");
					throw new IOException ("write failed", e);
				}
			}
		});
		
		try {
			// With no path set, the response gets neither header nor entity.
			if (mFileNameToBeServed != null) {
				response.setHeader("Content-Type", "video/mp4");
				response.setEntity(entity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Context getContext() {
		return this.context;
	}
	public static void setPathOfFileToBeServed (String filePath) {
		HttpCommandHandler.mFileNameToBeServed = filePath;
	}
}
