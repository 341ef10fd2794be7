/*
 * Closes the progress dialog and shows a long toast; the trackInfo fields and showingTrackInfo
 * stay unchanged, and DIALOG_TRACK_INFO is not opened.
 */
package com.mivorio.dev651113.app913268;

import android.widget.Toast;

final class Audio481743_TrackInfoFailure implements Runnable
{
	Audio481743_TrackInfoFailure(Audio481743 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio481743.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio481743 activity;
}
