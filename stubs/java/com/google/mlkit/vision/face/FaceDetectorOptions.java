// Stand-in for ML Kit face detection (com.google.mlkit:face-detection): not Google's library.
// The options are kept; the stand-in detector works the same whatever they are.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
    final int performanceMode;
    final int landmarkMode;
    final int classificationMode;

    FaceDetectorOptions(Builder b) {
        performanceMode = b.performanceMode;
        landmarkMode = b.landmarkMode;
        classificationMode = b.classificationMode;
    }

    public static class Builder {
        private int performanceMode = 1;
        private int landmarkMode = 1;
        private int classificationMode = 1;

        public Builder setPerformanceMode(int performanceMode) { this.performanceMode = performanceMode; return this; }
        public Builder setLandmarkMode(int landmarkMode) { this.landmarkMode = landmarkMode; return this; }
        public Builder setClassificationMode(int classificationMode) { this.classificationMode = classificationMode; return this; }
        public FaceDetectorOptions build() { return new FaceDetectorOptions(this); }
    }
}
