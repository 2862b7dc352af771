// Stand-in for ARCore's Pose (not served here): the origin, unturned.
package com.google.ar.core;

public class Pose {
  public void toMatrix(float[] dest, int offset) {
    // Always writes the identity matrix (ones at 0, 5, 10, 15); ARCore writes the pose's own
    // transform.
    for (int i = 0; i < 16; i++) dest[offset + i] = i % 5 == 0 ? 1 : 0;
  }
}
