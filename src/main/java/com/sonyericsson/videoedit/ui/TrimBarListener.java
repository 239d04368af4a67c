package com.sonyericsson.videoedit.ui;

/**
 * Listener for the changes made on a TrimBar.
 */
public interface TrimBarListener {

    /**
     * Receives a change from the TrimBar.
     *
     * @param which  what changed, one of the TrimBar.CHANGED_ codes
     * @param action how it changed, one of the TrimBar.CHANGED_ACTION_ codes
     */
    public void onChanged(int which, int action);

}
