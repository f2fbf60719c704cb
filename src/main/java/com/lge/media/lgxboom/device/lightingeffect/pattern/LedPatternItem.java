/*
 * Pattern entry built from a title, a numeric type and a metadata flag, all passed to
 * DeviceEffect; the two-argument form passes false.
 */
package com.lge.media.lgxboom.device.lightingeffect.pattern;

import com.lge.media.lgxboom.device.DeviceEffect;

public class LedPatternItem extends DeviceEffect {

    public LedPatternItem(String title, int type) {
        this(title, type, false);
    }

    public LedPatternItem(String title, int type, boolean metadata) {
        super(title, type, metadata);
    }
}
