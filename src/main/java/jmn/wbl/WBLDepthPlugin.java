/*
 * Bridges a web layer to on-device depth capture: capabilities reports ARCore support, and scan
 * checks the camera permission, launches DepthScanActivity and waits for its result. The activity
 * and scanResult pass data through one JSON file in the cache directory. scan deletes any stale
 * copy before launching, and scanResult reads, returns and finally deletes it. The scanning flag
 * stops a second scan from starting while one is open.
 */
package jmn.wbl;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.ar.core.ArCoreApk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(
    name = "WBLDepth",
    permissions = { @Permission(alias = "camera", strings = { Manifest.permission.CAMERA }) }
)
public class WBLDepthPlugin extends Plugin {
  // Set just before the activity launches and cleared first in scanResult; a scan call that
  // arrives while it is true is rejected.
  private boolean scanning = false;

  @PluginMethod
  public void capabilities(PluginCall call) {
    // ARCore's availability check is started on the UI thread. available means the device is
    // supported at all, while installed is true only for the SUPPORTED_INSTALLED state.
    getActivity().runOnUiThread(() -> ArCoreApk.getInstance().checkAvailabilityAsync(
      getContext(),
      availability -> {
        JSObject result = new JSObject();
        result.put("available", availability.isSupported());
        result.put("installed", availability == ArCoreApk.Availability.SUPPORTED_INSTALLED);
        call.resolve(result);
      }
    ));
  }

  @PluginMethod
  public void scan(PluginCall call) {
    if (scanning) {
      call.reject("A depth scan is already open.");
      return;
    }

    if (getPermissionState("camera") != PermissionState.GRANTED) {
      // The same call is parked and resumed in cameraPermission, which re-enters scan once the
      // grant is confirmed.
      requestPermissionForAlias("camera", call, "cameraPermission");
      return;
    }

    scanning = true;
    File destination = new File(getContext().getCacheDir(), "wbl-depth-reference.json");
    // Removing a leftover file keeps an earlier scan's snapshot from being read as this scan's
    // result.
    destination.delete();
    Intent intent = new Intent(getContext(), DepthScanActivity.class);
    startActivityForResult(call, intent, "scanResult");
  }

  @PermissionCallback
  private void cameraPermission(PluginCall call) {
    if (getPermissionState("camera") == PermissionState.GRANTED) {
      scan(call);
    } else {
      call.reject("Camera permission is needed for a depth reference.");
    }
  }

  @SuppressWarnings("DataFlowIssue")
  @ActivityCallback
  private void scanResult(PluginCall call, ActivityResult result) {
    try {
      scanning = false;
      File file = new File(getContext().getCacheDir(), "wbl-depth-reference.json");
      // With no saved call to answer, the file is just discarded.
      if (call == null) {
        file.delete();
        return;
      }

      JSObject response = new JSObject();
      Intent data = result.getData();

      // A snapshot is returned only when the activity reports success and the file exists.
      // Otherwise a skipped extra with its reason is tried, and plain cancellation is the
      // fallback.
      if (result.getResultCode() == Activity.RESULT_OK && file.isFile()) {
        // Files over 2,800,000 bytes are refused; the thrown exception lands in the catch below
        // and rejects the call. Content that is not valid JSON fails the same way in the JSObject
        // constructor.
        if (file.length() > 2_800_000) {
          throw new IllegalStateException("Depth reference is too large.");
        }
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
          byte[] buffer = new byte[8192];
          int read;
          while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
          }
          response.put(
            "snapshot",
            new JSObject(new String(output.toByteArray(), StandardCharsets.UTF_8))
          );
        }
      } else if (data != null && data.getBooleanExtra("skipped", false)) {
        response.put("skipped", true);
        response.put("reason", data.getStringExtra("reason"));
      } else {
        response.put("cancelled", true);
      }

      call.resolve(response);
    } catch (Exception exception) {
      call.reject("Could not read the depth reference. Record without depth or retry.");
    } finally {
      File file = new File(getContext().getCacheDir(), "wbl-depth-reference.json");
      file.delete();
    }
  }
}
