package com.lanlazo.misnap.events;

/**
 * Asks the camera for the torch state ("GET") or to set it ("SET", on).
 */
public class TorchStateEvent {
    public final String function;
    public final boolean torchOn;

    public TorchStateEvent(String function) {
        this(function, false);
    }

    public TorchStateEvent(String function, boolean torchOn) {
        this.function = function;
        this.torchOn = torchOn;
    }
}
