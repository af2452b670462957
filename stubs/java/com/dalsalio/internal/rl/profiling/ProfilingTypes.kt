/*
 * Stand-in for the TMX profiling SDK's internal types (not served) that the SDK's ProfilingContext names: the
 * profiling request, collector, network, location, settings and device information. ProfilingContext only holds
 * them; nothing in the app calls a member of theirs, so they have none.
 */
package com.dalsalio.internal.rl.profiling

class ProfilingRequest

class ProfilingCollector

class ProfilingNetwork

class LocationSource {
    class GenericLocation
}

class ProfilingSettings

class DeviceInfo
