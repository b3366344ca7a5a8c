/*
 * Turns each activity-recognition result delivered to this service into a broadcast inside the app
 * with action net.telvovel.JIMI.MOVIMENTO. onHandleIntent pulls out the most probable activity and
 * gets a label for it from getActivityName. It sends the type code, that label and the confidence
 * as extras. Any exception is logged and the intent is dropped.
 */
package net.telvovel.jimi;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives activity-recognition updates from Google Play services and re-broadcasts the most
 * probable activity under the "net.telvovel.JIMI.MOVIMENTO" action for receivers inside the app.
 */
public class RecognitionIntentService extends IntentService {

    /**
     * The name passed to super names the IntentService worker thread, on which onHandleIntent runs
     * one intent at a time.
     */
    public RecognitionIntentService() {
        super("RecognitionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try{
            // Intents that carry no recognition result are ignored, and no broadcast is sent for
            // them.
            if(ActivityRecognitionResult.hasResult(intent)) {
                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                DetectedActivity mostProbableActivity = result.getMostProbableActivity();

                int confidence = mostProbableActivity.getConfidence();
                int activityType = mostProbableActivity.getType();

                String mode = getActivityName(mostProbableActivity.getType());

                Intent it = new Intent("net.telvovel.JIMI.MOVIMENTO");
                it.putExtra("type", activityType);
                it.putExtra("activity", mode);
                it.putExtra("confidence", confidence);
                // Limiting the broadcast to this app's package keeps receivers in other apps from
                // getting it.
                it.setPackage(getPackageName());

                sendBroadcast(it);
            }

        }catch(Exception e){ Log.e("JIMI", "err052001-"+e.getMessage()); }
    }

    /**
     * Maps a DetectedActivity type to a string resource. ON_FOOT and WALKING share one label, and
     * any type not listed here yields an empty string.
     */
    private String getActivityName(int activitycode) {
        switch (activitycode) {
            case DetectedActivity.IN_VEHICLE:
                return getString(R.string.txt_em_movimento);
            case DetectedActivity.ON_BICYCLE:
                return getString(R.string.txt_em_bicicleta);
            case DetectedActivity.ON_FOOT:
                return getString(R.string.txt_caminhando);
            case DetectedActivity.STILL:
                return getString(R.string.txt_sem_movimento);
            case DetectedActivity.UNKNOWN:
                return getString(R.string.txt_sem_info);
            case DetectedActivity.TILTING:
                return getString(R.string.txt_smart_mov);
            case DetectedActivity.WALKING:
                return getString(R.string.txt_caminhando);
            case DetectedActivity.RUNNING:
                return getString(R.string.txt_correndo);
        }
        return "";
    }
}
