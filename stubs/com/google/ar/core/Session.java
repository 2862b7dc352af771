// Stand-in for ARCore (not served here): a device that sees the scene in the JSON file named by the
// system property wbl.arcore.scene, tracking and holding still.
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableException;

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;

public class Session {
  private final JSONObject scene;

  public Session(Context context) throws UnavailableException {
    try {
      scene = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("wbl.arcore.scene")))));
    } catch (Exception exception) {
      throw new UnavailableException();
    }
  }

  /**
   * Support rests on the scene having a depth key, not on the device or the mode passed.
   */
  public boolean isDepthModeSupported(Config.DepthMode mode) { return scene.has("depth"); }

  public void configure(Config config) {}

  public void resume() throws CameraNotAvailableException {}

  public void pause() {}

  public void close() {}

  public Frame update() throws CameraNotAvailableException { return new Frame(scene); }
}
