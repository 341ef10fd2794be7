/*
 * Shows the track info dialog using only what the playlist item itself knows, for when the full
 * track info is unavailable.
 */
package com.mivorio.dev651113.app913268;

final class Audio481770_TrackInfoFallback
					implements Runnable
{
	final Audio481770 activity;
	final AudioItem item;

	Audio481770_TrackInfoFallback(Audio481770 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with only the item's title and description. The other track fields are
		// cleared.
		activity.removeDialog(Audio481743.DIALOG_GETTING_TRACK_INFO);
		activity.resetTrackInfo();
		// The fields are assigned after the reset and before updateTrackInfoViews, so the views
		// show these values rather than the cleared ones.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio481743.DIALOG_TRACK_INFO);
	}
}
