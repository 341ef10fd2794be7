/*
 * Runnable bound to an Audio481743 activity and one item; running it closes
 * DIALOG_GETTING_TRACK_INFO and fills the info fields without any TrackInfo.
 */
package com.mivorio.dev651113.app913268;

final class Audio481743_TrackInfoFallback implements Runnable
{
	Audio481743_TrackInfoFallback(Audio481743 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with only the item's title and description; every other field is emptied.
		activity.removeDialog(Audio481743.DIALOG_GETTING_TRACK_INFO);
		activity.resetTrackInfo();
		// Here preparation runs before the fields are filled.
		activity.prepareTrackInfoDialog();
		// Because preparation came first, prepareTrackInfoDialog() saw the values resetTrackInfo()
		// left, not these item values.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		// Set after the views update and before showDialog.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio481743.DIALOG_TRACK_INFO);
	}

	final Audio481743 activity;
	final AudioItem item;
}
