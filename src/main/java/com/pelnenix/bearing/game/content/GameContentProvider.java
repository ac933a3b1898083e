/*
 * Exposes the game tables of an SQLCipher database through a ContentProvider by mapping content
 * URIs to table names. The static UriMatcher turns each URI path into a code, and getTableName
 * turns that code into a table. query, insert, update, delete and bulkInsert then run the matching
 * operation on a handle from the shared GameDatabaseHelper. Writes that change at least one row
 * notify observers of the request URI, and query registers that URI on its cursor so those
 * observers hear of later writes. The helper lives in a static field set by onCreate, so the data
 * methods depend on onCreate having run first.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;

import java.util.ConcurrentModificationException;

public class GameContentProvider extends ContentProvider {

	private static final String TAG = GameContentProvider.class.getSimpleName();

	/**
	 * Shared by all instances; onCreate sets it and every data method reads it, so a newly created
	 * provider replaces it.
	 */
	private static GameDatabaseHelper database;
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Codes in the 100s name a whole table, the 200s a row path ending in a numeric id, and the
	 * 300s an update path; the last digit ties each code to one table.
	 */
	private static final int ACHIEVEMENTS = 100;
	private static final int ACHIEVEMENT_ID = 200;
	private static final int CATEGORIES = 101;
	private static final int CATEGORY_ID = 201;
	private static final int GAME = 102;
	private static final int GAME_ID = 202;
	private static final int RULE_ACTIONS = 103;
	private static final int RULE_ACTION_ID = 203;
	private static final int PLAYER_PROGRESS = 104;
	private static final int PLAYER_PROGRESS_ID = 204;
	private static final int PLAYER_PROGRESS_UPDATE = 304;
	private static final int PLAYER = 105;
	private static final int PLAYER_ID = 205;
	private static final int PLAYER_UPDATE = 305;
	private static final int PLAYER_ACTIONS = 106;
	private static final int PLAYER_ACTION_ID = 206;

	/**
	 * getType returns this as the type string for the player_progress update URI; it is a plain
	 * label, not a MIME type.
	 */
	private static final String playerProgressUpdateType = "playerProgressUpdateType";

	private static final String playerUpdateType = "playerUpdateType";

	/**
	 * For example, "player" gives "game/player/", which is the path registered for the PLAYER
	 * code.
	 */
	private static String getBasePath(String table) {
		return "game/" + table + "/";
	}

	/**
	 * The "#" wildcard makes UriMatcher accept one numeric segment, so "game/player/#" matches a
	 * path such as game/player/7.
	 */
	private static String getItemBasePath(String table) {
		return getBasePath(table) + "#";
	}

	/**
	 * Update paths sit under an extra "update" segment, so "player" gives "game/update/player/",
	 * which is kept apart from the base path.
	 */
	private static String getUpdateBasePath(String table) {
		return "game/update/" + table + "/";
	}

	/**
	 * Built from getBasePath, so getUri("player") matches the PLAYER code; insert also uses it to
	 * build the URI of a new row.
	 */
	public static Uri getUri(String table) {
		return Uri.parse("content://com.pelnenix.appWIkosOmdo8.game.provider/" + getBasePath(table));
	}

	/**
	 * Only "player" and "player_progress" give URIs that are registered; any other table name
	 * gives a URI that getTableName rejects.
	 */
	public static Uri getUpdateUri(String table) {
		return Uri.parse("content://com.pelnenix.appWIkosOmdo8.game.provider/" + getUpdateBasePath(table));
	}

	static {
		// These registrations run once at class load; a path not listed here yields NO_MATCH, and
		// getTableName then throws.
		uriMatcher.addURI("com.pelnenix.appWIkosOmdo8.game.provider", getBasePath("achievements"), ACHIEVEMENTS); //game/achievements/
		uriMatcher.addURI("com.pelnenix.appWIkosOmdo8.game.provider", getItemBasePath("achievements"), ACHIEVEMENT_ID); //game/achievements/#
		uriMatcher.addURI("com.pelnenix.appWIkosOmdo8.game.provider", getBasePath("categories"), CATEGORIES); //game/categories/
		uriMatcher.addURI("com.pelnenix.appWIkosOmdo8.game.provider", getItemBasePath("categories"), CATEGORY_ID); //game/categories/#
		uriMatcher.addURI("com.pelnenix.appWIkosOmdo8.game.provider", getBasePath("game_info"), GAME); //game/game_info/
		uriMatcher.addURI("com.pelnenix.appWIkosOmdo8.game.provider", getItemBasePath("game_info"), GAME_ID); //game/game_info/#
		uriMatcher.addURI("com.pelnenix.appWIkosOmdo8.game.provider", getBasePath("rule_actions"), RULE_ACTIONS); //game/rule_actions/
		uriMatcher.addURI("com.pelnenix.appWIkosOmdo8.game.provider", getItemBasePath("rule_actions"), RULE_ACTION_ID); //game/rule_actions/#
		uriMatcher.addURI("com.pelnenix.appWIkosOmdo8.game.provider", getBasePath("player_progress"), PLAYER_PROGRESS); //game/player_progress/
		uriMatcher.addURI("com.pelnenix.appWIkosOmdo8.game.provider", getItemBasePath("player_progress"), PLAYER_PROGRESS_ID); //game/player_progress/#
		uriMatcher.addURI("com.pelnenix.appWIkosOmdo8.game.provider", getUpdateBasePath("player_progress"), PLAYER_PROGRESS_UPDATE); //game/update/player_progress/
		uriMatcher.addURI("com.pelnenix.appWIkosOmdo8.game.provider", getBasePath("player"), PLAYER); //game/player/
		uriMatcher.addURI("com.pelnenix.appWIkosOmdo8.game.provider", getItemBasePath("player"), PLAYER_ID); //game/player/#
		uriMatcher.addURI("com.pelnenix.appWIkosOmdo8.game.provider", getUpdateBasePath("player"), PLAYER_UPDATE); //game/update/player/
		uriMatcher.addURI("com.pelnenix.appWIkosOmdo8.game.provider", getBasePath("player_actions"), PLAYER_ACTIONS); //game/player_actions/
		uriMatcher.addURI("com.pelnenix.appWIkosOmdo8.game.provider", getItemBasePath("player_actions"), PLAYER_ACTION_ID); //game/player_actions/#
	}

	public GameContentProvider() {
	}

	@Override
	public boolean onCreate() {
		// Builds the helper only; the database file is opened, and encrypted if needed, on the
		// first getWritableDatabase call.
		database = new GameDatabaseHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String tableName = getTableName(uri);
		// The id segment of an item URI does not narrow the query; rows are picked only by
		// selection, and groupBy and having are passed as null.
		Cursor cursor = database.getWritableDatabase().query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
		if (cursor != null) {
			ContentResolver contentResolver = getContentResolver();
			if (contentResolver != null) {
				// Ties the cursor to the request URI, so later notifyChange calls for that URI
				// reach its observers.
				cursor.setNotificationUri(contentResolver, uri);
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Only the two update URIs have a type; every other URI, including unmatched ones, yields
		// null.
		switch (uriMatcher.match(uri)) {
			case PLAYER_PROGRESS_UPDATE:
				return playerProgressUpdateType;
			case PLAYER_UPDATE:
				return playerUpdateType;
		}
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String tableName = getTableName(uri);
		long id = database.getWritableDatabase().insert(tableName, null, values);
		Uri insertUri = Uri.EMPTY;
		// A negative id is treated as a failed insert, so the method returns Uri.EMPTY and sends
		// no notification.
		if (id >= 0) {
			// The returned URI is rebuilt from the table name, so an insert through
			// game/update/player/ returns game/player/<id>.
			insertUri = ContentUris.withAppendedId(getUri(tableName), id);
			notifyChange(uri);
		}
		return insertUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String tableName = getTableName(uri);

		SQLiteDatabaseHolder db = database.getWritableDatabase();
		int rowsDeleted = 0;
		// Any exception from the delete is logged and reported as zero rows deleted; it is not
		// passed on to the caller.
		try {
			rowsDeleted = db.delete(tableName, selection, selectionArgs);
		} catch (Exception e) {
			CCLogger.error(TAG, e.getMessage());
		}
		if (rowsDeleted > 0) {
			notifyChange(uri);
		}
		return rowsDeleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String tableName = getTableName(uri);
		SQLiteDatabaseHolder sqlDB = database.getWritableDatabase();
		// Unlike delete, errors from the update are not caught here and reach the caller.
		int rowsUpdated = sqlDB.update(tableName, values, selection, selectionArgs);
		if (rowsUpdated > 0) {
			notifyChange(uri);
		}
		return rowsUpdated;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		String tableName = getTableName(uri);
		SQLiteDatabaseHolder sqlDB = database.getWritableDatabase();
		// All rows share one transaction; if insertOrThrow throws, setTransactionSuccessful is
		// never reached, endTransaction rolls back every row, and the exception reaches the
		// caller.
		sqlDB.beginTransaction();

		int inserted = 0;
		try {
			for (ContentValues value : values) {
				long result = sqlDB.insertOrThrow(tableName, null, value);
				// A negative result stops the loop, but the rows already inserted are still
				// committed below; for example, a failure on the fourth of five rows returns 3.
				if (result < 0) {
					break;
				}
				inserted++;
			}
			if (inserted >= 0) {
				sqlDB.setTransactionSuccessful();
				notifyChange(uri);
			}
		} finally {
			sqlDB.endTransaction();
		}
		return inserted;
	}

	private String getTableName(Uri uri) {
		// Item and update codes map to the same table as their collection code, so the shape of
		// the URI only selects the table.
		switch (uriMatcher.match(uri)) {
			case ACHIEVEMENTS:
			case ACHIEVEMENT_ID:
				return "achievements";
			case CATEGORIES:
			case CATEGORY_ID:
				return "categories";
			case GAME:
			case GAME_ID:
				return "game_info";
			case RULE_ACTIONS:
			case RULE_ACTION_ID:
				return "rule_actions";
			case PLAYER_PROGRESS:
			case PLAYER_PROGRESS_ID:
			case PLAYER_PROGRESS_UPDATE:
				return "player_progress";
			case PLAYER:
			case PLAYER_ID:
			case PLAYER_UPDATE:
				return "player";
			case PLAYER_ACTIONS:
			case PLAYER_ACTION_ID:
				return "player_actions";
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	private ContentResolver getContentResolver() {
		// getContext returns null before the provider is attached; callers then skip cursor
		// registration and notifications.
		if (getContext() == null) {
			return null;
		}

		return getContext().getContentResolver();
	}

	private void notifyChange(Uri uri) {
		ContentResolver contentResolver = getContentResolver();
		if (contentResolver != null) {
			try {
				// A ConcurrentModificationException thrown while notifying is swallowed, so the
				// write still returns its result.
				contentResolver.notifyChange(uri, null);
			} catch (ConcurrentModificationException exception) {
			}
		}
	}
}
