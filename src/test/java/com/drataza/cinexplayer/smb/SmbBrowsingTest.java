package com.drataza.cinexplayer.smb;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmbBrowsingTest {

	private static Share shareFromDatabaseRow(String path, String domain, String user, String password) {
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "path", "domain", "user", "password"});
		cursor.addRow(new Object[] {7, path, domain, user, password});
		cursor.moveToFirst();
		return new Share(cursor);
	}

	@Test
	public void shareWithUserOpensWithItsCredentials() {
		SmbFile file = shareFromDatabaseRow("nas/movies/", "HOME", "alice", "secret").toSmbFile();

		assertEquals("smb://nas/movies/", file.getPath());
		NtlmPasswordAuthentication auth = (NtlmPasswordAuthentication) file.getPrincipal();
		assertEquals("HOME", auth.getDomain());
		assertEquals("alice", auth.getUsername());
		assertEquals("secret", auth.getPassword());
	}

	@Test
	public void shareWithoutUserOpensAsGuest() {
		// With empty domain, user and password, the principal's user name is GUEST.
		SmbFile file = shareFromDatabaseRow("nas/public/", "", "", "").toSmbFile();

		assertEquals("smb://nas/public/", file.getPath());
		assertEquals("GUEST", ((NtlmPasswordAuthentication) file.getPrincipal()).getUsername());
	}

	@Test
	public void listedFilesSortByNameKeepingTheShareCredentials() throws Exception {
		SmbFile share = shareFromDatabaseRow("nas/movies/", "HOME", "alice", "secret").toSmbFile();
		List<SortableSmbFile> files = new ArrayList<SortableSmbFile>();
		for (String name : new String[] {"b.mkv", "Z.avi", "a.mp4"}) {
			// Each child is built from the share's SmbFile, which is how it picks up the share's
			// credentials.
			files.add(new SortableSmbFile(new SmbFile(share, name)));
		}
		// The expected order Z, a, b is case-sensitive: the uppercase Z comes before the lowercase
		// letters.
		Collections.sort(files);

		assertEquals("Z.avi", files.get(0).getName());
		assertEquals("a.mp4", files.get(1).getName());
		assertEquals("b.mkv", files.get(2).getName());
		// Sorting must keep the wrapped files' credentials; the first file still carries the
		// share's user.
		assertEquals("alice", ((NtlmPasswordAuthentication) files.get(0).getPrincipal()).getUsername());
	}
}
