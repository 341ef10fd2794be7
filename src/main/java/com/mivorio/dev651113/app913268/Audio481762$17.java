package com.mivorio.dev651113.app913268;

final class Audio481762$17 implements InfoCallback {
	final Audio481762 activity;
	final AudioItem item;

	Audio481762$17(Audio481762 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Null track info still shows dialog 2, with blank artist, album and genre. Dialog 3 is
		// removed first, and infoReady is set before dialog 2 is shown.
		this.activity.removeDialog(3);
		Audio481762.access$5300(this.activity);
		this.activity.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoGenre = trackInfo.genre;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}
		this.activity.infoComment = "";
		this.activity.infoLocation = this.item.location;
		Audio481762.access$5100(this.activity);
		this.activity.infoReady = true;
		Audio481762.access$5500(this.activity);
		this.activity.showDialog(2);
	}
}
