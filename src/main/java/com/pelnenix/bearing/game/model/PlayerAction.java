package com.pelnenix.bearing.game.model;

/** A game action a player can be credited for. */
public final class PlayerAction {

    private PlayerAction() {
    }

    /** What triggered the action. */
    public enum TriggerName {
        SEND_MESSAGE
    }
}
