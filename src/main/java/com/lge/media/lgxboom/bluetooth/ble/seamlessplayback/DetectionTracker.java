/*
 * Keeps one RssiTracker per device address. addDetection creates a tracker for a new address or
 * feeds an existing one the adjusted RSSI and latest state. drainDetections returns the devices of
 * enabled trackers after applying their estimate.
 */
package com.lge.media.lgxboom.bluetooth.ble.seamlessplayback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DetectionTracker {
    private static final String TAG = "c";
    private Map<String, RssiTracker> entries = new HashMap<>();

    public synchronized Collection<SpeakerDevice> drainDetections() {
        Map<String, RssiTracker> availables = new HashMap<>();
        ArrayList<SpeakerDevice> results = new ArrayList<>();
        synchronized (entries) {
            for (String address : entries.keySet()) {
                RssiTracker tracker = entries.get(address);
                if (tracker.isEnabled()) {
                    tracker.applyEstimate();
                    results.add(tracker.getDevice());
                }
                // Only trackers with samples survive into the next map, disabled; the rest are
                // dropped, so a dropped address starts over with a new tracker on its next
                // detection.
                if (tracker.hasSamples()) {
                    tracker.setEnabled(false);
                    availables.put(address, tracker);
                }
            }
            entries = availables;
            Collection<SpeakerDevice> resColl = results;

            return resColl;
        }
    }

	public synchronized void addDetection(SpeakerDevice d) {
		if(entries.containsKey(d.getAddress())){
			RssiTracker t = entries.get(d.getAddress());
			t.setRssi(d.getAdjustedRssi());
			t.updateDeviceState(d);
		}
		else{
			entries.put(d.getAddress(), new RssiTracker(d));
		}
	}
}
