package com.mivorio.dev651113.app913268;

final class Audio481744$16 implements FileResolver.Callback
{
	Audio481744$16(Audio481744 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(FileResult result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String errorText, int code)
	{
		// Only codes -3 and -1 keep the error text on the activity; every other code is ignored.
		switch (code)
		{
			case -3 :
			case -1 :
			    activity.lastBadHtml = errorText;
				break;
		}
	}

	final Audio481744 activity;
	final AudioItem item;
}
