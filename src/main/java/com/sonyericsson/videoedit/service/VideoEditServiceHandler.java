/*
 * Cancels encoding on request: messages posted here run on the thread of the given Looper, and a
 * MSG_CANCEL message calls stopEncoding on the wrapped VideoEditService. Exceptions from that call
 * are logged rather than thrown, so a failed stop does not escape into the Looper's message loop.
 */
package com.sonyericsson.videoedit.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.sonyericsson.videoedit.common.InternalConstants;

public class VideoEditServiceHandler extends Handler {

    private VideoEditService mVideoEditService = null;

    public VideoEditServiceHandler(Looper looper, VideoEditService videoeditservice) {
        super(looper);
        mVideoEditService = videoeditservice;
    }

    @Override
    public void handleMessage(Message msg) {

        // Only MSG_CANCEL is handled. Any other message is ignored without a log.
        switch (msg.what) {
            // stop encoding request
            case InternalConstants.MSG_CANCEL: {
                try {
                    // IllegalStateException is itself a RuntimeException, so the second catch
                    // would also take it; both branches write the same log text.
                    mVideoEditService.stopEncoding();
                } catch (IllegalStateException e) {
                    Log.e(InternalConstants.LOG_TAG_SERVER,
                            e
                                    + " while handling message to stop encoding in video editing service "
                                    + e.getMessage());
                } catch (RuntimeException e) {
                    Log.e(InternalConstants.LOG_TAG_SERVER,
                            e
                                    + " while handling message to stop encoding in video editing service "
                                    + e.getMessage());
                }

                break;
            }
        }
    }

}
