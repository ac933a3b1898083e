package com.pelnenix.bearing.game.model;

/** An action of the player that the game may reward. */
public class PlayerAction {

    public enum TriggerName {
        VIEW_ACTIVITY_FEED
    }
}
