/*
 * Holds one Intent in a final field, to be passed around as an event.
 */
package com.lanlazo.misnap.barcode.events;

import android.content.Intent;

public class OnCapturedBarcodeEvent {
    public final Intent intent;

    public OnCapturedBarcodeEvent(final Intent intent) {
        this.intent = intent;
    }
}
