/*
 * main hands its arguments to the start test through the wbl.example property, and start prints
 * the lines that run returns. run gives a fresh BridgeActivity a listener that appends each answer
 * and event line to a list, then calls the method. It then settles a pending permission request
 * and any started activities, and idles the main looper once more. The plugin tests call host and
 * run directly.
 */
package jmn.wbl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** The app's part under Robolectric: calls PLUGIN METHOD JSON and prints the answers and events. */
@RunWith(RobolectricTestRunner.class)
public class Example {
  public static void main(String[] args) {
    System.setProperty("wbl.example", String.join(" ", args));
    System.setProperty("robolectric.usePreinstrumentedJars", "false");
    Result result = JUnitCore.runClasses(Example.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    // Limit 3 keeps the options whole even when they contain spaces: the args WBLDepth scan {}
    // give plugin WBLDepth, method scan and options {}. Fewer than three words throw
    // ArrayIndexOutOfBoundsException.
    String[] args = System.getProperty("wbl.example").split(" ", 3);
    run(args[0], args[1], args[2]).forEach(System.out::println);
  }

  static BridgeActivity host(List<String> output) throws ReflectiveOperationException {
    BridgeActivity host = Robolectric.buildActivity(BridgeActivity.class).setup().get();
    host.listener = output::add;
    host.registerPlugin(WBLDepthPlugin.class);
    host.registerPlugin(WBLGoogleBillingPlugin.class);
    return host;
  }

  static List<String> run(String plugin, String method, String options) throws Exception {
    List<String> output = new ArrayList<>();
    BridgeActivity host = host(output);
    host.callPluginMethod(plugin, method, new JSObject(options));
    ShadowActivity shadow = shadowOf(host);
    // Runs what the call posted, so that a permission request or a started activity is in place
    // before it is checked below.
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
    if (asked != null) {
      // The camera is granted unless wbl.camera is deny. The grant is set on the application
      // first, so that permission checks inside the callback already see it.
      boolean allow = !"deny".equals(System.getProperty("wbl.camera"));
      if (allow) shadowOf(host.getApplication()).grantPermissions(asked.requestedPermissions);
      host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
          new int[] { allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
    }
    for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
      // Implicit intents, such as the VIEW link to the Play subscriptions page, are only recorded
      // as lines; the permission request's own intent is dropped.
      if (started.getComponent() == null) {
        if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) output.add("intent " + started.getAction() + " " + started.getData());
        continue;
      }
      ActivityController<DepthScanActivity> scan = Robolectric.buildActivity(DepthScanActivity.class, started).setup();
      // At most 100 passes run the scan's posted frames; a scan that has not finished by then
      // still hands back whatever result it has set.
      for (int i = 0; i < 100 && !scan.get().isFinishing(); i++) shadowOf(Looper.getMainLooper()).runToEndOfTasks();
      ShadowActivity finished = shadowOf(scan.get());
      scan.pause().stop().destroy();
      shadow.receiveResult(started, finished.getResultCode(), finished.getResultIntent());
    }
    shadowOf(Looper.getMainLooper()).idle();
    return output;
  }
}
