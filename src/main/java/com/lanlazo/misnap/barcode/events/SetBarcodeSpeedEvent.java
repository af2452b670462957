/*
 * Event carrying a speed value, which BarcodeAnalyzer.onEvent passes to the scanner as its level.
 */
package com.lanlazo.misnap.barcode.events;

public class SetBarcodeSpeedEvent {
    public final int speed;
    public SetBarcodeSpeedEvent(int speed){
        this.speed = speed;
    }
}
