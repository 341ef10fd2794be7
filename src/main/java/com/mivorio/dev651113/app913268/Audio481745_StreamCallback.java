/*
 * Carries one item and its Audio481745 activity so that a stream status result can be shown for
 * that item; an error can change only the activity's lastBadHtml.
 */
package com.mivorio.dev651113.app913268;

final class Audio481745_StreamCallback implements StatusPage.Callback {

	final Audio481745 outer;
	final AudioItem item;

	Audio481745_StreamCallback(Audio481745 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStatus result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the url; other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			outer.lastBadHtml = url;
			break;
		}
	}
}
