package com.sonyericsson.videoedit.common;

import android.content.Intent;
import android.net.Uri;

import com.sonyericsson.videoedit.Constants;

/**
 * Creates different intents to be broadcasted e.g. to the VideoEditActivity or
 * VideoEditService.
 */
public final class ResultBuilder {

    /**
     * Private constructor no instance allowed.
     */
    private ResultBuilder() {
    }

    /**
     * Creates intent with given action for given client containing given data.
     * @param intentAction The intent action.
     * @param senderPackageName The package name of calling client.
     * @param jobID The job ID of the trimming.
     * @param origFileUri The uri of the original video collected when prompting
     * the activity for trimming.
     * @param resultFileUri The uri for the result file.
     * @return Intent The created intent.
     */
    public static Intent createIntentWithAction(final String intentAction, final String senderPackageName,
                    final String jobID, final String origFileUri, final Uri resultFileUri) {
        // Every intent built here carries the package name, job ID and original URI extras, even
        // when they are null, so receivers can match it to the job that produced it.
        Intent resultIntent = new Intent();

        // Set the action.
        if (intentAction != null) {
            // A null action leaves the intent without an action; every caller in this class passes
            // one.
            resultIntent.setAction(intentAction);
        }

        // Set the URI.
        if (resultFileUri != null) {
            // Only success intents pass a result URI; error, init, progress and terminated intents
            // carry no data.
            resultIntent.setData(resultFileUri);
        }

        resultIntent.putExtra(InternalConstants.INTENT_EXTRA_PACKAGENAME,
                        senderPackageName);
        resultIntent.putExtra(InternalConstants.INTENT_EXTRA_JOB_ID, jobID);
        resultIntent.putExtra(InternalConstants.INTENT_EXTRA_ORIG_FILE_URI, origFileUri);
        return resultIntent;
    }

    /**
     * Creates success intent to be broadcasted to external listeners.
     * @param senderPackageName The package name of calling client.
     * @param jobID The job ID of the trimming.
     * @param origFileUri The uri of the original video collected when prompting
     * the activity for trimming.
     * @param resultFileUri The uri for the result file.
     * @return Intent The created intent.
     */
    public static Intent createExternalSuccessIntent(final String senderPackageName, final String jobID,
                    final String origFileUri, final Uri resultFileUri) {

        // This public action has the same string as InternalConstants.COMPLETE_INTENT, so by
        // action alone it cannot be told apart from the internal success intent.
        return createIntentWithAction(Constants.INTENT_COMPLETE_ACTION,
                        senderPackageName, jobID, origFileUri, resultFileUri);

    }

    /**
     * Creates internal error intent to be processed internally.
     * @param senderPackageName The package name of calling client.
     * @param jobID The job ID of the trimming.
     * @param origFileUri The uri of the original video collected when prompting
     * the activity for trimming.
     * @param errorCode The error code.
     * @return Intent The created intent.
     */
    public static Intent createInternalErrorIntent(final String senderPackageName, final String jobID,
                    final String origFileUri, final int errorCode) {

        Intent errorIntent = createIntentWithAction(InternalConstants.ERROR_INTENT,
                        senderPackageName, jobID, origFileUri, null);

        // Receivers read the error code from INTENT_EXTRA_ERROR as an int.
        errorIntent.putExtra(InternalConstants.INTENT_EXTRA_ERROR, errorCode);

        return errorIntent;
    }

    /**
     * Creates internal success intent to be processed internally.
     * @param senderPackageName The package name of calling client.
     * @param jobID The job ID of the trimming.
     * @param origFileUri The uri of the original video collected when prompting
     * the activity for trimming.
     * @param resultFileUri The uri for the result file.
     * @return Intent The created intent.
     */
    public static Intent createInternalSuccessIntent(final String senderPackageName, final String jobID,
                    final String origFileUri, final Uri resultFileUri) {

        return createIntentWithAction(InternalConstants.COMPLETE_INTENT,
                        senderPackageName, jobID, origFileUri, resultFileUri);
    }

    /**
     * Creates an internal result coming from the init that should be processed
     * by the activity.
     * @param senderPackageName The package name of calling client.
     * @param jobID The job ID of the trimming.
     * @param origFileUri The uri of the original video collected when prompting
     * the activity for trimming.
     * @param result The result code.
     * @return Intent The created intent.
     */
    public static Intent createInternalInitResult(final String senderPackageName, final String jobID,
                    final String origFileUri, final int result) {

        Intent intent = createIntentWithAction(InternalConstants.INIT_DONE_INTENT,
                        senderPackageName, jobID, origFileUri, null);

        // The init result goes in INTENT_EXTRA_RESULT as an int, alongside the job extras.
        intent.putExtra(InternalConstants.INTENT_EXTRA_RESULT, result);

        return intent;
    }

    /**
     * Creates a progress update intent, carrying progress percentage.
     * @param senderPackageName The package name of calling client.
     * @param jobID The job ID of the trimming.
     * @param origFileUri The uri of the original video collected when prompting
     * the activity for trimming.
     * @param progressUpdate The progress percentage.
     * @return Intent The created intent.
     */
    public static Intent createInternalProgressUpdate(final String senderPackageName, final String jobID,
                    final String origFileUri, final int progressUpdate) {
        Intent progressUpdateIntent = createIntentWithAction(
                        InternalConstants.PROGRESS_UPDATE_INTENT, senderPackageName, jobID,
                        origFileUri, null);

        // Progress is sent as a percentage under INTENT_EXTRA_PROGRESS; this method does not clamp
        // it to 0..100.
        progressUpdateIntent.putExtra(InternalConstants.INTENT_EXTRA_PROGRESS, progressUpdate);

        return progressUpdateIntent;
    }

    /**
     * Creates an internal intent signaling that transcoding service has been
     * terminated.
     * @param senderPackageName The package name of calling client.
     * @param jobID The job ID of the trimming.
     * @param origFileUri The uri of the original video collected when prompting
     * the activity for trimming.
     * @return Intent The created intent.
     */
    public static Intent createInternalTerminatedResult(final String senderPackageName, final String jobID,
                    final String origFileUri) {
        // Terminated intents carry only the job extras, with no data and no result code.
        return createIntentWithAction(InternalConstants.TERMINATED_TRANSCODING_INTENT, senderPackageName, jobID,
                        origFileUri, null);
    }

}
