package com.drataza.cinexplayer;

import android.database.Cursor;

/**
 * A row of the folders table. Id -1 is the "Uncatalogued" folder. Two folders are equal when
 * they have the same id, because every cursor row builds a new object and the browser keeps
 * maps keyed by folder.
 */
public class Folder {
	private int id;
	private String name;
	private boolean locked;
	private int order;
	private boolean dropbox;
	private boolean shortcut;

	public Folder() {
		super();
	}

	public Folder(int id) {
		super();
		this.id = id;
	}

	public Folder(String name, int order) {
		super();
		this.name = name;
		this.order = order;
	}

	/**
	 * The int flags are the table's 0/1 columns.
	 */
	public Folder(int id, String name, int locked, int ord, int dropbox, int shortcut) {
		super();
		this.id = id;
		this.name = name;
		this.locked = locked != 0;
		this.order = ord;
		this.dropbox = dropbox != 0;
		this.shortcut = shortcut != 0;
	}

	/**
	 * Reads a row in the column order of SQLConstants.SELECT_FOLDERS: id, name, locked, ord,
	 * dropbox, shortcut.
	 */
	public Folder(Cursor cursor) {
		this(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3),
				cursor.getInt(4), cursor.getInt(5));
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void incrementOrder() {
		order++;
	}

	public void decrementOrder() {
		order--;
	}

	public boolean isDropbox() {
		return dropbox;
	}

	public void setDropbox(boolean dropbox) {
		this.dropbox = dropbox;
	}

	public boolean isShortcut() {
		return shortcut;
	}

	public void setShortcut(boolean shortcut) {
		this.shortcut = shortcut;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Folder))
			return false;
		return id == ((Folder) o).id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return "Folder [id=" + id + ", name=" + name + ", locked=" + locked + ", order=" + order
				+ ", dropbox=" + dropbox + ", shortcut=" + shortcut + "]";
	}
}
