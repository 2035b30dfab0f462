package com.branovex.bigFinger.event;

/** Asks the app's activities to leave the game. */
public class ExitEvent {
    public int code;

    public ExitEvent(int code) {
        this.code = code;
    }
}
