/*
 * Stand-in for android.support.v7.media.MediaItemStatus from com.android.support:mediarouter-v7,
 * which no Maven repository serves. Only the members the playback service uses are here: the
 * Builder that takes a playback state and the content duration and position, and the two getters
 * BasePlaybackService.updateFromStatus reads. As in the library, a position that was never set
 * reads as -1.
 */
package android.support.v7.media;

public final class MediaItemStatus {
    private final int playbackState;
    private final long contentPosition;
    private final long contentDuration;

    private MediaItemStatus(int playbackState, long contentPosition, long contentDuration) {
        this.playbackState = playbackState;
        this.contentPosition = contentPosition;
        this.contentDuration = contentDuration;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public long getContentPosition() {
        return contentPosition;
    }

    public static final class Builder {
        private final int playbackState;
        private long contentPosition = -1;
        private long contentDuration = -1;

        public Builder(int playbackState) {
            this.playbackState = playbackState;
        }

        public Builder setContentPosition(long positionMilliseconds) {
            this.contentPosition = positionMilliseconds;
            return this;
        }

        public Builder setContentDuration(long durationMilliseconds) {
            this.contentDuration = durationMilliseconds;
            return this;
        }

        public MediaItemStatus build() {
            return new MediaItemStatus(playbackState, contentPosition, contentDuration);
        }
    }
}
