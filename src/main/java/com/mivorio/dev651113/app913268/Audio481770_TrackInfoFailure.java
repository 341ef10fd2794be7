/*
 * Shown on the main thread when track info cannot be fetched: it closes the "getting track info"
 * dialog and shows a long toast instead.
 */
package com.mivorio.dev651113.app913268;

import android.widget.Toast;

final class Audio481770_TrackInfoFailure
					implements Runnable
{

	final Audio481770 activity;

	@Override
	public final void run()
	{
		activity.removeDialog(Audio481743.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio481770_TrackInfoFailure(Audio481770 activity)
	{
		this.activity = activity;
	}
}
