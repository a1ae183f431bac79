/*
 * Handles one request per intent. onHandleIntent reads the item, folder and sound-type extras,
 * calls setSound, and turns any exception into an ERROR broadcast carrying its message. setSound
 * picks the shared folder from the type and takes the file name and MIME type from the url's last
 * path segment. It opens the source through open, then either copies through a media-store insert
 * on Android 10 and later, or writes a file and registers it afterwards. Finally it makes the new
 * entry the default for that type.
 */
package com.evrelor.ib;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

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
        // Without this extra the track becomes the ringtone.
        int type = intent.getIntExtra("com.evrelor.ib.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            setSound(item, folder, type);
            result = new Intent("com.evrelor.ib.SetRingtoneService.RINGTONE_SET");
        } catch (Exception e) {
            e.printStackTrace();
            result = new Intent("com.evrelor.ib.SetRingtoneService.ERROR");
            // Some exceptions carry no message, so the exception's own string is sent instead.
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
                // Not an IOException, but onHandleIntent catches Exception, so an unknown type is
                // still reported as ERROR.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null || name.length() == 0) throw new IOException("No file name in " + item.url);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Exactly one of the three flags is true, matching the folder chosen from the same type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The source is opened before any entry or file is created, so a failed download leaves
        // nothing behind.
        InputStream in = open(item, folder);
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the shared folder and hands out a stream to it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException("Unable to register " + name);
                try {
                    // On a failed copy the partly written entry is deleted, so no broken sound
                    // stays registered.
                    copy(in, getContentResolver().openOutputStream(uri));
                } catch (IOException e) {
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // Creates the shared folder when absent; if that fails, nothing has been written
                // yet.
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to create " + dir);
                File file = new File(dir, name);
                try {
                    // A file of the same name already in the folder is overwritten.
                    copy(in, new FileOutputStream(file));
                } catch (IOException e) {
                    file.delete();
                    throw e;
                }
                // Before Android 10 the entry points at the finished file by path, so its size is
                // read from disk after the copy.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) throw new IOException("Unable to register " + file);
            }
        } finally {
            // Closing in finally releases the source stream, and so the download's stream, even
            // when copying or registering fails.
            in.close();
        }
        // Reached only after a successful copy and registration; both branches throw before this
        // when uri would be null.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * An asset is read from the app's assets under the playlist's folder; any other track is
     * downloaded from its url.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "pod" and url "a.mp3" the asset path is "pod/a.mp3"; a null or empty
            // folder reads the url from the assets root.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        int code = connection.getResponseCode();
        // Any answer but 200 ends the request, and the code goes into the message that
        // onHandleIntent broadcasts.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.url);
        }
        // The connection stays open until setSound closes this stream.
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Turns a null stream into an IOException, so setSound's catch still deletes the entry.
        if (out == null) throw new IOException("No stream to write");
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Only the output is closed here; setSound closes the input in its own finally.
            out.close();
        }
    }
}
