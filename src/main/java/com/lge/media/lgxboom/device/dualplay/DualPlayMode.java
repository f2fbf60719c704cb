package com.lge.media.lgxboom.device.dualplay;

/**
 * One row of the Dual Play mode list: the label shown and the mode type, 0 disconnect, 1 twin,
 * 2 stereo.
 */
public class DualPlayMode {
    public final String label;
    public final int type;

    public DualPlayMode(String label, int type) {
        this.label = label;
        this.type = type;
    }

    @Override
    public String toString() {
        return label;
    }
}
