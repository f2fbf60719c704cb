/*
 * Base for OrmLite-mapped playlist rows: it copies a Song's fields into annotated columns and
 * rebuilds a Song from them with toMediaInfo.
 */
package com.lge.media.lgxboom.playlists;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.lge.media.lgxboom.model.Song;

public abstract class PlaylistEntry {

	/**
	 * Key generated by the database and assigned on insert; getRowId returns it.
	 */
	@DatabaseField(columnName = "_id", generatedId = true)
	protected transient long rowId;

	@DatabaseField(columnName = "media_id")
	protected long mediaId;

	@DatabaseField(columnName = "title", canBeNull = false)
	protected String title;

	@DatabaseField(columnName = "album")
	protected String album;

	@DatabaseField(columnName = "album_id")
	protected long albumId;

	@DatabaseField(columnName = "artist")
	protected String artist;

	@DatabaseField(columnName = "duration")
	protected long duration;

	@DatabaseField(columnName = "album_art")
	protected String albumArtUri;

	/**
	 * Non-null column: an entry built from a Song without a data URI leaves dataUri null and
	 * cannot be stored.
	 */
	@DatabaseField(columnName = "data", canBeNull = false)
	protected String dataUri;

	@DatabaseField(columnName = "size")
	protected long size;

	@DatabaseField(columnName = "mime_type")
	protected String mimeType;

	/**
	 * The no-argument constructor lets OrmLite create instances when it reads rows.
	 */
	protected PlaylistEntry() {}

	public PlaylistEntry(Song mediaInfo) {
		this.mediaId = mediaInfo.getId();
		this.title = mediaInfo.getTitle();
		this.album = mediaInfo.getAlbum();
		this.albumId = mediaInfo.getAlbumId();
		this.artist = mediaInfo.getArtist();
		this.duration = mediaInfo.getDuration();
		if (mediaInfo.getContentUri() != null) {
			this.albumArtUri = mediaInfo.getContentUri().toString();
		}
		if (mediaInfo.getDataUri() != null) {
			this.dataUri = mediaInfo.getDataUri().toString();
		}
		this.size = mediaInfo.getTrackNumber();
		this.mimeType = mediaInfo.getGenre();
	}

	public long getRowId() {
		return rowId;
	}

	/**
	 * Album art maps back to a null Uri when unset; dataUri is parsed directly because its column
	 * cannot be null.
	 */
	public Song toMediaInfo() {
		return new Song(
				mediaId,
				title,
				album,
				albumArtUri == null ? null : Uri.parse(albumArtUri),
				artist,
				duration,
				albumId,
				Uri.parse(dataUri),
				size,
				mimeType);
	}
}
