package com.mivorio.dev651113.app913268;

import android.widget.Toast;

final class Audio481745$19 implements Runnable {

	final Audio481745 outer;

	Audio481745$19(Audio481745 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
