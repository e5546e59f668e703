package com.drataza.cinexplayer.subtitles;

import java.util.Map;

public class OpenSubtitlesSub implements Comparable<OpenSubtitlesSub> {
	private int id;
	private String name;
	private String language;
	private String downloadURL;
	private String rating;
	private int downloadCount;
	
	public OpenSubtitlesSub(int id, String name, String language, String downloadURL, String rating, int downloadCount) {
		super();
		this.id = id;
		this.name = name;
		this.language = language;
		this.downloadURL = downloadURL;
		this.rating = rating;
		this.downloadCount = downloadCount;
	}
	
	public OpenSubtitlesSub(Map<String, String> resultMap) {
		this.id = Integer.parseInt(resultMap.get("IDSubtitle"));
		this.name = resultMap.get("SubFileName");
		this.language = resultMap.get("LanguageName");
		this.downloadURL = resultMap.get("SubDownloadLink");
		this.rating = resultMap.get("SubRating");
		this.downloadCount = Integer.parseInt(resultMap.get("SubDownloadsCnt"));
	}
	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}
	/**
	 * @param language the language to set
	 */
	public void setLanguage(String language) {
		this.language = language;
	}
	/**
	 * @return the downloadURL
	 */
	public String getDownloadURL() {
		return downloadURL;
	}
	/**
	 * @param downloadURL the downloadURL to set
	 */
	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}
	/**
	 * @return the rating
	 */
	public String getRating() {
		return rating;
	}
	/**
	 * @param rating the rating to set
	 */
	public void setRating(String rating) {
		this.rating = rating;
	}
	/**
	 * @return the downloadCount
	 */
	public int getDownloadCount() {
		return downloadCount;
	}
	/**
	 * @param downloadCount the downloadCount to set
	 */
	public void setDownloadCount(int downloadCount) {
		this.downloadCount = downloadCount;
	}
	
	@Override
	public String toString() {
		return "OpenSubtitlesSub [id=" + id + ", name=" + name + ", language="
				+ language + ", downloadURL=" + downloadURL + ", rating="
				+ rating + ", downloadCount=" + downloadCount + "]";
	}
	
	@Override
	public int compareTo(OpenSubtitlesSub sub2) {
		return ((Integer)sub2.getDownloadCount()).compareTo(this.getDownloadCount());
	}
}
