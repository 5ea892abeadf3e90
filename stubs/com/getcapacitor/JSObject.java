// Stand-in for Capacitor's Android runtime (not available here): only what this app calls.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object whose puts throw no checked exception. */
public class JSObject extends JSONObject {
    /**
     * Unlike Capacitor's JSObject, only the int put is overridden.
     */
    @Override
    public JSObject put(String name, int value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
