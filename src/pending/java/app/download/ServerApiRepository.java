package app.download;

import com.lordedex.app.data.api.ServerApiClient;
import com.lordedex.app.data.api.ServerApiService;

import app.auth.AuthCoroutine;

/**
 * Holds two ServerApiService instances, one from getInstance and one from getPublicInstance.
 */
public final class ServerApiRepository {

    public final ServerApiService privateApi;

    public final ServerApiService publicApi;

    public ServerApiRepository() {
        ServerApiClient serverApiClient = ServerApiClient.INSTANCE;
        this.privateApi = serverApiClient.getInstance();
        this.publicApi = serverApiClient.getPublicInstance();
    }

    public final Object fetchAll(ib.c_2 continuation) {
        return runWithApi(new ServerApiCall(this, null, 0), continuation);
    }

    /**
     * Every call wraps block in AuthCoroutine together with this repository before it runs.
     */
    public final Object runWithApi(pb.l_2 block, gb.d_2 continuation) {
        return zb.a0_2.x(zb.i0_2.b, new AuthCoroutine(block, this, null), continuation);
    }

}
