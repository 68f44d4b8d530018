package com.prinelin.alan;

import android.widget.Toast;

final class Audioplayer_1592917830_9c1ea12a70$19 implements Runnable {
	final Audioplayer_1592917830_9c1ea12a70 owner;

	Audioplayer_1592917830_9c1ea12a70$19(Audioplayer_1592917830_9c1ea12a70 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG. No track fields
		// are changed.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}

}
