package com.pelnenix.bearing.client.eventguide.gallery;

import android.content.ContentValues;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
            if (getOid() != null) {
                for (Asset asset : SyncObject.findByCriteria(Asset.class, "entity_record_oid", Collections.singletonList(getOid()))) {
                    ContentValues values = asset.getContentValues();
                    if (TextUtils.equals(getTableName(), values.getAsString("entity_table_name"))
                            && asset.getAssetType() != null && asset.getAssetType().startsWith("IMAGE")) {
                        detailImages.add(asset);
                    }
                }
                Collections.sort(detailImages, Comparator.comparingInt(asset -> {
                    Integer position = asset.getContentValues().getAsInteger("position");
                    return position == null ? 0 : position;
                }));
            }
        }
        return detailImages;
    }
}
