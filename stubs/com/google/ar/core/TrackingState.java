// Stand-in for ARCore's TrackingState (not served here).
package com.google.ar.core;

/**
 * Only TRACKING exists; ARCore also has PAUSED and STOPPED.
 */
public enum TrackingState { TRACKING }
