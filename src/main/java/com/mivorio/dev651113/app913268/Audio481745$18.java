package com.mivorio.dev651113.app913268;

final class Audio481745$18 implements Runnable {

	final Audio481745 outer;
	final AudioItem item;

	Audio481745$18(Audio481745 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio481745.access$5300(outer);
		Audio481745.access$5500(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackExtraInfo = "";
		outer.trackPath = item.path;
		Audio481745.access$5100(outer);
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
