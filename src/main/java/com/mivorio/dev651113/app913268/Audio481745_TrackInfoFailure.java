/*
 * Closes the progress dialog and shows a long toast; no info field or flag changes, so
 * DIALOG_TRACK_INFO is not opened.
 */
package com.mivorio.dev651113.app913268;

import android.widget.Toast;

final class Audio481745_TrackInfoFailure implements Runnable {

	final Audio481745 outer;

	Audio481745_TrackInfoFailure(Audio481745 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio481743.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
