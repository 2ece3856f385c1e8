package app.player2

import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException as z_2
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy as i_2
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo as l_2

class ServerErrorRetryPolicy(retryCount: Int) : i_2(retryCount) {
    override fun getRetryDelayMsFor(loadErrorInfo: l_2): Long {
        var thisCause: Throwable? = loadErrorInfo.exception
        var responseCode: Int? = null
        // Stops at the first z_2 in the cause chain; none found leaves responseCode null and
        // defers to the base policy.
        while (true) {
            if (thisCause == null) {
                break
            }
            if (thisCause is z_2) {
                responseCode = (thisCause as z_2).responseCode
                break
            }
            thisCause = thisCause.cause
        }
        // 5xx responses are not retried.
        return if (responseCode != null && responseCode!! in 500..599) {
            -9223372036854775807L
        } else {
            super.getRetryDelayMsFor(loadErrorInfo)
        }
    }
}
