package com.branovex.bigFinger.event;

import android.os.Message;

import org.greenrobot.eventbus.EventBus;

/** An event that carries a Message; sendMessage posts it on the EventBus. */
public class BaseEvent {
    public static final int RESULT_SUCCESS = 0;

    public Message message;

    public void sendMessage(Message message) {
        this.message = message;
        EventBus.getDefault().post(this);
    }
}
