// Stand-in for Capacitor's annotation (not served here).
package com.getcapacitor.annotation;

/**
 * No retention is given, so reflection cannot see this annotation at run time, unlike Capacitor's,
 * which is found that way.
 */
public @interface PermissionCallback {}
