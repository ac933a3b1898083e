/*
 * Holds a screen's search-field state so it can be written to and rebuilt from a Parcel.
 * writeToParcel writes the expanded flag as an int, then the ongoing text, then the submitted
 * text, and CREATOR reads them back in that same order, so a new field must go at the same place
 * on both sides. The text setters turn null into "", so both texts are non-null when written.
 */
package com.pelnenix.bearing.client.eventguide.search;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** The state of a screen's search field: expanded or not, the text being typed, the text submitted. */
public class SearchParcel implements Parcelable {

    public static final Creator<SearchParcel> CREATOR = new Creator<SearchParcel>() {
        @Override
        public SearchParcel createFromParcel(Parcel source) {
            SearchParcel parcel = new SearchParcel();
            // Only 1 reads as true; writeToParcel writes only 1 or 0.
            parcel.searchExpanded = source.readInt() == 1;
            // These two reads must stay in writeToParcel's order: ongoing first, then submitted.
            parcel.ongoingSearch = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
            parcel.submittedSearch = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
            return parcel;
        }

        @Override
        public SearchParcel[] newArray(int size) {
            return new SearchParcel[size];
        }
    };

    private boolean searchExpanded;
    private CharSequence ongoingSearch = "";
    private CharSequence submittedSearch = "";

    public SearchParcel() {
    }

    public boolean isSearchExpanded() {
        return searchExpanded;
    }

    public void setSearchExpanded(boolean expanded) {
        searchExpanded = expanded;
    }

    /** Never null: "" when unset. */
    public CharSequence getOngoingSearch() {
        return ongoingSearch;
    }

    public void setOngoingSearch(CharSequence search) {
        // Without this, a null would reach TextUtils.writeToParcel and could come back as null
        // from CREATOR.
        ongoingSearch = search == null ? "" : search;
    }

    /** Never null: "" when unset. */
    public CharSequence getSubmittedSearch() {
        return submittedSearch;
    }

    public void setSubmittedSearch(CharSequence search) {
        submittedSearch = search == null ? "" : search;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(searchExpanded ? 1 : 0);
        TextUtils.writeToParcel(ongoingSearch, dest, flags);
        TextUtils.writeToParcel(submittedSearch, dest, flags);
    }

    @Override
    public int describeContents() {
        // 0 means the contents hold no file descriptors.
        return 0;
    }
}
