package com.drataza.cinexplayer.mevu;

import android.util.Log;

import com.drataza.cinexplayer.MediaFile;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Handles all requests to the MeVu server.
 *
 */
public class MeVuServerManager {
	
	
	private static String TAG = "MeVuServerManager";
	
	private String userId;
	private String baseUrl;
	
	private static String MEVU_SERVER_CLIENT_TYPE = "Android";
	
	// Paths
	private static String GENERATE_ID_PATH = "generate-user-id/";
	private static String STOP_MOVIE_PATH = "movie-stopped-on-device/";
	private static String START_MOVIE_PATH = "movie-started-on-device/";
	private static String MOVIE_FOUND_PATH = "movie-found-on-device/";
	private static String MOVIE_DELETED_PATH = "movie-deleted-from-device/";
	
	// Parameters
	private static String TYPE = "type";
	private static String MOVIE = "movie";
	private static String STOP_TIME = "stop_time";
	private static String START_TIME = "start_time";
	private static String USER = "user";
	private static String HASH = "hash";
	private static String IMDBID = "imdbid";
	private static String FLAGS = "flags";
	private static String RESULT = "result";
	
	
	private static MeVuServerManager instance = null;
	
	
	protected MeVuServerManager(){}
	
	public static MeVuServerManager getInstance(){
		if(instance == null){
			instance = new MeVuServerManager();
		}
		return instance;
	}
	
	public String getUserId(){
		return this.userId;
	}

	public void setUserId(String userId){
		this.userId = userId;
	}
	
	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Generates the url that is used to inform the MeVu server that a new movie has 
	 * been found on the device.
	 * 
	 * @param mf
	 */
	private String getNewMovieURL(MediaFile mf){
		return new StringBuilder(String.valueOf(baseUrl))
					.append(MOVIE_FOUND_PATH)
					.append("?")
					.append(USER)
					.append("=")
					.append(userId)
					.append("&")
					.append(HASH)
					.append("=")
					.append(mf.getFilehash())
					.append("&")
					.append(IMDBID)
					.append("=")
					.append(mf.getImdbId())
					.toString();
	}
	
	/**
	 * Generate the start movie url.
	 * 
	 * @param mf
	 */
	private String getMovieStartedURL(MediaFile mf){
		return new StringBuilder(String.valueOf(baseUrl))
					.append(START_MOVIE_PATH)
					.append("?")
					.append(USER)
					.append("=")
					.append(userId)
					.append("&")
					.append(MOVIE)
					.append("=")
					.append(mf.getMeVuId() == null ? "0" : mf.getMeVuId())
					.toString();
	}
	
	/**
	 * Build the url that is sent to the MeVu server when a movie is stopped.
	 * 
	 * @param mf
	 * @param point stop position in milliseconds
	 */
	private String getMovieStoppedURL(MediaFile mf, int point){
		return new StringBuilder(String.valueOf(baseUrl))
					.append(STOP_MOVIE_PATH)
					.append("?")
					.append(USER)
					.append("=")
					.append(userId)
					.append("&")
					.append(MOVIE)
					.append("=")
					.append(mf.getMeVuId())
					.append("&")
					.append(STOP_TIME)
					.append("=")
					.append(point/1000)
					.toString();
	}
	
	/**
	 * Build the url that informs the server when a movie has been deleted from the device.
	 * 
	 * @param mf
	 */
	private String getMovieDeletedURL(MediaFile mf){
		return new StringBuilder(String.valueOf(baseUrl))
					.append(MOVIE_DELETED_PATH)
					.append("?")
					.append(USER)
					.append("=")
					.append(userId)
					.append("&")
					.append(MOVIE)
					.append("=")
					.append(mf.getMeVuId())
					.toString();
	}
	
	/**
	 * Build the url for requesting a unique user id.
	 */
	public String getDeviceIdURL(){
		return new StringBuilder(String.valueOf(baseUrl))
			.append(GENERATE_ID_PATH)
			.append("?")
			.append(TYPE)
			.append("=")
			.append(MEVU_SERVER_CLIENT_TYPE)
			.toString();
		
	}
	
	
	/**
	 * Inform the server that a movie has been started.
	 * 
	 * @param mf
	 * @return the parsed result, or -1 on failure
	 */
	public int startMovie(MediaFile mf){
		String result = null;
		if(mf != null){
			String url = getMovieStartedURL(mf);
			result = getWebPage(url);
			if (result != null){
				try{
					int id = Integer.parseInt(parseResultXML(result));
					return id;
				}catch (NumberFormatException nfe){
					nfe.printStackTrace();
				}
			}
		}
		return -1;
	}
	
	/**
	 * Tell the server that a movie has been deleted from the device.
	 * 
	 * @param mf
	 * @return the parsed result, or -1 on failure
	 */
	public int deleteMovie(MediaFile mf){
		String result = null;
		if(mf != null 
				&& mf.hasMeVuId()){
			String url = getMovieDeletedURL(mf);
			result = getWebPage(url);
			if (result != null){
				try{
					int id = Integer.parseInt(parseResultXML(result));
					return id;
				}catch (NumberFormatException nfe){
					nfe.printStackTrace();
				}
			}
		}
		return -1;
	}
	
	/**
	 * Used when a new movie has been found. Returns the result value of the server response.
	 * 
	 * @param mf
	 * @return the result, or null on failure
	 */
	public String uploadNewMovie(MediaFile mf){
		String result = null;
		String url = getNewMovieURL(mf);
		result = getWebPage(url);
		if (result != null){
			result = parseResultXML(result);
		}
		
		return result;
	}
	
	/**
	 * Fetches the webpage contents at the specified url.
	 * 
	 * @param url
	 * @return the contents, or null on failure
	 */
	public static String getWebPage(String url) {
		DefaultHttpClient client = null;
		try {
			Log.i(TAG, "Requesting: " + url);
			client = new DefaultHttpClient();
			new StringBuilder();
			HttpGet get = new HttpGet(url);
			HttpResponse responseGet = client.execute(get);
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) {
				String response = EntityUtils.toString(resEntityGet);
				Log.d("Got content: ", response);
				return response;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		return null;
	}
	
	public String parseResultXML(String XML){
		
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		try {
			// Reject DOCTYPE declarations so no external entities are resolved
			builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		builderFactory.setExpandEntityReferences(false);
        DocumentBuilder  builder = null;
		try {
			builder = builderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
        
		try {
			StringReader reader = new StringReader(XML);
			InputSource inputSource = new InputSource(reader);
			Document doc = builder.parse(inputSource);
			reader.close();
	        if(doc != null && doc.getElementsByTagName(RESULT).getLength() > 0){
	        	String result = doc.getElementsByTagName(RESULT).item(0).getTextContent().trim();
	        	Log.i(TAG, "Got result: " + result);
	    		return result;
	        }
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (SAXParseException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return null;
	}

	
} // END - class
