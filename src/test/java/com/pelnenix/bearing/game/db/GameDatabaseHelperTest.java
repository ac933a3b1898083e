/*
 * Checks what GameDatabaseHelper does to game.db according to the "game" flag in the "features"
 * app setting. With the flag on, a plain database file ends up encrypted, holds all eight game
 * tables and records game version 1.0. Upgrading from 12 to 13 then leaves the player table empty.
 * With the flag off, none of the game tables is made.
 */
package com.pelnenix.bearing.game.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.DbUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameDatabaseHelperTest {

    /**
     * Counts only the eight game table names found in sqlite_master, so any other table is
     * ignored: 8 means every game table exists and 0 means none does.
     */
    private static int gameTables(SQLiteDatabaseHolder db) {
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name IN "
                + "('achievements','categories','game_info','rule_actions','player','player_progress','player_actions','game_version')", null)) {
            return cursor.getCount();
        }
    }

    /**
     * Stores the features setting as JSON such as {"game":true}; the two tests show that whether
     * the helper creates the game tables depends on this flag.
     */
    private static void gameFeature(boolean on) {
        SettingsHelper.saveAppSettingValueForName("{\"game\":" + on + "}", "features");
    }

    @Test
    public void featureOnCreatesTablesAndVersionThroughEncryption() {
        // Makes an empty, unencrypted game.db with the platform SQLite first, so the helper must
        // deal with an existing plain file rather than creating a new one.
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("game.db"), null).close();
        assertFalse(DbUtility.isDatabaseEncrypted("game.db"));
        gameFeature(true);
        // The encryption and table creation happen while the writable database is opened, so the
        // assertions that follow see their result.
        SQLiteDatabaseHolder db = new GameDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertTrue(DbUtility.isDatabaseEncrypted("game.db"));
        assertEquals(8, gameTables(db));
        try (Cursor cursor = db.rawQuery("SELECT game_db_version FROM game_version", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1.0, cursor.getDouble(0), 0.0);
        }
        // A player row is added so that the count of 0 after the upgrade shows rows were dropped,
        // not merely that the table started empty.
        ContentValues player = new ContentValues();
        player.put("event_oid", "E1");
        db.insert("player", null, player);

        // Opens the same file directly through SQLCipher with the app-level password, because
        // onUpgrade is called here with the raw database rather than through the helper's own open
        // path.
        net.sqlcipher.database.SQLiteDatabase raw = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("game.db"), DbUtility.getAppLevelDatabasePassword(), null);
        new GameDatabaseHelper(RuntimeEnvironment.getApplication()).onUpgrade(raw, 12, 13);
        try (Cursor cursor = raw.rawQuery("SELECT count(*) FROM player", null)) {
            cursor.moveToFirst();
            assertEquals(0, cursor.getInt(0));
        }
        raw.close();
    }

    @Test
    public void featureOffCreatesNothing() {
        // Turning the flag off before the helper opens the database leaves none of the eight
        // tables.
        gameFeature(false);
        assertEquals(0, gameTables(new GameDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()));
    }
}
