/*
 * Runs ML Kit accurate pose detection over a list of image file paths and resolves a promise with
 * an array of PoseUtils landmark maps. Every frame is submitted asynchronously to one shared
 * detector, and a shared AtomicInteger counts finished tasks. The completion that brings the count
 * to the number of paths closes the detector and resolves the array. Maps are appended as success
 * listeners fire, and failed frames add none, so the array can be shorter than the input and its
 * positions need not line up with frame indexes.
 */
package com.peltenia.physio.PoseDetection;

import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.pose.PoseDetection;
import com.google.mlkit.vision.pose.PoseDetector;
import com.google.mlkit.vision.pose.accurate.AccuratePoseDetectorOptions;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoPoseDetectionModule extends ReactContextBaseJavaModule {

    private static String TAG = VideoPoseDetectionModule.class.getSimpleName();

    VideoPoseDetectionModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void getPoses(ReadableArray framePaths, Promise promise) {
        // With no paths no completion listener would ever run, so an empty array is resolved here
        // to keep the promise from staying pending.
        if (framePaths.size() == 0) {
            promise.resolve(Arguments.createArray());
            return;
        }
        // STREAM_MODE lets the detector track the person across calls instead of treating each
        // image on its own.
        AccuratePoseDetectorOptions options = new AccuratePoseDetectorOptions.Builder().setDetectorMode(AccuratePoseDetectorOptions.STREAM_MODE).build();
        PoseDetector poseDetector = PoseDetection.getClient(options);
        WritableArray posesLandmarks = Arguments.createArray();
        // Counts tasks that have finished, whether they succeeded or failed, because the complete
        // listener runs in both cases. The frame numbers in the logs come from this count, not
        // from the loop index.
        AtomicInteger count = new AtomicInteger();
        for (int i = 0; i < framePaths.size(); i++) {
            String frameFilePath = framePaths.getString(i);
            Uri frameUri = Uri.fromFile(new File(frameFilePath));
            try {
                // A file that cannot be read rejects the promise, queues no task for that frame
                // and is never counted, while the loop goes on with the remaining paths.
                InputImage frameImage = InputImage.fromFilePath(getReactApplicationContext(), frameUri);
                poseDetector.process(frameImage).addOnSuccessListener(pose -> {
                    posesLandmarks.pushMap(PoseUtils.getLandmarksMapFromPose(pose));
                    Log.i(TAG, "Pose detection success listener for frame: " + (count.get() + 1));
                })
                        .addOnFailureListener(failException -> {
                            Log.e(TAG, "Pose detection failure listener for frame: " + (count.get() + 1) + failException.getMessage());
                            Log.e(TAG, Arrays.toString(failException.getStackTrace()));
                        })
                        .addOnCompleteListener(task -> {
                            Log.i(TAG, "Pose detection complete listener for frame: " + (count.get() + 1));
                            // The count is raised before it is compared; with three paths, the
                            // third completion raises it to 3, which equals the size.
                            count.getAndIncrement();
                            // The detector is closed once the last frame has completed.
                            if (count.get() == framePaths.size()) {
                                poseDetector.close();
                                promise.resolve(posesLandmarks);
                            }
                        });
            } catch (IOException e) {
                promise.reject(e);
            }
        }
    }

    @Override
    public String getName() {
        // JavaScript sees the module under its simple class name.
        return TAG;
    }
}
