/*
 * Stand-in for the TMX device-profiling SDK (TrustDefender, not served by any registry), one package for both
 * callers (the card-network SDK's ProfilingClient and the app's DalsaLioService): the members they call.
 * TMXProfiling profiles for real: it sends this device's attributes for a session to the fp server named in TMXConfig
 * and reports the outcome with a TMXStatusCode.
 */
package com.dalsalio.TrustDefender.RL;

import java.util.List;

public class TMXProfilingOptions {
    String sessionID;
    List<String> customAttributes;

    public TMXProfilingOptions setSessionID(String sessionID) {
        this.sessionID = sessionID;
        return this;
    }

    public TMXProfilingOptions setCustomAttributes(List<String> customAttributes) {
        this.customAttributes = customAttributes;
        return this;
    }
}
