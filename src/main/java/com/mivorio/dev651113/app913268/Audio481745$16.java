package com.mivorio.dev651113.app913268;

final class Audio481745$16 implements FileResolver.Callback {

	final Audio481745 outer;
	final AudioItem item;

	Audio481745$16(Audio481745 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(FileResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String path, int i) {
		// Only codes -3 and -1 record the path; other codes are ignored.
		switch (i) {
		case -3:
		case -1:
			outer.lastBadHtml = path;
			break;
		}
	}
}
