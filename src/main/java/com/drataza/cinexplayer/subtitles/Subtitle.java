package com.drataza.cinexplayer.subtitles;

/**
 * One cue of a subtitle track: its text (simple HTML such as &lt;i&gt;, lines separated by
 * "\n"), when it appears and how long it stays, in milliseconds.
 */
public class Subtitle {
	private final long startTime;
	private final long endTime;
	private final String text;

	Subtitle(long startTime, long endTime, String text) {
		super();
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/** Milliseconds from the start of the video. */
	public long getStartTime() {
		return startTime;
	}

	/** How long the cue is shown, in milliseconds. */
	public long getDelay() {
		return endTime - startTime;
	}

	@Override
	public String toString() {
		return "Subtitle [startTime=" + startTime + ", endTime=" + endTime + ", text=" + text + "]";
	}
}
