/*
 * Reports a stream status lookup for one item back to an Audio481744 activity: a result is handed
 * on to showTrackInfo with the stored item, and an error can change only lastBadHtml.
 */
package com.mivorio.dev651113.app913268;

final class Audio481744_StreamCallback implements StatusPage.Callback
{
	Audio481744_StreamCallback(Audio481744 activity, AudioItem item)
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
		// Only codes -3 and -1 keep the url on the activity; every other code is ignored.
		switch (code)
		{
			case -3 :
			case -1 :
			    activity.lastBadHtml = url;
				break;
		}
	}

	final Audio481744 activity;
	final AudioItem item;
}
