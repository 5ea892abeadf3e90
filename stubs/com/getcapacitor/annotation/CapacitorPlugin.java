// Stand-in for Capacitor's Android runtime (not available here): only what this app calls.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Names a plugin class for the page. */
@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    /**
     * Unlike Capacitor's annotation, name has no default here, and the permissions element is
     * absent.
     */
    String name();
}
