// Stand-in for Capacitor's PermissionState (not served here).
package com.getcapacitor;

/**
 * Capacitor also defines DENIED and PROMPT_WITH_RATIONALE, which are absent here.
 */
public enum PermissionState { GRANTED, PROMPT }
