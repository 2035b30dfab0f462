package com.branovex.bigFinger.event;

/** An order was paid. */
public class OrderEvent {
}
