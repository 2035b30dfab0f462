package com.branovex.bigFinger.event;

/** A step of the Unicom monthly payment. */
public class UnicomPayMonthEvent extends BaseEvent {
    public static final int EVENT_GET_SERIALNUM_ID = 1;

    public int eventId;

    public UnicomPayMonthEvent(int eventId) {
        this.eventId = eventId;
    }
}
