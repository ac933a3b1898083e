package com.pelnenix.net;

/** Told how a long-running process (a file download) goes: its progress, its end or its failure. */
public interface ILongRunningProcessDelegate {

    void processDidUpdateToPercentComplete(int percent);

    /** @param process the process that completed */
    void processDidComplete(Object process);

    /** @param e the cause, or null when the process was stopped */
    void processDidError(String message, Exception e);
}
