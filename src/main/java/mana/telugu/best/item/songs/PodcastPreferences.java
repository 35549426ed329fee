package mana.telugu.best.item.songs;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** No setting chooses another player, so this is always STREAM. */
    static PlayerType getPlayerType(Context c) {
        return PlayerType.STREAM;
    }
}
