/*
 * Completes a task through completionSource, passing request code 4 to its superclass. A
 * successful run settles the task state with Boolean.FALSE as its value. Failures go to
 * completionSource.c, either as raw exceptions or as a Status wrapped in g7.d_2. doExecute drives
 * completeTask and maps each kind of thrown exception onto one of these failure paths.
 */
package app.tasks;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public final class TaskCompletionCall extends FeatureApiCall {

    public final c8.e_2 completionSource;

    public TaskCompletionCall(c8.e_2 completionSource) {
        super(4);
        this.completionSource = completionSource;
    }

    /**
     * Wraps the status in g7.d_2 before passing it to completionSource.c, the same method
     * setFailure calls with a raw exception.
     */
    @Override
    public final void setFailedResult(Status status) {
        this.completionSource.c(new g7.d_2(status));
    }

    @Override
    public final void setFailure(Exception exc) {
        this.completionSource.c(exc);
    }

    /**
     * A DeadObjectException is reported as a failed status and then rethrown, while any other
     * RemoteException is only reported. A RuntimeException goes to completionSource unwrapped.
     */
    @Override
    public final void doExecute(DownloadWaitCoroutine downloadWaitCoroutine) throws DeadObjectException {
        try {
            // lets the compiler accept the DeadObjectException handler below
            if (false) {
                throw (DeadObjectException) null;
            }
            completeTask(downloadWaitCoroutine);
        } catch (DeadObjectException e) {
            setFailedResult(ApiCall.statusFromRemoteException(e));
            throw e;
        } catch (RemoteException e) {
            setFailedResult(ApiCall.statusFromRemoteException(e));
        } catch (RuntimeException e) {
            this.completionSource.c(e);
        }
    }

    @Override
    public final void notifyListenerRemoved(k5.c_2 listenerHolder, boolean value) {
    }

    @Override
    public final boolean isSupported(DownloadWaitCoroutine downloadWaitCoroutine) {
        if (downloadWaitCoroutine.registeredListeners.get(null) != null) {
            throw new ClassCastException();
        }
        return false;
    }

    @Override
    public final f7.c_2[] getRequiredFeatures(DownloadWaitCoroutine downloadWaitCoroutine) {
        if (downloadWaitCoroutine.registeredListeners.get(null) != null) {
            throw new ClassCastException();
        }
        return null;
    }

    /**
     * Removing the entry under the null key comes first; if it held a value, ClassCastException is
     * thrown and the task state is left untouched.
     */
    public final void completeTask(DownloadWaitCoroutine downloadWaitCoroutine) {
        if (downloadWaitCoroutine.registeredListeners.remove(null) != null) {
            throw new ClassCastException();
        }
        c8.e_2 taskCompletionSource = this.completionSource;
        Boolean result = Boolean.FALSE;
        c8.i_2 taskState = taskCompletionSource.a;
        // The check and set of taskState.a run under the lock on taskState.b, so only the first
        // caller stores the result and later calls return early. The call to e on taskState.d
        // happens after the lock is released.
        synchronized (taskState.b) {
            if (taskState.a) {
                return;
            }
            taskState.a = true;
            taskState.c = result;
        }
        ((b.o_2) taskState.d).e(taskState);
    }

}
