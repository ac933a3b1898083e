/*
 * Exposes sponsor organizations from the local database as a read-only content provider. query
 * takes the query builder of the writable database, maps projection names to aliased SQL
 * expressions, joins each organization to its sponsorship level, location, main image asset and a
 * group-restriction summary, and keeps only accessible sponsors. When no writable database is
 * available it returns null. Insert, update and delete change nothing, and onCreate returns false.
 */
package com.pelnenix.bearing.client.eventguide.sponsors.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;

import java.util.HashMap;
import java.util.Map;

public class SponsorsContentProvider extends ContentProvider {

	private static final UriMatcher uriMatcher;

	/* Create UriMatchers */

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.pelnenix.appWIkosOmdo8.sponsors.provider", "sponsors", 0);
	}

	/**
	 * Returns the content URI for the same authority and path registered with the matcher above.
	 */
	public static Uri getUri() {
		return Uri.parse("content://com.pelnenix.appWIkosOmdo8.sponsors.provider/sponsors");
	}

	/* Class Methods */

	public SponsorsContentProvider() {}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilderHolder queryBuilder = null;
		StorageManager storageManager = StorageManager.getInstance();

		// When no writable database is available, queryBuilder stays null and the method returns
		// null.
		if (storageManager.getWritableDatabase() != null) {
			Map<String, String> projectionMap;

			queryBuilder = storageManager.getWritableDatabase().getSQLiteQueryBuilder();

			// Keys are the column names callers may request; values are the SQL emitted for them.
			// The primary key is aliased to _id, and the location name falls back to the
			// organization's own location_name and then to an empty string.
			projectionMap = new HashMap<>();
			projectionMap.put("o.pk", "o.pk AS _id");
			projectionMap.put("o.oid", "o.oid AS oid");
			projectionMap.put("o.featured", "o.featured AS featured");
			projectionMap.put("a.asset_url", "a.asset_url AS asset_url");
			projectionMap.put("o.organization_name", "o.organization_name AS organization_name");
			projectionMap.put("COALESCE(l.name, IFNULL(o.location_name,''))", "COALESCE(l.name, IFNULL(o.location_name,'')) AS location_name");
			projectionMap.put("s.name", "s.name AS sponsorship_level");
			queryBuilder.setProjectionMap(projectionMap);

			// Left joins keep organizations with no level, location or image. The subquery yields,
			// for each organization that has group restrictions, whether any restriction matches a
			// row in user_groups.
			queryBuilder.setTables("organizations o " +
					"LEFT OUTER JOIN sponsorship_levels s " +
					"ON o.sponsorship_level_oid = s.oid " +
					"LEFT OUTER JOIN locations l " +
					"ON o.location_oid = l.oid " +
					"LEFT OUTER JOIN assets a " +
					"ON a.entity_table_name = 'organizations' AND a.entity_record_oid  = o.oid AND a.asset_type = 'IMAGE_MAIN'  " +
					"LEFT OUTER JOIN ( " +
					"SELECT entity_record_oid, COUNT(g.oid) > 0 AS accessible " +
					"FROM group_restrictions gr " +
					"LEFT JOIN user_groups g ON (gr.group_oid = g.oid) " +
					"WHERE entity_table_name = 'organizations' " +
					"GROUP BY gr.entity_record_oid " +
					") gr ON o.oid = gr.entity_record_oid");

			/* Add restrictions */
			queryBuilder.appendWhere("(gr.accessible IS NULL OR gr.accessible = 1)");
			// appendWhere concatenates its text, hence the leading space and AND; the sponsor flag
			// is accepted in its text forms y, 1 or t.
			queryBuilder.appendWhere(" AND o.is_sponsor IN ('y', '1', 't')");
		}

		// No grouping or having clause is applied; the caller's sort order is passed through.
		return (queryBuilder != null ? queryBuilder.query(projection, selection, selectionArgs, null, null, sortOrder) : null);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {return 0;}

	@Override
	public String getType(Uri uri) {
		// The same type string is returned whatever the URI.
		return "sponsor";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {return null;}

	@Override
	public boolean onCreate() {return false;}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {return 0;}
}
