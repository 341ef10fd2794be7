/*
 * Immutable holder of the six numbers and the name read from a status page, with one shared empty
 * instance for failed lookups.
 */
package com.mivorio.dev651113.app913268;

/**
 * What a live stream's status page tells: whether the stream is on air, its listener counts,
 * bitrate and name.
 */
public class StreamStatus {

    /**
     * Zeros and an empty name, so it reads as off air with no listeners; because empty() always
     * returns this object, callers tell a failed lookup from a real all-zero page by identity.
     */
    private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 when the stream is on air, else 0. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int listenerLimit;
    public final int bitrate;
    private final String name;

    /**
     * The values in the order of the status page.
     */
    StreamStatus(int currentListeners, int online, int peakListeners, int maxListeners,
            int listenerLimit, int bitrate, String name) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.listenerLimit = listenerLimit;
        this.bitrate = bitrate;
        this.name = name;
    }

    /**
     * Never null; empty when the stream has no name.
     */
    public String getName() {
        return name;
    }

    /**
     * The one shared result of a lookup that found nothing; callers compare with ==.
     */
    public static StreamStatus empty() {
        return EMPTY;
    }
}
