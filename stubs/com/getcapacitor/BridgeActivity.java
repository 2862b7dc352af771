// Stand-in for Capacitor's host activity (not served here). Answers and events go to its listener.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class BridgeActivity extends Activity {
  public Consumer<String> listener = line -> {};
  private final Map<String, Plugin> plugins = new HashMap<>();
  /** Plugin, call and callback name by request code. */
  private final List<Object[]> waiting = new ArrayList<>();

  public void registerPlugin(Class<? extends Plugin> type) throws ReflectiveOperationException {
    Plugin plugin = type.getConstructor().newInstance();
    plugin.bridge = this;
    plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
    plugin.load();
  }

  public void callPluginMethod(String pluginName, String methodName, JSObject options) throws ReflectiveOperationException {
    Plugin plugin = plugins.get(pluginName);
    Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
    if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
    // The method runs at once, by reflection on the caller's thread; Capacitor instead dispatches
    // calls that arrive from its WebView.
    method.invoke(plugin, new PluginCall(options, listener));
  }

  int waitFor(Plugin plugin, PluginCall call, String callbackName) {
    waiting.add(new Object[] { plugin, call, callbackName });
    return waiting.size() - 1;
  }

  private void callback(int requestCode, ActivityResult result) {
    Object[] entry = waiting.get(requestCode);
    try {
      for (Method method : entry[0].getClass().getDeclaredMethods()) {
        if (!method.getName().equals(entry[2])) continue;
        method.setAccessible(true);
        method.invoke(entry[0], Arrays.copyOf(new Object[] { entry[1], result }, method.getParameterCount()));
      }
    } catch (ReflectiveOperationException exception) {
      throw new IllegalStateException(exception);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { callback(requestCode, null); }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    callback(requestCode, new ActivityResult(resultCode, data));
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
  }
}
