/*
 * Names, column lists and SQL text for the app's SQLite database: table names, column arrays,
 * CREATE statements, ALTER statements adding single columns, and SELECTs joining media to folders
 * through the media_folders link table. Each SELECT_ array lists its columns in the same order as
 * the matching CREATE statement. Queries with ? placeholders need their arguments bound in the
 * order the placeholders appear.
 */
package com.drataza.cinexplayer.db;

public class SQLConstants {

	public static final String DB_NAME = "cinexplayer.db";
	public static final int DB_VERSION = 6;

	public static final String TBL_MEDIA = "media";
	public static final String TBL_SHARES = "shares";
	public static final String TBL_FAVOURITES = "favourites";
	public static final String TBL_FOLDERS = "folders";
	public static final String TBL_MEDIA_FOLDERS = "media_folders";

	/**
	 * Same order as SQL_CREATE_MEDIA_TABLE, so showcover is the fifteenth entry, at index 14.
	 */
	public static final String[] SELECT_MEDIA = new String[] { "id",
			"filename", "filepath",
			"subtitle", "resume", "length",
			"type", "track", "alias",
			"encoding", "offset", "imdbid",
			"filehash", "mevuid", "showcover" };

	public static final String[] SELECT_SHARES = new String[] {
			"id", "path", "domain",
			"username", "password" };
	public static final String[] SELECT_FAVOURITES = new String[] {
			"id", "name", "url" };
	public static final String[] SELECT_FOLDERS = new String[] {
			"id", "name", "locked",
			"ord", "dropbox", "shortcut" };
	public static final String[] SELECT_MEDIA_FOLDERS = new String[] {
			"media_id", "folder_id" };

	public static final String SQL_CREATE_MEDIA_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TBL_MEDIA
			+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ " filename VARCHAR, "
			+ " filepath VARCHAR, "
			+ " subtitle VARCHAR, "
			+ " resume INTEGER, "
			+ " length INTEGER, "
			+ " type INTEGER, "
			+ " track VARCHAR, "
			+ " alias VARCHAR, "
			+ " encoding VARCHAR, "
			+ " offset INTEGER, "
			+ " imdbid VARCHAR, "
			+ " filehash VARCHAR, "
			+ " mevuid VARCHAR, "
			+ " showcover INTEGER);";

	public static final String SQL_CREATE_SHARE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TBL_SHARES
			+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ " path VARCHAR, "
			+ " domain VARCHAR, "
			+ " username VARCHAR, "
			+ " password VARCHAR);";

	public static final String SQL_CREATE_FAVOURITES = "CREATE TABLE IF NOT EXISTS "
			+ TBL_FAVOURITES
			+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ " name VARCHAR, "
			+ " url VARCHAR);";

	public static final String SQL_CREATE_FOLDER_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TBL_FOLDERS
			+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ " name VARCHAR, "
			+ " locked INTEGER, "
			+ " ord INTEGER, "
			+ " dropbox INTEGER, "
			+ " shortcut INTEGER);";

	/**
	 * The composite primary key rejects storing the same media and folder pair twice, while one
	 * media row may still be linked to several folders.
	 */
	public static final String SQL_CREATE_MEDIA_FOLDERS_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TBL_MEDIA_FOLDERS
			+ " (media_id INTEGER, "
			+ "folder_id INTEGER, PRIMARY KEY("
			+ "media_id, "
			+ "folder_id));";

	/**
	 * VALUES is positional, so it relies on the six-column order of the folders table: id -1, name
	 * Uncatalogued, then locked, ord, dropbox and shortcut all 0; a second run fails on the
	 * primary key.
	 */
	public static final String SQL_POPULATE_FOLDER = "INSERT INTO " + TBL_FOLDERS + " VALUES (\"-1\", \"Uncatalogued\", 0, 0, 0, 0)";

	public static final String SQL_DROP_MEDIA_TABLE = "DROP TABLE IF EXISTS "
			+ TBL_MEDIA;

	/**
	 * Has no WHERE clause, so it sets every existing row; a column just added by ALTER holds NULL
	 * in existing rows until this runs.
	 */
	public static final String SQL_POPULATE_SHOWCOVER_COLUMN = "UPDATE "
			+ TBL_MEDIA + " SET showcover=1;";
	/**
	 * SQLite rejects adding a column that already exists, and the media table made by
	 * SQL_CREATE_MEDIA_TABLE already has every column these ALTER statements add.
	 */
	public static final String SQL_ADD_SHOWCOVER_COLUMN = "ALTER TABLE "
			+ TBL_MEDIA + " ADD COLUMN showcover INTEGER;";
	public static final String SQL_ADD_IMDBID_COLUMN = "ALTER TABLE "
			+ TBL_MEDIA + " ADD COLUMN imdbid VARCHAR;";
	public static final String SQL_ADD_FILEHASH_COLUMN = "ALTER TABLE "
			+ TBL_MEDIA + " ADD COLUMN filehash VARCHAR;";
	public static final String SQL_ADD_ENCODING_COLUMN = "ALTER TABLE "
			+ TBL_MEDIA + " ADD COLUMN encoding VARCHAR;";
	public static final String SQL_ADD_OFFSET_COLUMN = "ALTER TABLE "
			+ TBL_MEDIA + " ADD COLUMN offset INTEGER;";
	public static final String SQL_ADD_ALIAS_COLUMN = "ALTER TABLE "
			+ TBL_MEDIA + " ADD COLUMN alias VARCHAR;";
	public static final String SQL_ADD_MEVUID_COLUMN = "ALTER TABLE "
			+ TBL_MEDIA + " ADD COLUMN mevuid VARCHAR;";
	public static final String SQL_ADD_SHORTCUT_COLUMN = "ALTER TABLE "
			+ TBL_FOLDERS + " ADD COLUMN shortcut"
			+ " INTEGER;";
	public static final String SQL_POPULATE_SHORTCUT_COLUMN = "UPDATE "
			+ TBL_FOLDERS + " SET shortcut=0;";
	/**
	 * Binds a filename pattern, where LIKE wildcards apply, and then a type value.
	 */
	public static final String SQL_GET_WITHOUT_EXTENSION = "SELECT * FROM "
			+ TBL_MEDIA + " WHERE filename"
			+ " LIKE ? and type = ?";

	/**
	 * Although the join is outer, the WHERE test on folder_id is false for media with no link row,
	 * so only media linked to the bound folder id come back; the first ? is the type.
	 */
	public static final String SQL_GET_MEDIA_FOR_FOLDER = "SELECT "
			+ TBL_MEDIA + ".id, filename"
			+ ", filepath, subtitle"
			+ ", resume, length, "
			+ "type, track, "
			+ "alias, encoding, "
			+ "offset, imdbid, "
			+ "filehash, mevuid, "
			+ "showcover from " + TBL_MEDIA
			+ " LEFT OUTER JOIN " + TBL_MEDIA_FOLDERS + " ON " + TBL_MEDIA
			+ ".id = " + TBL_MEDIA_FOLDERS + "."
			+ "media_id WHERE type"
			+ " = ? AND " + TBL_MEDIA_FOLDERS + "."
			+ "folder_id = ?";

	/**
	 * The first 15 columns follow SELECT_MEDIA and the next 6 follow SELECT_FOLDERS, so the result
	 * holds two columns named id, at indexes 0 and 15. A media row linked to three folders appears
	 * three times, and an unlinked one appears once with NULL folder columns.
	 */
	public static final String SQL_GET_MEDIA_WITH_FOLDERS = "SELECT "
			+ TBL_MEDIA + ".id, filename"
			+ ", filepath, subtitle"
			+ ", resume, length, "
			+ "type, track, "
			+ "alias, encoding, "
			+ "offset, imdbid, "
			+ "filehash, mevuid, "
			+ "showcover, " + TBL_FOLDERS + "."
			+ "id, " + TBL_FOLDERS + "."
			+ "name, " + TBL_FOLDERS + "."
			+ "locked, " + TBL_FOLDERS + "."
			+ "ord, " + TBL_FOLDERS + "."
			+ "dropbox, " + TBL_FOLDERS + "."
			+ "shortcut from " + TBL_MEDIA
			+ " LEFT OUTER JOIN " + TBL_MEDIA_FOLDERS + " ON " + TBL_MEDIA
			+ ".id = " + TBL_MEDIA_FOLDERS + "."
			+ "media_id LEFT OUTER JOIN " + TBL_FOLDERS
			+ " ON folder_id = " + TBL_FOLDERS
			+ ".id";
	/**
	 * The WHERE clause is appended after both joins, so it filters joined rows, with type as the
	 * only argument.
	 */
	public static final String SQL_GET_MEDIA_WITH_FOLDERS_BY_TYPE = SQL_GET_MEDIA_WITH_FOLDERS
			+ " WHERE type = ?";
	/**
	 * Exact matches, binding filename first and then filepath.
	 */
	public static final String SQL_GET_MEDIA_WITH_FOLDERS_BY_NAME_AND_PATH = SQL_GET_MEDIA_WITH_FOLDERS
			+ " WHERE filename = ? and filepath = ?";

}
