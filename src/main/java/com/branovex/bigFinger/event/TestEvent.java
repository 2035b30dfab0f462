package com.branovex.bigFinger.event;

/** Asks GameActivity to close the game. */
public class TestEvent {
}
