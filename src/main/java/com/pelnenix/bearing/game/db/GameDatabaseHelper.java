/*
 * Opens the game database through SQLCipher, encrypting a plain file the first time a writable
 * handle is requested, and creates or rebuilds its schema. When the "game" feature is enabled,
 * onCreate creates the seven game tables and a version table. onUpgrade drops these tables and
 * calls onCreate, so any version change discards stored data. After creation, GameVersion writes
 * one marker row into the version table. getWritableDatabase wraps each opened handle in a new
 * SQLCipherDatabase for the content provider.
 */
package com.pelnenix.bearing.game.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.util.db.CipherHelper;
import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DbUtility;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class GameDatabaseHelper extends SQLiteOpenHelper {

	public static final String TAG = GameDatabaseHelper.class.getSimpleName();

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which empties the game tables by
	 * dropping and recreating them.
	 */
	private static final int DATABASE_VERSION = 13;
	private static final String DATABASE_NAME = "game.db";
	/**
	 * Records that encryption was done by this instance, so later calls skip the DbUtility file
	 * check.
	 */
	private boolean isEncrypted = false;

	GameVersion gameVersion;

	public GameDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// SQLCipher's native libraries must be loaded before this helper opens any database.
		new CipherHelper().loadLibs(context);
		gameVersion = new GameVersion();
	}


	@Override
	public void onCreate(SQLiteDatabase database) {
		// With the feature off, no tables are created, yet SQLiteOpenHelper still stores the
		// version, so enabling the feature later creates nothing until the version changes.
		if (ApplicationSettings.isFeatureEnabled("game")) {
			String createAchievementsTable = "CREATE TABLE achievements (" +
					"event_oid varchar(255) NOT NULL," +
					"uid varchar(255) NOT NULL," +
					"category_uid  varchar(255) NOT NULL," +
					"name varchar(255) NOT NULL," +
					"completion_title varchar(255) NOT NULL," +
					"completion_text text," +
					"points INTEGER," +
					"position INTEGER)";

			String createCategoriesTable = "CREATE TABLE categories (" +
					"event_oid varchar(255) NOT NULL," +
					"uid varchar(255) NOT NULL," +
					"name varchar(255) NOT NULL," +
					"position INTEGER)";

			String createGameInfoTable = "CREATE TABLE game_info (" +
					"event_oid varchar(255) NOT NULL," +
					"enabled INTEGER," +
					"ends_at datetime," +
					"end_date datetime," +
					"end_time datetime," +
					"time_zone varchar(255))";

			String createRuleActionsTable = "CREATE TABLE rule_actions(" +
					"event_oid varchar(255) NOT NULL," +
					"achievement_uid varchar(255) NOT NULL," +
					"trigger_name varchar(255) NOT NULL," +
					"times INTEGER)";

			// score defaults to 0, so rows inserted without a score still hold a number.
			String createPlayerTable = "CREATE TABLE player (" +
					"event_oid varchar(255) NOT NULL," +
					"uuid varchar(255)," +
					"anonymous_access_token varchar(255)," +
					"rank integer," +
					"score integer default 0," +
					"player_visible boolean," +
					"visible boolean," +
					"game_opt_out boolean," +
					"is_local boolean)";

			String createPlayerProgressTable = "CREATE TABLE player_progress (" +
					"event_oid varchar(255) NOT NULL," +
					"player_uuid varchar(255) NOT NULL," +
                    "achievement_uid varchar(255) NOT NULL," +
                    "trigger_name varchar(255) NOT NULL," +
                    "total INTEGER," +
					"completed INTEGER)";

			String createPlayerActionsTable = "CREATE TABLE player_actions (" +
					"event_oid varchar(255) NOT NULL," +
					"player_uuid varchar(255) NOT NULL," +
                    "uuid varchar(255) NOT NULL," +
                    "trigger_name varchar(255) NOT NULL," +
                    "triggered_at varchar(255) NOT NULL)";

			// This is the only statement using IF NOT EXISTS; the table holds a single real column
			// written by GameVersion.
			String createGameVersionsTable = "CREATE TABLE IF NOT EXISTS " + GameVersion.TABLE + " (" +
					GameVersion.DATABASE_VERSION + " real)";

			database.execSQL(createAchievementsTable);
			database.execSQL(createCategoriesTable);
			database.execSQL(createGameInfoTable);
			database.execSQL(createRuleActionsTable);
			database.execSQL(createPlayerTable);
			database.execSQL(createPlayerProgressTable);
			database.execSQL(createPlayerActionsTable);
			database.execSQL(createGameVersionsTable);
			// Must run after the version table exists, because insertVersion skips the insert when
			// hasTable finds no table.
			gameVersion.insertVersion(database);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Returning early leaves all existing tables and rows in place when the feature is off.
		if (!ApplicationSettings.isFeatureEnabled("game")) {
			return;
		}

		database.execSQL("DROP TABLE IF EXISTS achievements");
		database.execSQL("DROP TABLE IF EXISTS categories");
		database.execSQL("DROP TABLE IF EXISTS game_info");
		database.execSQL("DROP TABLE IF EXISTS rule_actions");
		database.execSQL("DROP TABLE IF EXISTS player");

		// Only an upgrade from version 1 also drops the user_progress table.
		if(oldVersion == 1){
			database.execSQL("DROP TABLE IF EXISTS " + "user_progress");
		}

		database.execSQL("DROP TABLE IF EXISTS player_progress");
		database.execSQL("DROP TABLE IF EXISTS player_actions");
		database.execSQL("DROP TABLE IF EXISTS " + GameVersion.TABLE);

		// Recreating through onCreate keeps no rows; for example, moving from 12 to 13 empties
		// player and player_progress.
		onCreate(database);

	}

	public SQLiteDatabaseHolder getWritableDatabase() {

		//encrypt database.
        if (!isEncrypted && !DbUtility.isDatabaseEncrypted(DATABASE_NAME)) {
			// Encryption is attempted only while this instance has not yet succeeded and DbUtility
			// reports the file as unencrypted.
			try {
				DbUtility.encryptDatabase(DATABASE_NAME);
			}
			catch (DatabaseException e) {
				CCLogger.error(TAG, "getWritableDatabase: ", "encrypt database failed.", e);
				// If encryption fails, the file is opened without the app-level password, and
				// isEncrypted stays false, so the next call tries encryption again.
				return new SQLCipherDatabase(super.getWritableDatabase(""));
			}
        }

        isEncrypted = true;
        // Each call returns a new wrapper around a handle opened with the app-level password.
        return new SQLCipherDatabase(super.getWritableDatabase(DbUtility.getAppLevelDatabasePassword()));
    }

	class GameVersion {

		void insertVersion(SQLiteDatabase database) {
			try {
				// Checks sqlite_master first so that a missing version table skips the insert; a
				// SQLiteException from either step is swallowed.
				if(!hasTable(database)) return;
				database.insert(TABLE, null, getVersion());
			} catch (SQLiteException e) {}
		}

		ContentValues getVersion() {
			ContentValues values = new ContentValues(1);
			// Always stores 1.0 under game_db_version, separate from the helper's DATABASE_VERSION
			// of 13.
			values.put(DATABASE_VERSION, 1.0f);
			return values;
		}

		final static String TABLE = "game_version";
		final static String DATABASE_VERSION = "game_db_version";

		private boolean hasTable(SQLiteDatabase db) {
			String table = "game_version";
			boolean hasTable = false;
			Cursor c = null;
			try {
				// Looks the table up by name in sqlite_master; any returned row means it exists.
				c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name = ?", new String[]{table});
				if(c != null && c.getCount() > 0)
					hasTable = true;
			} catch (SQLiteException e) {
				hasTable = false;
			} finally {
				// Closed in finally, so the cursor is released even when the query throws.
				if (c != null) c.close();
			}
			return hasTable;
		}
    }
}
