package com.drataza.mediaartist;

public final class Version {
    public int major;
    public int minor;
    public int revision;

    /**
     * Set the current version number for consistency
     */
    private static final int MA_2_2_MAJOR_VERSION = 2;
    private static final int MA_2_2_MINOR_VERSION = 0;
    private static final int MA_2_2_REVISION_VERSION = 0;

    /**
     * Returns a new Version holding the current version number
     */
    public Version getVersion() {
        // The result is always 2.0.0 from the constants, whatever this instance's own fields hold.
        Version versionNumber = new Version();

        versionNumber.major = MA_2_2_MAJOR_VERSION;
        versionNumber.minor = MA_2_2_MINOR_VERSION;
        versionNumber.revision = MA_2_2_REVISION_VERSION;
        return versionNumber;
    }
}
