/*
 * Runnable that shows an item's details when there is no tag to read. It removes the waiting
 * dialog, resets the owner's shared trackInfo fields, and fills them with the item's title and
 * description and blanks for the rest. It then refreshes the views and shows the details dialog.
 */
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
        // Same steps as TrackInfoCallback with no track info, except that prepareTrackInfoDialog()
        // runs before the fields are set.
        owner.removeDialog(Audio481743.DIALOG_GETTING_TRACK_INFO);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio481743.DIALOG_TRACK_INFO);
	}
}
