/*
 * Checks LocationControllerModule against Robolectric's location and toast shadows. When location
 * is already on, the promise resolves at once. When it is off, the module shows the caller's
 * message, opens the location settings screen for a result, and settles only after that screen
 * returns. It rejects if location is still off then, or if no settings screen can be started.
 */
package com.peltenia.physio.LocationController;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.peltenia.physio.JsSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationControllerModuleTest {
  private JsSide js;
  private LocationControllerModule module;
  private ShadowLocationManager location;

  @Before
  public void open() {
    js = new JsSide(new Intent(Intent.ACTION_MAIN));
    module = js.module(LocationControllerModule.class);
    // A shadow of the real system service, so enabling or disabling location here is what the
    // module reads.
    location = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
  }

  /** Location off: the settings screen opens with the message; returns with location as given. */
  private JsSide.Call enableWhileOff(boolean onAtReturn) {
    // Location must be off before the call, or the module resolves at once and starts no screen.
    location.setLocationEnabled(false);
    JsSide.Call call = new JsSide.Call();
    module.enableLocationIfNeeded("Turn location on", call);
    // While the settings screen is open the promise stays pending.
    assertFalse(call.settled);
    assertEquals("Turn location on", ShadowToast.getTextOfLatestToast());
    ShadowActivity activity = shadowOf(js.activity);
    ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
    // The location state is changed before the result is delivered, because the module checks it
    // only when the screen returns.
    location.setLocationEnabled(onAtReturn);
    activity.receiveResult(started.intent, 0, null);
    return call;
  }

  @Test
  public void enableLocationIfNeededResolvesOnceLocationIsOn() {
    Map<String, Object> constants = module.getConstants();
    assertEquals("ERROR_USER_DENIED", constants.get("ERROR_USER_DENIED"));
    assertEquals("ERROR_UNAVAILABLE_LOCATION_SETTINGS", constants.get("ERROR_UNAVAILABLE_LOCATION_SETTINGS"));

    location.setLocationEnabled(true);
    JsSide.Call on = new JsSide.Call();
    module.enableLocationIfNeeded("Turn location on", on);
    assertTrue(on.settled);
    assertNull(on.code);
    // With location already on, no settings screen may be started.
    assertNull(shadowOf(js.activity).getNextStartedActivityForResult());

    JsSide.Call turnedOn = enableWhileOff(true);
    assertTrue(turnedOn.settled);
    assertNull(turnedOn.code);
  }

  @Test
  public void locationStillOffOrNoSettingsScreenRejects() {
    // The user comes back with location still off, so the promise is rejected with
    // ERROR_USER_DENIED.
    assertEquals("ERROR_USER_DENIED", enableWhileOff(false).code);

    // checkActivities(true) makes starting an intent that no activity resolves fail. Location is
    // still off from the step above, so the module must try, and fail, to open settings.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    JsSide.Call call = new JsSide.Call();
    module.enableLocationIfNeeded("Turn location on", call);
    assertEquals("ERROR_UNAVAILABLE_LOCATION_SETTINGS", call.code);
  }

  @Test
  public void areGoogleServicesSupportedResolvesPlayServicesAnswer() {
    JsSide.Call call = new JsSide.Call();
    module.areGoogleServicesSupported(call);
    // In this test environment the promise resolves to false.
    assertEquals(false, call.value);
  }
}
