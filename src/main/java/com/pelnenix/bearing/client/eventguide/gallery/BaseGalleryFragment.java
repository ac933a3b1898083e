package com.pelnenix.bearing.client.eventguide.gallery;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.ArrayList;
import java.util.List;

/** A gallery of one record's images; the arguments name the record's table and oid. */
public class BaseGalleryFragment extends Fragment {

    public static final String ARG_TABLE_NAME = "tableName";
    public static final String ARG_OID = "oid";

    private List<Asset> detailImages;

    public String getTableName() {
        return getArguments() == null ? null : getArguments().getString(ARG_TABLE_NAME);
    }

    public String getOid() {
        return getArguments() == null ? null : getArguments().getString(ARG_OID);
    }

    /** The record's IMAGE* assets in the open event, by position; read once, empty without a record or event. */
    public List<Asset> getDetailImages() {
        if (detailImages == null) {
            detailImages = new ArrayList<>();
            if (getOid() != null && getTableName() != null) {
                detailImages.addAll(SyncObject.findByCriteria(Asset.class,
                        "entity_table_name = ? AND entity_record_oid = ? AND asset_type LIKE 'IMAGE%'", "position", getTableName(), getOid()));
            }
        }
        return detailImages;
    }
}
