package com.mivorio.dev651113.app913268;

import android.widget.Toast;

final class Audio481744$19 implements Runnable
{
	Audio481744$19(Audio481744 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio481744 activity;
}
