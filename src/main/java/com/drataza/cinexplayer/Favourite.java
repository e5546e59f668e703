package com.drataza.cinexplayer;

import android.database.Cursor;

/**
 * A bookmarked web page: a row of the favourites table.
 */
public class Favourite {
	private int id;
	private String name;
	private String url;

	public Favourite(String name, String url) {
		super();
		this.name = name;
		this.url = url;
	}

	/**
	 * Reads a row in the column order of SQLConstants.SELECT_FAVOURITES: id, name, url.
	 */
	public Favourite(Cursor cursor) {
		this.id = cursor.getInt(0);
		this.name = cursor.getString(1);
		this.url = cursor.getString(2);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return "Favourite [id=" + id + ", name=" + name + ", url=" + url + "]";
	}
}
