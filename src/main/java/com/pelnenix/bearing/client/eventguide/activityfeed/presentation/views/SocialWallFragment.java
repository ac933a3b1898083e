package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import com.pelnenix.bearing.R;

/** The event's posts gathered from social networks (feed posts that name their network). */
public class SocialWallFragment extends FeedPostsFragment {

    @Override
    protected String getSelection() {
        return "network IS NOT NULL";
    }

    @Override
    protected int getEmptyTitle() {
        return R.string.social_wall_empty_title;
    }
}
