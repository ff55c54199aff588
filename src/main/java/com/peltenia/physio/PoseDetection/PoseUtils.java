/*
 * Converts an ML Kit Pose into a React Native map keyed by landmark label, each entry being a
 * nested map of x, y and in-frame likelihood. getLandmarksMapFromPose calls addLandmarkToMap once
 * for each of thirty-three landmark types, and the helper writes into the shared outer map. Every
 * returned map therefore has the same thirty-three keys whether or not the detector found each
 * landmark. VideoPoseDetectionModule pushes one such map per processed frame into the array it
 * resolves to JavaScript.
 */
package com.peltenia.physio.PoseDetection;

import com.facebook.react.bridge.WritableNativeMap;
import com.google.mlkit.vision.pose.Pose;
import com.google.mlkit.vision.pose.PoseLandmark;

public class PoseUtils {

    /**
     * Builds a fresh map on each call, so results for different frames share no state.
     */
    static WritableNativeMap getLandmarksMapFromPose(Pose pose) {
        WritableNativeMap landmarks = new WritableNativeMap();
        // Each label string is the key the script side reads; renaming one changes the field name
        // seen in JavaScript.
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.LEFT_SHOULDER), "leftShoulderPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.RIGHT_SHOULDER), "rightShoulderPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.LEFT_ELBOW), "leftElbowPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.RIGHT_ELBOW), "rightElbowPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.LEFT_WRIST), "leftWristPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.RIGHT_WRIST), "rightWristPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.LEFT_HIP), "leftHipPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.RIGHT_HIP), "rightHipPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.LEFT_KNEE), "leftKneePosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.RIGHT_KNEE), "rightKneePosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.LEFT_ANKLE), "leftAnklePosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.RIGHT_ANKLE), "rightAnklePosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.LEFT_PINKY), "leftPinkyPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.RIGHT_PINKY), "rightPinkyPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.LEFT_INDEX), "leftIndexPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.RIGHT_INDEX), "rightIndexPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.LEFT_THUMB), "leftThumbPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.RIGHT_THUMB), "rightThumbPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.LEFT_HEEL), "leftHeelPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.RIGHT_HEEL), "rightHeelPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.LEFT_FOOT_INDEX), "leftFootIndexPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.RIGHT_FOOT_INDEX), "rightFootIndexPosition", landmarks);
        // Face landmarks follow the body and hand landmarks; order in the map does not matter to
        // readers, who look entries up by key.
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.NOSE), "nosePosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.LEFT_EYE_INNER), "leftEyeInnerPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.LEFT_EYE), "leftEyePosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.LEFT_EYE_OUTER), "leftEyeOuterPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.RIGHT_EYE_INNER), "rightEyeInnerPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.RIGHT_EYE), "rightEyePosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.RIGHT_EYE_OUTER), "rightEyeOuterPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.LEFT_EAR), "leftEarPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.RIGHT_EAR), "rightEarPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.LEFT_MOUTH), "leftMouthPosition", landmarks);
        addLandmarkToMap(pose.getPoseLandmark(PoseLandmark.RIGHT_MOUTH), "rightMouthPosition", landmarks);
        return landmarks;
    }

    /**
     * A landmark that getPoseLandmark returns as null is still written, with x 0, y 0 and
     * likelihood 0, so the key is always present. An absent landmark therefore looks like a point
     * at the image origin with zero likelihood.
     */
    private static void addLandmarkToMap(PoseLandmark landmark, String label, WritableNativeMap map) {
        WritableNativeMap landmarkData = new WritableNativeMap();
        // The float coordinates of the PointF position are widened to double for the bridge map.
        landmarkData.putDouble("x", landmark != null ? landmark.getPosition().x : 0);
        landmarkData.putDouble("y", landmark != null ? landmark.getPosition().y : 0);
        // The in-frame likelihood is ML Kit's estimate that the landmark lies inside the image,
        // from 0 to 1.
        landmarkData.putDouble("likelihood", landmark != null ? landmark.getInFrameLikelihood() : 0);
        map.putMap(label, landmarkData);
    }
}
