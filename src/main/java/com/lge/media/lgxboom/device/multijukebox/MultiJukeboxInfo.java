/*
 * One song of the Multi-Jukebox queue: the phone that added it (address), the song's media id, a number that tells apart repeated additions of the same song, and the
 * texts shown in the queue. The speaker sends the queue in 62/01 frames; the screen builds entries
 * for songs it adds. The texts start empty: an entry that is not known yet (no song of the queue
 * plays) shows as empty texts.
 */
package com.lge.media.lgxboom.device.multijukebox;

public class MultiJukeboxInfo {
    public int index = -1;
    public String title = "";
    public String subtitle = "";
    public String address;
    public long mediaId;
    public int duplicateIndex;
    public String duration = "";
    /** Ticked in the queue screen's edit mode. */
    public boolean selected;

    public MultiJukeboxInfo() {
    }

    public MultiJukeboxInfo(int index, String title, String subtitle, String address, long mediaId, int duplicateIndex, String duration) {
        this.index = index;
        this.title = title;
        this.subtitle = subtitle;
        this.address = address;
        this.mediaId = mediaId;
        this.duplicateIndex = duplicateIndex;
        this.duration = duration;
    }

    public MultiJukeboxInfo(MultiJukeboxInfo other) {
        this(other.index, other.title, other.subtitle, other.address, other.mediaId, other.duplicateIndex, other.duration);
        this.selected = other.selected;
    }
}
