package com.evrelor.ib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Method;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification sound or alarm from each screen's track context menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {
    private static final String SET = "com.evrelor.ib.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.evrelor.ib.SetRingtoneService.ERROR";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio590352"}, {"Audio590354"}, {"Audio590358"}});
    }

    private final String screenName;
    private Application app;
    private Activity screen;
    private final List<Intent> broadcasts = new ArrayList<>();

    public RingtoneTest(String screenName) {
        this.screenName = screenName;
    }

    @Before
    public void openScreen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        bind(new Intent("com.evrelor.ib.audio.action.START", null, app, AudioService.class), AudioService.class);
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        screen = Robolectric.buildActivity(
                Class.forName("com.evrelor.ib." + screenName).asSubclass(Activity.class)).setup().get();
        // An expandable list arrives from the screen's playlist manager: its intents run as its worker runs them.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service.getSimpleName().endsWith("_PlaylistManager")) {
                Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(service.asSubclass(Service.class), intent).create().get(), intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() > 0);
    }

    private void bind(Intent intent, Class<? extends Service> service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                Robolectric.buildService(service).create().get().onBind(intent));
    }

    private void grant(boolean writeSettings, boolean storage) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        else shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void select(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SetRingtoneService intent the screen started, or null. */
    private Intent startedRingtoneService() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        return null;
    }

    /** Runs the started service's work, as its worker thread does, and delivers its broadcast. */
    private void runService() {
        Intent intent = startedRingtoneService();
        assertNotNull("SetRingtoneService started", intent);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertSoundSet(String directory, String name, byte[] bytes, int type, String kindColumn)
            throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor row = app.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA, kindColumn}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The media store places the copy in the kind's shared folder, under a name of its own.
            File file = new File(row.getString(0));
            assertEquals(directory, file.getParentFile().getName());
            assertTrue(file.getName(), file.getName().startsWith(name.substring(0, name.indexOf('.'))));
            assertArrayEquals(bytes, readAll(new java.io.FileInputStream(file)));
            assertEquals(1, row.getInt(1));
        }
        assertEquals(SET, broadcasts.get(broadcasts.size() - 1).getAction());
    }

    private byte[] chime() throws Exception {
        return readAll(app.getAssets().open("audio/chime.wav"));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void assetTrackBecomesRingtoneNotificationAndAlarm() throws Exception {
        grant(true, true);
        select(1, 0);
        runService();
        assertSoundSet(Environment.DIRECTORY_RINGTONES, "chime.wav", chime(),
                RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        select(2, 0);
        runService();
        assertSoundSet(Environment.DIRECTORY_NOTIFICATIONS, "chime.wav", chime(),
                RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        select(3, 0);
        runService();
        assertSoundSet(Environment.DIRECTORY_ALARMS, "chime.wav", chime(),
                RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void remoteTrackIsDownloadedAndSet() throws Exception {
        grant(true, true);
        byte[] song = "ID3 remote song".getBytes("UTF-8");
        try (LoopbackServer server = new LoopbackServer().serve("/audio/song.mp3", "audio/mpeg", song)) {
            track(1).url = server.url("/audio/song.mp3");
            select(3, 1);
            runService();
        }
        assertSoundSet(Environment.DIRECTORY_ALARMS, "song.mp3", song,
                RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void failedDownloadBroadcastsErrorAndRegistersNothing() throws Exception {
        grant(true, true);
        try (LoopbackServer server = new LoopbackServer()) {
            track(1).url = server.url("/audio/gone.mp3");
            select(2, 1);
            runService();
        }
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(ERROR, error.getAction());
        assertTrue(error.getStringExtra("com.evrelor.ib.extra.ERROR_MESSAGE").contains("404"));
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
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.evrelor.ib", settings.intent.getDataString());
        assertNull(startedRingtoneService());
        grant(true, true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        runService();
        assertSoundSet(Environment.DIRECTORY_NOTIFICATIONS, "chime.wav", chime(),
                RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void storagePermissionAskedThenGranted() throws Exception {
        grant(true, false);
        select(3, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertNull(startedRingtoneService());
        grant(true, true);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        runService();
        assertSoundSet(Environment.DIRECTORY_ALARMS, "chime.wav", chime(),
                RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void liveStreamIsRefused() {
        grant(true, true);
        select(1, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertNull(startedRingtoneService());
    }

    @Test
    public void ringtoneIsRefusedWithoutPhone() {
        grant(true, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(startedRingtoneService());
    }

    private AudioItem track(int index) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }
}
