package mana.telugu.best.item.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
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

    @Test
    public void copiesAssetAndSetsDefaultRingtone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("mana.telugu.best.item.songs.SetRingtoneService.AUDIO_ITEM",
            new AudioItem("Tone", "Placeholder", "placeholder_1.wav", TrackType.ASSET));
        intent.putExtra("mana.telugu.best.item.songs.SetRingtoneService.AUDIO_FOLDER", "audio");
        intent.putExtra("mana.telugu.best.item.songs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
            "placeholder_1.wav");
        InputStream asset = app.getAssets().open("audio/placeholder_1.wav");
        assertEquals(asset.available(), copy.length());
        asset.close();
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(uri);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("mana.telugu.best.item.songs.SetRingtoneService.RINGTONE_SET",
            sent.get(sent.size() - 1).getAction());
        assertTrue(sent.get(sent.size() - 1).hasCategory(Intent.CATEGORY_DEFAULT));
    }
}
