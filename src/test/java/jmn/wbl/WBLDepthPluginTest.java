/*
 * Tests the WBLDepth plugin through Example.run and Example.host. wbl.arcore.scene chooses whether
 * ARCore is present and what it sees, and wbl.camera decides the camera grant. DepthSamples'
 * sampling and stillness are tested directly.
 */
package jmn.wbl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WBLDepthPluginTest {
  @After
  public void forget() { System.clearProperty("wbl.arcore.scene"); }

  private static List<String> scan() throws Exception { return Example.run("WBLDepth", "scan", "{}"); }

  @Test
  public void capabilitiesFollowArCore() throws Exception {
    assertEquals(List.of("resolve {\"available\":false,\"installed\":false}"), Example.run("WBLDepth", "capabilities", "{}"));
    System.setProperty("wbl.arcore.scene", "stubs/scene.json");
    assertEquals(List.of("resolve {\"available\":true,\"installed\":true}"), Example.run("WBLDepth", "capabilities", "{}"));
  }

  @Test
  public void scanAnswersTheSceneAsSnapshot() throws Exception {
    System.setProperty("wbl.arcore.scene", "stubs/scene.json");
    // coverage 0.625 is the 5 of 8 samples that have a depth; the three nulls have none.
    assertEquals(List.of("resolve {\"snapshot\":{\"width\":4,\"height\":2,\"coverage\":0.625,"
        + "\"metres\":[null,0.151,5.999,null,null,2.5,3,3.5],\"confidence\":[0,1,2,0,0,2,1,2]}}"), scan());
  }

  @Test
  public void scanWithoutCameraOrArCore() throws Exception {
    // Denying the camera rejects the call; once the camera is allowed, the scan is skipped because
    // no scene is set.
    System.setProperty("wbl.camera", "deny");
    assertEquals(List.of("reject Camera permission is needed for a depth reference."), scan());
    System.clearProperty("wbl.camera");
    assertEquals(List.of("resolve {\"skipped\":true,\"reason\":\"This device does not support ARCore.\"}"), scan());
  }

  @Test
  public void scanRejectsASecondScanAndATooLargeReference() throws Exception {
    List<String> output = new ArrayList<>();
    BridgeActivity host = Example.host(output);
    ShadowActivity shadow = shadowOf(host);
    shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    host.callPluginMethod("WBLDepth", "scan", new JSObject());
    // The second call arrives while the first scan is still open and is rejected at once;
    // cancelling the first scan then resolves it as cancelled.
    host.callPluginMethod("WBLDepth", "scan", new JSObject());
    shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    host.callPluginMethod("WBLDepth", "scan", new JSObject());
    File reference = new File(host.getCacheDir(), "wbl-depth-reference.json");
    // A reference of 2,800,001 bytes is refused as unreadable and then deleted, as the last
    // assertion checks.
    Files.write(reference.toPath(), new byte[2_800_001]);
    shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, null);
    assertEquals(List.of("reject A depth scan is already open.", "resolve {\"cancelled\":true}",
        "reject Could not read the depth reference. Record without depth or retry."), output);
    assertFalse(reference.exists());
  }

  @Test
  public void samplesAreCappedAndTakenWhenStill() {
    ByteBuffer depth = ByteBuffer.allocate(640 * 480 * 2).order(ByteOrder.LITTLE_ENDIAN);
    ByteBuffer confidence = ByteBuffer.allocate(640 * 480);
    // Only pixel (4,4) gets a depth, 2000, and a confidence, 200. The read below passes row
    // strides of 1280 and 640 bytes.
    depth.putShort((4 * 640 + 4) * 2, (short) 2000);
    confidence.put(4 * 640 + 4, (byte) 200);
    DepthSamples frame = DepthSamples.read(640, 480, depth, 1280, 2, confidence, 640, 1);
    // 640 x 480 shrinks to 80 x 60, one sample per 8 x 8 block. The first sample is pixel (4,4),
    // so 2000 reads as 2.0 metres.
    assertEquals(80 * 60, frame.metres.length);
    assertEquals(2.0, frame.metres[0], 0);
    // A 40 x 30 image is below the cap and keeps its width.
    assertEquals(40, DepthSamples.read(40, 30, depth, 80, 2, confidence, 40, 1).width);
    float[] still = new float[16];
    float[] moved = new float[16];
    float[] turned = new float[16];
    // Entry 12 of the column-major pose matrix is the x translation, and a move of 0.016 there is
    // not still; neither is a change of 0.05 in entry 0.
    moved[12] = 0.016f;
    turned[0] = 0.05f;
    assertTrue(DepthSamples.isStill(still, still.clone()));
    assertFalse(DepthSamples.isStill(still, moved));
    assertFalse(DepthSamples.isStill(still, turned));
  }
}
