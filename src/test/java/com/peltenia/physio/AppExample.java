/*
 * Runs the app's start by hand as a Robolectric test. It builds either a plain launch intent or a
 * VIEW intent for a link and asks the app's manifest which activity takes it. It then starts
 * MainActivity through JsSide and prints each registered module and the getIntent answer. If the
 * activity has already finished itself, it also prints its result code and extras.
 */
package com.peltenia.physio;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.facebook.react.bridge.NativeModule;
import com.peltenia.physio.IntentHelper.IntentHelperModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start (README): opens MainActivity as Android would for a plain launch, or for the
 * link given with -Dlink=..., and plays the JavaScript side's first steps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
  @Test
  public void start() {
    // With no link property, or an empty one, the run is a plain launch.
    String link = System.getProperty("link", "");
    Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    // Without a package, resolution could match activities outside this app.
    intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
    ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
    // A link that no intent filter accepts stops the run here, before any activity is built.
    if (target == null) {
      System.out.println("No activity of the app opens " + intent);
      return;
    }
    System.out.println("Opens " + target.activityInfo.name);
    JsSide js = new JsSide(intent);
    for (NativeModule module : js.context.getNativeModules()) {
      System.out.println("Module: " + module.getName());
    }
    JsSide.Call call = new JsSide.Call();
    js.module(IntentHelperModule.class).getIntent(call);
    // A promise that never settles prints nothing here. IntentHelperModuleTest shows this is the
    // case for rejected participant data.
    if (call.settled) {
      System.out.println(call.code == null ? "getIntent: " + call.value : "getIntent rejected: " + call.code);
    }
    // A finished activity means the module already chose a result, for example the
    // participant-error result.
    if (js.activity.isFinishing()) {
      ShadowActivity activity = Shadows.shadowOf(js.activity);
      System.out.println("Finished with result " + activity.getResultCode() + " " + activity.getResultIntent().getExtras());
    }
  }
}
