package com.mivorio.dev651113.app913268;

import android.widget.Toast;

final class Audio481762$19 implements Runnable {
	final Audio481762 activity;

	Audio481762$19(Audio481762 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast in place of the info dialog.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
