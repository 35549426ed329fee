/*
 * Handles each intent on the IntentService worker thread, one at a time. It copies the track from
 * the assets or over http(s) into the public directory for the requested sound type, then
 * registers the copy in the media store with that type's flag and makes it the system default. Any
 * exception along the way turns the final broadcast from RINGTONE_SET into ERROR, and the
 * broadcast is limited to this app's package.
 */
package mana.telugu.best.item.songs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "mana.telugu.best.item.songs.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "mana.telugu.best.item.songs.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "mana.telugu.best.item.songs.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "mana.telugu.best.item.songs.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "mana.telugu.best.item.songs.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // When the extra is absent, the type defaults to TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = BROADCAST_RINGTONE_SET;
        try {
            // Any type other than notification or alarm is stored in the Ringtones directory.
            String dirType = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            // The target name is the last path segment of the uri; for example, "songs/a.mp3"
            // becomes "a.mp3", and an existing file with that name is overwritten.
            File file = new File(dir, new File(item.uri).getName());
            // An asset path is prefixed with the folder unless the folder is null or empty; for
            // example, folder "telugu" and uri "a.mp3" open "telugu/a.mp3". A non-http(s) remote
            // uri makes openConnection return null, which throws here and ends in ERROR.
            InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                : HttpDownloader.openConnection(item.uri, null, null, 30000, 60000).getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For the three recognised types, exactly one of these flags is true.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(
                MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }
}
