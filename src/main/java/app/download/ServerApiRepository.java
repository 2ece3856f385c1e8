/*
 * Builds two API services from ServerApiClient, one from getInstance and one from
 * getPublicInstance. fetchAll wraps a ServerApiCall bound to this repository and hands it to
 * runWithApi. runWithApi runs any block on the IO dispatcher via withContext, inside an
 * AuthCoroutine that receives the block and this repository.
 */
package app.download;

import com.lordedex.app.data.api.ServerApiClient;
import com.lordedex.app.data.api.ServerApiService;

import app.auth.AuthCoroutine;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

public final class ServerApiRepository {

    public final ServerApiService privateApi;

    public final ServerApiService publicApi;

    public ServerApiRepository() {
        ServerApiClient serverApiClient = ServerApiClient.INSTANCE;
        this.privateApi = serverApiClient.getInstance();
        this.publicApi = serverApiClient.getPublicInstance();
    }

    public final Object fetchAll(Continuation continuation) {
        return runWithApi(new ServerApiCall(this, null, 0), continuation);
    }

    public final Object runWithApi(Function1 block, Continuation continuation) {
        // Work moves to Dispatchers.IO, so callers may invoke this from the main thread while it
        // suspends.
        return BuildersKt.withContext(Dispatchers.getIO(), new AuthCoroutine(block, this, null), continuation);
    }

}
