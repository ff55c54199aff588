// Stand-in for ML Kit pose detection (its model is not served here; see README).
package com.google.mlkit.vision.pose;

import java.util.Map;

public class Pose {
  private final Map<Integer, PoseLandmark> landmarks;

  Pose(Map<Integer, PoseLandmark> landmarks) {
    this.landmarks = landmarks;
  }

  /** Null when the landmark was not found. */
  public PoseLandmark getPoseLandmark(int landmarkType) {
    return landmarks.get(landmarkType);
  }
}
