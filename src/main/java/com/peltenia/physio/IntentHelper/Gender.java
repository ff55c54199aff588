/*
 * Participant genders; parsing and the JS payload both use these exact constant names.
 */
package com.peltenia.physio.IntentHelper;

public enum Gender {
  FEMALE, MALE
}
