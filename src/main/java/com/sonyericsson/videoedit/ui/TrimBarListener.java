package com.sonyericsson.videoedit.ui;

/**
 * Start and end of the trimmed range, both in milliseconds.
 */
public interface TrimBarListener {

    /**
     * Receives the change from the TrimBar in msec.
     *
     * @param startMsec  The start time
     * @param endMsec     end time
     */
    public void onChanged(int startMsec, int endMsec);

}
