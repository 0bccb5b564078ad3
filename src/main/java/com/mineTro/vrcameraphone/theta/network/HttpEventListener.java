package com.mineTro.vrcameraphone.theta.network;

/**
 * Progress of a camera command that runs on the camera for a while (taking a picture, deleting a
 * file). The methods are called on the thread that runs the command.
 */
public interface HttpEventListener {
    /** The command is still running (false) or has finished (true). */
    void onCheckStatus(boolean newStatus);

    /** A new file stands on the camera, named by its URL. */
    void onObjectChanged(String latestObjectId);

    void onCompleted();

    void onError(String errorMessage);
}
