/*
 * TrackedParameterMap uses these constants themselves as keys, so the name from toString() matters
 * only where a key is turned to text, as when POSITION becomes "position".
 */
package com.pelnenix.util.analytics;

/** The attributes of a recorded action; toString() is the attribute's name. */
public enum TrackedParameterType {
    EVENT_OID("eventOid"),
    VIEW_TITLE("viewTitle"),
    VIEW_TYPE_LIST("list"),
    VIEW_TYPE_DETAIL("detail"),
    VIEW_TYPE_MULTILEVEL_LIST("multilevelList"),
    ACTION("action"),
    ACTION_CONTEXT("actionContext"),
    NETWORK("network"),
    ENTITY_RECORD_OID("entityRecordOid"),
    ENTITY_TABLE_NAME("entityTableName"),
    ITEM_TYPE("itemType"),
    POSITION("position");

    private final String name;

    TrackedParameterType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
