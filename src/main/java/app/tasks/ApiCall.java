/*
 * Abstract base for API calls tagged with a request code. Subclasses define how a failed Status or
 * an exception is reported, how the call executes and how listener removal is handled.
 */
package app.tasks;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public abstract class ApiCall {

    public final int requestCode;

    public ApiCall(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * Status code 19, with a message built as the exception's simple class name, a colon and a
     * space, and its localized message.
     */
    public static Status statusFromRemoteException(RemoteException remoteException) {
        return new Status(19, remoteException.getClass().getSimpleName() + ": " + remoteException.getLocalizedMessage());
    }

    public abstract void setFailedResult(Status status);

    public abstract void setFailure(Exception exc);

    public abstract void doExecute(com.google.android.gms.common.api.internal.zabq downloadWaitCoroutine) throws DeadObjectException;

    public abstract void notifyListenerRemoved(com.google.android.gms.common.api.internal.zaad listenerHolder, boolean value);

}
