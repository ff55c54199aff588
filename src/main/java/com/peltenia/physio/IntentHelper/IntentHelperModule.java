/*
 * Turns the intents that launch or reach this activity into plain maps for JS, and sends results
 * back to the caller. getIntent resolves the payload of the launch intent, and onNewIntent emits
 * the payload of a later intent as an onNewIntent event. Both go through getPayloadFromIntent,
 * which reads either named actions with extras or deep-link URIs that carry Base64 JSON. Every
 * exit path sets the activity result, finishes the activity and then kills the process after a
 * short delay. A parse failure on the way in ends the activity with the INVALID_PARTICIPANT_INFO
 * error code.
 */
package com.peltenia.physio.IntentHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.UnsupportedEncodingException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class IntentHelperModule extends ReactContextBaseJavaModule implements ActivityEventListener {
  private static final String TAG = "IntentHelperModule";

  /**
   * Extra names read from action-based launch intents; getPayloadFromIntent copies their values
   * into the payload under camel-case keys.
   */
  public static final String ARG_ACCOUNT_TOKEN = "ARG_ACCOUNT_TOKEN";
  public static final String ARG_PROTOCOL_CODE = "ARG_PROTOCOL_CODE";
  private static final String ARG_PRODUCED_PROTOCOL_REFERENCE_CODE = "ARG_PRODUCED_PROTOCOL_REFERENCE_CODE";
  private static final String ARG_PARTICIPANT = "ARG_PARTICIPANT";

  /**
   * Intent actions handled by getPayloadFromIntent. The action string is also put in the payload's
   * action field, and deep links are mapped onto these same names.
   */
  private static final String ACTION_KFORCE_PERFORM_PROTOCOL = "ACTION_KFORCE_PERFORM_PROTOCOL";
  private static final String ACTION_KFORCE_HISTORY_OF_PROTOCOL = "ACTION_KFORCE_HISTORY_OF_PROTOCOL";

  IntentHelperModule(ReactApplicationContext context) {
    super(context);
    context.addActivityEventListener(this);
  }

  @Override
  public String getName() {
    return "IntentHelperModule";
  }

  @ReactMethod
  public void getIntent(Promise promise) {
    // Reads the intent that started the current activity; later intents arrive through onNewIntent
    // instead.
    Intent intent = getCurrentActivity().getIntent();

    try {
      promise.resolve(getPayloadFromIntent(intent));
    } catch (JSONException | UnsupportedEncodingException | NullPointerException | IllegalArgumentException e) {
      Log.e(TAG, "createLaunchIntent: ", e);
      // The caller receives RESULT_CANCELED with this text as its resultErrorCode extra.
      finishActivityWithError("INVALID_PARTICIPANT_INFO");
    }
  }


  @ReactMethod
  public void finishActivity(ReadableMap returnData) {
    Activity activity = getReactApplicationContext().getCurrentActivity();

    Intent returnDataIntent = new Intent();
    if(returnData.hasKey("resultErrorCode")) {
      returnDataIntent.putExtra("resultErrorCode", returnData.getString("resultErrorCode"));
    }
    if(returnData.hasKey("resultSuccessData")) {
      returnDataIntent.putExtra("resultSuccessData", returnData.getString("resultSuccessData"));
    }
    activity.setResult("SUCCESS".equals(returnData.getString("resultStatus")) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, returnDataIntent);
    activity.finish();
    // The process ends about 300 ms later, so no JS work should be expected to run after this
    // call.
    completelyKillApp();
  }

  @ReactMethod
  public void addListener(String eventName) {
    // Required by the JS event emitter; nothing to do
  }

  @ReactMethod
  public void removeListeners(Integer count) {
    // Required by the JS event emitter; nothing to do
  }


  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

  }

  @Override
  public void onNewIntent(Intent intent) {
    try {
      // Unlike getIntent, this pushes the payload as an event, so JS must be subscribed to
      // onNewIntent to see intents delivered to the running activity.
      getReactApplicationContext()
              .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit("onNewIntent", getPayloadFromIntent(intent));
    } catch (JSONException | UnsupportedEncodingException | NullPointerException | IllegalArgumentException e) {
      Log.e(TAG, "createLaunchIntent: ", e);
      finishActivityWithError("INVALID_PARTICIPANT_INFO");
    }
  }

  private void finishActivityWithError(String errorMessage) {
    Activity activity = getReactApplicationContext().getCurrentActivity();

    Intent returnDataIntent = new Intent();
    // Null or empty messages are left out, so the caller then gets RESULT_CANCELED with no
    // resultErrorCode extra.
    if(errorMessage != null && !TextUtils.isEmpty(errorMessage)) {
      returnDataIntent.putExtra("resultErrorCode", errorMessage);
    }
    activity.setResult(Activity.RESULT_CANCELED, returnDataIntent);
    activity.finish();
    completelyKillApp();
  }

  /**
   * Kills the app process shortly after the activity has finished.
   */
  private void completelyKillApp() {
    // The 300 ms delay on the main looper lets the finish that was already requested go ahead
    // before killProcess ends this process, JS runtime included.
    Handler h = new Handler(Looper.getMainLooper());
    h.postDelayed(new Runnable(){
      public void run(){
        //Kill the current running process.
        android.os.Process.killProcess(android.os.Process.myPid());
      }
    }, 300);
  }

  /**
   * Named actions read intent extras; otherwise the data URI prefix picks a deep-link form, and
   * the action is then rewritten to the matching named action. Example: an intent with action
   * android.intent.action.MAIN and no data yields isDeepLink false and action
   * android.intent.action.MAIN, with no other keys.
   */
  private WritableMap getPayloadFromIntent(Intent intent) throws JSONException, UnsupportedEncodingException {
    Log.d(TAG, "getPayloadFromIntent: " + intent.getExtras());

    WritableMap payload = Arguments.createMap();

    String action = intent.getAction();

    payload.putBoolean("isDeepLink", false);

    if (ACTION_KFORCE_PERFORM_PROTOCOL.equals(action)) {
      payload.putString("accountToken", intent.getStringExtra(ARG_ACCOUNT_TOKEN));
      payload.putString("protocolCode", intent.getStringExtra(ARG_PROTOCOL_CODE));
      payload.putString("producedProtocolReferenceCode", intent.getStringExtra(ARG_PRODUCED_PROTOCOL_REFERENCE_CODE));

      // The participant extra is a JSON string, parsed once into ParticipantIntentData; when the
      // extra is absent, requireNonNull throws NullPointerException.
      String participantString = Objects.requireNonNull(intent.getStringExtra(ARG_PARTICIPANT));
      JSONObject participantJson = new JSONObject(participantString);
      ParticipantIntentData participantIntentData = new ParticipantIntentData(participantJson);

      WritableMap participantMap = Arguments.createMap();
      participantMap.putString("code", participantIntentData.code);
      participantMap.putString("firstName", participantIntentData.firstName);
      participantMap.putString("lastName", participantIntentData.lastName);
      // age and dateOfBirth are optional, so their keys are left out of the map when unset rather
      // than sent as null.
      if (participantIntentData.age != null) {
        participantMap.putInt("age", participantIntentData.age);
      }
      if (participantIntentData.dateOfBirth != null) {
        participantMap.putDouble("dateOfBirth", participantIntentData.dateOfBirth);
      }

      participantMap.putString("gender", participantIntentData.gender.name());
      // The consent dates are Long values, put as doubles because the map has no long setter.
      participantMap.putDouble("dateConsentToKeepData", participantIntentData.dateConsentToKeepData);
      participantMap.putDouble("dateConsentToAnonymousAnalytics", participantIntentData.dateConsentToAnonymousAnalytics);

      payload.putMap("participant", participantMap);
    } else if (ACTION_KFORCE_HISTORY_OF_PROTOCOL.equals(action)) {
      payload.putString("accountToken", intent.getStringExtra(ARG_ACCOUNT_TOKEN));
      payload.putString("producedProtocolReferenceCode", intent.getStringExtra(ARG_PRODUCED_PROTOCOL_REFERENCE_CODE));
    } else {
      // Deep-link form: the URI's data query parameter is Base64 text that decodes to UTF-8 JSON.
      // Example: a link of this scheme whose JSON has accountToken, protocolCode,
      // producedProtocolReferenceCode and participant yields isDeepLink true, those fields, a
      // participant map and action ACTION_KFORCE_PERFORM_PROTOCOL.
      if(intent.getData() != null && intent.getDataString().startsWith("action-kforce-perform://")) {
        payload.putBoolean("isDeepLink", true);
        String createLaunchIntentDataBase64 = intent.getData().getQueryParameter("data");
        // A missing data parameter makes getBytes throw NullPointerException, and malformed Base64
        // throws IllegalArgumentException; the callers catch both.
        String createLaunchIntentData = new String(Base64.decode(createLaunchIntentDataBase64.getBytes(), Base64.DEFAULT), "UTF-8");

        JSONObject createLaunchIntentDataJson = new JSONObject(createLaunchIntentData);
        payload.putString("accountToken", createLaunchIntentDataJson.getString("accountToken"));
        // protocolCode wins when both keys are present; when neither is present, the payload
        // carries neither.
        if(createLaunchIntentDataJson.has("protocolCode")) {
          payload.putString("protocolCode", createLaunchIntentDataJson.getString("protocolCode"));
        } else if(createLaunchIntentDataJson.has("customProtocolCreationData")) {
          payload.putString("customProtocolCreationData", createLaunchIntentDataJson.getString("customProtocolCreationData"));
        }
        payload.putString("producedProtocolReferenceCode", createLaunchIntentDataJson.getString("producedProtocolReferenceCode"));

        // getString returns the participant value as text, which is then parsed again as a JSON
        // object of its own.
        String participantString = Objects.requireNonNull(createLaunchIntentDataJson.getString("participant"));
        JSONObject participantJson = new JSONObject(participantString);
        ParticipantIntentData participantIntentData = new ParticipantIntentData(participantJson);

        WritableMap participantMap = Arguments.createMap();
        participantMap.putString("code", participantIntentData.code);
        participantMap.putString("firstName", participantIntentData.firstName);
        participantMap.putString("lastName", participantIntentData.lastName);
        if (participantIntentData.age != null) {
          participantMap.putInt("age", participantIntentData.age);
        }
        if (participantIntentData.dateOfBirth != null) {
          participantMap.putDouble("dateOfBirth", participantIntentData.dateOfBirth);
        }
        participantMap.putString("gender", participantIntentData.gender.name());

        participantMap.putDouble("dateConsentToKeepData", participantIntentData.dateConsentToKeepData);
        participantMap.putDouble("dateConsentToAnonymousAnalytics", participantIntentData.dateConsentToAnonymousAnalytics);

        payload.putMap("participant", participantMap);
        // Rewriting the action lets JS treat this link exactly like the extras-based perform
        // launch.
        action = ACTION_KFORCE_PERFORM_PROTOCOL;
      } else if(intent.getData() != null && intent.getDataString().startsWith("action-kforce-history://")) {
        payload.putBoolean("isDeepLink", true);
        String intentDataBase64 = intent.getData().getQueryParameter("data");
        String intentData = new String(Base64.decode(intentDataBase64.getBytes(), Base64.DEFAULT), "UTF-8");

        JSONObject intentDataJson = new JSONObject(intentData);
        payload.putString("accountToken", intentDataJson.getString("accountToken"));
        payload.putString("producedProtocolReferenceCode", intentDataJson.getString("producedProtocolReferenceCode"));
        action = ACTION_KFORCE_HISTORY_OF_PROTOCOL;
      } else if(intent.getData() != null && (intent.getDataString().startsWith("https://app.share.example/shareprotocol")
      || intent.getDataString().startsWith("action-kforce-receive-shared-protocol://")
              || intent.getDataString().startsWith("https://app.share.example/sp"))) {
        // All three share-link forms set isDeepLink and the receive-shared-protocol action.
        payload.putBoolean("isDeepLink", true);

        // Only the longer shareprotocol web form carries Base64 JSON. The other two pass sc and st
        // as plain query parameters, which become null in the payload when absent.
        if(intent.getDataString().startsWith("https://app.share.example/shareprotocol")) {
          String intentDataBase64 = intent.getData().getQueryParameter("data");
          String intentData = new String(Base64.decode(intentDataBase64.getBytes(), Base64.DEFAULT), "UTF-8");

          JSONObject intentDataJson = new JSONObject(intentData);
          payload.putString("protocolCode", intentDataJson.getString("protocolCode"));
          payload.putString("shareRefCode", intentDataJson.getString("shareRefCode"));
        } else {
          payload.putString("shareRefCode", intent.getData().getQueryParameter("sc"));
          payload.putString("shareType", intent.getData().getQueryParameter("st"));
        }
        // This action has no constant of its own and is produced only by the share-link branch.
        action = "ACTION_KFORCE_RECEIVE_SHARED_PROTOCOL";
      }
    }

    // Unmatched URIs fall through with the intent's own action, which may be null.
    payload.putString("action", action);

    return payload;
  }
}
