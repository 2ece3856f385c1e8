package app.player2

import app.playback2.i_2
import s2.l_2
import y1.z_2

class ServerErrorRetryPolicy(retryCount: Int) : i_2(retryCount) {
    override fun c(loadErrorInfo: l_2): Long {
        var thisCause: Throwable? = loadErrorInfo.a
        var responseCode: Int? = null
        // Stops at the first z_2 in the cause chain; none found leaves responseCode null and
        // defers to the base policy.
        while (true) {
            if (thisCause == null) {
                break
            }
            if (thisCause is z_2) {
                responseCode = (thisCause as z_2).r
                break
            }
            thisCause = thisCause.cause
        }
        // 5xx responses are not retried.
        return if (responseCode != null && responseCode!! in 500..599) {
            -9223372036854775807L
        } else {
            super.c(loadErrorInfo)
        }
    }
}
