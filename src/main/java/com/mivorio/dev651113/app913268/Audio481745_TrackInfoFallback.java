/*
 * Opens DIALOG_TRACK_INFO for one item without any TrackInfo: only title and description come from
 * the item, and the other fields are set blank.
 */
package com.mivorio.dev651113.app913268;

final class Audio481745_TrackInfoFallback implements Runnable {

	final Audio481745 outer;
	final AudioItem item;

	Audio481745_TrackInfoFallback(Audio481745 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio481743.DIALOG_GETTING_TRACK_INFO);
		outer.resetTrackInfo();
		// Runs before the fields are filled, so it sees the values resetTrackInfo() left; the
		// track info callback prepares afterwards instead.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio481743.DIALOG_TRACK_INFO);
	}
}
