package com.jalretia.GPay;

/**
 * Process-wide flag read by MainActivity before it creates a single wallet provider: once the
 * Visa SDK's configuration has completed, no other provider is set up.
 */
public class VisaSdkConfigComplete {
    private static final VisaSdkConfigComplete instance = new VisaSdkConfigComplete();

    public boolean completed = false;

    public static VisaSdkConfigComplete getInstance() {
        return instance;
    }
}
