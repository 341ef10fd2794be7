/*
 * Fills the Audio481762 activity's trackInfo fields for one item when its tag lookup finishes.
 * Title and description come from the item, and artist, album and year from the TrackInfo; it then
 * refreshes the views and prepares and shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev651113.app913268;

final class Audio481762_TrackInfoCallback implements InfoCallback {
	final Audio481762 activity;
	final AudioItem item;

	Audio481762_TrackInfoCallback(Audio481762 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Null track info still shows dialog 2, with blank artist, album and year. Dialog 3 is
		// removed first, and showingTrackInfo is set before dialog 2 is shown.
		this.activity.removeDialog(Audio481743.DIALOG_GETTING_TRACK_INFO);
		// Every field assigned below replaces what resetTrackInfo() set, because the reset comes
		// first.
		this.activity.resetTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(Audio481743.DIALOG_TRACK_INFO);
	}
}
