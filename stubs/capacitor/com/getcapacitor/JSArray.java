// Stand-in for Capacitor's JSArray (the host's runtime, not served to Maven): a JSONArray.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
