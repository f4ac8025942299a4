// Stand-in for Capacitor's JSObject (the host's runtime, not served to Maven): a JSONObject whose put throws nothing.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // Capacitor's JSObject ignores this JSONException; this stub throws
            // IllegalArgumentException instead.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
