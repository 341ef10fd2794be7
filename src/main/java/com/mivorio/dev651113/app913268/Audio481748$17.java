package com.mivorio.dev651113.app913268;

/**
 * Shows the details of an audio item once its track info has been fetched.
 *
 */
final class TrackInfoCallback implements
        InfoCallback
{
    final Audio481748 owner;
    final AudioItem item;
    TrackInfoCallback(final Audio481748 audio, final AudioItem item)
    {
        owner = audio;
        this.item = item;
    }
	/**
	 * Dialog 3 waits for the track info, dialog 2 shows the details.
	 */
	@Override
    public final void onInfo(
			final TrackInfo description)
	{
        // The waiting dialog and timer are stopped first so they do not stay over the details.
        owner.removeDialog(3);
        owner.stopLoadingTimer();
        owner.detailTitle = item.title;
        // Missing track info gives empty strings rather than nulls, so the dialog shows blank
        // fields.
        if (description != null)
        {
            owner.detailArtist = description.artist;
            owner.detailAlbum = description.album;
            owner.detailYear = description.year;
        } else
        {
            owner.detailArtist = "";
            owner.detailAlbum = "";
            owner.detailYear = "";
        }
        owner.detailNotes = "";
        owner.detailDescription = item.description;
        // The current track is closed before the details dialog is shown.
        owner.closeCurrentTrack();
        owner.showingDetails = true;
        owner.closeSplash();
        owner.showDialog(2);
	}
}
