/*
 * Stand-in for the TMX device-profiling SDK (TrustDefender, not served by any registry), one package for both
 * callers (the card-network SDK's ProfilingClient and the app's DalsaLioService): the members they call.
 * TMXProfiling profiles for real: it sends this device's attributes for a session to the fp server named in TMXConfig
 * and reports the outcome with a TMXStatusCode.
 */
package com.dalsalio.TrustDefender.RL;

public class TMXProfilingHandle {
    private final String sessionID;

    TMXProfilingHandle(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getSessionID() {
        return sessionID;
    }

    public static class Result {
        private final String sessionID;
        private final TMXStatusCode status;

        Result(String sessionID, TMXStatusCode status) {
            this.sessionID = sessionID;
            this.status = status;
        }

        public String getSessionID() {
            return sessionID;
        }

        public TMXStatusCode getStatus() {
            return status;
        }
    }
}
