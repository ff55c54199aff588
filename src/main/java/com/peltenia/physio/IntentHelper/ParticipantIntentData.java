/*
 * Parses the participant JSON object handed over by IntentHelperModule into typed fields, which
 * that module then copies into the JS map.
 */
package com.peltenia.physio.IntentHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ParticipantIntentData implements Serializable {
  String code;
  String firstName;
  String lastName;
  Integer age;
  Long dateOfBirth;
  Gender gender;
  Long dateConsentToKeepData;
  Long dateConsentToAnonymousAnalytics;

  public ParticipantIntentData(JSONObject jsonObject) throws JSONException {
    code = jsonObject.getString("code");
    firstName = jsonObject.getString("firstName");
    lastName = jsonObject.getString("lastName");

    // age is read only when the key exists, and dateOfBirth is skipped when it is missing or JSON
    // null. An age that is present but null throws JSONException.
    if (jsonObject.has("age")) {
      age = jsonObject.getInt("age");
    }

    if (!jsonObject.isNull("dateOfBirth")) {
      dateOfBirth = jsonObject.getLong("dateOfBirth");
    }

    // Must match FEMALE or MALE exactly, case included, or valueOf throws
    // IllegalArgumentException.
    gender = Gender.valueOf(jsonObject.getString("gender"));

    dateConsentToKeepData = jsonObject.getLong("dateConsentToKeepData");
    dateConsentToAnonymousAnalytics = jsonObject.getLong("dateConsentToAnonymousAnalytics");
  }
}
