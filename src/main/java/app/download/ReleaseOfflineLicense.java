/*
 * Coroutine body that releases the offline DRM license of one download through
 * DrmHelper.removeOfflineLicense. It logs success at debug level and failure at warning level, and
 * it always completes with Unit. Errors from the release are caught and never reach the caller.
 * invoke builds a fresh instance through create, which copies the session, key id and download and
 * stores the scope argument, and then runs invokeSuspend on that instance.
 */
package app.download;

import android.util.Log;

import app.player2.DrmHelper;
import app.player2.PlayerDrmConfig;
import com.lordedex.app.data.repository.DownloadItem;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ReleaseOfflineLicense extends SuspendLambda implements Function2<Object, Object, Object> {

    public final PlayerDrmConfig session;

    public final byte[] keyId;

    public final DownloadItem download;

    public Object resultValue;

    public ReleaseOfflineLicense(PlayerDrmConfig playerDrmConfig, byte[] licenseKey, DownloadItem downloadItem, Continuation<Object> continuation) {
        super(2, continuation);
        this.session = playerDrmConfig;
        this.keyId = licenseKey;
        this.download = downloadItem;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
        byte[] licenseKey = this.keyId;
        DownloadItem downloadItem = this.download;
        // A new instance is built on each invocation, so the captured session, key id and download
        // are shared but each run gets its own resultValue.
        ReleaseOfflineLicense releaseOfflineLicense = new ReleaseOfflineLicense(this.session, licenseKey, downloadItem, (Continuation<Object>) continuation);
        releaseOfflineLicense.resultValue = obj;
        return (Continuation) releaseOfflineLicense;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineScope coroutineScope = (CoroutineScope) this.resultValue;
        Object coroutineSingletons = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows if this coroutine was resumed with a failed result, before any release is
        // attempted.
        ResultKt.throwOnFailure(obj);
        PlayerDrmConfig playerDrmConfig = this.session;
        byte[] licenseKey = this.keyId;
        DownloadItem downloadItem = this.download;
        Object outcome;
        try {
            DrmHelper.removeOfflineLicense(playerDrmConfig, licenseKey);
            outcome = new Integer(Log.d("DownloadQueue", "Offline DRM license released for " + downloadItem.getEpisode()));
        } catch (Throwable e) {
            outcome = ResultKt.createFailure(e);
        }
        Throwable exceptionOrNull = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
        // A failure is only logged as a warning; the result is Unit either way.
        if (exceptionOrNull != null) {
            Log.w("DownloadQueue", "Failed to release offline DRM license for " + downloadItem.getEpisode(), exceptionOrNull);
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object obj, Object continuation) {
        return ((ReleaseOfflineLicense) (Object) create(obj, (Continuation<?>) continuation)).invokeSuspend(Unit.INSTANCE);
    }

}
