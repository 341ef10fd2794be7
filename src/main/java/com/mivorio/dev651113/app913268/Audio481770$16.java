package com.mivorio.dev651113.app913268;

final class Audio481770$16
					implements AudioLoader.LoadListener
{
	final Audio481770 this$0;
	final AudioItem val$a;

	Audio481770$16(Audio481770 audio1, AudioItem audioitem)
	{
		this$0 = audio1;
		val$a = audioitem;
	}

	@Override
	public final void onItemResolved(PlaylistResult playlistresult)
	{
		this$0.showTrackInfo(val$a, playlistresult);
	}

	@Override
	public final void onPathResolved(String s, int i)
	{
		// Only codes -1 and -3 keep the returned string as lastHtml. All other codes are ignored.
		switch (i)
		{
		case 0:
		case -2:
		default:
			break;
		case -1:
		case -3:
			this$0.lastHtml = s;
			break;
		}
	}
}
