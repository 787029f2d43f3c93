/*
 * Runs the audio recorder service under Robolectric with Microphone replacing MediaRecorder's
 * behaviour, so stopping a recording leaves bytes in the output file. record starts the service
 * with an alert's objectId and type and passes it to Host.runServices; responses then reads, in
 * order, the AudioRecorderResponse codes broadcast under the PROCESS_RESPONSE action. With the
 * microphone permission the audio lands in the alert's audioFile; missing extras broadcast
 * nothing; without the permission a -1 response and a notification follow.
 */
package com.dorvenor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;

import com.dorvenor.app.Host;
import com.parse.ParseObject;
import com.parse.ParseTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Job 18: recording the audio of an alert and uploading it to its object. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioRecorderServiceTest.Microphone.class)
public class AudioRecorderServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's recorder: stopping leaves some encoded sound in the output file. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // The stock behaviour stops first; then the file the recorder was set to write is
            // filled with a few bytes, so the upload that follows has content.
            super.stop();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '});
            } catch (Exception e) {
                // Rethrown as an AssertionError, so a failed write fails the test instead of
                // passing unnoticed.
                throw new AssertionError(e);
            }
        }
    }

    @Before
    public void signUp() throws Exception {
        ParseTestSupport.grantInstallPermissions();
        ParseTestSupport.signUpUser("Ana", "+34600111222");
    }

    private List<Integer> responses() {
        List<Integer> codes = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ("PROCESS_RESPONSE".equals(broadcast.getAction())) {
                // -2 marks a broadcast that lacks the extra.
                codes.add(broadcast.getIntExtra("AudioRecorderResponse", -2));
            }
        }
        return codes;
    }

    private void record(String objectId, String type) throws Exception {
        Intent intent = new Intent(app, AudioRecorderService.class);
        // Without an objectId neither extra is set; this is the missing-extras case.
        if (objectId != null) {
            intent.putExtra("objectId", objectId).putExtra("type", type);
        }
        app.startService(intent);
        Host.runServices(AudioRecorderService.class);
    }

    @Test
    public void recordsAndUploadsTheAudioToTheAlert() throws Exception {
        // RECORD_AUDIO is granted only in tests that expect recording; the last test leaves it
        // out.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ParseObject alert = new ParseObject("EmergencyButton");
        alert.put("type", "fire");
        alert.save();

        record(alert.getObjectId(), "EmergencyButton");

        ParseTestSupport.awaitMain(() -> responses().contains(0));
        // All codes in broadcast order; 0 comes last, after 2 and 1.
        assertEquals(List.of(2, 1, 0), responses());
        // fetch reloads the alert from the server, so audioFile reflects the upload.
        alert.fetch();
        assertNotNull(alert.getParseFile("audioFile"));
        // getData downloads the file; the bytes written by Microphone make it non-empty.
        assertTrue(alert.getParseFile("audioFile").getData().length > 0);
    }

    @Test
    public void missingExtrasRecordNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        record(null, null);
        // Checked right after the service ran: without extras no response is broadcast at all.
        assertEquals(List.of(), responses());
    }

    @Test
    public void withoutThePermissionItReportsAndNotifies() throws Exception {
        record("abc", "CarCrash");

        assertEquals(List.of(-1), responses());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 1234564 is the id under which the missing-permission notification is expected.
        assertNotNull(shadowOf(notifications).getNotification(1234564));
    }
}
