package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.interfaces;

/** A page the user can post to. */
public interface ActivityFeedPostHandler {

    /** Starts composing a post. */
    void post();
}
