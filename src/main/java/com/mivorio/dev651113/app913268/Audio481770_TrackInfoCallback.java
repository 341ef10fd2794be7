/*
 * Turns a finished tag lookup for one item into DIALOG_TRACK_INFO on an Audio481770 activity: the
 * trackInfo fields are reset and refilled from the item and the TrackInfo, the views are
 * refreshed, and the dialog is prepared and shown.
 */
package com.mivorio.dev651113.app913268;

final class Audio481770_TrackInfoCallback
					implements InfoCallback
{
	final Audio481770 activity;
	final AudioItem item;

	Audio481770_TrackInfoCallback(Audio481770 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Closes dialog 3 before dialog 2 opens. With no track info, the artist, album and year
		// are shown blank.
		activity.removeDialog(Audio481743.DIALOG_GETTING_TRACK_INFO);
		// Reset comes first, so each field assigned below overrides what resetTrackInfo() set.
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Views are refreshed from the new values before preparation.
		activity.updateTrackInfoViews();
		// Set before the dialog opens, so dialog 2 is built with the fields set above.
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(Audio481743.DIALOG_TRACK_INFO);
	}
}
