/*
 * Pulls raw pixels of a video frame at a chosen time out of a media file through a native library.
 * The static load must run once before use; it loads the library from a directory and keeps that
 * directory for all instances. After that, each object goes through open, any number of getPixels
 * calls, then close. A context value of 0 means not open, and open, close and getPixels check it
 * to enforce that order. The object remembers the last requested frame width and height; asking
 * for a different size after one is set closes and reopens the native context on the same file
 * before fetching pixels.
 */
package com.drataza.mediaartist;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * This Class is in charge of generating a thumbnail for the video contained in a video file
 */
public class Thumbnail {

    /**
     * Constructor
     */
    public Thumbnail() {
        // A zero context marks the object as not open: open accepts only 0, while close and
        // getPixels reject it.
        mThumbNailContext = 0;
        // Width and height of 0 mean no frame size has been chosen yet, so the first getPixels
        // call records its size without reopening.
        mWidth = 0;
        mHeight = 0;
    }

    /**
     * ThumbNail context
     */
    private int mThumbNailContext;
    /**
     * Captured pixels width
     */
    private int mWidth;
    /**
     * Captured pixels height
     */
    private int mHeight;
    /**
     * Library directory with a trailing separator, shared by every instance since it is static.
     */
    private static String mLibraryPath = null;
    /**
     * Kept by open so getPixels can reopen the same file when the requested size changes.
     */
    private String mInputFile = null;
    /**
     * Set to true once the JNI library has been loaded
     *
     * @see load
     */
    private static boolean mJniLibAlreadyLoaded = false;

    /**
     * Loads the required libraries for the THUMBNAIL core module to function
     */
    public static void load(final String path) throws IllegalArgumentException, FileNotFoundException {
        Log.d("Thumbnail", "Entering load function in thumbnail");

        if (path == null) {
            Log.d("Thumbnail", "path == null");
            throw new IllegalArgumentException();
        }

        File libpath = new File(path);

        if (!libpath.exists()) {
            throw new FileNotFoundException();
        }

        // The directory is stored on every call, but the flag below means only the first call
        // actually loads the library file.
        mLibraryPath = libpath.getPath() + File.separator;

        if (!mJniLibAlreadyLoaded) {
            Log.d("Thumbnail", "load called for libthumbnail_jni.so");
            Log.i("Thumbnail", "mJniLibAlreadyLoaded = " + mJniLibAlreadyLoaded);
            System.load(mLibraryPath.concat("libthumbnail_jni.so"));
            mJniLibAlreadyLoaded = true;
        }
    }

    /**
     * This method closes the Media Artist Thumbnail object */
    public void close()
            throws IllegalStateException {
        if (mThumbNailContext == 0) {
            throw new IllegalStateException();
        }

        nativeClose(mThumbNailContext);
        // Resetting to 0 is what lets open be called again on this object.
        mThumbNailContext = 0;
    }

    private native void nativeClose(int thumbNailContext)
            throws IllegalStateException;

    /**
     * This method opens the Media Artist Thumbnail object
     */
    public void open(final String inputFile)
            throws IllegalArgumentException, IllegalStateException, FileNotFoundException, RuntimeException {
        // Opening twice without a close in between throws instead of replacing the live context.
        if (mThumbNailContext != 0) {
            throw new IllegalStateException();
        }

        if (inputFile == null) {
            throw new IllegalArgumentException();
        }

        File inputFileRef = new File(inputFile);

        if (!inputFileRef.exists()) {
            throw new FileNotFoundException("Input file not found: " + inputFile);
        }

        mThumbNailContext = nativeOpen(inputFile);
        mInputFile = inputFile;
        // Clearing the size makes the next getPixels treat any size as a first request, which also
        // stops the reopen in getPixels from looping.
        mWidth = 0;
        mHeight = 0;
    }

    private native int nativeOpen(String inputFile)
            throws IllegalStateException, IllegalArgumentException, RuntimeException;

    /**
     * Gets an array from pixel of the video frame at provided position (int)
     */
    public int getPixels(int pixelArray[], int width, int height, int timeMS)
            throws IllegalStateException, IllegalArgumentException, RuntimeException {
        if (mThumbNailContext == 0) {
            throw new IllegalStateException();
        }

        if ((pixelArray == null) || (timeMS < 0) || (width <= 0) || (height <= 0)) {
            throw new IllegalArgumentException();
        }

        // Example: a first call at 100x80 only records the size; a second at 100x80 goes straight
        // to native; a third at 200x160 closes, reopens (which clears the size), then records
        // 200x160.
        if ((mWidth != width) || (mHeight != height)) {
            if ((mWidth != 0) || (mHeight != 0)) {
                this.close();

                try {
                    this.open(mInputFile);
                } catch (FileNotFoundException e) {
                    // If the file is gone on reopen, close has already run and open set nothing,
                    // so the object is left closed with context 0.
                    throw new IllegalStateException();
                }
            }

            mWidth = width;
            mHeight = height;
        }

        // The native result is returned unchanged; its meaning is set by the native side.
        return nativeGetPixels(mThumbNailContext, pixelArray, width, height, timeMS);
    }

    private native int nativeGetPixels(int thumbNailContext, int pixelArray[], int width, int height, int timeMS)
            throws IllegalStateException, IllegalArgumentException, RuntimeException;

    /**
     * Gets an array from pixel of the video frame at provided position (short)
     */
    public int getPixels(short pixelArray[], int width, int height, int timeMS)
            throws IllegalStateException, IllegalArgumentException, RuntimeException {
        // Same flow as the int overload; only the pixel array's element type passed to native
        // differs.
        if (mThumbNailContext == 0) {
            throw new IllegalStateException();
        }

        if ((pixelArray == null) || (timeMS < 0) || (width <= 0) || (height <= 0)) {
            throw new IllegalArgumentException();
        }

        if ((mWidth != width) || (mHeight != height)) {
            if ((mWidth != 0) || (mHeight != 0)) {
                this.close();

                try {
                    this.open(mInputFile);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException();
                }
            }

            mWidth = width;
            mHeight = height;
        }

        return nativeGetPixels(mThumbNailContext, pixelArray, width, height, timeMS);
    }

    private native int nativeGetPixels(int thumbNailContext, short pixelArray[], int width, int height, int timeMS)
            throws IllegalStateException, IllegalArgumentException, RuntimeException;


    /**
     * This method gets the version information about the Thumbnail class.
     *
     * @throws RuntimeException
     */
    public Version getVersion()
            throws RuntimeException {
        // Each call replaces tnVersion with a fresh 1.0.0 object and returns that same object.
        tnVersion = new Version();
        tnVersion.major = 1;
        tnVersion.minor = 0;
        tnVersion.revision = 0;
        return tnVersion;
    }

    Version tnVersion = null;
}
