package app.player2

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo

class ServerErrorRetryPolicy(retryCount: Int) : DefaultLoadErrorHandlingPolicy(retryCount) {
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorInfo): Long {
        var thisCause: Throwable? = loadErrorInfo.exception
        var responseCode: Int? = null
        // Stops at the first InvalidResponseCodeException in the cause chain; none found leaves
        // responseCode null and defers to the base policy.
        while (true) {
            if (thisCause == null) {
                break
            }
            if (thisCause is InvalidResponseCodeException) {
                responseCode = thisCause.responseCode
                break
            }
            thisCause = thisCause.cause
        }
        // 5xx responses are not retried.
        return if (responseCode != null && responseCode in 500..599) {
            C.TIME_UNSET
        } else {
            super.getRetryDelayMsFor(loadErrorInfo)
        }
    }
}
