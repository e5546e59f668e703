package com.drataza.cinexplayer.subtitles;

/**
 * A language of the OpenSubtitles search results and how many subtitles there are in it. Sorts
 * by language name, ignoring case.
 */
public class SubtitleLanguage implements Comparable<SubtitleLanguage> {
	private final String language;
	private final int count;

	public SubtitleLanguage(String language, int count) {
		super();
		this.language = language;
		this.count = count;
	}

	public String getLanguage() {
		return language;
	}

	public int getCount() {
		return count;
	}

	@Override
	public int compareTo(SubtitleLanguage other) {
		String a = language != null ? language : "";
		String b = other.language != null ? other.language : "";
		int byName = a.compareToIgnoreCase(b);
		return byName != 0 ? byName : a.compareTo(b);
	}

	@Override
	public String toString() {
		return "SubtitleLanguage [language=" + language + ", count=" + count + "]";
	}
}
