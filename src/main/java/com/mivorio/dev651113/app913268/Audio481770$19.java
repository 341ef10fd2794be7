package com.mivorio.dev651113.app913268;

import android.widget.Toast;

final class Audio481770$19
					implements Runnable
{

	final Audio481770 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audio481770$19(Audio481770 audio1)
	{
		this$0 = audio1;
	}
}
