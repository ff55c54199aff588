// Stand-in for React Native's JavaScriptModule (React Native is not served here; see README).
package com.facebook.react.bridge;

/** A module of the JavaScript side that native code calls through ReactApplicationContext.getJSModule. */
public interface JavaScriptModule {
}
