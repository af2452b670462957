package com.lanlazo.misnap.events;

/**
 * Asks for the string resource to be spoken, after the given delay in milliseconds.
 */
public class TextToSpeechEvent {
    public final int stringResId;
    public final int delayMs;

    public TextToSpeechEvent(int stringResId, int delayMs) {
        this.stringResId = stringResId;
        this.delayMs = delayMs;
    }
}
