package com.mivorio.dev651113.app913268;

/**
 * Receives what a track info lookup read.
 */
interface InfoCallback {

    /**
     * trackInfo is null when the track has no tag.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
