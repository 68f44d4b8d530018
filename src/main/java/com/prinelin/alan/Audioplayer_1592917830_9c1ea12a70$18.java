package com.prinelin.alan;

final class Audioplayer_1592917830_9c1ea12a70$18 implements Runnable {
	final Audioplayer_1592917830_9c1ea12a70 owner;
	final AudioItem item;

	Audioplayer_1592917830_9c1ea12a70$18(Audioplayer_1592917830_9c1ea12a70 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the same fields as the track-info callback, but leaves all metadata beyond title
		// and URL empty.
		this.owner.removeDialog(3);
		Audioplayer_1592917830_9c1ea12a70.access$5300(this.owner);
		Audioplayer_1592917830_9c1ea12a70.access$5500(this.owner);
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackGenre = "";
		this.owner.trackComment = "";
		this.owner.trackUrl = this.item.url;
		Audioplayer_1592917830_9c1ea12a70.access$5100(this.owner);
		// Set last, after every field, just before dialog 2 is shown.
		this.owner.trackInfoReady = true;
		this.owner.showDialog(2);
	}

}
