/*
 * Carries one item and its Audio481770 activity so that a stream status result can be shown for
 * that item, while an error can change only lastBadHtml.
 */
package com.mivorio.dev651113.app913268;

final class Audio481770_StreamCallback
					implements StatusPage.Callback
{
	final Audio481770 activity;
	final AudioItem item;

	Audio481770_StreamCallback(Audio481770 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStatus result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -1 and -3 keep the returned string as lastBadHtml. All other codes are ignored.
		switch (code)
		{
		// Case -1 falls through to the shared assignment.
		case -1:
		case -3:
			activity.lastBadHtml = url;
			break;
		}
	}
}
