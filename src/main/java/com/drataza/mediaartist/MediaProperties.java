package com.drataza.mediaartist;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaProperties {
    /**
     * Contains the properties of the input file
     */
    public static class Properties {
        public int fileType;
        public int profileAndLevel;
        public int width;
        public int height;
        public float averageFrameRate;
        public int videoDuration;
        public int audioDuration;
        public int duration;
        public int videoFormat;
        public int audioFormat;
        public int videoBitrate;
        public int audioBitrate;
        public int audioChannels;
        public int audioSamplingFrequency;
        public int audioFrameCount;
        public int videoFrameCount;
        public String mime;
    }

    Version mpVersion = null;
    /**
     * Path to the library
     */
    private static String mLibraryPath = null;
    /**
     * Set to true once the JNI library has been loaded
     *
     * @see load
     */
    private static boolean mJniLibAlreadyLoaded = false;

    /**
     * Loads the required libraries for the MediaProperties core module to function
     */
    public static void load(final String path) throws IllegalArgumentException, FileNotFoundException {
        Log.d("MediaProperties", "Entering load function in MediaProperties");

        if (path == null) {
            throw new IllegalArgumentException("path is null");
        }

        File libpath = new File(path);

        if (!libpath.exists()) {
            throw new FileNotFoundException("path does not exist");
        }

        // Same rule as the other load methods: a trailing separator is appended and the path is
        // overwritten on every call.
        mLibraryPath = libpath.getPath() + File.separator;

        // The library is loaded only once. get is native and throws UnsatisfiedLinkError until
        // this has run.
        if (!mJniLibAlreadyLoaded) {
            Log.d("MediaProperties", "load called for libmediaproperties_jni.so");
            Log.i("MediaProperties", "mJniLibAlreadyLoaded = " + mJniLibAlreadyLoaded);
            System.load(mLibraryPath.concat("libmediaproperties_jni.so"));
            mJniLibAlreadyLoaded = true;
        }
    }

    /**
     * This method return the properties of the file pointed to by the path
     */
    public static native Properties get(String filePath) throws IllegalArgumentException, IllegalStateException, RuntimeException;

    /**
     * This method gets the version information about the MediaProperties class
     *
     * @throws RuntimeException
     */
    public Version getVersion()
            throws RuntimeException {
        // A new object is returned on each call, always 1.0.0, and mpVersion is overwritten with
        // it. This is independent of Version.getVersion.
        mpVersion = new Version();
        mpVersion.major = 1;
        mpVersion.minor = 0;
        mpVersion.revision = 0;
        return mpVersion;
    }
}
