package com.sonyericsson.videoedit.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.drm.DrmManagerClient;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.drataza.mediaartist.BasicEdit;
import com.drataza.mediaartist.MediaProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Utility functions.
 */
public final class Utils {

    /**
     * Private constructor prevents instantiation
     */
    private Utils() {
    }

    /**
     * Projection of the column names of video database that
     * are fetched when querying information about a specific
     * video.
     */
    private static final String[] VIDEO_INFO_PROJECTION = {
                    MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_TAKEN };

    /** The date taken Long used when date taken has not been set.*/
    private static final long UNSET_DATE_TAKEN = 0;

    /** Date format */
    private static final String DATE_FORMAT = "_yyyyMMdd_HHmmss";

    /** Root folder inside APK file */
    private static final String ASSETS = "assets/";

    /** The uri control string used for identifying a content uri for video. */
    private static final String URI_CONTROL_STRING = "content://media/external";

    /** Video file extension. */
    private static final String FILE_ENDING_MP4 = ".mp4";

    /** Video file extension. */
    private static final String FILE_ENDING_3GP = ".3gp";

    /**
     * @param contRes The ContentResolver.
     * @param videoUri The video Uri.
     * @return VideoInfo A VideoInfo object containing specific
     * data for the video.
     */
    public static VideoInfo getVideoInfoFromUri(final ContentResolver contRes, final Uri videoUri) {
        // This default is returned for a null URI or any scheme other than content or file: a null
        // path and UNSET_DATE_TAKEN. The method never returns null.
        VideoInfo videoInfo = new VideoInfo(null, UNSET_DATE_TAKEN);
        if (videoUri != null) {
            String uriSchema = videoUri.getScheme();
            if ((uriSchema != null) && uriSchema.equals("content")) {
                videoInfo = createVideoInfoFromUri(contRes, videoUri);
            } else if ((uriSchema != null) && uriSchema.equals("file")) {
                // A file URI maps straight to its path; no date taken is available this way.
                videoInfo = new VideoInfo(videoUri.getPath(), UNSET_DATE_TAKEN);
            }
        }
        return videoInfo;
    }

    /**
     * Retrieves VideoInfo from ContentProvider specified by the given video Uri.
     * @param contRes The ContentResolver.
     * @param videoUri The video Uri.
     * @return VideoInfo A VideoInfo object containing specific
     * data for the video.
     */
    private static VideoInfo createVideoInfoFromUri(final ContentResolver contRes, final Uri videoUri) {
        VideoInfo videoInfo = new VideoInfo(null, UNSET_DATE_TAKEN);
        if (videoUri.toString().startsWith(URI_CONTROL_STRING)) {
            String selection = MediaStore.Video.Media._ID + " = ?";
            String[] selectionArgs = {videoUri.getLastPathSegment()};

            // The external video table is queried whatever table the URI itself names, so the ID
            // must belong to a video row.
            Cursor c = contRes.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_INFO_PROJECTION, selection,
                            selectionArgs, null);
            if (c != null) {
                try {
                    // No matching row leaves the default with a null path.
                    if (c.moveToFirst()) {
                        // Indexes are looked up by name: index 1 of the projection is DATE_TAKEN
                        // and index 0 is DATA.
                        int col = c.getColumnIndex(VIDEO_INFO_PROJECTION[1]);
                        long dateTaken = c.getLong(col);
                        col = c.getColumnIndex(VIDEO_INFO_PROJECTION[0]);
                        String path = c.getString(col);
                        videoInfo = new VideoInfo(path, dateTaken);
                    }
                } finally {
                    // Closed in finally so the cursor is released even if reading a column throws.
                    c.close();
                }
            }
        }
        return videoInfo;
    }

    /**
     * Check if a media file is a DRM protected object.
     * @param videoUri The input media file URI.
     * @param context Current context.
     * @return true is the input media is DRM protected, otherwise return false
     */
    public static boolean isDrm(final Uri videoUri, final Context context) {
        boolean retValue = false;
        DrmManagerClient drmMgrClient = null;
        String path = null;
        VideoInfo vi = Utils.getVideoInfoFromUri(context.getContentResolver(), videoUri);
        if (vi != null) {
            path = vi.getPath();
        }
        // Without a resolved path the media is reported as not DRM protected.
        if (path != null) {
            try {
                drmMgrClient = new DrmManagerClient(context);
                retValue = drmMgrClient.canHandle(path, null);
            } finally {
                drmMgrClient.release();
            }
        }
        return retValue;
    }

    /**
     * Extract filename from file path.
     * @param full The full filepath.
     * @return name The filename.
     */
    public static String extractFileName(final String full) {
        String name = "";
        // The lazy prefix and greedy [^/]+ take the last path segment up to its final extension:
        // "/sdcard/clip.take1.mp4" gives "clip.take1". A name without an extension, or one ending
        // in a slash, yields an empty string.
        Pattern p = Pattern.compile(".*?([^/]+)\\.[a-zA-Z0-9]+$");
        Matcher m = p.matcher(full);
        if (m.find()) {
            name = m.group(1);
        }
        return name;
    }

    /**
     * Check if string is a valid path.
     * @param path The file path.
     * @return ret Return true if path name is valid, false otherwise.
     */
    public static boolean validPath(final String path) {
        boolean ret = false;
        if (path != null) {
            File file = new File(path);
            if (file != null) {
                ret = file.exists();
            }
        }
        return ret;
    }

    /**
     * Delete of specified file is available.
     * @param path The file to delete.
     */
    public static void deleteFile(final String path) {
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                try {
                    if (!file.delete()) {
                        Log.e(InternalConstants.LOG_TAG_UTILS, "Delete of file failed: " + path);
                    }
                } catch (SecurityException e) {
                    Log.e(InternalConstants.LOG_TAG_UTILS, "" + e + " when trying to delete file: " + path + ". "
                                    + e.getMessage());
                }
            }
        }
    }

    /**
     * @param mssec Time in milliseconds.
     * @return String containing time indicator.
     */
    public static String formatDuration(final int mssec) {
        // Zero or negative input shows 00:00:00, and sub-second remainders are dropped.
        int sec = (mssec > 0) ? mssec / 1000 : 0;
        // Durations of 100 hours or more also show 00:00:00, so the hour field never exceeds two
        // digits.
        if (sec >= 100 * 3600) {
            sec = 0;
        }
        // Example: 3723000 ms is 3723 s, giving 01:02:03.
        int hour = sec / 3600;
        int min = (sec / 60) % 60;
        sec %= 60;
        return String.format("%02d:%02d:%02d", hour, min, sec);
    }

    /**
     * Check if update of file is needed.
     * @param context program context
     * @param name of file to update
     */
    private static boolean updateNeeded(final Context context, final String name) throws IOException {
        boolean ret = true;
        FileInputStream fis = null;
        InputStream is = null;
        AssetManager asset = context.getAssets();

        try {
            // A missing installed copy throws FileNotFoundException, which leaves ret true and
            // triggers an install.
            fis = context.openFileInput(name);
            if (fis != null) {
                is = asset.open(name);
                if (is != null) {
                    long assetLength = is.available();
                    long outputLength = fis.available();
                    // Only the byte counts reported by available() are compared; an asset whose
                    // content changed but whose size stayed equal is not reinstalled.
                    if (assetLength == outputLength) {
                        ret = false;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // Return true
        } finally {
            close(fis);
            close(is);
        }
        return ret;
    }

    /**
     * Install files from APK to internal storage.
     * @param context program context.
     * @param name of file to to be fetched.
     */
    public static void install(final Context context, final String name) throws IOException {
        InputStream is = null;
        OutputStream os = null;

        try {
            AssetManager assetManager = context.getAssets();
            if (updateNeeded(context, name)) {
                is = assetManager.open(name);
                if (is != null) {
                    // The old copy is removed before the new one is written.
                    context.deleteFile(name);
                    // The installed copy is opened with MODE_WORLD_READABLE, so other processes
                    // can read it.
                    os = context.openFileOutput(name, Context.MODE_WORLD_READABLE);
                    if (os != null) {
                        byte[] buffer = new byte[4096];
                        int len;
                        // read returns -1 at end of stream; a zero-length read just repeats the
                        // loop.
                        while ((len = is.read(buffer)) >= 0) {
                            os.write(buffer, 0, len);
                        }
                    }
                }
            }
        } finally {
            close(os);
            close(is);
        }
    }

    /**
     * Check if update of file is needed. Read entry in the zip file
     * @param context program context
     * @param zip file handler for the zip file
     * @param name of file to update
     */
    private static boolean updateNeededZIP(final Context context, final ZipFile zip, final String name)
                    throws IOException {
        boolean ret = true;
        FileInputStream fis = null;
        InputStream is = null;

        try {
            fis = context.openFileInput(name);
            if (fis != null) {
                // Assets sit under "assets/" inside the APK. A missing entry leaves ret true;
                // installFromZIP then finds no entry and writes nothing.
                ZipEntry zipen = zip.getEntry(ASSETS + name);
                if (zipen != null) {
                    is = zip.getInputStream(zipen);
                    if (is != null) {
                        // getSize is the uncompressed entry size, or -1 if the archive does not
                        // record it, which never matches and forces a copy.
                        long zipLength = zipen.getSize();
                        long outputLength = fis.available();
                        if (zipLength == outputLength) {
                            ret = false;
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // Return true
        } finally {
            close(fis);
            close(is);
        }
        return ret;
    }

    /**
     * Install files from APK to internal storage. The files are stored as ZIP files in the APK
     * @param context program context.
     * @param name of file to to be fetched.
     */
    public static void installFromZIP(final ContextWrapper context, final String name) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        ZipFile zip = null;

        String pathToApk = null;
        if (context != null) {
            // The APK itself is opened as a ZIP instead of going through the AssetManager; with no
            // context or no code path nothing is installed.
            pathToApk = context.getPackageCodePath();
        }

        if (pathToApk != null) {
            try {
                // Open the APK, get the file and save it
                zip = new ZipFile(pathToApk);

                if (updateNeededZIP(context, zip, name)) {
                    ZipEntry zipen = zip.getEntry(ASSETS + name);
                    if (zipen != null) {
                        is = zip.getInputStream(zipen);
                        if (is != null) {
                            // openFileOutput without MODE_APPEND truncates the existing copy, so
                            // no delete is needed here.
                            os = context.openFileOutput(name, Context.MODE_WORLD_READABLE);
                            if (os != null) {
                                byte[] buffer = new byte[4096];
                                int len;
                                while ((len = is.read(buffer)) >= 0) {
                                    os.write(buffer, 0, len);
                                }
                            }
                        }
                    }
                }
            } finally {
                // Streams are closed before the ZipFile they came from.
                close(is);
                close(os);
                close(zip);
            }
        }
    }

    /**
     * Calculate expected video duration.
     * @param videoBitr Video bitrate in bits per second.
     * @param audioBitr Audio bitrate in bits per second.
     * @param outputSize File size in bytes.
     * @return Int expected video duration in milliseconds,
     * or 0 if any of the inputs is out of range.
     */
    public static int videoDuration(final int videoBitr, final int audioBitr, final int outputSize) {
        // Audio bitrate may be 0, meaning video-only output; the size and video bitrate must be
        // positive.
        double duration = 0;
        // Calculate duration
        if ((outputSize > 0) && (videoBitr > 0) && (audioBitr >= 0)) {
            // outputSize must be at most Integer.MAX_VALUE / 8 (268435455 bytes); larger values
            // wrap when converted to bits.
            int outputSizebits = outputSize * 8;
            int totalBitrate = videoBitr + audioBitr;
            // Example: 300000 bytes at 64000 + 12200 bit/s is 2400000 / 76200 = 31.496 s, returned
            // as 31496 ms after truncation.
            duration = ((float) outputSizebits / totalBitrate) * 1000;
        }
        return (int) duration;
    }

    /**
     * Calculate maximum time allowed for an output of given size.
     * @param maxOutputSize File size in bytes.
     * @return Int expected video duration in milliseconds,
     * or 0 if the size is not positive.
     */
    public static int getMaxTrimDuration(final int maxOutputSize) {
        // Video and audio bitrates (bits per second) used for the size estimate
        return videoDuration(70400, 13420, maxOutputSize);
    }

    /**
     * Checks that trimmed video is OK.
     * @param beginPosition Trim begin position.
     * @param endPosition Trim end position.
     * @return boolean True if all is OK, false otherwise.
     */
    public static boolean checkTrimSize(final int beginPosition, final int endPosition) {
        // The span must be strictly longer than MINIMUM_ALLOWED_TRIM_DURATION (250 ms): 1000 to
        // 1250 fails, 1000 to 1251 passes. Reversed points give a negative span and fail.
        return (endPosition - beginPosition > InternalConstants.MINIMUM_ALLOWED_TRIM_DURATION);
    }

    /**
     * Generates the output file name appending date and suffix
     * to prefix.
     * @param path Path to video file to be saved.
     * @param prefix A prefix that will be prepended to the file name.
     * @param fileEnding File format to generate, 1 = .mp4, otherwise .3gp.
     * @return Output file name.
     */
    public static String generateOutputFileName(final String path, final String prefix, final int fileEnding) {
        String filename = null;
        // path is only checked for null; it does not appear in the name. The result is prefix +
        // "_yyyyMMdd_HHmmss" + extension.
        if (prefix != null && path != null) {
            // "HH" is the 24-hour clock. Two calls within one second give the same name.
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
            // java.sql.Date extends java.util.Date, so the formatter still sees the full time of
            // day.
            Date currentTime = new Date(System.currentTimeMillis());
            String dateString = formatter.format(currentTime);
            // 1 selects .mp4; every other value, including 0, gives .3gp.
            if (fileEnding == 1) {
                filename = prefix.concat(dateString.concat(FILE_ENDING_MP4));
            } else {
                filename = prefix.concat(dateString.concat(FILE_ENDING_3GP));
            }
        }
        return filename;
    }

    /**
     * @param fullpath the full file path. May be null.
     * @return dir Input file directory as String, returns null if
     * input file path is null.
     */
    public static String getDirFromPath(final String fullpath) {
        String dir = null;
        if (fullpath != null) {
            File file = new File(fullpath);
            // The result always ends with a separator: "/sdcard/DCIM/a.mp4" gives "/sdcard/DCIM/".
            dir = file.getParent() + File.separator;
        }
        return dir;
    }

    /**
     * Print all media store values.
     * Only print if DOLOGGING is set
     * @param uri URI to MediaStore
     * @param contRes The ContentResolver.
     */
    public static void printMediaStoreDataFromUri(final Uri uri, final ContentResolver contRes) {
        // DOLOGGING is a constant; while it is false none of this runs.
        if (Debug.DOLOGGING) {

            if (uri != null) {
                Log.e(InternalConstants.LOG_TAG, "This is the uri " + uri);
            }

            final String[] videoColumns = new String[] {
                            MediaStore.MediaColumns.DATA, MediaStore.Video.Media.MIME_TYPE,
                            MediaStore.Video.Media.SIZE,
                            MediaStore.Video.Media.ARTIST,
                            MediaStore.Video.Media.ALBUM,
                            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Video.Media.DATE_TAKEN,
                            MediaStore.Video.Media.DESCRIPTION,
                            MediaStore.Video.Media.DURATION,
                            MediaStore.Video.Media.LANGUAGE,
                            MediaStore.Video.Media.MINI_THUMB_MAGIC,
                            MediaStore.Video.Media.RESOLUTION,
                            MediaStore.Video.Media.TAGS,
                            MediaStore.Video.Media.TITLE
            };

            // All external videos are listed; the given URI is only logged, not used to filter.
            Cursor c = contRes.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns, null, null, null);

            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        do {
                            int columnIndex = c.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                            long datesInMill = c.getLong(columnIndex);
                            if (datesInMill > 0) {
                                Log.e(InternalConstants.LOG_TAG, "MediaStore.Video.Media.DATE_TAKEN "
                                                + new Date(datesInMill).toGMTString());
                            } else {
                                Log.e(InternalConstants.LOG_TAG, "DATE_TAKEN "
                                                + c.getColumnName(columnIndex)
                                                + c.getString(columnIndex));
                            }
                            for (int j = 0; j < c.getColumnCount(); j++) {
                                // Log all the media info
                                Log.e(InternalConstants.LOG_TAG, "" + c.getColumnName(j) + " " + c.getString(j));
                            }
                        } while (c.moveToNext());
                    }
                } finally {
                    c.close();
                }
            }

        }

    }

    /**
     * Print Service params
     * Only print if DOLOGGING is true
     * @param path String path
     * @param beginCutTime int Begin Cut
     * @param endCutTime int End Cut
     * @param maxOutputFileSize int Max output file size
     * @param outFormat String Output format
     * @param outFileName String Output file name
     * @param mode int encoding mode
     */
    public static void printServiceParams(final String path, final int beginCutTime, final int endCutTime,
                    final int maxOutputFileSize, final String outFormat, final String outFileName, final int mode) {
        if (Debug.DOLOGGING) {
            if (path != null) {
                Log.d(InternalConstants.LOG_TAG_SERVER, "PATH: " + path);
            }
            Log.d(InternalConstants.LOG_TAG_SERVER, "beginCutTime: " + beginCutTime);
            Log.d(InternalConstants.LOG_TAG_SERVER, "endCutTime: " + endCutTime);
            Log.d(InternalConstants.LOG_TAG_SERVER, "maxOutputFileSize: " + maxOutputFileSize);
            Log.d(InternalConstants.LOG_TAG_SERVER, "outFormat: " + outFormat);
            Log.d(InternalConstants.LOG_TAG_SERVER, "outFileName: " + outFileName);
            Log.d(InternalConstants.LOG_TAG_SERVER, "mode: " + mode);
        }
    }

    /**
     * Print Encoding Params
     * Only print if DOLOGGING is set
     * @param enc EncodingParams
     */
    public static void printEncodingParams(final BasicEdit.EncodingParams enc) {
        if (Debug.DOLOGGING) {
            Log.d(InternalConstants.LOG_TAG_UTILS, "EncodingParams");

            Log.d(InternalConstants.LOG_TAG_UTILS, "audio_codec " + enc.audio_codec.name());
            Log.d(InternalConstants.LOG_TAG_UTILS, "bitPerSample " + enc.bitPerSample);
            Log.d(InternalConstants.LOG_TAG_UTILS, "sampleRate " + enc.sampleRate);
            Log.d(InternalConstants.LOG_TAG_UTILS, "videoFrameFormatH " + enc.videoFrameFormatH);
            Log.d(InternalConstants.LOG_TAG_UTILS, "videoFrameRateH " + enc.videoFrameRateH);
            Log.d(InternalConstants.LOG_TAG_UTILS, "videoWidthH " + enc.videoWidthH);
            Log.d(InternalConstants.LOG_TAG_UTILS, "videoHeightH " + enc.videoHeightH);
            Log.d(InternalConstants.LOG_TAG_UTILS, "animPercent " + enc.animPercent);
            Log.d(InternalConstants.LOG_TAG_UTILS, "animModeV " + enc.animModeV.name());
            Log.d(InternalConstants.LOG_TAG_UTILS, "animModeA " + enc.animModeA.name());
        }
    }

    /**
     * PrintOutputParams
     * Only print if DOLOGGING is set
     * @param outputParams OutputParams
     */
    public static void printOutputParams(final BasicEdit.OutputParams outputParams) {
        if (Debug.DOLOGGING) {
            Log.d(InternalConstants.LOG_TAG_UTILS, "OutputParams");
            Log.d(InternalConstants.LOG_TAG_UTILS, "outputFileName " + outputParams.outputFileName);
            Log.d(InternalConstants.LOG_TAG_UTILS, "maxOutputFileSize " + outputParams.maxOutputFileSize);

        }
    }

    /**
     * Print media properties
     * Only print if DOLOGGING is set
     * @param properties Properties
     */
    public static void printProperties(final MediaProperties.Properties properties) {
        if (Debug.DOLOGGING) {
            Log.d(InternalConstants.LOG_TAG_UTILS, "Properties");
            Log.d(InternalConstants.LOG_TAG_UTILS, "audioFrameCount " + properties.audioFrameCount);
            Log.d(InternalConstants.LOG_TAG_UTILS, "channels " + properties.audioChannels);
            Log.d(InternalConstants.LOG_TAG_UTILS, "duration " + properties.duration);
            Log.d(InternalConstants.LOG_TAG_UTILS, "mime " + properties.mime);
            Log.d(InternalConstants.LOG_TAG_UTILS, "sampleRate " + properties.audioSamplingFrequency);
            Log.d(InternalConstants.LOG_TAG_UTILS, "videoFrameCount " + properties.videoFrameCount);
            Log.d(InternalConstants.LOG_TAG_UTILS, "videoFrameRate " + properties.averageFrameRate);
            Log.d(InternalConstants.LOG_TAG_UTILS, "videoHeight " + properties.height);
            Log.d(InternalConstants.LOG_TAG_UTILS, "videoWidth " + properties.width);
        }
    }

    /**
     * Log native transcoding error
     * @param ret int a transcoding error
     */
    public static void printError(final int ret) {
        if (Debug.DOLOGGING) {
            Log.e(InternalConstants.LOG_TAG_SERVER, "Transcoding failed!");
        }
    }

    /**
     * The close helpers log and swallow IOException, so an IOException from close never replaces
     * the exception already thrown in the try block.
     */
    private static void close(final InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(InternalConstants.LOG_TAG_UTILS, "" + e + " when closing InputStream " + e.getMessage());
            }
        }
    }

    /**
     * FileInputStream arguments resolve to this more specific overload.
     */
    private static void close(final FileInputStream fis) {
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                Log.e(InternalConstants.LOG_TAG_UTILS, "" + e + " when closing FileInputStream " + e.getMessage());
            }
        }
    }

    private static void close(final OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                Log.e(InternalConstants.LOG_TAG_UTILS, "" + e + " when closing OutputStream " + e.getMessage());
            }
        }
    }

    private static void close(final ZipFile zip) {
        if (zip != null) {
            try {
                zip.close();
            } catch (IOException e) {
                Log.e(InternalConstants.LOG_TAG_UTILS, "" + e + " when closing ZipFile " + e.getMessage());
            }
        }
    }
}
