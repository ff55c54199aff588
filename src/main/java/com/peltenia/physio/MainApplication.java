/*
 * Sets up the React Native host for the app and registers the local native modules. The host is
 * created once with the application and returned by getReactNativeHost. It loads the JS entry
 * index from a bundle location supplied by CodePush, with Hermes on, the new architecture off and
 * developer support disabled. getPackages starts from the autolinked package list and adds the six
 * local packages, so a new local module is reachable from JS only after it is added there.
 */
package com.peltenia.physio;

import com.facebook.react.PackageList;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.peltenia.physio.BluetoothSettingsUtil.BluetoothSettingsUtilPackage;
import com.peltenia.physio.BondedDevicesUtil.BondedDevicesUtilPackage;
import com.peltenia.physio.IntentHelper.IntentHelperPackage;
import com.peltenia.physio.LocationController.LocationControllerPackage;
import com.peltenia.physio.PoseDetection.VideoPoseDetectionPackage;
import com.peltenia.physio.usbserial.UsbSerialPackage;
import com.microsoft.codepush.react.CodePush;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.react.NavigationReactNativeHost;

import java.util.List;

public class MainApplication  extends NavigationApplication {

  private final ReactNativeHost mReactNativeHost =
      new NavigationReactNativeHost(this) {
        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        public boolean getUseDeveloperSupport() {
          // With this false, the host does not load JS from a development server.
          return false;
        }

        @Override
        protected String getJSBundleFile() {
          return CodePush.getJSBundleFile();
        }

        @Override
        protected Boolean isHermesEnabled() {
          return true;
        }

        @Override
        protected boolean isNewArchEnabled() {
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          packages.add(new BondedDevicesUtilPackage());
          packages.add(new BluetoothSettingsUtilPackage());
          packages.add(new IntentHelperPackage());
          packages.add(new LocationControllerPackage());
          packages.add(new UsbSerialPackage());
          packages.add(new VideoPoseDetectionPackage());
          return packages;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {

    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // ReactNativeFlipper.initializeFlipper does nothing, so this call has no effect.
    ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
  }

}
