/*
 * Opens an ARCore session for raw depth and polls it on the main looper about every 33 ms. It
 * stops once two tracked camera poses in a row pass DepthSamples.isStill and the frame has depth.
 * That frame's samples are written as JSON to wbl-depth-reference.json in the cache directory, and
 * the activity finishes with RESULT_OK. Every failure goes through skip, which also returns
 * RESULT_OK but adds skipped and reason extras. The availability callback creates the session,
 * onResume and onPause resume and pause it, and onDestroy closes it.
 */
package jmn.wbl;

import android.app.Activity;
import android.content.Intent;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.NotYetAvailableException;
import com.google.ar.core.exceptions.UnavailableException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** Leaves ARCore's raw depth, taken once the camera holds still, as the depth reference. */
public class DepthScanActivity extends Activity {
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Null until the availability callback creates it, hence the null checks in the lifecycle
   * methods.
   */
  private Session session;
  /**
   * Last tracked pose as a 16-float column-major matrix; every tracked frame that is not saved
   * replaces it.
   */
  private float[] previous;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ArCoreApk.getInstance().checkAvailabilityAsync(this, availability -> {
      // The check answers later, when the activity may already be closing.
      if (isFinishing()) return;
      if (availability != ArCoreApk.Availability.SUPPORTED_INSTALLED) {
        // isSupported also holds for supported devices that lack a current ARCore; unknown results
        // get the no-support message.
        skip(availability.isSupported() ? "ARCore is not installed." : "This device does not support ARCore.");
        return;
      }
      try {
        session = new Session(this);
      } catch (UnavailableException exception) {
        skip("ARCore could not start on this device.");
        return;
      }
      if (!session.isDepthModeSupported(Config.DepthMode.RAW_DEPTH_ONLY)) {
        skip("This device gives no depth.");
        return;
      }
      session.configure(new Config(session).setDepthMode(Config.DepthMode.RAW_DEPTH_ONLY)
          .setTextureUpdateMode(Config.TextureUpdateMode.EXPOSE_HARDWARE_BUFFER));
      // onResume ran while session was still null, so the first resume happens here.
      start();
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (session != null) start();
  }

  private void start() {
    try {
      session.resume();
      handler.post(this::frame);
    } catch (CameraNotAvailableException exception) {
      skip("The camera could not be opened.");
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stops the frame loop first, because update on a paused session throws.
    handler.removeCallbacksAndMessages(null);
    if (session != null) session.pause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (session != null) session.close();
  }

  private void frame() {
    try {
      Frame frame = session.update();
      Camera camera = frame.getCamera();
      if (camera.getTrackingState() == TrackingState.TRACKING) {
        float[] pose = new float[16];
        camera.getPose().toMatrix(pose, 0);
        if (previous != null && DepthSamples.isStill(previous, pose) && save(frame)) {
          setResult(RESULT_OK);
          finish();
          return;
        }
        previous = pose;
      }
      handler.postDelayed(this::frame, 33);
    } catch (Exception exception) {
      skip("The camera could not give a depth reference.");
    }
  }

  /** Returns false while the frame has no depth yet. */
  private boolean save(Frame frame) throws Exception {
    DepthSamples samples;
    try (Image depth = frame.acquireRawDepthImage16Bits(); Image confidence = frame.acquireRawDepthConfidenceImage()) {
      Image.Plane depthPlane = depth.getPlanes()[0];
      Image.Plane confidencePlane = confidence.getPlanes()[0];
      samples = DepthSamples.read(depth.getWidth(), depth.getHeight(),
          depthPlane.getBuffer(), depthPlane.getRowStride(), depthPlane.getPixelStride(),
          confidencePlane.getBuffer(), confidencePlane.getRowStride(), confidencePlane.getPixelStride());
    } catch (NotYetAvailableException exception) {
      // Depth is not ready yet: frame sets previous to this pose, and the loop tries again 33 ms
      // later.
      return false;
    }
    JSONArray metres = new JSONArray();
    // NaN has no JSON number form, so a missing depth is written as null.
    for (double value : samples.metres) metres.put(Double.isNaN(value) ? JSONObject.NULL : value);
    try (FileOutputStream output = new FileOutputStream(new File(getCacheDir(), "wbl-depth-reference.json"))) {
      output.write(new JSONObject().put("width", samples.width).put("height", samples.height).put("coverage", samples.coverage())
          .put("metres", metres).put("confidence", new JSONArray(samples.confidence)).toString().getBytes(StandardCharsets.UTF_8));
    }
    return true;
  }

  private void skip(String reason) {
    // The caller tells a skip from a finished scan by the skipped extra, since both use RESULT_OK.
    setResult(RESULT_OK, new Intent().putExtra("skipped", true).putExtra("reason", reason));
    finish();
  }
}
