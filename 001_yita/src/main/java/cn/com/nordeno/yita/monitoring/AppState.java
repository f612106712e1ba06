/*
 * Enumerates the five states an application can be reported in.
 */
package cn.com.nordeno.yita.monitoring;

/**
 * application state
 */
public enum AppState {
    UNDEFINED, RUNNING, FINISHED, KILLED, FAILED
}
