/*
 * Turns a finished tag lookup into DIALOG_TRACK_INFO for one item. Title and description come from
 * the item, and artist, album and year from the TrackInfo; the views are then refreshed,
 * showingTrackInfo is set, and the dialog is prepared and shown.
 */
package com.mivorio.dev651113.app913268;

final class Audio481743_TrackInfoCallback implements InfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the track info fields are reset and refilled.
		activity.removeDialog(Audio481743.DIALOG_GETTING_TRACK_INFO);
		// Runs before the assignments, so each field set below overrides what resetTrackInfo() put
		// there.
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year left empty.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		// Preparation comes after the views are updated.
		activity.prepareTrackInfoDialog();
		activity.showDialog(Audio481743.DIALOG_TRACK_INFO);
	}

	Audio481743_TrackInfoCallback(Audio481743 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	final Audio481743 activity;
	final AudioItem item;
}
