package com.drataza.cinexplayer.smb;

import android.database.Cursor;

import java.net.MalformedURLException;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class Share {
	private int id;
	private String path;
	private String domain;
	private String password;
	private String username;
	
	public Share() {
		super();
	}
	
	public Share(int id, String path, String domain, String password, String username) {
		super();
		this.id = id;
		this.path = path;
		this.domain = domain;
		this.password = password;
		this.username = username;
	}
	
	/**
	 * Reads the current row by column position (0 id, 1 path, 2 domain, 3 username, 4 password),
	 * so username comes before password here, unlike in the five-argument constructor. The cursor
	 * must already sit on a row.
	 */
	public Share(Cursor cursor) {
		this.id = cursor.getInt(0);
		this.path = cursor.getString(1);
		this.domain = cursor.getString(2);
		this.username = cursor.getString(3);
		this.password = cursor.getString(4);
	}
	
	/** jcifs lists a directory only when its URL ends with "/", so one is added when missing. */
	public SmbFile toSmbFile() {
		SmbFile smbFile = null;
		String url = "smb://" + getPath() + (getPath().endsWith("/") ? "" : "/");
		try {
			// A null or empty username opens the share with no authentication object.
			if(username == null || username.equals("") ) {
				smbFile = new SmbFile(url);
			} else {
				NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(getDomain(), getUsername(), getPassword());
				smbFile = new SmbFile(url, auth);
			}
		} catch (MalformedURLException e) {
			// A malformed URL leaves smbFile null, so callers get null instead of an exception.
			e.printStackTrace();
		}
		return smbFile;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public String getDomain() {
		return domain;
	}
	
	public void setDomain(String domain) {
		this.domain = domain;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setUsername(String login) {
		this.username = login;
	}

	@Override
	public String toString() {
		return "Share [id=" + id + ", path=" + path + ", domain=" + domain
				+ ", password=" + password + ", username=" + username + "]";
	}
}
