/*
 * Opens generated .mp4 files with LVMediaMetadataRetriever and checks the audio type, duration,
 * thumbnail width and the failure on a missing file. audioTypeOf closes the retriever in a finally
 * block, so it is closed even when open or reading throws.
 */
package com.drataza.lvmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LVMediaMetadataRetrieverTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private LVMediaInfos.StreamType audioTypeOf(File file) throws IOException {
		LVMediaMetadataRetriever retriever = new LVMediaMetadataRetriever();
		try {
			retriever.open(file.getPath());
			return retriever.getMediaInfos().getAudioType();
		} finally {
			retriever.close();
		}
	}

	@Test
	public void reportsTheAudioCodecOfAnMp4() throws IOException {
		assertEquals(LVMediaInfos.StreamType.StreamTypeAudioAC3,
				audioTypeOf(Mp4Files.write(folder.newFile("ac3.mp4"), 5000, 640, 360, "ac-3")));
		assertEquals(LVMediaInfos.StreamType.StreamTypeAudioEC3,
				audioTypeOf(Mp4Files.write(folder.newFile("ec3.mp4"), 5000, 640, 360, "ec-3")));
		// An mp4a track gets no type of its own and is reported as StreamTypeUnknown.
		assertEquals(LVMediaInfos.StreamType.StreamTypeUnknown,
				audioTypeOf(Mp4Files.write(folder.newFile("aac.mp4"), 5000, 640, 360, "mp4a")));
	}

	@Test
	public void readsDurationAndThumbnailSizeFromTheFile() throws IOException {
		LVMediaMetadataRetriever retriever = new LVMediaMetadataRetriever();
		retriever.open(Mp4Files.write(folder.newFile("movie.mp4"), 83000, 640, 360, "mp4a").getPath());

		assertEquals(83000, retriever.getDuration());
		// Asking for 160x90 from a 640x360 video returns a thumbnail of the requested width.
		assertEquals(160, retriever.getVideoThumbnail(160, 90).getWidth());
		retriever.close();
		assertNull("a closed retriever has no picture", retriever.getVideoThumbnail(160, 90));
	}

	@Test
	public void aFileThatCannotBeOpenedThrows() {
		LVMediaMetadataRetriever retriever = new LVMediaMetadataRetriever();
		try {
			retriever.open(new File(folder.getRoot(), "missing.mp4").getPath());
			fail();
		} catch (IOException expected) {
			// After a failed open, the duration reads 0 instead of throwing.
			assertEquals(0, retriever.getDuration());
		}
	}
}
