package com.pelnenix.bearing.client.eventguide.banner;

/** Told when the banner service moves to its next banner. */
public interface IBannerServiceDelegate {

    void bannerTimerFired();
}
