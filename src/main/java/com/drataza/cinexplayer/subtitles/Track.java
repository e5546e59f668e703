/*
 * Holds one subtitle track as two maps from long keys to Subtitle entries, each kept in ascending
 * key order. Both start empty, and the setters replace a map wholesale. A repeated key replaces
 * the earlier Subtitle, and toString prints only subs.
 */
package com.drataza.cinexplayer.subtitles;

import java.util.TreeMap;

public class Track  {
	private TreeMap<Long, Subtitle> subs;
	private TreeMap<Long, Subtitle> endTimes;
	
    public Track() {
		super();
		this.subs = new TreeMap<Long, Subtitle>();
		this.endTimes = new TreeMap<Long, Subtitle>();
	}
    
	public TreeMap<Long, Subtitle> getSubs() {
		return subs;
	}
	
	public void setSubs(TreeMap<Long, Subtitle> subs) {
		this.subs = subs;
	}
	
	public TreeMap<Long, Subtitle> getEndTimes() {
		return endTimes;
	}
	
	public void setEndTimes(TreeMap<Long, Subtitle> endTimes) {
		this.endTimes = endTimes;
	}

	@Override
	public String toString() {
		return "Track [subs=" + subs + "]";
	}
}
