// Stand-in for Capacitor's Android runtime (not available here): only what this app calls.
package com.getcapacitor;

import org.json.JSONObject;

/** One call from the page: its options, answered once by resolve or reject. */
public class PluginCall {
    private final Bridge bridge;
    private final String callbackId;
    private final JSONObject options;

    PluginCall(Bridge bridge, String callbackId, JSONObject options) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.options = options;
    }

    /** The option as a string, or null when it is missing or not a string. */
    public String getString(String name) {
        Object value = options.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public void resolve() {
        resolve(null);
    }

    public void resolve(JSObject data) {
        bridge.answer(callbackId, data, null);
    }

    public void reject(String message) {
        bridge.answer(callbackId, null, message);
    }
}
