package com.pelnenix.bearing.client.model;

/** A place of the event (the event database's locations table), on one of its maps. */
public class Location extends SyncObject {

    @Override
    public String getTableName() {
        return "locations";
    }

    public String getName() {
        return getString("name");
    }

    public String getMapOid() {
        return getString("map_oid");
    }

    /** Null when the place has none. */
    public Double getLatitude() {
        return values.getAsDouble("latitude");
    }

    /** Null when the place has none. */
    public Double getLongitude() {
        return values.getAsDouble("longitude");
    }
}
