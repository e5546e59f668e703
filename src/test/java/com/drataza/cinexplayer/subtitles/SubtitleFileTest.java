/*
 * Parses a three-cue SRT in which every cue ends at 3000 ms and checks that the cue stored under
 * that end time holds A, B and C in order, each once.
 */
package com.drataza.cinexplayer.subtitles;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Cues that share a start or an end are shown together, each line once. */
public class SubtitleFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void cuesEndingTogetherShowEachLineOnce() throws Exception {
		File srt = folder.newFile("Film.srt");
		Files.write(srt.toPath(), ("1\n00:00:00,000 --> 00:00:03,000\nA\n\n"
				+ "2\n00:00:01,000 --> 00:00:03,000\nB\n\n"
				+ "3\n00:00:01,000 --> 00:00:03,000\nC\n").getBytes("UTF-8"));
		SubtitleFile file = new SubtitleFile("UTF-8");
		file.parseFile(srt.getPath());
		// End times are keyed by Long milliseconds, hence the 3000L key.
		assertEquals("A\nB\nC", file.getTrack().getEndTimes().get(3000L).getText());
	}
}
