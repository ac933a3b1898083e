/*
 * Maps a model to one table row held in a ContentValues keyed by column name. Static finders
 * create a throwaway instance of the requested class by reflection to learn its table and
 * database, run the query, and load each cursor row into a fresh instance. save and delete locate
 * the stored row by pk when it is positive, otherwise by oid. Typed accessors convert column
 * values, with dates kept as UTC text, and the settings helpers read and write name/value rows.
 * For parceling, the whole ContentValues is written and read back.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base of the models: one row of the model's table, kept as its column values. A model names its
 * table and, through {@link DBContext}, its database (the open event's unless it says APP). Every
 * table has the row key "pk" and the record id "oid".
 */
public abstract class SyncObject {

    public static final String PK = "pk";
    public static final String OID = "oid";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Holds every column, including pk and oid. getContentValues returns this same object, so
     * changes made through it reach the model.
     */
    protected ContentValues values = new ContentValues();

    public abstract String getTableName();

    public DBContext.DBContextType getDBContextType() {
        // The annotation is read from the concrete subclass; a class without it uses the event
        // database.
        DBContext context = getClass().getAnnotation(DBContext.class);
        return context == null ? DBContext.DBContextType.EVENT : context.value();
    }

    protected SQLiteDatabaseHolder getDatabase() {
        // Callers handle a null database in different ways: finders return empty results or 0,
        // save throws, and delete does nothing.
        return StorageManager.getInstance().getDatabase(getDBContextType());
    }

    // ---------------------------------------------------------------- finders

    private static <T extends SyncObject> T prototype(Class<T> type) {
        try {
            // Needs an accessible no-argument constructor. Any failure is rethrown as
            // IllegalArgumentException.
            return type.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot create " + type, e);
        }
    }

    private static <T extends SyncObject> List<T> load(Class<T> type, Cursor cursor) {
        List<T> found = new ArrayList<>();
        if (cursor == null) {
            return found;
        }
        try {
            // Each row gets its own new instance, and the finally block closes the cursor even
            // when loading throws.
            while (cursor.moveToNext()) {
                T object = prototype(type);
                DatabaseUtils.cursorRowToContentValues(cursor, object.values);
                found.add(object);
            }
        } finally {
            cursor.close();
        }
        return found;
    }

    private static <T extends SyncObject> List<T> query(Class<T> type, String where, String[] args, String orderBy, String limit) {
        // Static finders have no instance of their own, so this one only supplies the table name
        // and database.
        T prototype = prototype(type);
        SQLiteDatabaseHolder db = prototype.getDatabase();
        if (db == null) {
            return new ArrayList<>();
        }
        // A null column list selects every column; the first-row finders pass limit "1".
        return load(type, db.query(prototype.getTableName(), null, where, args, null, null, orderBy, limit));
    }

    private static <T> T first(List<T> found) {
        return found.isEmpty() ? null : found.get(0);
    }

    public static <T extends SyncObject> T findFirstByOid(Class<T> type, String oid) {
        return findFirstByField(type, OID, oid);
    }

    public static <T extends SyncObject> T findFirstByField(Class<T> type, String column, String value) {
        if (value == null) {
            return null;
        }
        // A null value returns null without querying. The column text is placed into the SQL as
        // is, so it must be a column name.
        return first(query(type, column + " = ?", new String[]{value}, null, "1"));
    }

    public static <T extends SyncObject> T findFirstByCriteria(Class<T> type, String where, String... args) {
        // Empty varargs are passed as null so that no arguments are bound.
        return first(query(type, where, args.length == 0 ? null : args, null, "1"));
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> type, String where, String orderBy) {
        return query(type, where, null, orderBy, null);
    }

    /** The rows matching the where clause with its ? arguments. */
    public static <T extends SyncObject> List<T> findByCriteria(Class<T> type, String where, String orderBy, String... args) {
        return query(type, where, args.length == 0 ? null : args, orderBy, null);
    }

    /** The rows whose column is one of the values; none for no values. */
    public static <T extends SyncObject> List<T> findByCriteria(Class<T> type, String column, List<String> values) {
        if (values == null || values.isEmpty()) {
            return new ArrayList<>();
        }
        // Builds one placeholder per value; three values give "column IN (?,?,?)", with the values
        // bound in order.
        String marks = TextUtils.join(",", Collections.nCopies(values.size(), "?"));
        return query(type, column + " IN (" + marks + ")", values.toArray(new String[0]), null, null);
    }

    public static <T extends SyncObject> List<T> findByRawQuery(Class<T> type, String sql) {
        SQLiteDatabaseHolder db = prototype(type).getDatabase();
        if (db == null) {
            return new ArrayList<>();
        }
        return load(type, db.rawQuery(sql, null));
    }

    public static long getCount(Class<? extends SyncObject> type, String where, String[] args) {
        SyncObject prototype = prototype(type);
        SQLiteDatabaseHolder db = prototype.getDatabase();
        if (db == null) {
            return 0;
        }
        // Counts the matching rows with count(*). The result is 0 when the cursor has no row.
        Cursor cursor = db.query(prototype.getTableName(), new String[]{"count(*)"}, where, args, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    // ---------------------------------------------------------------- row

    /** Inserts the row, or updates the stored row with the same pk or else the same oid. */
    public void save() {
        SQLiteDatabaseHolder db = getDatabase();
        if (db == null) {
            throw new IllegalStateException("no database for " + getTableName());
        }
        // Works on a copy without pk, so an update never rewrites the key and an insert lets the
        // database assign it.
        ContentValues row = new ContentValues(values);
        row.remove(PK);
        int updated = 0;
        // Updates by pk when the object has been loaded or saved before, otherwise by oid. With
        // neither key, no update is tried.
        if (getId() > 0) {
            updated = db.update(getTableName(), row, PK + " = ?", new String[]{String.valueOf(getId())});
        } else if (getOid() != null) {
            updated = db.update(getTableName(), row, OID + " = ?", new String[]{getOid()});
        }
        // When no row was updated, the row is inserted and the new pk is kept; insertOrThrow
        // throws on failure. For example, a new ScheduleItem has pk 0 and an oid set by its own
        // save, so the update by oid matches 0 rows and the row is inserted.
        if (updated == 0) {
            values.put(PK, db.insertOrThrow(getTableName(), null, row));
        } else if (getId() <= 0) {
            SyncObject stored = findFirstByOid(getClass(), getOid());
            if (stored != null) {
                values.put(PK, stored.getId());
            }
        }
    }

    public void delete() {
        SQLiteDatabaseHolder db = getDatabase();
        if (db == null) {
            return;
        }
        // Deletes by the same key order as save: pk when positive, otherwise oid. With neither
        // key, nothing is deleted.
        if (getId() > 0) {
            db.delete(getTableName(), PK + " = ?", new String[]{String.valueOf(getId())});
        } else if (getOid() != null) {
            db.delete(getTableName(), OID + " = ?", new String[]{getOid()});
        }
    }

    public ContentValues getContentValues() {
        return values;
    }

    public long getId() {
        Long id = values.getAsLong(PK);
        // A missing pk reads as 0, which save and delete treat as not yet stored.
        return id == null ? 0 : id;
    }

    public void setId(long id) {
        values.put(PK, id);
    }

    public String getOid() {
        return values.getAsString(OID);
    }

    public void setOid(String oid) {
        values.put(OID, oid);
    }

    protected String getString(String column) {
        return values.getAsString(column);
    }

    protected void setString(String column, String value) {
        values.put(column, value);
    }

    protected int getInt(String column) {
        // A missing column reads as 0.
        Integer value = values.getAsInteger(column);
        return value == null ? 0 : value;
    }

    /** True for 1, "1", "true", "t" and "y". */
    protected boolean getBoolean(String column) {
        String value = values.getAsString(column);
        // setBoolean stores 1 or 0, which read back as "1", true, and "0", false. Any other text,
        // such as "yes", reads false.
        return value != null && ("1".equals(value) || "true".equalsIgnoreCase(value) || "t".equalsIgnoreCase(value) || "y".equalsIgnoreCase(value));
    }

    protected void setBoolean(String column, boolean value) {
        values.put(column, value ? 1 : 0);
    }

    /** A date column, stored as UTC "yyyy-MM-dd HH:mm:ss" (an ISO "T" between date and time also reads). */
    protected Date getDate(String column) {
        String value = values.getAsString(column);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            // A 'T' separator is turned into a space before parsing.
            // SimpleDateFormat.parse(String) may stop before the end of the text, so trailing
            // parts such as fractions can be ignored. Text that does not parse gives null.
            return dateFormat().parse(value.replace('T', ' '));
        } catch (ParseException e) {
            return null;
        }
    }

    protected void setDate(String column, Date date) {
        // A null date stores null, which clears the column.
        values.put(column, date == null ? null : dateFormat().format(date));
    }

    /** A new formatter for date columns: UTC "yyyy-MM-dd HH:mm:ss". */
    public static SimpleDateFormat dateFormat() {
        // Each call returns a new SimpleDateFormat, so no formatter is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** The value of a settings table's row with that name (columns name and value), or null. */
    protected static String valueNamed(Class<? extends SyncObject> type, String name) {
        // Looks up the settings row by its name column, returning null when there is none.
        SyncObject setting = findFirstByField(type, "name", name);
        return setting == null ? null : setting.getString("value");
    }

    /** Stores the value under the name in a settings table. */
    protected static <T extends SyncObject> void saveValueNamed(Class<T> type, String name, String value) {
        // Reuses the row already holding that name, or creates one. A new row has neither pk nor
        // oid, so save inserts it.
        T setting = findFirstByField(type, "name", name);
        if (setting == null) {
            setting = prototype(type);
            setting.setString("name", name);
        }
        setting.setString("value", value);
        setting.save();
    }

    /** "First Last" of the first_name and last_name columns, followed by ", suffix" when there is one. */
    protected String fullNameWithSuffixOfColumns() {
        StringBuilder name = new StringBuilder();
        // Joins the non-empty parts with one space. For example, first_name "A", an empty
        // last_name and suffix "B" give "A, B", and empty names with suffix "B" give ", B".
        for (String part : new String[]{getString("first_name"), getString("last_name")}) {
            if (!TextUtils.isEmpty(part)) {
                name.append(name.length() > 0 ? " " : "").append(part);
            }
        }
        if (!TextUtils.isEmpty(getString("suffix"))) {
            name.append(", ").append(getString("suffix"));
        }
        return name.toString();
    }

    // ---------------------------------------------------------------- parcel

    protected void readFromParcel(Parcel source) {
        // Replaces the whole values object with the one writeToParcel wrote.
        values = source.readParcelable(ContentValues.class.getClassLoader());
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(values, flags);
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // The simple class name followed by the ContentValues' own text form.
        return getClass().getSimpleName() + values;
    }
}
