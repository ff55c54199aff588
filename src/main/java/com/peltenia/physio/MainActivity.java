/*
 * Main screen activity built on the navigation library's activity; on creation it logs the launch
 * action and keeps the screen on while its window is shown.
 */
package com.peltenia.physio;

import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.reactnativenavigation.NavigationActivity;

public class MainActivity extends NavigationActivity {

  private static final String TAG = "MainActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Log.d(TAG, "onCreate Intent action: " + this.getIntent().getAction());

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


  }
}
