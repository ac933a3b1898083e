package com.pelnenix.bearing.client.model;

/**
 * One level of a multi-level list (the event database's multi_level_lists table): the list's name and
 * level, its title, the table its rows come from, and its query, a JavaScript program. The program
 * sees the list's bind variables as <code>params</code> and a function
 * <code>query(sql, arg...)</code> that runs parameterised SQL on the event database and returns the
 * rows as objects; it may set <code>listParams</code> (e.g. <code>{cellFavoriting: 1}</code>) and
 * defines <code>rows()</code>, returning the row objects (title, subtitle, header, oid, assetPath,
 * assetUrl).
 */
public class ListTemplate extends SyncObject {

    @Override
    public String getTableName() {
        return "multi_level_lists";
    }

    /** The template of that list and level, or null. */
    public static ListTemplate find(String listName, int listLevel) {
        return listName == null ? null
                : findFirstByCriteria(ListTemplate.class, "list_name = ? AND list_level = ?", listName, String.valueOf(listLevel));
    }

    public String getListName() {
        return getString("list_name");
    }

    public int getListLevel() {
        return getInt("list_level");
    }

    public String getTitle() {
        return getString("title");
    }

    /** The table of the entities the rows show. */
    public String getEntityTableName() {
        return getString("entity_table_name");
    }

    public String getQuery() {
        return getString("query");
    }
}
