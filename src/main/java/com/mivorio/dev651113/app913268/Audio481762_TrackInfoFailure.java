/*
 * Runnable for a failed lookup on an Audio481762 activity; it changes no trackInfo field and
 * leaves showingTrackInfo as it was.
 */
package com.mivorio.dev651113.app913268;

import android.widget.Toast;

final class Audio481762_TrackInfoFailure implements Runnable {
	final Audio481762 activity;

	Audio481762_TrackInfoFailure(Audio481762 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast in place of the info dialog.
		this.activity.removeDialog(Audio481743.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
