// Stand-in for ARCore (not served here): a device that sees the scene in the JSON file named by the
// system property wbl.arcore.scene, tracking and holding still. Without it, the device doesn't support ARCore.
package com.google.ar.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public class ArCoreApk {
  public enum Availability {
    UNSUPPORTED_DEVICE_NOT_CAPABLE, SUPPORTED_INSTALLED;

    /**
     * Only SUPPORTED_INSTALLED counts as supported here; ARCore also counts its not-installed and
     * too-old states as supported.
     */
    public boolean isSupported() { return this == SUPPORTED_INSTALLED; }
  }

  public static ArCoreApk getInstance() { return new ArCoreApk(); }

  public void checkAvailabilityAsync(Context applicationContext, Consumer<Availability> callback) {
    Availability availability = System.getProperty("wbl.arcore.scene") == null
      ? Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE : Availability.SUPPORTED_INSTALLED;
    new Handler(Looper.getMainLooper()).post(() -> callback.accept(availability));
  }
}
