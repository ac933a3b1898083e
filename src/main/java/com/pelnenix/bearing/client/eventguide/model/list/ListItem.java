package com.pelnenix.bearing.client.eventguide.model.list;

/** A row of a sectioned list: a section header or an item under its section. */
public class ListItem<T> {

    public enum ListItemType { SECTION_HEADER, LIST_ITEM }

    private final ListItemType type;
    private final String sectionHeader;
    private final T item;

    public ListItem(ListItemType type, String sectionHeader, T item) {
        this.type = type;
        this.sectionHeader = sectionHeader;
        this.item = item;
    }

    public ListItemType getType() {
        return type;
    }

    public String getSectionHeader() {
        return sectionHeader;
    }

    public T getItem() {
        return item;
    }
}
