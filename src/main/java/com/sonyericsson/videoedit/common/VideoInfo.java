package com.sonyericsson.videoedit.common;

/**
 * Holds relevant information about a specific video.
 */
public final class VideoInfo {

    /**
     * Null when the URI could not be resolved to a file.
     */
    private final String mPath;

    /**
     * UNSET_DATE_TAKEN (0) when unknown, as for file URIs.
     */
    private final long mDateTaken;

    /**
     * Instatiates a new VideoInfo with given path and date taken.
     * @param path Path to video.
     * @param dateTaken Date the video was taken.
     */
    public VideoInfo(final String path, final long dateTaken) {
        mPath = path;
        mDateTaken = dateTaken;
    }

    /** @return the path */
    public String getPath() {
        return mPath;
    }

    /** @return the dateTaken */
    public long getDateTaken() {
        return mDateTaken;
    }
}
