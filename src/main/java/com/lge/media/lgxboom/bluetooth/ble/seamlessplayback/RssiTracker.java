/*
 * Smooths the signal strength of one SpeakerDevice over a sliding time window. Readings arrive
 * through the constructor and setRssi and are appended with their arrival time. applyEstimate then
 * drops samples older than windowMs, sorts the rest by RSSI, removes interquartile outliers and
 * passes the survivors to defaultEstimator, whose result becomes the device's rssiDbm. After a
 * prune the list is ordered by RSSI rather than by time, and newer samples are appended after it
 * until the next prune.
 */
package com.lge.media.lgxboom.bluetooth.ble.seamlessplayback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

public class RssiTracker {

    /**
     * Comparison uses only rssi, so Collections.sort orders samples from weakest to strongest and
     * ignores their timestamps.
     */
    private class RssiSample implements Comparable {
        Integer rssi;
        long timestamp;

        public RssiSample(Integer rssiDbm) {
            rssi = rssiDbm;
            timestamp = new Date().getTime();
        }

        public int compareRssi(RssiSample other) {
            return rssi.compareTo(other.rssi);
        }

        @Override
        public int compareTo(Object o) {
            return compareRssi((RssiSample) o);
        }
    };

    interface RssiEstimator {
        abstract double estimate(ArrayList<RssiSample> samples);
    }

    private static final String TAG = "e";
    /**
     * A sample is kept only while its age is strictly below 2550 ms, so one exactly 2550 ms old is
     * dropped at the next prune.
     */
    private static long windowMs = 2550;
    private boolean enabled = true;
    private SpeakerDevice device;
    private ArrayList<RssiSample> samples = new ArrayList<>();

    static RssiEstimator mean = new RssiEstimator() {
        @Override
        public double estimate(ArrayList<RssiSample> samples) {
            int count = samples.size();

            // The -1000 result is also reached through applyEstimate when every sample aged out in
            // the prune that ran after its hasSamples check, and that value is then stored in the
            // device.
            if (count == 0) {
                return -1000;
            }

            int start = 0;
            int end = count;
            // With more than three samples, a tenth is trimmed from each end of the sorted list
            // before averaging. For example, 10 samples give start 1 and end 9, so the middle 8
            // are averaged, and 25 samples give start 2 and end 23.
            if (count > 3) {
                start = count / 10;
                end = count - start;
            }

            double sum = 0.0;
            for (int i = start; i < end; i++) {
                sum += samples.get(i).rssi;
            }

            return sum / (double) (end - start);
        }
    };

    static RssiEstimator latest = new RssiEstimator() {
        @Override
        public double estimate(ArrayList<RssiSample> samples) {
            int count = samples.size();

            if (count == 0) {
                return -1000;
            }

            // On the sorted list this is the second strongest sample, for example index 3 of 5.
            // With one or two samples it is the one at index 0, the weakest.
            return samples.get(count > 2 ? count - 2 : 0).rssi;
        }
    };

    static RssiEstimator defaultEstimator = mean;

    private ArrayList<RssiSample> filterOutliers(ArrayList<RssiSample> samples) {
        int count = samples.size();

        if (count > 0) {
            // Quartiles are read by truncated index from the sorted list, and the list is trimmed
            // in place. For -80,-75,-70,-69,-68,-67,-66,-40 the indices are 2 and 6, giving -70
            // and -66, an IQR of 4 and bounds -76 and -60, so -80 and -40 are removed.
            int iQuartile = (int)(0.25 * count);
            int upper = (int)(0.75 * count);

            RssiSample quartile1 = samples.get(iQuartile);
            RssiSample quartile3 = samples.get(upper);
            int iqr = quartile3.rssi - quartile1.rssi;

            for(Iterator<RssiSample> it = samples.iterator(); it.hasNext();) {
                int rssi = it.next().rssi;
                if(rssi > (int) (quartile3.rssi + iqr * 1.5) || rssi < (int) (quartile1.rssi - iqr * 1.5)) {
                    it.remove();
                }
            }
        }
        return samples;
    }

    private void addSample(Integer rssiDbm) {
        // Recording any new sample turns the tracker back on.
        setEnabled(true);

        RssiSample sample = new RssiSample(rssiDbm);
        samples.add(sample);
    }

    private synchronized void pruneOldSamples() {
        Date now = new Date();
        ArrayList<RssiSample> temp = new ArrayList<>();

        Iterator<RssiSample> itor = samples.iterator();
        for (int i = 0; i < samples.size(); i++) {
            RssiSample s = samples.get(i);
            if (now.getTime() - s.timestamp < windowMs) {
                temp.add(s);
            }
        }

        Collections.sort(temp);
        samples = filterOutliers(temp);
    }

    private double estimate() {
        pruneOldSamples();
        return defaultEstimator.estimate(samples);
    }

    public RssiTracker(SpeakerDevice device) {
        this.device = device;
        // The first sample is the device's compensated RSSI at the time the tracker is created.
        addSample(this.device.getAdjustedRssi());
    }

    /**
     * Copies only the advertisement fields (frame type, flags, name type and parsed name), so the
     * device's signal values stay as this tracker left them.
     */
    protected void updateDeviceState(SpeakerDevice rssi) {
        device.copyFrom(rssi);
    }

    protected void setRssi(Integer rssiDbm) {
        device.setBaseRssi(rssiDbm);
        // The device recomputes its compensated rssi from the new base, while the sample stored
        // here is the value passed in.
        addSample(rssiDbm);
    }

    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public SpeakerDevice getDevice() {
        return device;
    }

    public void applyEstimate() {
        if (hasSamples()) {
            double avg = estimate();
            device.setRssiDbm(avg);
        }
    }

    public boolean hasSamples() {
        return samples.size() > 0;
    }
}
