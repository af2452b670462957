/*
 * Stand-in for the TMX device-profiling SDK (TrustDefender, not served by any registry), one package for both
 * callers (the card-network SDK's ProfilingClient and the app's DalsaLioService): the members they call.
 * TMXProfiling profiles for real: it sends this device's attributes for a session to the fp server named in TMXConfig
 * and reports the outcome with a TMXStatusCode.
 */
package com.dalsalio.TrustDefender.RL;

public enum TMXStatusCode {
    TMX_OK("Okay"),
    TMX_NetworkTimeout_Error("Network timed out"),
    TMX_ProfileTimeout_Error("Profiling timed out"),
    TMX_Connection_Error("Connection to the fp server failed");

    private final String desc;

    TMXStatusCode(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
