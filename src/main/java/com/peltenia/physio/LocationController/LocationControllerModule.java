/*
 * A React Native module that checks whether device location is switched on. When location is off
 * on Android M or later, it opens the system location settings screen and settles the caller's
 * promise once that screen returns. enableLocationIfNeeded stores the promise in a field, then
 * either resolves it at once or launches the settings activity. onActivityResult, registered in
 * the constructor, reads the setting again when a result with the module's request code arrives,
 * and resolves or rejects that same stored promise. Only one pending promise is held, so a second
 * call before the first settles replaces it, and only the latest one is settled.
 */
package com.peltenia.physio.LocationController;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Map;

public class LocationControllerModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * getConstants maps each code to itself, so the code string passed to reject equals the
     * constant value exported to JavaScript.
     */
    private static final String ERROR_USER_DENIED = "ERROR_USER_DENIED";
    private static final String ERROR_UNAVAILABLE_LOCATION_SETTINGS = "ERROR_UNAVAILABLE_LOCATION_SETTINGS";

    private static final String TAG = LocationControllerModule.class.getSimpleName();

    /**
     * Set by enableLocationIfNeeded and read by the two finish helpers; it is not cleared after it
     * is settled.
     */
    private Promise locationEnablePromise = null;
    /**
     * Tags the settings screen launch so onActivityResult can ignore results from other
     * activities.
     */
    private static final Integer REQUEST_CODE = 15541;

    LocationControllerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Without this registration onActivityResult would never be called with the settings
        // screen's result.
        getReactApplicationContext().addActivityEventListener(this);
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put(ERROR_USER_DENIED, ERROR_USER_DENIED);
        constants.put(ERROR_UNAVAILABLE_LOCATION_SETTINGS, ERROR_UNAVAILABLE_LOCATION_SETTINGS);
        return constants;
    }

    /**
     * The null check covers a matching activity result that arrives before any
     * enableLocationIfNeeded call has stored a promise.
     */
    private void finishSuccessfully() {
        if (locationEnablePromise != null) {
            locationEnablePromise.resolve(null);
        }
    }

    private void finishWithError(String error, String errorMessage) {
        if (locationEnablePromise != null) {
            locationEnablePromise.reject(error, errorMessage);
        }
    }

    @ReactMethod
    public void areGoogleServicesSupported(Promise promise) {
        // Only ConnectionResult.SUCCESS counts as supported; any other status, such as missing or
        // outdated Play services, resolves false.
        boolean isSupported = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getReactApplicationContext()) == ConnectionResult.SUCCESS;
        promise.resolve(isSupported);
    }

    @ReactMethod
    public void enableLocationIfNeeded(String locationNeededMessage, Promise promise) {
        locationEnablePromise = promise;
        if (!shouldEnableLocation(getReactApplicationContext())) {
            finishSuccessfully();
        } else {
            enableLocation(locationNeededMessage);
        }
    }

    /**
     * Below API 23 this always returns false, so callers resolve without reading the setting; on
     * API 23 and later it is true only when location mode is off.
     */
    public static boolean shouldEnableLocation(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLocationEnabled(context);
    }

    @SuppressWarnings("deprecation")
    private static boolean isLocationEnabled(Context context) {
        // If the setting cannot be read, locationMode keeps 0, which equals LOCATION_MODE_OFF, so
        // location is reported as disabled.
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    private void enableLocation(String locationNeededMessage) {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // The result comes back through the registered listener under REQUEST_CODE, and the
            // toast shows the caller's message over the settings screen. Any exception from
            // launching or from the toast rejects with ERROR_UNAVAILABLE_LOCATION_SETTINGS.
            getReactApplicationContext().startActivityForResult(intent, REQUEST_CODE, new Bundle());
            Toast.makeText(getReactApplicationContext(), locationNeededMessage, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            finishWithError(ERROR_UNAVAILABLE_LOCATION_SETTINGS, ERROR_UNAVAILABLE_LOCATION_SETTINGS);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult: RQC" + requestCode + ", RSC:" + resultCode);
        // The result code is ignored because the settings screen does not report what the user
        // changed, so the setting is read again: on resolves, still off rejects with
        // ERROR_USER_DENIED.
        if (requestCode == REQUEST_CODE) {
            if (!shouldEnableLocation(getReactApplicationContext())) {
                finishSuccessfully();
            } else {
                finishWithError(ERROR_USER_DENIED, ERROR_USER_DENIED);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public String getName() {
        // JavaScript sees the module under its simple class name, "LocationControllerModule".
        return TAG;
    }
}
