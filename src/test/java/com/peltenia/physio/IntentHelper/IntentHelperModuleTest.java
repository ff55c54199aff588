/*
 * Checks how IntentHelperModule turns each way of opening the app into one payload map for the
 * JavaScript side. Requests come as named actions with extras, as Base64 JSON deep links, as share
 * links with query parameters, or as a plain launch. Each test routes its intent through the
 * manifest first, so only entry points MainActivity actually accepts are tested. It also covers
 * participant data that is rejected, later intents delivered as events, and results returned to
 * the calling app.
 */
package com.peltenia.physio.IntentHelper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.peltenia.physio.JsSide;
import com.peltenia.physio.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntentHelperModuleTest {
  /**
   * A complete participant with every optional field set. Dates are epoch milliseconds stored as
   * JSON numbers.
   */
  private static final String ANN = "{\"code\":\"P1\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"age\":34,"
      + "\"dateOfBirth\":946684800000,\"gender\":\"FEMALE\",\"dateConsentToKeepData\":1700000000000,"
      + "\"dateConsentToAnonymousAnalytics\":1700000000001}";
  /**
   * A participant without age or dateOfBirth, used to show that absent optional fields stay absent
   * in the payload.
   */
  private static final String BOB = "{\"code\":\"P2\",\"firstName\":\"Bob\",\"lastName\":\"Ray\",\"gender\":\"MALE\","
      + "\"dateConsentToKeepData\":1600000000000,\"dateConsentToAnonymousAnalytics\":1600000000001}";

  /** Opens the app as Android routes the intent, through the manifest's intent filters. */
  private static JsSide open(Intent intent) {
    // Restricts resolution to this app. The next assertion then fails fast if no intent filter
    // routes the intent to MainActivity.
    intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
    assertEquals(MainActivity.class.getName(),
        RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    return new JsSide(intent);
  }

  /**
   * Expects a resolved promise; every caller passes a request the module accepts.
   */
  private static ReadableMap getIntent(JsSide js) {
    JsSide.Call call = new JsSide.Call();
    js.module(IntentHelperModule.class).getIntent(call);
    assertNull(call.code);
    return (ReadableMap) call.value;
  }

  private static Intent link(String link) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
  }

  /**
   * NO_WRAP keeps the Base64 on one line. Uri.encode then escapes characters such as +, / and = so
   * the value survives as a query parameter.
   */
  private static String base64(String json) {
    return Uri.encode(Base64.encodeToString(json.getBytes(), Base64.NO_WRAP));
  }

  /**
   * The extras the perform action carries. Only the token and protocol code use the module's
   * constants; the other two keys are spelled out here.
   */
  private static Intent performAction(String participant) {
    return new Intent("ACTION_KFORCE_PERFORM_PROTOCOL")
        .putExtra(IntentHelperModule.ARG_ACCOUNT_TOKEN, "t1")
        .putExtra(IntentHelperModule.ARG_PROTOCOL_CODE, "p1")
        .putExtra("ARG_PRODUCED_PROTOCOL_REFERENCE_CODE", "r1")
        .putExtra("ARG_PARTICIPANT", participant);
  }

  @Test
  public void getIntentResolvesThePerformRequest() {
    ReadableMap payload = getIntent(open(performAction(ANN)));

    assertEquals("ACTION_KFORCE_PERFORM_PROTOCOL", payload.getString("action"));
    assertFalse(payload.getBoolean("isDeepLink"));
    assertEquals("t1", payload.getString("accountToken"));
    assertEquals("p1", payload.getString("protocolCode"));
    assertEquals("r1", payload.getString("producedProtocolReferenceCode"));
    ReadableMap participant = payload.getMap("participant");
    assertEquals("P1", participant.getString("code"));
    assertEquals("Lee", participant.getString("lastName"));
    // Numbers cross the bridge as doubles, so age 34 reads back as 34.0.
    assertEquals(34, participant.getDouble("age"), 0);
    assertEquals(946684800000.0, participant.getDouble("dateOfBirth"), 0);
    assertEquals("FEMALE", participant.getString("gender"));
    assertEquals(1700000000001.0, participant.getDouble("dateConsentToAnonymousAnalytics"), 0);

    // A small dateOfBirth, 946684800, comes back unchanged. The module passes the number through
    // and does not rescale it between seconds and milliseconds.
    ReadableMap small = getIntent(open(performAction(ANN.replace("946684800000", "946684800")))).getMap("participant");
    assertEquals(946684800.0, small.getDouble("dateOfBirth"), 0);
    // A JSON null dateOfBirth drops the key from the participant map rather than mapping it to
    // null.
    assertFalse(getIntent(open(performAction(ANN.replace("946684800000", "null")))).getMap("participant").hasKey("dateOfBirth"));
  }

  @Test
  public void eachWayOfOpeningTheAppGivesItsPayload() {
    ReadableMap history = getIntent(open(new Intent("ACTION_KFORCE_HISTORY_OF_PROTOCOL")
        .putExtra(IntentHelperModule.ARG_ACCOUNT_TOKEN, "t2").putExtra("ARG_PRODUCED_PROTOCOL_REFERENCE_CODE", "r2")));
    // The expected string fixes the key order of the map the module builds, so reordering its puts
    // breaks this assertion.
    assertEquals("{isDeepLink=false, accountToken=t2, producedProtocolReferenceCode=r2, action=ACTION_KFORCE_HISTORY_OF_PROTOCOL}", history.toString());

    // JSONObject.quote turns the participant JSON into a string value, so this link carries
    // participant as a quoted JSON string.
    String bobProtocol = "{\"accountToken\":\"t3\",\"protocolCode\":\"p3\",\"producedProtocolReferenceCode\":\"r3\",\"participant\":" + org.json.JSONObject.quote(BOB) + "}";
    ReadableMap perform = getIntent(open(link("action-kforce-perform://open?data=" + base64(bobProtocol))));
    assertTrue(perform.getBoolean("isDeepLink"));
    assertEquals("ACTION_KFORCE_PERFORM_PROTOCOL", perform.getString("action"));
    assertEquals("p3", perform.getString("protocolCode"));
    assertEquals("Ray", perform.getMap("participant").getString("lastName"));
    assertEquals("MALE", perform.getMap("participant").getString("gender"));
    // BOB has no dateOfBirth, so none appears after the deep-link path either.
    assertFalse(perform.getMap("participant").hasKey("dateOfBirth"));

    String custom = "{\"accountToken\":\"t4\",\"customProtocolCreationData\":\"c4\",\"producedProtocolReferenceCode\":\"r4\",\"participant\":" + org.json.JSONObject.quote(ANN) + "}";
    ReadableMap customPerform = getIntent(open(link("action-kforce-perform://open?data=" + base64(custom))));
    assertEquals("c4", customPerform.getString("customProtocolCreationData"));
    // A custom creation payload replaces the protocol code; the payload then has no protocolCode
    // key at all.
    assertFalse(customPerform.hasKey("protocolCode"));

    ReadableMap historyLink = getIntent(open(link("action-kforce-history://open?data="
        + base64("{\"accountToken\":\"t5\",\"producedProtocolReferenceCode\":\"r5\"}"))));
    assertEquals("{isDeepLink=true, accountToken=t5, producedProtocolReferenceCode=r5, action=ACTION_KFORCE_HISTORY_OF_PROTOCOL}", historyLink.toString());

    ReadableMap shared = getIntent(open(link("https://app.share.example/shareprotocol?data="
        + base64("{\"protocolCode\":\"p6\",\"shareRefCode\":\"s6\"}"))));
    // The https share path turns the decoded protocolCode and shareRefCode into a
    // receive-shared-protocol payload.
    assertEquals("{isDeepLink=true, protocolCode=p6, shareRefCode=s6, action=ACTION_KFORCE_RECEIVE_SHARED_PROTOCOL}", shared.toString());

    String sharedPayload = "{isDeepLink=true, shareRefCode=s7, shareType=t7, action=ACTION_KFORCE_RECEIVE_SHARED_PROTOCOL}";
    // Short share links carry sc and st as plain query parameters. The custom scheme and the https
    // form must give identical payloads.
    assertEquals(sharedPayload, getIntent(open(link("action-kforce-receive-shared-protocol://open?sc=s7&st=t7"))).toString());
    assertEquals(sharedPayload, getIntent(open(link("https://app.share.example/sp?sc=s7&st=t7"))).toString());

    // A plain launch carries no request data, only the action and isDeepLink false.
    assertEquals("{isDeepLink=false, action=android.intent.action.MAIN}", getIntent(open(new Intent(Intent.ACTION_MAIN))).toString());
  }

  @Test
  public void badParticipantDataFinishesWithInvalidParticipantInfo() {
    // The four cases are text that is not JSON, a missing lastName, no participant extra at all,
    // and a gender in lower case.
    for (String participant : new String[]{"not json", ANN.replace("\"lastName\":\"Lee\",", ""), null, ANN.replace("FEMALE", "female")}) {
      JsSide js = open(performAction(participant));
      JsSide.Call call = new JsSide.Call();
      js.module(IntentHelperModule.class).getIntent(call);

      // The promise is left pending; the module finishes the activity with an error result for the
      // calling app instead.
      assertFalse(call.settled);
      assertTrue(js.activity.isFinishing());
      ShadowActivity activity = shadowOf(js.activity);
      assertEquals(Activity.RESULT_CANCELED, activity.getResultCode());
      assertEquals("INVALID_PARTICIPANT_INFO", activity.getResultIntent().getStringExtra("resultErrorCode"));
    }
  }

  @Test
  public void aNewIntentReachesTheJavaScriptSideAsAnEvent() throws InterruptedException {
    JsSide js = open(new Intent(Intent.ACTION_MAIN));

    // newIntent reaches the running activity, and the module reports the new payload as an
    // onNewIntent event rather than through getIntent.
    js.controller.newIntent(performAction(BOB));

    Object[] event = js.nextEvent();
    assertEquals("onNewIntent", event[0]);
    ReadableMap payload = (ReadableMap) event[1];
    assertEquals("ACTION_KFORCE_PERFORM_PROTOCOL", payload.getString("action"));
    assertEquals("Bob", payload.getMap("participant").getString("firstName"));
  }

  @Test
  public void finishActivityReturnsTheResultToTheCallingApp() {
    JsSide ok = open(performAction(ANN));
    WritableMap success = Arguments.createMap();
    success.putString("resultStatus", "SUCCESS");
    success.putString("resultSuccessData", "{\"score\":7}");
    // SUCCESS maps to RESULT_OK, and resultSuccessData is copied into the result intent unchanged.
    ok.module(IntentHelperModule.class).finishActivity(success);
    assertTrue(ok.activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(ok.activity).getResultCode());
    assertEquals("{\"score\":7}", shadowOf(ok.activity).getResultIntent().getStringExtra("resultSuccessData"));

    JsSide failed = open(performAction(ANN));
    WritableMap failure = Arguments.createMap();
    failure.putString("resultStatus", "ERROR");
    failure.putString("resultErrorCode", "DEVICE_NOT_FOUND");
    // Any other status, here ERROR, gives RESULT_CANCELED, with resultErrorCode passed through to
    // the caller.
    failed.module(IntentHelperModule.class).finishActivity(failure);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(failed.activity).getResultCode());
    assertEquals("DEVICE_NOT_FOUND", shadowOf(failed.activity).getResultIntent().getStringExtra("resultErrorCode"));
  }
}
