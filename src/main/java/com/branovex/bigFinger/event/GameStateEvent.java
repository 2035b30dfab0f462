package com.branovex.bigFinger.event;

/** The game started or left the front. */
public class GameStateEvent {
    public static final int GAME_STATE_START = 1;
    public static final int GAME_STATE_EXIT = 2;

    public int state;

    public GameStateEvent(int state) {
        this.state = state;
    }
}
