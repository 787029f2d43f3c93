package com.dorvenor.services;

import android.Manifest;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.dorvenor.app.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Service that record audio and upload it to Parse
 */
public class AudioRecorderService extends IntentService {

    // It sets the audio recording time in seconds
    private final int recordSeconds = 5;

    private final String tag = "DorveNorAudioRecorder";

    /**
     * Constructor.
     */
    public AudioRecorderService() {
        super("AudioRecorderService");
    }

    /**
     * Shows a notification that opens the app settings to grant the audio permission
     */
    private void showPermissionNotification() {
        // Opens this app's page in system settings, where the microphone permission can be
        // granted.
        Intent in = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:com.dorvenor.app");
        in.setData(uri);
        PendingIntent mPendingIntent = PendingIntent.getActivity(getBaseContext(), 0, in, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getBaseContext())
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.notification_no_audio_permission_title))
                .setContentText(getString(R.string.notification_no_audio_permission_text))
                .setContentIntent(mPendingIntent)
                .setTicker(getString(R.string.notification_no_permissions_ticker))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setOngoing(false);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // The fixed id makes a repeated permission notification replace the earlier one instead of
        // stacking.
        mNotifyMgr.notify(1234564, mBuilder.build());
    }

    /**
     * It send the result of the audio recording
     */
    private void sendResult(int result) {
        Intent intent = new Intent();
        intent.setAction("PROCESS_RESPONSE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("AudioRecorderResponse", result);
        sendBroadcast(intent);
    }

    /**
     * Uploads the audio to Parse
     */
    private void uploadAudio(final byte[] arrayAudio, String objectId, String type) {
        sendResult(1);
        ParseQuery<ParseObject> query = ParseQuery.getQuery(type);

        // It gets the object of the given type and adds the audio
        query.getInBackground(objectId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject po, ParseException e) {
                // The audio is attached only if the object of that type and id is found. A failed
                // lookup reports -1.
                if (e == null) {

                    // Uploads the audio
                    po.put("audioFile", new ParseFile("audio.m4a", arrayAudio));
                    // This callback runs after onHandleIntent has returned, so 0 or -1 can arrive
                    // after the service has stopped.
                    po.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                sendResult(0);
                            } else {
                                sendResult(-1);
                            }
                        }
                    });
                } else {
                    sendResult(-1);
                }
            }
        });
    }


    /**
     * Records the audio
     */
    protected void recordAudio(String objectId, String type) {
        // Stays null until construction succeeds, so finally releases only a recorder that exists.
        MediaRecorder recorder = null;

        try {

            sendResult(2);
            recorder = new MediaRecorder();

            // MediaRecorder requires source, then format, then encoder, all before setOutputFile
            // and prepare. Another order throws IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            // It gets the datetime to create a unique name for the file
            Date date = Calendar.getInstance().getTime();
            // One file name per second, like "yyyy-MM-dd HH:mm:ss" followed by "dorvenor.m4a". Two
            // recordings in the same second share a file.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentDateTimeString = sdf.format(date);

            File audioFile = new File(getCacheDir() + File.separator
                    + currentDateTimeString + "dorvenor.m4a");

            if (!audioFile.exists()) {
                audioFile.createNewFile();
            }

            // Sets the path for the recording
            recorder.setOutputFile(audioFile.getAbsolutePath());

            // Must come after setOutputFile and before start.
            recorder.prepare();

            // It starts the recording
            recorder.start();

            // Deadline 5 * 1000 = 5000 ms after recording started.
            long stopRecording = System.currentTimeMillis() + (recordSeconds * 1000);

            // and the audio recording continues:
            while (System.currentTimeMillis() <= stopRecording) {
            }
            // stop finishes the MPEG-4 file, so the length read next covers the whole recording.
            recorder.stop();

            // Adds the file to a byte array to be able to upload it Parse
            byte[] arrayAudio = new byte[(int) audioFile.length()];

            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(audioFile));
            buf.read(arrayAudio, 0, arrayAudio.length);
            buf.close();

            // The upload gets its own copy of the bytes, and the recorder is released in finally
            // whether or not this is reached.
            uploadAudio(arrayAudio, objectId, type);

        } catch (Exception e) {
            e.printStackTrace();
            // A failure while recording or reading the file reports -1, and no upload is
            // attempted.
            sendResult(-1);
        } finally {
            if (recorder != null) {
                recorder.release();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Checked on every request because the permission can be revoked while the app is
        // installed.
        int permissionAudio = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO);

        // It verifies the app permission to record audio.
        if (permissionAudio == PackageManager.PERMISSION_GRANTED) {

            // Both extras are required. A missing one ends the request without recording or
            // broadcasting.
            String objectId = intent.getStringExtra("objectId");
            String type = intent.getStringExtra("type");

            // Both the object id and its type are required to upload the audio
            if (objectId == null || type == null) {
                Log.e(tag, "ObjectId or type null.");
                return;
            }

            // It starts recording the audio
            recordAudio(objectId, type);

        } else {
            // Shows notification to change permissions
            sendResult(-1);
            // Only the notification is shown. No recording is attempted without the permission.
            showPermissionNotification();
            stopSelf();
        }
    }
}
