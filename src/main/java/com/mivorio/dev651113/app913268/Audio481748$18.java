package com.mivorio.dev651113.app913268;

/**
 * Shows the details of an audio item without track info.
 */
final class TrackInfoFallback implements
        Runnable
{

    final Audio481748 owner;

    final AudioItem item;
    TrackInfoFallback(final Audio481748 audio, final AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

	@Override
	public final void run()
	{
        // Same steps as TrackInfoCallback with no track info, except that the splash is closed
        // before the fields are set.
        owner.removeDialog(3);
        owner.stopLoadingTimer();
        owner.closeSplash();
        owner.detailTitle = item.title;
        owner.detailArtist = "";
        owner.detailAlbum = "";
        owner.detailYear = "";
        owner.detailNotes = "";
        owner.detailDescription = item.description;
        owner.closeCurrentTrack();
        owner.showingDetails = true;
        owner.showDialog(2);
	}
}
