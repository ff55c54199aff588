// Stand-in for ML Kit pose detection (its model is not served here; see README).
package com.google.mlkit.vision.pose;

import com.google.mlkit.vision.pose.accurate.AccuratePoseDetectorOptions;

public class PoseDetection {
  public static PoseDetector getClient(AccuratePoseDetectorOptions options) {
    // The options are ignored.
    return new PoseDetector();
  }
}
