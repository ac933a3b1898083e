package com.pelnenix.bearing.client.model;

/** Where a share goes. */
public enum SocialNetwork {
    COMPASS
}
