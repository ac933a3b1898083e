package com.pelnenix.bearing.client.eventguide.controller;

/** A screen that follows the app's screen orientation lock. */
public interface IScreenLockable {
    void updateLockState();
}
