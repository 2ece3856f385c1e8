package app.download;

import android.util.Log;

import app.player2.DrmHelper;
import app.player2.PlayerDrmConfig;
import com.lordedex.app.data.repository.DownloadItem;

/**
 * Releases a download's offline DRM license; failure is logged, never thrown to the caller.
 */
public final class ReleaseOfflineLicense extends ib.j_2 implements pb.p_2 {

    public final PlayerDrmConfig session;

    public final byte[] keyId;

    public final DownloadItem download;

    public Object resultValue;

    public ReleaseOfflineLicense(PlayerDrmConfig playerDrmConfig, byte[] licenseKey, DownloadItem downloadItem, gb.d_2 continuation) {
        super(2, continuation);
        this.session = playerDrmConfig;
        this.keyId = licenseKey;
        this.download = downloadItem;
    }

    /**
     * Each call builds a fresh instance with the same config, key and download, binding obj as
     * resultValue.
     */
    @Override
    public final gb.d_2 a(gb.d_2 continuation, Object obj) {
        byte[] licenseKey = this.keyId;
        DownloadItem downloadItem = this.download;
        ReleaseOfflineLicense releaseOfflineLicense = new ReleaseOfflineLicense(this.session, licenseKey, downloadItem, continuation);
        releaseOfflineLicense.resultValue = obj;
        return releaseOfflineLicense;
    }

    @Override
    public final Object d(Object obj) {
        zb.z_2 coroutineScope = (zb.z_2) this.resultValue;
        hb.a_2 coroutineSingletons = hb.a_2.COROUTINE_SUSPENDED;
        b5.v_2.Z(obj);
        PlayerDrmConfig playerDrmConfig = this.session;
        byte[] licenseKey = this.keyId;
        DownloadItem downloadItem = this.download;
        Object outcome;
        // Any Throwable is caught here, so a failed release still completes normally.
        try {
            DrmHelper.removeOfflineLicense(playerDrmConfig, licenseKey);
            outcome = new Integer(Log.d("DownloadQueue", "Offline DRM license released for " + downloadItem.getEpisode()));
        } catch (Throwable e) {
            outcome = b5.v_2.o(e);
        }
        Throwable exceptionOrNull = cb.g_2.a(outcome);
        // A failure is only logged as a warning; the result is cb.k_2.a either way.
        if (exceptionOrNull != null) {
            Log.w("DownloadQueue", "Failed to release offline DRM license for " + downloadItem.getEpisode(), exceptionOrNull);
        }
        return cb.k_2.a;
    }

    /**
     * Builds a bound copy and runs it at once.
     */
    @Override
    public final Object invoke(Object obj, Object continuation) {
        return ((ReleaseOfflineLicense) a((gb.d_2) continuation, (zb.z_2) obj)).d(cb.k_2.a);
    }

}
