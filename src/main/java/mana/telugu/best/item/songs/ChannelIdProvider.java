package mana.telugu.best.item.songs;

import android.content.Context;

/**
 * The app has one channel, named after the app; its name is what "listening to" shares when
 * there is no track text.
 */
public final class ChannelIdProvider {

    private ChannelIdProvider() {
    }

    public static int getDefaultId(Context c) {
        return 0;
    }

    public static String getName(Context c, int id) {
        return c.getString(R.string.app_name);
    }
}
