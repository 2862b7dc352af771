// Stand-in for ARCore's exception (not served here).
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception {}
