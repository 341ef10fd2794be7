/*
 * Routes a stream status lookup for one item back to an Audio481762 activity: a result reaches
 * showTrackInfo with the stored item, and an error can change only lastBadHtml.
 */
package com.mivorio.dev651113.app913268;

final class Audio481762_StreamCallback implements StatusPage.Callback {
	final Audio481762 activity;
	final AudioItem item;

	Audio481762_StreamCallback(Audio481762 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamStatus result) {
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		// Only error codes -3 and -1 store the url on the activity. All other codes are
		// ignored.
		switch (errorCode) {
			case -3:
			// Case -3 falls through into this block.
			case -1: {
				this.activity.lastBadHtml = url;
			}
		}
	}
}
