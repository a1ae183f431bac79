/*
 * Tests setting a track as ringtone, notification sound or alarm through each screen's track
 * context menu, once for every screen in AppHost.SCREENS. A menu pick goes to the open screen,
 * which may ask for the write-settings or storage permission before it starts SetRingtoneService.
 * The host then runs the service, which copies an asset or downloads a remote track. Each result
 * is checked in the default sound from RingtoneManager, in the media store's row and file, and in
 * the RINGTONE_SET or ERROR broadcast; refused cases leave only a toast and no service start.
 */
package com.evrelor.ib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification sound or alarm from each screen's track context menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Broadcast sent when a sound has been set; assertSoundSet requires it to be the newest
     * broadcast.
     */
    private static final String SET = "com.evrelor.ib.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.evrelor.ib.SetRingtoneService.ERROR";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return AppHost.SCREENS;
    }

    @ParameterizedRobolectricTestRunner.Parameter
    public String screenName;
    private final AppHost host = new AppHost();
    private final Application app = host.app;
    private Activity screen;
    /**
     * The only broadcasts collected, in the order they were sent; tests read the newest to learn
     * the outcome.
     */
    private final List<Intent> broadcasts = host.broadcasts(SET, ERROR);

    @Before
    public void openScreen() throws Exception {
        // Shared storage must read as mounted, since the sound copies go into its folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = host.open(screenName);
        // Runs whatever the screen started on opening, so its list has tracks before the menu is
        // used.
        host.run();
        // The tests use track 0 as an asset, track 1 as a remote track, and track 2 as a live
        // stream.
        assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() > 0);
    }

    private void grant(boolean writeSettings, boolean storage) {
        // MODE_ERRORED makes the write-settings check fail, so the screen has to ask for that
        // permission first.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        else shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Picks the track's context-menu entry, then runs what the screen started. */
    private void select(int group, int track) throws Exception {
        // The item id is the track index and the group picks the kind: 1 is ringtone, 2 is
        // notification and 3 is alarm, as the tests use them.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        // The screen must report the pick as handled.
        assertTrue(screen.onContextItemSelected(item));
        host.run();
    }

    private void assertSoundSet(String directory, String name, byte[] bytes, int type, String kindColumn)
            throws Exception {
        // The default sound for the type must now point at a media store row.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor row = app.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA, kindColumn}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The media store places the copy in the kind's shared folder, under a name of its own.
            File file = new File(row.getString(0));
            assertEquals(directory, file.getParentFile().getName());
            // Only the name before the first dot is checked, for example chime for chime.wav,
            // since the store may change the rest.
            assertTrue(file.getName(), file.getName().startsWith(name.substring(0, name.indexOf('.'))));
            assertArrayEquals(bytes, readAll(new java.io.FileInputStream(file)));
            // The kind column, such as IS_ALARM, is 1 on the row for the kind that was set.
            assertEquals(1, row.getInt(1));
        }
        assertEquals(SET, broadcasts.get(broadcasts.size() - 1).getAction());
    }

    private byte[] chime() throws Exception {
        return readAll(app.getAssets().open("audio/chime.wav"));
    }

    /**
     * Closes the stream even when reading fails.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void assetTrackBecomesRingtoneNotificationAndAlarm() throws Exception {
        grant(true, true);
        // Track 0 is the asset chime; it is set for all three kinds in turn, and each must point
        // at its own copy.
        select(1, 0);
        assertSoundSet(Environment.DIRECTORY_RINGTONES, "chime.wav", chime(),
                RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        select(2, 0);
        assertSoundSet(Environment.DIRECTORY_NOTIFICATIONS, "chime.wav", chime(),
                RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        select(3, 0);
        assertSoundSet(Environment.DIRECTORY_ALARMS, "chime.wav", chime(),
                RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void remoteTrackIsDownloadedAndSet() throws Exception {
        grant(true, true);
        byte[] song = "ID3 remote song".getBytes("UTF-8");
        try (LoopbackServer server = new LoopbackServer().serve("/audio/song.mp3", "audio/mpeg", song)) {
            // The remote track's URL points at the loopback server; select then runs the download
            // before the server closes.
            track(1).url = server.url("/audio/song.mp3");
            select(3, 1);
        }
        assertSoundSet(Environment.DIRECTORY_ALARMS, "song.mp3", song,
                RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void failedDownloadBroadcastsErrorAndRegistersNothing() throws Exception {
        grant(true, true);
        try (LoopbackServer server = new LoopbackServer()) {
            // Nothing is served at this path, so the download gets a 404.
            track(1).url = server.url("/audio/gone.mp3");
            select(2, 1);
        }
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(ERROR, error.getAction());
        assertTrue(error.getStringExtra("com.evrelor.ib.extra.ERROR_MESSAGE").contains("404"));
        // The failed download leaves no default notification sound and no rows in the external
        // audio table.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void writeSettingsAskedThenFlowGoesOnWhenGranted() throws Exception {
        grant(false, true);
        select(2, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Accepting the dialog opens the system's write-settings screen for this package, waiting
        // for a result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.evrelor.ib", settings.intent.getDataString());
        // Until the permission comes back, the service is not started.
        assertNull(host.started(SetRingtoneService.class));
        grant(true, true);
        // Granted first, then reported back as if the settings screen had returned, so the screen
        // starts the service that was waiting.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.run();
        assertSoundSet(Environment.DIRECTORY_NOTIFICATIONS, "chime.wav", chime(),
                RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void storagePermissionAskedThenGranted() throws Exception {
        grant(true, false);
        select(3, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Without storage permission, the screen asks for write access to shared storage and
        // starts nothing yet.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertNull(host.started(SetRingtoneService.class));
        grant(true, true);
        // The grant is passed back with the original request code, which is how the screen finds
        // the alarm pick that was waiting.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        assertSoundSet(Environment.DIRECTORY_ALARMS, "chime.wav", chime(),
                RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        grant(true, true);
        select(1, 2);
        // Track 2 is a live stream; the toast names the kind, here ringtone, and no service is
        // started.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertNull(host.started(SetRingtoneService.class));
    }

    @Test
    public void ringtoneIsRefusedWithoutPhone() throws Exception {
        grant(true, true);
        // A device with no phone type can't have a ringtone, so group 1 is refused with its own
        // toast.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(host.started(SetRingtoneService.class));
    }

    private AudioItem track(int index) {
        // The adapter's item for the index; tests change its url in place before picking it from
        // the menu.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }
}
