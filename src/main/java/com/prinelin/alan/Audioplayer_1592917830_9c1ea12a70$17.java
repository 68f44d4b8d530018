package com.prinelin.alan;

final class Audioplayer_1592917830_9c1ea12a70$17 implements TrackInfoCallback {
	final Audioplayer_1592917830_9c1ea12a70 owner;
	final AudioItem item;

	Audioplayer_1592917830_9c1ea12a70$17(Audioplayer_1592917830_9c1ea12a70 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		// Dialog 3 is dismissed before the track fields are filled.
		this.owner.removeDialog(3);
		Audioplayer_1592917830_9c1ea12a70.access$5300(this.owner);
		this.owner.trackTitle = this.item.title;
		// A null result clears artist, album and genre to empty strings, so no stale values from
		// the previous track remain.
		if (result != null) {
			this.owner.trackArtist = result.artist;
			this.owner.trackAlbum = result.album;
			this.owner.trackGenre = result.genre;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackGenre = "";
		}
		this.owner.trackComment = "";
		this.owner.trackUrl = this.item.url;
		Audioplayer_1592917830_9c1ea12a70.access$5100(this.owner);
		// All track fields are set before trackInfoReady and before dialog 2 is shown.
		this.owner.trackInfoReady = true;
		Audioplayer_1592917830_9c1ea12a70.access$5500(this.owner);
		this.owner.showDialog(2);
	}

}
