// Stand-in for ARCore's Camera (not served here): it tracks and holds still at the origin.
package com.google.ar.core;

public class Camera {
  public TrackingState getTrackingState() { return TrackingState.TRACKING; }

  public Pose getPose() { return new Pose(); }
}
