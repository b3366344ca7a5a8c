// Stand-in for Play services' ActivityRecognitionResult: an Intent carries one activity as two int extras.
package com.google.android.gms.location;

import android.content.Intent;

public class ActivityRecognitionResult {
    public static final String EXTRA_TYPE = "com.google.android.gms.location.EXTRA_ACTIVITY_TYPE";
    public static final String EXTRA_CONFIDENCE = "com.google.android.gms.location.EXTRA_ACTIVITY_CONFIDENCE";

    /**
     * Holds one activity read from two int extras, where the library unparcels a result with
     * several probable activities.
     */
    private final DetectedActivity atividade;

    private ActivityRecognitionResult(DetectedActivity atividade) {
        this.atividade = atividade;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPE);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) return null;
        return new ActivityRecognitionResult(new DetectedActivity(
                intent.getIntExtra(EXTRA_TYPE, DetectedActivity.UNKNOWN), intent.getIntExtra(EXTRA_CONFIDENCE, 0)));
    }

    public DetectedActivity getMostProbableActivity() {
        return atividade;
    }
}
