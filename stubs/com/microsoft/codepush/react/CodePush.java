// Stand-in for CodePush, an update service that this build cannot reach (see README): the bundle
// is always the one shipped in the app.
package com.microsoft.codepush.react;

public class CodePush {
  public static String getJSBundleFile() {
    // CodePush itself returns a downloaded update's bundle when one is installed.
    return "assets://index.android.bundle";
  }
}
