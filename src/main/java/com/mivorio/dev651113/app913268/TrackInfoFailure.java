/*
 * Runnable for a fetch that failed: it removes the waiting dialog and shows a long toast, leaving
 * the owner's trackInfo fields untouched.
 */
package com.mivorio.dev651113.app913268;

import android.widget.Toast;

final class TrackInfoFailure implements
        Runnable
{
	final Audio481748 owner;
	TrackInfoFailure(final Audio481748 audio)
    {
        owner = audio;
    }
	@Override
	public final void run()
	{
        // Removes the waiting dialog and reports the failure; no details dialog is shown.
        owner.removeDialog(Audio481743.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
	}
}
