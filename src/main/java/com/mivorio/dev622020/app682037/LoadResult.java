/*
 * An immutable holder of the values read from a Shoutcast status page, with one shared empty
 * instance standing for "no data".
 */
package com.mivorio.dev622020.app682037;

/**
 * The seven values of a Shoutcast v1 status page (/7.html), in the order the page lists them:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title.
 */
public final class LoadResult {

    /**
     * This is the only instance empty() returns. A result built with the same zero values is a
     * different object and is not == to it.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    /** Current listeners. */
    public final int currentListeners;
    /** Stream status: 0 offline, anything else online. */
    public final int online;
    /**
     * Listener counts: the highest so far, the server's limit, and distinct listeners.
     */
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    /**
     * Package-private, so results are built only inside this package. A null title is stored as
     * "".
     */
    LoadResult(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one result that stands for "nothing fetched"; callers compare with it by ==.
     */
    public static LoadResult empty() {
        return EMPTY;
    }

    /** The song now playing; "" when the page names none, never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
