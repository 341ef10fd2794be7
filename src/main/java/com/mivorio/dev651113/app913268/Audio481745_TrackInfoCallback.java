/*
 * Turns a finished tag lookup into DIALOG_TRACK_INFO for one item: it closes the progress dialog,
 * resets and refills the trackInfo fields, refreshes the views, and then prepares and shows the
 * dialog.
 */
package com.mivorio.dev651113.app913268;

final class Audio481745_TrackInfoCallback implements InfoCallback {

	final Audio481745 outer;
	final AudioItem item;

	Audio481745_TrackInfoCallback(Audio481745 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(Audio481743.DIALOG_GETTING_TRACK_INFO);
		// Reset comes before the assignments, so each field set below overrides what
		// resetTrackInfo() left.
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// Without track info, artist, album and year become empty strings; title and description
		// always come from the item.
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		// Set before the track info dialog is shown, so that it sees the info as loaded.
		outer.showingTrackInfo = true;
		// Prepared after the views are refreshed from the new values.
		outer.prepareTrackInfoDialog();
		outer.showDialog(Audio481743.DIALOG_TRACK_INFO);
	}
}
