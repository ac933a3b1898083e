/*
 * Backs one list level with a JavaScript program. The constructor runs the template's query once;
 * the program sees the bind variables as params and can call query() for SQL on the open event
 * database. Later, loadRows, called in the background by the PagedListLoader, calls the program's
 * rows to get the level's rows as JSONObjects. JavaScriptQueryCursor keeps the program's scope
 * between these two steps. equals and hashCode let a running loader be kept for an equal model.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.database.Cursor;

import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list level's model: its template and bind variables, and the template's JavaScript query (see
 * {@link ListTemplate}) evaluated against the open event database.
 */
public class JavaScriptListQueryCursorModel implements PagedListLoader.PagingModel {

    private static final String TAG = JavaScriptListQueryCursorModel.class.getSimpleName();

    private final ListTemplate template;
    private final HashMap<String, Object> bindVariables;
    private final JavaScriptQueryCursor cursor;

    public JavaScriptListQueryCursorModel(ListTemplate template, HashMap<String, Object> bindVariables) {
        this.template = template;
        // A null map becomes an empty one, so key and evaluate can iterate without checks.
        this.bindVariables = bindVariables == null ? new HashMap<String, Object>() : bindVariables;
        // The script runs here, on the thread that builds the model. A null cursor makes loadRows
        // return no rows.
        this.cursor = template == null ? null : JavaScriptQueryCursor.evaluate(template.getQuery(), this.bindVariables);
    }

    public String getTableName() {
        return template == null ? null : template.getEntityTableName();
    }

    public String getListTitle() {
        return template == null ? null : template.getTitle();
    }

    /** The evaluated query; null when the template has none or it does not run. */
    public JavaScriptQueryCursor getJavaScriptQueryCursor() {
        return cursor;
    }

    @Override
    public List<JSONObject> loadRows() {
        return cursor == null ? new ArrayList<JSONObject>() : cursor.getRows();
    }

    /** Models of the same template and bind variables load the same rows. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof JavaScriptListQueryCursorModel)) {
            return false;
        }
        JavaScriptListQueryCursorModel other = (JavaScriptListQueryCursorModel) o;
        // Both templates must exist and share an id, and the bind variables must match by content.
        // hashCode uses only the bind variables, which stays consistent because equal models have
        // equal keys.
        return template != null && other.template != null && template.getId() == other.template.getId()
                && key(bindVariables).equals(key(other.bindVariables));
    }

    @Override
    public int hashCode() {
        return key(bindVariables).hashCode();
    }

    /**
     * Arrays compare by identity, so each one is replaced by a list view of it. Two maps holding
     * separate but equal String[] {"a"} arrays then compare equal.
     */
    private static Map<String, Object> key(Map<String, Object> variables) {
        Map<String, Object> key = new HashMap<>();
        for (Map.Entry<String, Object> entry : variables.entrySet()) {
            Object value = entry.getValue();
            key.put(entry.getKey(), value instanceof Object[] ? Arrays.asList((Object[]) value) : value);
        }
        return key;
    }

    /** The template's program, run once: its listParams, and its rows() on demand. */
    public static class JavaScriptQueryCursor {

        private final ScriptableObject scope;
        private final Map<String, Object> listParams = new HashMap<>();

        private JavaScriptQueryCursor(ScriptableObject scope) {
            this.scope = scope;
        }

        /** Runs the program's top level; null (logged) when it fails. */
        static JavaScriptQueryCursor evaluate(String script, Map<String, Object> bindVariables) {
            // Each enter is paired with the Context.exit in finally.
            Context cx = enter();
            try {
                ScriptableObject scope = cx.initStandardObjects();
                Scriptable params = cx.newObject(scope);
                for (Map.Entry<String, Object> entry : bindVariables.entrySet()) {
                    Object value = entry.getValue();
                    // Arrays become JavaScript arrays. The copy into an Object[] gives Rhino a
                    // plain Object array even when the value is a String[].
                    ScriptableObject.putProperty(params, entry.getKey(),
                            value instanceof Object[] ? cx.newArray(scope, Arrays.copyOf((Object[]) value, ((Object[]) value).length, Object[].class)) : value);
                }
                ScriptableObject.putProperty(scope, "params", params);
                ScriptableObject.putProperty(scope, "query", new QueryFunction());
                // A null script runs as empty, which leaves listParams and rows undefined, so the
                // cursor has no params and no rows.
                cx.evaluateString(scope, script == null ? "" : script, "list-template", 1, null);
                JavaScriptQueryCursor cursor = new JavaScriptQueryCursor(scope);
                Object listParams = ScriptableObject.getProperty(scope, "listParams");
                if (listParams instanceof Scriptable) {
                    // Each listParams property goes through toJava, and values that become null,
                    // such as nested objects, are left out.
                    for (Object id : ScriptableObject.getPropertyIds((Scriptable) listParams)) {
                        Object value = toJava(ScriptableObject.getProperty((Scriptable) listParams, String.valueOf(id)));
                        if (value != null) {
                            cursor.listParams.put(String.valueOf(id), value);
                        }
                    }
                }
                return cursor;
            } catch (RuntimeException e) {
                CCLogger.error(TAG, "evaluate", "The list query does not run", e);
                return null;
            } finally {
                Context.exit();
            }
        }

        public Map<String, Object> getListParams() {
            return listParams;
        }

        /** The rows that rows() returns now; none when it fails. */
        public synchronized List<JSONObject> getRows() {
            List<JSONObject> rows = new ArrayList<>();
            Context cx = enter();
            try {
                Object value = ScriptableObject.getProperty(scope, "rows");
                // rows may be a function, called with no arguments, or an array set at the
                // program's top level.
                if (value instanceof Function) {
                    value = ((Function) value).call(cx, scope, scope, new Object[0]);
                }
                if (value instanceof NativeArray) {
                    for (Object row : ((NativeArray) value).toArray()) {
                        // Elements that are not objects, such as numbers or strings, are skipped.
                        if (row instanceof Scriptable) {
                            rows.add(toJSON((Scriptable) row));
                        }
                    }
                }
            } catch (RuntimeException | JSONException e) {
                CCLogger.error(TAG, "getRows", "The list query failed", e);
                // Rows gathered before an error are dropped, so callers get every row or none.
                rows.clear();
            } finally {
                Context.exit();
            }
            return rows;
        }

        private static Context enter() {
            Context cx = Context.enter();
            // Level -1 runs Rhino in interpreted mode, which generates no JVM bytecode; Android
            // cannot load such bytecode.
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            return cx;
        }

        private static JSONObject toJSON(Scriptable row) throws JSONException {
            JSONObject json = new JSONObject();
            for (Object id : ScriptableObject.getPropertyIds(row)) {
                Object value = toJava(ScriptableObject.getProperty(row, String.valueOf(id)));
                if (value != null) {
                    json.put(String.valueOf(id), value);
                }
            }
            return json;
        }

        /** Whole numbers become Integers (or Longs), text Strings; undefined, objects and null become null. */
        private static Object toJava(Object value) {
            if (value instanceof Wrapper) {
                value = ((Wrapper) value).unwrap();
            }
            if (value instanceof Number) {
                double number = ((Number) value).doubleValue();
                // rint equals the number only for whole values. 3.0 becomes Integer 3, 3e10
                // becomes Long 30000000000, and 2.5 stays a Double. Infinities and NaN also stay
                // Doubles.
                if (number == Math.rint(number) && !Double.isInfinite(number)) {
                    return number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE ? (Object) (int) number : (Object) (long) number;
                }
                return number;
            }
            if (value instanceof CharSequence) {
                return value.toString();
            }
            // Booleans pass through; anything else, null and undefined included, becomes null and
            // is left out by callers.
            return value instanceof Boolean ? value : null;
        }
    }

    /** query(sql, arg...) or query(sql, [args]): the rows of parameterised SQL on the open event database. */
    private static class QueryFunction extends BaseFunction {

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            if (args.length == 0) {
                throw Context.reportRuntimeError("query needs an SQL statement");
            }
            // query(sql, [a, b]) spreads the array, and any other form binds the remaining
            // arguments. For example, query(sql, 1, "x") binds "1" and "x". An array is spread
            // only when it is the sole argument after the SQL.
            Object[] values = args.length == 2 && args[1] instanceof NativeArray ? ((NativeArray) args[1]).toArray()
                    : Arrays.copyOfRange(args, 1, args.length);
            String[] sqlArgs = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                // A null or undefined argument stops the query, and the message counts arguments
                // from 1 after the SQL.
                if (values[i] == null || values[i] == Context.getUndefinedValue()) {
                    throw Context.reportRuntimeError("query argument " + (i + 1) + " has no value");
                }
                // Each argument is bound as text, so 5 is bound as "5".
                sqlArgs[i] = Context.toString(values[i]);
            }
            List<Object> rows = new ArrayList<>();
            SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
            // With no open database, the program gets an empty array.
            if (db != null) {
                // try-with-resources closes the cursor even when reading a row throws.
                try (Cursor cursor = db.rawQuery(Context.toString(args[0]), sqlArgs)) {
                    while (cursor.moveToNext()) {
                        Scriptable row = cx.newObject(scope);
                        for (int c = 0; c < cursor.getColumnCount(); c++) {
                            ScriptableObject.putProperty(row, cursor.getColumnName(c), columnValue(cursor, c));
                        }
                        rows.add(row);
                    }
                }
            }
            return cx.newArray(scope, rows.toArray());
        }

        private static Object columnValue(Cursor cursor, int column) {
            switch (cursor.getType(column)) {
                case Cursor.FIELD_TYPE_NULL:
                    return null;
                case Cursor.FIELD_TYPE_INTEGER:
                    // JavaScript numbers are doubles. toJava later turns a whole value such as
                    // 42.0 back into Integer 42.
                    return (double) cursor.getLong(column);
                case Cursor.FIELD_TYPE_FLOAT:
                    return cursor.getDouble(column);
                default:
                    return cursor.getString(column);
            }
        }
    }
}
