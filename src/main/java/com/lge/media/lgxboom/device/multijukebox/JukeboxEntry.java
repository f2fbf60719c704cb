/*
 * A phone joined to the Multi-Jukebox, as the speaker lists it (62/02/00): its Bluetooth address,
 * the icon it picked and its name.
 */
package com.lge.media.lgxboom.device.multijukebox;

public class JukeboxEntry {
    public String address;
    public int iconIndex;
    public String deviceName;

    public JukeboxEntry(String address, int iconIndex, String deviceName) {
        this.address = address;
        this.iconIndex = iconIndex;
        this.deviceName = deviceName;
    }

    // One entry per phone: SpeakerDevice.hasJukeEntry looks entries up by address, in any case.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof JukeboxEntry)) return false;
        String other = ((JukeboxEntry) o).address;
        return address == null ? other == null : address.equalsIgnoreCase(other);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.toUpperCase().hashCode();
    }
}
