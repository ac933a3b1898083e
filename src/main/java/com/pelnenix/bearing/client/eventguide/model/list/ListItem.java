package com.pelnenix.bearing.client.eventguide.model.list;

/** A row of a sectioned list: a section header or an item under its section; the app reads only its section. */
public class ListItem<T> {

    public enum ListItemType { SECTION_HEADER, LIST_ITEM }

    private final String sectionHeader;

    public ListItem(ListItemType type, String sectionHeader, T item) {
        this.sectionHeader = sectionHeader;
    }

    public String getSectionHeader() {
        return sectionHeader;
    }
}
