/*
 * When a fetch returns, removes the waiting dialog and fills the owner's shared trackInfo fields
 * from the audio item and the returned tag, leaving blanks when there is no tag. It then refreshes
 * the views, sets showingTrackInfo and shows the details dialog, so every field is in place before
 * prepareTrackInfoDialog and showDialog run.
 */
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
    public final void onTrackInfo(
			final TrackInfo description)
	{
        // The waiting dialog is removed and the track info reset first, so they do not stay over
        // the details.
        owner.removeDialog(Audio481743.DIALOG_GETTING_TRACK_INFO);
        owner.resetTrackInfo();
        // The title always comes from the playlist item; only artist, album and year are taken
        // from the tag.
        owner.trackInfoTitle = item.title;
        // Missing track info gives empty strings rather than nulls, so the dialog shows blank
        // fields.
        if (description != null)
        {
            owner.trackInfoArtist = description.artist;
            owner.trackInfoAlbum = description.album;
            owner.trackInfoYear = description.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always blank on this path, with or without a tag.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The track info views are updated before the details dialog is shown.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio481743.DIALOG_TRACK_INFO);
	}
}
