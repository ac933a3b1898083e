package com.pelnenix.bearing.client.util.db;

import android.content.Context;

import com.pelnenix.util.DbUtility;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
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

    /** Creates the schema's tables that the file does not hold yet (a downloaded database holds some). */
    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String statement : statements(context, schemaResource)) {
            db.execSQL(statement.replaceFirst("(?i)^CREATE TABLE ", "CREATE TABLE IF NOT EXISTS "));
        }
    }

    /** The statements of a schema resource, without their closing semicolons. */
    static List<String> statements(Context context, int schemaResource) {
        List<String> statements = new ArrayList<>();
        try (InputStream in = context.getResources().openRawResource(schemaResource);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter(";\\s*\\n")) {
            while (scanner.hasNext()) {
                String statement = scanner.next().trim();
                if (statement.endsWith(";")) {
                    statement = statement.substring(0, statement.length() - 1);
                }
                if (!statement.isEmpty()) {
                    statements.add(statement);
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read the schema", e);
        }
        return statements;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
