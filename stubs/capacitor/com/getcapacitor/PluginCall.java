// Stand-in for Capacitor's PluginCall (the host's runtime, not served to Maven): one call from the web layer, with
// its options; the host hears how it ends.
package com.getcapacitor;

public class PluginCall {

    /** Where the host hears the call end: resolved with data (null for none), or rejected with a message. */
    public interface Result {
        void done(JSObject data, String error);
    }

    private final JSObject options;
    private final Result result;

    public PluginCall(JSObject options, Result result) {
        this.options = options;
        this.result = result;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = options.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Double getDouble(String key, Double defaultValue) {
        Object value = options.opt(key);
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    public void resolve() {
        result.done(null, null);
    }

    public void resolve(JSObject data) {
        result.done(data, null);
    }

    public void reject(String message) {
        result.done(null, message);
    }
}
