/*
 * Runs SetRingtoneService's intent handling directly and reads the last broadcast it sent. The
 * tests check that a cached remote file or a packaged asset is copied into a new media store entry
 * and made the default sound for the chosen type. They also check that an asset that cannot be
 * read ends in an error broadcast and leaves no default set.
 */
package com.mivorio.dev622020.app682037;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // onHandleIntent is called on the created service directly, so the work runs on the test
        // thread. Idling the main looper then delivers anything posted there before the broadcasts
        // are read.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast counts, and an empty list makes this line throw.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void cachedCopyBecomesTheNotificationSound() throws Exception {
        String uri = "http://127.0.0.1:9/tones/chime.mp3";
        // The bytes are written at the path AudioCacheMap generates for the URI, so the service
        // finds a cached copy there to read from.
        File cached = new File(new AudioCacheMap().generatePath(uri));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "chime".getBytes());
        // The shadow resolver is expected to give the first insert id 1. The stream registered for
        // that entry therefore catches the copied bytes, and the same URI must become the default.
        Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(entry, copy);

        Intent result = run(new AudioItem(uri, "Chime", "", AudioItem.Type.REMOTE_FILE), "", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, result.getAction());
        assertEquals("chime", copy.toString());
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // Notification sounds must be filed under the notifications relative path with
        // IS_NOTIFICATION set, as read from the first recorded insert.
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void assetBecomesTheAlarmSound() throws Exception {
        String folder = "Radio191009/radio_playlist_682037_622020_191009";
        Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(entry, copy);

        Intent result = run(new AudioItem("chime.wav", "Station chime", "", AudioItem.Type.ASSET), folder, RingtoneManager.TYPE_ALARM);

        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, result.getAction());
        // The copy must match the asset byte for byte, read from the source tree at the folder
        // path followed by the item's name.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/" + folder + "/chime.wav").toPath()), copy.toByteArray());
        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void unreadableTrackEndsInError() {
        Intent result = run(new AudioItem("missing.mp3", "Gone", "", AudioItem.Type.ASSET), "sounds", RingtoneManager.TYPE_RINGTONE);

        assertEquals(SetRingtoneService.BROADCAST_ERROR, result.getAction());
        // The error message is the asset path built as folder, a slash, then the name, and the
        // ringtone default stays unset.
        assertEquals("sounds/missing.mp3", result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        assertNull( RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
