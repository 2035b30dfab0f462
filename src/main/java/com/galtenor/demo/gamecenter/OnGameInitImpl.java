package com.galtenor.demo.gamecenter;

/** Told by GameCenter.initGame when the game is ready to start, or why it is not. */
public interface OnGameInitImpl {
    void onGameInitFinished();

    void onGameInitError(Exception e);
}
