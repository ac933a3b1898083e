package com.pelnenix.bearing.client.socialsharing.interfaces;

/** An item that knows whether the user is among those who flagged it. */
public interface FlagIncludesYou {

    boolean getFlagIncludesYou();
}
