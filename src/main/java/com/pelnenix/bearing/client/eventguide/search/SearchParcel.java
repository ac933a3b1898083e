package com.pelnenix.bearing.client.eventguide.search;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** The state of a screen's search field: expanded or not, the text typed and the text submitted ("" when none). */
public class SearchParcel implements Parcelable {

    private boolean searchExpanded;
    private CharSequence ongoingSearch = "";
    private CharSequence submittedSearch = "";

    public static final Creator<SearchParcel> CREATOR = new Creator<SearchParcel>() {
        @Override
        public SearchParcel createFromParcel(Parcel in) {
            SearchParcel parcel = new SearchParcel();
            parcel.searchExpanded = in.readInt() != 0;
            parcel.setOngoingSearch(TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in));
            parcel.setSubmittedSearch(TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in));
            return parcel;
        }

        @Override
        public SearchParcel[] newArray(int size) {
            return new SearchParcel[size];
        }
    };

    public boolean isSearchExpanded() {
        return searchExpanded;
    }

    public void setSearchExpanded(boolean searchExpanded) {
        this.searchExpanded = searchExpanded;
    }

    public CharSequence getOngoingSearch() {
        return ongoingSearch;
    }

    public void setOngoingSearch(CharSequence search) {
        ongoingSearch = search == null ? "" : search;
    }

    public CharSequence getSubmittedSearch() {
        return submittedSearch;
    }

    public void setSubmittedSearch(CharSequence search) {
        submittedSearch = search == null ? "" : search;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(searchExpanded ? 1 : 0);
        TextUtils.writeToParcel(ongoingSearch, dest, flags);
        TextUtils.writeToParcel(submittedSearch, dest, flags);
    }
}
