/*
 * Describes one subtitle track by name, language and LVSubtitle type code; the getters report a
 * null name or language as "default" rather than null.
 */
package com.drataza.lvmediaplayer;

public class LVSubtitleTrack {
	
	private String name = null;
	private String language = null;
	private int subtitleType = LVSubtitle.Type_Unknown;
	
	public LVSubtitleTrack(String strName, String strLanguage, int type) {
		name = strName;
		language = strLanguage;
		subtitleType = type;
	}
	
	public String getLanguage() {
			return language != null ? language : "default";
	}

	public String getName() {
		return name != null ? name : "default";
	}

	public int getSubtitleType() {
		return subtitleType;
	}
}
