package com.pelnenix.bearing.client.model;

/** A content page of the event (the event database's pages table). */
public class Page extends SyncObject {

    @Override
    public String getTableName() {
        return "pages";
    }

    public String getName() {
        return getString("name");
    }
}
