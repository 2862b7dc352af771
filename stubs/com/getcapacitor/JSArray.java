// Stand-in for Capacitor's JSArray (not served here).
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
