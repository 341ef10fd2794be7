package com.mivorio.dev651113.app913268;

final class Audio481770$16
					implements FileResolver.Callback
{
	final Audio481770 this$0;
	final AudioItem val$a;

	Audio481770$16(Audio481770 audio1, AudioItem audioitem)
	{
		this$0 = audio1;
		val$a = audioitem;
	}

	@Override
	public final void onResult(FileResult playlistresult)
	{
		this$0.showTrackInfo(val$a, playlistresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -1 and -3 keep the returned string as lastBadHtml. All other codes are ignored.
		switch (i)
		{
		case 0:
		case -2:
		default:
			break;
		case -1:
		case -3:
			this$0.lastBadHtml = s;
			break;
		}
	}
}
