package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;

/** An image or file attached to a record of another table (entity_table_name, entity_record_oid). */
public class Asset extends SyncObject {

    @Override
    public String getTableName() {
        return "assets";
    }

    /** E.g. IMAGE_MAIN, or IMAGE_USER for an attendee's photo. */
    public String getAssetType() {
        return getString("asset_type");
    }

    public SizedLoadable getThumbnailLoadable(int width, int height) {
        return new SizedLoadable(getString("asset_url"), width, height);
    }
}
