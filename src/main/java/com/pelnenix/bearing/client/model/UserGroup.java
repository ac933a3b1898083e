package com.pelnenix.bearing.client.model;

import java.util.List;

/** A group the user belongs to in the open event (the event database's user_groups table). */
public class UserGroup extends SyncObject {

    @Override
    public String getTableName() {
        return "user_groups";
    }

    public static int getGroupOidsCountFromDb() {
        return (int) getCount(UserGroup.class, null, null);
    }

    /** Stores a group row for each oid not stored yet. */
    public static void updateUserGroupOids(List<String> groupOids) {
        for (String oid : groupOids) {
            if (findFirstByOid(UserGroup.class, oid) == null) {
                UserGroup group = new UserGroup();
                group.setOid(oid);
                group.save();
            }
        }
    }
}
