// Stand-in for ML Kit pose detection (its model is not served here; see README).
package com.google.mlkit.vision.pose.accurate;

public class AccuratePoseDetectorOptions {
  public static final int STREAM_MODE = 1;

  private final int detectorMode;

  private AccuratePoseDetectorOptions(int detectorMode) {
    this.detectorMode = detectorMode;
  }

  public static class Builder {
    private int detectorMode = STREAM_MODE;

    public Builder setDetectorMode(int detectorMode) {
      this.detectorMode = detectorMode;
      return this;
    }

    public AccuratePoseDetectorOptions build() {
      return new AccuratePoseDetectorOptions(detectorMode);
    }
  }
}
