/*
 * Holds the outcome of one frame analysis: either decoded text, raw bytes and a format, or only a
 * numeric result code. The code constructor leaves the other three fields null, and the text
 * constructor leaves the code at 0.
 */
package com.lanlazo.misnap.barcode.events;

public class BarcodeAnalyzerResult {
    private String text;
    private byte[] rawData;
    private String format;
    private int resultCode;

    public BarcodeAnalyzerResult(int resultCode){
        this.resultCode = resultCode;
    }

    public BarcodeAnalyzerResult(String text, byte[] rawData, String format){
        this.text = text;
        this.rawData = rawData;
        this.format = format;
    }

    public String getText() {
        return text;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public String getFormat() {
        return format;
    }

    public int getResultCode() {
        return resultCode;
    }
}
