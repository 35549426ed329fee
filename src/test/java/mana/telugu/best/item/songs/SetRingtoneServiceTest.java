/*
 * Runs SetRingtoneService's handler on an intent that names an asset item, its asset folder and
 * the ringtone type, with a fake media provider registered under the media authority. It then
 * checks three results: the asset was copied into the public Ringtones directory at its full
 * length, the default ringtone now points at the row the provider inserted, and the last broadcast
 * is RINGTONE_SET with the default category.
 */
package mana.telugu.best.item.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The media store: takes the insert and names the type RingtoneManager checks. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every insert gets the fixed id 7, so the test can recognise the row the service created
         * when it reads the default ringtone back.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    @Test
    public void copiesAssetAndSetsDefaultRingtone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registering under the media authority routes the media-store calls made by the service
        // and by RingtoneManager to this provider.
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        Intent intent = new Intent(app, SetRingtoneService.class);
        // The item's uri is only a file name; the folder extra supplies audio, so the asset read
        // is audio/placeholder_1.wav, the same file the test compares against.
        intent.putExtra("mana.telugu.best.item.songs.SetRingtoneService.AUDIO_ITEM",
            new AudioItem("Tone", "Placeholder", "placeholder_1.wav", TrackType.ASSET));
        intent.putExtra("mana.telugu.best.item.songs.SetRingtoneService.AUDIO_FOLDER", "audio");
        intent.putExtra("mana.telugu.best.item.songs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // onHandleIntent is called directly on the created service, so the copy and the broadcast
        // are finished before the checks run.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
            "placeholder_1.wav");
        InputStream asset = app.getAssets().open("audio/placeholder_1.wav");
        assertEquals(asset.available(), copy.length());
        asset.close();
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals(7, ContentUris.parseId(uri));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("mana.telugu.best.item.songs.SetRingtoneService.RINGTONE_SET",
            sent.get(sent.size() - 1).getAction());
        assertTrue(sent.get(sent.size() - 1).hasCategory(Intent.CATEGORY_DEFAULT));
    }
}
