package com.mivorio.dev651113.app913268;

final class Audio481745$17 implements TrackInfoListener {

	final Audio481745 outer;
	final AudioItem item;

	Audio481745$17(Audio481745 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfoReady(TrackInfo trackinfo) {
		outer.removeDialog(3);
		Audio481745.access$5300(outer);
		outer.trackTitle = item.title;
		// Without track info, artist, album and year become empty strings; title and path always
		// come from the item.
		if (trackinfo != null) {
			outer.trackArtist = trackinfo.artist;
			outer.trackAlbum = trackinfo.album;
			outer.trackYear = trackinfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackExtraInfo = "";
		outer.trackPath = item.path;
		Audio481745.access$5100(outer);
		// Set before showDialog(2), so that dialog sees the info as loaded.
		outer.trackInfoLoaded = true;
		Audio481745.access$5500(outer);
		outer.showDialog(2);
	}
}
