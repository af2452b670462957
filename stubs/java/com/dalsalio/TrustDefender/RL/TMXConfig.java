/*
 * Stand-in for the TMX device-profiling SDK (TrustDefender, not served by any registry), one package for both
 * callers (the card-network SDK's ProfilingClient and the app's DalsaLioService): the members they call.
 * TMXProfiling profiles for real: it sends this device's attributes for a session to the fp server named in TMXConfig
 * and reports the outcome with a TMXStatusCode.
 */
package com.dalsalio.TrustDefender.RL;

import android.content.Context;

import com.dalsalio.TrustDefender.RL.TMXProfilingConnections.TMXProfilingConnections;

public class TMXConfig {
    String orgId;
    String fpServer;
    Context context;
    TMXProfilingConnections connections = new TMXProfilingConnections();

    public TMXConfig setOrgId(String orgId) {
        this.orgId = orgId;
        return this;
    }

    public TMXConfig setFPServer(String fpServer) {
        this.fpServer = fpServer;
        return this;
    }

    public TMXConfig setContext(Context context) {
        this.context = context;
        return this;
    }

    public TMXConfig setProfilingConnections(TMXProfilingConnections connections) {
        this.connections = connections;
        return this;
    }

    /** This stand-in collects no location and none of the optional data: nothing to turn off. */
    public TMXConfig setRegisterForLocationServices(boolean register) {
        return this;
    }

    public TMXConfig disableOption(long options) {
        return this;
    }

    public TMXConfig disableNonfatalLogs() {
        return this;
    }
}
