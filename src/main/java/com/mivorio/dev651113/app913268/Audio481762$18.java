package com.mivorio.dev651113.app913268;

final class Audio481762$18 implements Runnable {
	final Audio481762 activity;
	final AudioItem item;

	Audio481762$18(Audio481762 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This fills the same fields as the null-info path of the track-info callback, except that
		// access$5500 runs before they are set.
		this.activity.removeDialog(3);
		Audio481762.access$5300(this.activity);
		Audio481762.access$5500(this.activity);
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoLocation = this.item.location;
		Audio481762.access$5100(this.activity);
		this.activity.infoReady = true;
		this.activity.showDialog(2);
	}
}
