/*
 * Carries a part's bytes and an IOException, each possibly null.
 */
package app.mega

import java.io.IOException

internal data class CloudRaidPartResult(val data: ByteArray?, val error: IOException?)
