package com.lanlazo.misnap.events;

/**
 * Tells the overlay the torch state: -1 no torch, 0 off, 1 on.
 */
public class OnTorchStateEvent {
    public final int torchState;

    public OnTorchStateEvent(int torchState) {
        this.torchState = torchState;
    }
}
