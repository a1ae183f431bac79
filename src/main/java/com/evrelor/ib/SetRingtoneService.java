package com.evrelor.ib;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm, one intent at a time on the
 * worker thread. The track is copied into the shared folder for its kind of sound, registered with
 * the media store as that kind and made the default; RINGTONE_SET or ERROR is broadcast locally.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra("com.evrelor.ib.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.evrelor.ib.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.evrelor.ib.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            setSound(item, folder, type);
            result = new Intent("com.evrelor.ib.SetRingtoneService.RINGTONE_SET");
        } catch (Exception e) {
            e.printStackTrace();
            result = new Intent("com.evrelor.ib.SetRingtoneService.ERROR");
            result.putExtra("com.evrelor.ib.extra.ERROR_MESSAGE",
                    e.getMessage() != null ? e.getMessage() : e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        if (item == null || item.url == null) throw new IOException("No track to set");
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to create " + dir);
        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null || name.length() == 0) throw new IOException("No file name in " + item.url);
        File file = new File(dir, name);
        copy(item, folder, file);

        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // A copy set before under the same path is registered once: its old entry goes first.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                new String[] { file.getAbsolutePath() });
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) throw new IOException("Unable to register " + file);
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * An asset is read from the app's assets under the playlist's folder; any other track is
     * downloaded from its url. A partly written file is deleted.
     */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        InputStream in = null;
        HttpURLConnection connection = null;
        OutputStream out = null;
        boolean copied = false;
        try {
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0
                        ? folder + "/" + item.url : item.url);
            } else {
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " for " + item.url);
                in = connection.getInputStream();
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
            copied = true;
        } finally {
            if (in != null) in.close();
            if (connection != null) connection.disconnect();
            if (out != null && !copied) {
                out.close();
                file.delete();
            }
        }
    }
}
