// Stand-in for ARCore (not served here): a device that sees the scene in the JSON file named by the
// system property wbl.arcore.scene, tracking and holding still.
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.media.Image;

import com.google.ar.core.exceptions.NotYetAvailableException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Frame {
  private final JSONObject scene;

  Frame(JSONObject scene) { this.scene = scene; }

  public Camera getCamera() { return new Camera(); }

  /**
   * Never throws NotYetAvailableException, unlike ARCore before depth is ready; each call builds a
   * fresh image from the scene.
   */
  public Image acquireRawDepthImage16Bits() throws NotYetAvailableException { return image("depth", ImageFormat.DEPTH16, 2); }

  public Image acquireRawDepthConfidenceImage() throws NotYetAvailableException { return image("confidence", ImageFormat.Y8, 1); }

  private Image image(String name, int format, int pixelStride) {
    int width = scene.optInt("width");
    int height = scene.optInt("height");
    JSONArray values = scene.optJSONArray(name);
    ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * pixelStride).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < width * height; i++) {
      if (pixelStride == 2) buffer.putShort((short) values.optInt(i));
      else buffer.put((byte) values.optInt(i));
    }
    buffer.rewind();
    Image.Plane plane = new Image.Plane() {
      @Override public int getRowStride() { return width * pixelStride; }
      @Override public int getPixelStride() { return pixelStride; }
      @Override public ByteBuffer getBuffer() { return buffer; }
    };
    return new Image() {
      { mIsImageValid = true; }
      @Override public int getFormat() { return format; }
      @Override public int getWidth() { return width; }
      @Override public int getHeight() { return height; }
      // Fixed at 0, unlike ARCore, where it is the frame's capture time.
      @Override public long getTimestamp() { return 0; }
      @Override public int getTransform() { return 0; }
      @Override public int getScalingMode() { return 0; }
      @Override public Image.Plane[] getPlanes() { return new Image.Plane[] { plane }; }
      @Override public void close() { mIsImageValid = false; }
    };
  }
}
