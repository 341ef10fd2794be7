package com.mivorio.dev651113.app913268;

final class Audio481770$18
					implements Runnable
{
	final Audio481770 this$0;
	final AudioItem val$a;

	Audio481770$18(Audio481770 audio1, AudioItem audioitem)
	{
		this$0 = audio1;
		val$a = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with only the item's title and description. The other track fields are
		// cleared.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
