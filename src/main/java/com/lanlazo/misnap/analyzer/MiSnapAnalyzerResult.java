package com.lanlazo.misnap.analyzer;

/**
 * Names the frame checks that a capture can report in its MiSnapResultWarnings.
 */
public class MiSnapAnalyzerResult {
    public enum FrameChecks {
        WRONG_DOCUMENT
    }
}
