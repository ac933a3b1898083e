package com.pelnenix.bearing.client.eventguide.sync;

import java.util.ArrayList;
import java.util.Observable;

/**
 * The sync state observers see: 1 tables changed ({@link #getTables()}), 2 big sync started,
 * 4 big sync succeeded, 5 big sync failed.
 */
public class SyncObservable extends Observable {

    private int syncState;
    private ArrayList<String> tables;

    public int getSyncState() {
        return syncState;
    }

    /** The tables changed by a down-sync task (state 1), otherwise null. */
    public ArrayList<String> getTables() {
        return tables;
    }

    /** Moves to the state and tells the observers (on the calling thread). */
    void changeState(int state, ArrayList<String> changedTables) {
        syncState = state;
        tables = changedTables;
        setChanged();
        notifyObservers();
    }
}
