/*
 * Copies an SmbFile, rebuilt from its path and credentials, into one that sorts by getName using
 * plain case-sensitive String order.
 */
package com.drataza.cinexplayer.smb;

import java.net.MalformedURLException;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class SortableSmbFile extends SmbFile implements Comparable<SortableSmbFile> {
	
	public SortableSmbFile(SmbFile smbFile) throws MalformedURLException {
		super(smbFile.getPath(), (NtlmPasswordAuthentication) smbFile.getPrincipal());
	}

	@Override
	public int compareTo(SortableSmbFile another) {
		return this.getName().compareTo(another.getName());
	}
}
