package com.drataza.mediaartist;

/**
 * Listener interfaces used by BasicEdit. Every callback gets the task id first, then an
 * event-specific code.
 */
public class CallbackListeners {

    /* Basic interface for task completion notifications callbacks */
    public interface OnCompletionListener
    {
        void OnCompletion(int iTask);
    }
    /* Basic interface for task error notifications callbacks */
    public interface OnErrorListener
    {
        void OnError(int iTask, int iError);
    }

    /* Basic interface for task progress update notifications callbacks */
    public interface OnProgressUpdateListener
    {
        void OnProgressUpdate(int iTask, int iProgress);
    }

    /* Basic interface for task warning notifications callbacks */
    public interface OnWarningListener
    {
        void OnWarning(int iTask, int iWarning);
    }
}
