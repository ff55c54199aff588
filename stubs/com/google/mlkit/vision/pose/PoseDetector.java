// Stand-in for ML Kit pose detection (its model is not served here; see README).
// Its plain rule, computed from each frame: the nose at the frame's centre, in frame for sure;
// every other landmark not found.
package com.google.mlkit.vision.pose;

import android.graphics.PointF;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Map;

public class PoseDetector {
  public Task<Pose> process(InputImage image) {
    PointF centre = new PointF(image.getWidth() / 2f, image.getHeight() / 2f);
    // Returns a task that has already finished; ML Kit's completes later, once its model has run.
    return Tasks.forResult(new Pose(Map.of(PoseLandmark.NOSE, new PoseLandmark(centre, 1f))));
  }

  /** The stand-in holds no model, so closing has nothing to release. */
  public void close() {
  }
}
