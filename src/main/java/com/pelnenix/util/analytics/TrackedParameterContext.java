package com.pelnenix.util.analytics;

/** Where in the app an action was taken. */
public enum TrackedParameterContext {
    ACTION_CONTEXT_DETAIL("detail"),
    EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE("eventDirectoryCurrentAndFuture");

    private final String name;

    TrackedParameterContext(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
