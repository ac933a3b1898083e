package com.pelnenix.bearing.client.eventguide.search;

import android.os.Parcel;
import android.os.Parcelable;

/** A screen's search state across recreation: the search field's text, the submitted search, whether it is open. */
public class SearchParcel implements Parcelable {

    private boolean searchExpanded;
    private String ongoingSearch;
    private String submittedSearch;

    public SearchParcel() {
    }

    protected SearchParcel(Parcel in) {
        searchExpanded = in.readInt() != 0;
        ongoingSearch = in.readString();
        submittedSearch = in.readString();
    }

    public boolean isSearchExpanded() {
        return searchExpanded;
    }

    public void setSearchExpanded(boolean searchExpanded) {
        this.searchExpanded = searchExpanded;
    }

    /** The text in the search field; "" when none. */
    public CharSequence getOngoingSearch() {
        return ongoingSearch == null ? "" : ongoingSearch;
    }

    public void setOngoingSearch(String ongoingSearch) {
        this.ongoingSearch = ongoingSearch;
    }

    /** The last submitted search; "" when none. */
    public String getSubmittedSearch() {
        return submittedSearch == null ? "" : submittedSearch;
    }

    public void setSubmittedSearch(String submittedSearch) {
        this.submittedSearch = submittedSearch;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(searchExpanded ? 1 : 0);
        dest.writeString(ongoingSearch);
        dest.writeString(submittedSearch);
    }

    public static final Creator<SearchParcel> CREATOR = new Creator<SearchParcel>() {
        @Override
        public SearchParcel createFromParcel(Parcel in) {
            return new SearchParcel(in);
        }

        @Override
        public SearchParcel[] newArray(int size) {
            return new SearchParcel[size];
        }
    };
}
