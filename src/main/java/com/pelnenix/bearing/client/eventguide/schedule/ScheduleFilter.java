/*
 * Holds a set of track names and converts it to and from a query string of repeated "track"
 * parameters; FilterNames turns the same tracks into banner text.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** The tracks the sessions list is narrowed to, kept as a query string ("track=A&track=B"). */
public class ScheduleFilter {

    /**
     * A TreeSet keeps the tracks sorted and free of duplicates, so equal selections always give
     * the same query string. The list view model compares that string as part of its load key.
     */
    private final Set<String> tracks = new TreeSet<>();

    public ScheduleFilter(String filterQueryString) {
        if (!TextUtils.isEmpty(filterQueryString)) {
            // The leading "?" makes the text a URI query, so each "track" value is read and
            // decoded. For example, "track=B&track=A&track=B" yields B and A, stored as A, B.
            tracks.addAll(Uri.parse("?" + filterQueryString).getQueryParameters("track"));
        }
    }

    public ScheduleFilter(Collection<String> tracks) {
        this.tracks.addAll(tracks);
    }

    /** "" without a filter. */
    public String getFilterQueryString() {
        Uri.Builder builder = new Uri.Builder();
        for (String track : tracks) {
            builder.appendQueryParameter("track", track);
        }
        String query = builder.build().getEncodedQuery();
        // With no parameters the builder has no query and returns null.
        return query == null ? "" : query;
    }

    public List<String> getTracks() {
        // Returns a copy, so callers cannot change the filter through it.
        return new ArrayList<>(tracks);
    }

    public boolean isEmpty() {
        return tracks.isEmpty();
    }

    public FilterNames getFilterNames() {
        return new FilterNames(getTracks());
    }

    public void clearAllFilter() {
        tracks.clear();
    }

    /** The names of what the filter keeps, for its banner. */
    public static class FilterNames {
        private final List<String> names;

        FilterNames(List<String> names) {
            this.names = names;
        }

        /** "" without a filter. */
        public String getFilterBannerText(Context context) {
            return TextUtils.join(", ", names);
        }
    }
}
