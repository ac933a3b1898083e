/*
 * Stand-in for the device's Bluetooth LE beacon scanner (radio scanning cannot be had here): the app
 * registers regions (beacon uuid, major, minor) and is told when a matching beacon comes into or goes out
 * of range; beaconSeen() reports what the radio would.
 */
package com.pelnenix.stubs.beacons;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BeaconScanner {

    /** Told a region was entered or left. */
    public interface RegionListener {
        void onRegionChanged(String regionId, boolean entered);
    }

    private record Region(String uuid, int major, int minor, RegionListener listener) {
    }

    private static final BeaconScanner INSTANCE = new BeaconScanner();
    private final Map<String, Region> regions = new ConcurrentHashMap<>();

    public static BeaconScanner getInstance() {
        return INSTANCE;
    }

    public void startMonitoring(String regionId, String uuid, int major, int minor, RegionListener listener) {
        regions.put(regionId, new Region(uuid, major, minor, listener));
    }

    public void stopMonitoring() {
        regions.clear();
    }

    /** A beacon came into (or went out of) range: every region it matches is told. */
    public void beaconSeen(String uuid, int major, int minor, boolean inRange) {
        regions.forEach((id, region) -> {
            if (region.uuid().equalsIgnoreCase(uuid) && region.major() == major && region.minor() == minor) {
                region.listener().onRegionChanged(id, inRange);
            }
        });
    }
}
