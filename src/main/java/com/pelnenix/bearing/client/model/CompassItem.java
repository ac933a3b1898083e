package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/** An item the user makes in the guide (a note, a photo post), kept in the event database's compass_items table. */
public class CompassItem extends SyncObject implements Parcelable {

    public enum AttachmentStatus {
        NONE,
        UPLOADING,
        UPLOADED,
        UPLOADING_FAILED
    }

    public static final Creator<CompassItem> CREATOR = new Creator<CompassItem>() {
        @Override
        public CompassItem createFromParcel(Parcel source) {
            CompassItem item = new CompassItem();
            item.readFromParcel(source);
            return item;
        }

        @Override
        public CompassItem[] newArray(int size) {
            return new CompassItem[size];
        }
    };

    @Override
    public String getTableName() {
        return "compass_items";
    }

    /** A new, not yet stored photo post on the entity, uploading the image at the path with its caption. */
    public static CompassItem createPhotoItem(String entityTableName, String entityRecordOid, String caption, String attachmentPath) {
        CompassItem item = new CompassItem();
        item.setOid(UUID.randomUUID().toString());
        item.setString("message", caption);
        item.setString("entity_table_name", entityTableName);
        item.setString("entity_record_oid", entityRecordOid);
        item.setString("attachment_path", attachmentPath);
        item.setString("attachment_status", AttachmentStatus.UPLOADING.name());
        return item;
    }

    public String getMessage() {
        return getString("message");
    }

    public String getEntityTableName() {
        return getString("entity_table_name");
    }

    public String getEntityRecordOid() {
        return getString("entity_record_oid");
    }

    public String getAttachmentPath() {
        return getString("attachment_path");
    }

    public AttachmentStatus getAttachmentStatus() {
        String status = getString("attachment_status");
        return status == null ? AttachmentStatus.NONE : AttachmentStatus.valueOf(status);
    }

    /** Sets the status and stores it when the item is stored. */
    public void setAttachmentStatus(AttachmentStatus status) {
        setString("attachment_status", status.name());
        if (getId() > 0) {
            save();
        }
    }

    /** The item as the hub knows it: its oid, type, message and the entity it belongs to. */
    public JSONObject getSyncable() {
        try {
            JSONObject json = new JSONObject();
            json.put("oid", getOid());
            json.put("item_type", getString("item_type"));
            json.put("message", getMessage());
            json.put("entity_table_name", getEntityTableName());
            json.put("entity_record_oid", getEntityRecordOid());
            json.put("is_deleted", getBoolean("is_deleted"));
            return json;
        } catch (JSONException e) {
            return null;
        }
    }
}
