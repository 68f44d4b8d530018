package com.prinelin.alan;

final class Audioplayer_1592917830_9c1ea12a70$16 implements StreamResolver.Listener {
	final Audioplayer_1592917830_9c1ea12a70 owner;
	final AudioItem item;

	Audioplayer_1592917830_9c1ea12a70$16(Audioplayer_1592917830_9c1ea12a70 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolved(final StreamInfo streamInfo) {
		Audioplayer_1592917830_9c1ea12a70.access$3300(this.owner, this.item, streamInfo);
	}

	@Override
	public final void onStatus(String url, final int code) {
		// Only codes -3 and -1 record the URL on the owner. All other codes are ignored.
		if (code == -3 || code == -1) {
			this.owner.streamErrorUrl = url;
		}
	}

}
