package com.lge.media.lgxboom.device.groupplay.stereoplay;

import java.util.Objects;

/**
 * Custom data model to hold a Group Play device.
 */
public class StereoPlayDevice {

	// The id of this device
	public int speakerId;

	// The device name
	public String displayName;
	
	// The address of this device
	public String address;

	/**
	 * Constructor.
     */
	public StereoPlayDevice(int id, String name, String address) {
		speakerId = id;
		// A name such as "Speaker (L)" becomes "Speaker\n(L)", splitting the suffix onto its own
		// line. The name must not be null.
		displayName = name.replace(name.contains(" (") ? " (" : "(", "\n(");
		this.address = address;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		// Devices are equal by address only, so the same speaker found twice with different ids or
		// names counts as one.
		if (!(obj instanceof StereoPlayDevice)) return false;
		StereoPlayDevice that = (StereoPlayDevice) obj;
		return Objects.equals(address, that.address);
	}

	@Override
	public int hashCode() {
		return Objects.hash(address);
	}
}
