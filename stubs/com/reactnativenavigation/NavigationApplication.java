// Stand-in for react-native-navigation's NavigationApplication (built on React Native, which is not
// served here; see README).
package com.reactnativenavigation;

import android.app.Application;

import com.facebook.react.ReactApplication;

public abstract class NavigationApplication extends Application implements ReactApplication {
}
