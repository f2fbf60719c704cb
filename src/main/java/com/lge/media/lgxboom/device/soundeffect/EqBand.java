/*
 * Models one equalizer band. Type and the min/max range are fixed when BandBuilder.build runs,
 * while value, enabled and storedValue can change later through setters. The builder's value and
 * enabled default to 0 and false if withValue or withEnabled is not called. storedValue starts at
 * -128 because the builder never sets it.
 */
package com.lge.media.lgxboom.device.soundeffect;

public class EqBand {

    private final int type;
    private int value;
    private boolean enabled;
    private final int minValue;
    private final int maxValue;
    /**
     * Only setStoredValue changes this; it is kept apart from value.
     */
    private int storedValue = -128;

    private EqBand(BandBuilder builder) {
        this.type = builder.type;
        this.minValue = builder.minValue;
        this.maxValue = builder.maxValue;
        this.value = builder.value;
        this.enabled = builder.enabled;
    }

    /**
     * The constructor is private, so a band can only be made through this builder.
     */
    public static BandBuilder builder(int type, int minValue, int maxValue) {
        return new BandBuilder(type, minValue, maxValue);
    }

    public int getType() {
        return type;
    }

    /**
     * Stored as given; nothing here checks it against minValue or maxValue.
     */
    public void setValue(int value) {
        this.value = value;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getMinValue() {
        return minValue;
    }

    public void setStoredValue(int value) {
        this.storedValue = value;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getValue() {
        return value;
    }

    public int getStoredValue() {
        return storedValue;
    }

    public static final class BandBuilder {
        private final int type;
        private final int minValue;
        private final int maxValue;
        private int value;
        private boolean enabled;

        private BandBuilder(int type, int minValue, int maxValue) {
            this.type = type;
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        public BandBuilder withValue(int value) {
            this.value = value;
            return this;
        }

        public BandBuilder withEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public EqBand build() {
            return new EqBand(this);
        }
    }
}
