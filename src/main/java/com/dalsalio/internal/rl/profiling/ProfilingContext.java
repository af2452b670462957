/*
 * Bundles the inputs of one profiling run: the request, session and org ids, target URL,
 * collector, network, location, headers, settings and device info. It is filled once through the
 * full constructor and read through getters. It has no setters, so a filled instance is not
 * changed afterwards through this class.
 */
package com.dalsalio.internal.rl.profiling;

import java.util.Map;

public class ProfilingContext {
    private ProfilingRequest context;
    private String sessionId;
    private String orgId;
    private String url;
    private ProfilingCollector collector;
    private ProfilingNetwork network;
    private LocationSource.GenericLocation location;
    private Map<String, String> headers;
    private ProfilingSettings settings;
    private DeviceInfo info;

    public ProfilingContext(ProfilingRequest context, String sessionId, String orgId,
                            String url, ProfilingCollector collector, ProfilingNetwork network,
                            LocationSource.GenericLocation location, Map<String, String> headers,
                            ProfilingSettings settings, DeviceInfo info) {

        this.context = context;
        this.sessionId = sessionId;
        this.orgId = orgId;
        this.url = url;
        this.collector = collector;
        this.network = network;
        this.location = location;
        // The headers map is stored as given, not copied, so later changes the caller makes to
        // that map show through getHeaders.
        this.headers = headers;
        this.settings = settings;
        this.info = info;
    }

    /**
     * Leaves every field null, so each getter returns null on an instance built this way.
     */
    public ProfilingContext() { }

    public ProfilingSettings getSettings() { return this.settings; }

    public String getSessionId() { return sessionId; }

    public ProfilingCollector getCollector() { return collector; }

    public DeviceInfo getInfo() { return info; }

    public ProfilingRequest getContext() { return context; }

    public String getUrl() { return url; }

    public Map<String, String> getHeaders() { return headers; }

    public LocationSource.GenericLocation getLocation() { return location; }

    public ProfilingNetwork getNetwork() { return network; }

    public String getOrgId() { return orgId; }
}
