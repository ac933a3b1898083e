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

    public double getLatitude() {
        Double value = values.getAsDouble("latitude");
        return value == null ? 0 : value;
    }

    public double getLongitude() {
        Double value = values.getAsDouble("longitude");
        return value == null ? 0 : value;
    }
}
