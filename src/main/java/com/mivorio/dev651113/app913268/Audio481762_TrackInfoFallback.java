/*
 * Runnable bound to an Audio481762 activity and one item; running it opens DIALOG_TRACK_INFO from
 * the item's title and description alone, with no TrackInfo.
 */
package com.mivorio.dev651113.app913268;

final class Audio481762_TrackInfoFallback implements Runnable {
	final Audio481762 activity;
	final AudioItem item;

	Audio481762_TrackInfoFallback(Audio481762 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This fills the same fields as the null-info path of the track-info callback, except that
		// prepareTrackInfoDialog() runs before they are set.
		this.activity.removeDialog(Audio481743.DIALOG_GETTING_TRACK_INFO);
		this.activity.resetTrackInfo();
		this.activity.prepareTrackInfoDialog();
		// From here on the fields change after preparation, which therefore saw only what
		// resetTrackInfo() left.
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		// Set after the views update, just before showDialog.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio481743.DIALOG_TRACK_INFO);
	}
}
