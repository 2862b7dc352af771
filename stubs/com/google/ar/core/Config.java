// Stand-in for ARCore's Config (not served here).
package com.google.ar.core;

public class Config {
  public enum DepthMode { RAW_DEPTH_ONLY }

  public enum TextureUpdateMode { EXPOSE_HARDWARE_BUFFER }

  public Config(Session session) {}

  /**
   * The mode is dropped; ARCore's Config keeps it.
   */
  public Config setDepthMode(DepthMode mode) { return this; }

  public Config setTextureUpdateMode(TextureUpdateMode mode) { return this; }
}
