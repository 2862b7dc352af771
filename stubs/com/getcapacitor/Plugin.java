// Stand-in for Capacitor's Plugin (not served here), hosted by a BridgeActivity.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {
  BridgeActivity bridge;

  public void load() {}

  protected void handleOnDestroy() {}

  public Activity getActivity() { return bridge; }

  public Context getContext() { return bridge; }

  public PermissionState getPermissionState(String alias) {
    for (String permission : permissions(alias)) {
      // Any ungranted permission reads as PROMPT here, where Capacitor can also report DENIED.
      if (bridge.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return PermissionState.PROMPT;
    }
    return PermissionState.GRANTED;
  }

  protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    bridge.requestPermissions(permissions(alias), bridge.waitFor(this, call, callbackName));
  }

  public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
    bridge.startActivityForResult(intent, bridge.waitFor(this, call, callbackName));
  }

  protected void notifyListeners(String eventName, JSObject data) { bridge.listener.accept("event " + eventName + " " + data); }

  private String[] permissions(String alias) {
    for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (permission.alias().equals(alias)) return permission.strings();
    }
    return new String[0];
  }
}
