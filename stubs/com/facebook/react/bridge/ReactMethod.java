// Stand-in for React Native's ReactMethod (React Native is not served here; see README).
package com.facebook.react.bridge;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a module method that the JavaScript side may call. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ReactMethod {
}
