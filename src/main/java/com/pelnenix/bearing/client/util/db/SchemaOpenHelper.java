package com.pelnenix.bearing.client.util.db;

import android.content.Context;

import com.pelnenix.util.DbUtility;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import java.io.InputStream;
import java.util.Scanner;

/** Opens an app or event database with the app-level key and creates its schema from a raw resource. */
class SchemaOpenHelper extends SQLiteOpenHelper {

    private static final int VERSION = 1;
    private final Context context;
    private final int schemaResource;

    SchemaOpenHelper(Context context, String name, int schemaResource) {
        super(context, name, null, VERSION);
        this.context = context;
        this.schemaResource = schemaResource;
        new CipherHelper().loadLibs(context);
    }

    SQLiteDatabase open() {
        return getWritableDatabase(DbUtility.getAppLevelDatabasePassword());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try (InputStream in = context.getResources().openRawResource(schemaResource);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter(";\\s*\\n")) {
            while (scanner.hasNext()) {
                String statement = scanner.next().trim();
                if (!statement.isEmpty()) {
                    db.execSQL(statement);
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read the schema", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
