/*
 * Runs VideoPoseDetectionModule on real image files with ML Kit's pose detector under Robolectric.
 * Native graphics mode makes Bitmap compress and decode work on real pixels. Two shadows fill in
 * host behaviour: one decodes a frame file through the content resolver, and one counts how many
 * detectors are closed. Each test writes blank PNG frames, passes their paths to getPoses, and
 * runs queued main-thread work before checking the promise.
 */
package com.peltenia.physio.PoseDetection;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.pose.PoseDetector;
import com.peltenia.physio.JsSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {VideoPoseDetectionModuleTest.DecodingMedia.class, VideoPoseDetectionModuleTest.Detectors.class})
public class VideoPoseDetectionModuleTest {
  /** The host's part: Android decodes the frame file (Robolectric's own shadow reads no file). */
  @Implements(MediaStore.Images.Media.class)
  public static class DecodingMedia {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
      try (InputStream in = resolver.openInputStream(uri)) {
        return BitmapFactory.decodeStream(in);
      }
    }
  }

  /** Counts the detectors closed, which hold ML Kit's model on a device. */
  @Implements(PoseDetector.class)
  public static class Detectors {
    /**
     * Static, so it counts across every detector instance. open() resets it before each test.
     */
    static int closed;

    @Implementation
    protected void close() {
      closed++;
    }
  }

  private JsSide js;

  @Before
  public void open() {
    js = new JsSide(new Intent(Intent.ACTION_MAIN));
    // The host's part: what ML Kit's init provider does on a device.
    MlKitContext.initializeIfNeeded(js.context);
    // Resetting here keeps one test's closes from counting in the next.
    Detectors.closed = 0;
  }

  private String frame(int width, int height) throws IOException {
    // A temporary file per frame, so each call gets its own path.
    File file = File.createTempFile("frame", ".png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      // A new ARGB_8888 bitmap is blank, and quality 100 is the value passed for the lossless PNG
      // encoding.
      Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file.getPath();
  }

  private JsSide.Call getPoses(String... paths) {
    WritableArray framePaths = Arguments.createArray();
    for (String path : paths) {
      framePaths.pushString(path);
    }
    JsSide.Call call = new JsSide.Call();
    js.module(VideoPoseDetectionModule.class).getPoses(framePaths, call);
    // Runs work posted to the main looper, so the promise has settled before the caller checks it.
    shadowOf(Looper.getMainLooper()).idle();
    return call;
  }

  @Test
  public void getPosesResolvesOneLandmarkMapPerFrame() throws IOException {
    JsSide.Call call = getPoses(frame(100, 80), frame(64, 64), frame(30, 50));

    ReadableArray poses = (ReadableArray) call.value;
    assertEquals(3, poses.size());
    // On these blank frames the nose is expected at the centre, half the width by half the height;
    // for example, 100 by 80 gives 50, 40.
    double[][] centres = {{50, 40}, {32, 32}, {15, 25}};
    for (int i = 0; i < 3; i++) {
      HashMap<String, Object> landmarks = poses.getMap(i).toHashMap();
      // Each frame maps to 33 named landmarks.
      assertEquals(33, landmarks.size());
      assertEquals(Map.of("x", centres[i][0], "y", centres[i][1], "likelihood", 1.0), landmarks.get("nosePosition"));
      // A landmark that is not found is expected at 0, 0 with likelihood 0.
      assertEquals(Map.of("x", 0.0, "y", 0.0, "likelihood", 0.0), landmarks.get("rightFootIndexPosition"));
    }
    // All three frames share one detector, which is closed exactly once after the last frame.
    assertEquals(1, Detectors.closed);
  }

  @Test
  public void anUnreadableFrameRejects() {
    JsSide.Call call = getPoses("/no/such/frame.png");
    assertTrue(call.settled);
    // A missing file rejects with the code JsSide.Call gives a throwable rejection.
    assertEquals("EUNSPECIFIED", call.code);
  }
}
