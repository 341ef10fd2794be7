/*
 * Ties one status page lookup to one Audio481748 and one AudioItem: error codes -3 and -1 record
 * the url in owner.lastBadHtml, and every result goes to owner.showTrackInfo with the item.
 */
package com.mivorio.dev651113.app913268;

/**
 * Receives the status page of an audio item's stream.
 *
 */
final class StreamCallback implements
        StatusPage.Callback
{
    final Audio481748 owner;
    final AudioItem item;
    /**
     * Using one instance per lookup keeps each answer tied to the item it was asked for.
     */
    StreamCallback(final Audio481748 audio, final AudioItem item)
    {
        owner = audio;
        this.item = item;
    }
	/**
	 * Remembers the url only for the error codes -3 and -1.
	 */
	@Override
    public final void onError(final String url, final int errorCode)
	{
        // Other codes leave lastBadHtml as it was, including a name kept from an earlier error.
        if (errorCode != -3 && errorCode != -1)
        {
            return;
        }
        owner.lastBadHtml = url;
	}
	@Override
	public final void onResult(final StreamStatus status)
	{
        // Passes on the item this callback was created for, together with the result.
        owner.showTrackInfo(item, status);
	}
}
