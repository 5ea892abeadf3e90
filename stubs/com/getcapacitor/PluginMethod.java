// Stand-in for Capacitor's Android runtime (not available here): only what this app calls.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a plugin method that the page may call. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {}
