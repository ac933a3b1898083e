package com.pelnenix.bearing.client.model;

/** A map of the event (the event database's maps table): a geographic map or an image of a floor plan. */
public class Map extends SyncObject {

    public enum MapType {
        GEO,
        IMAGE
    }

    @Override
    public String getTableName() {
        return "maps";
    }

    public String getName() {
        return getString("name");
    }

    /** The type stored in map_type; null when it names none. */
    public MapType getType() {
        String type = getString("map_type");
        for (MapType mapType : MapType.values()) {
            if (mapType.toString().equals(type)) {
                return mapType;
            }
        }
        return null;
    }

    public String getImageUrl() {
        return getString("image_url");
    }
}
