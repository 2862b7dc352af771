// Stand-in for Capacitor's PluginCall (not served here): answers "resolve {json}" or "reject message".
package com.getcapacitor;

import java.util.function.Consumer;

/**
 * Results go to the answer consumer as text rather than back through Capacitor's bridge.
 */
public class PluginCall {
  private final JSObject data;
  private final Consumer<String> answer;

  public PluginCall(JSObject data, Consumer<String> answer) {
    this.data = data;
    this.answer = answer;
  }

  public String getString(String name) { return data.optString(name, null); }

  public void resolve() { resolve(new JSObject()); }

  public void resolve(JSObject result) { answer.accept("resolve " + result); }

  public void reject(String message) { answer.accept("reject " + message); }
}
