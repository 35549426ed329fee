package mana.telugu.best.item.songs;

/**
 * How audio is played; the screens send its ordinal as PLAYER_TYPE.
 */
public enum PlayerType {
    STREAM
}
