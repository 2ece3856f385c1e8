/*
 * Approves, cancels and polls a device link identified by a code and a device name, mapping each
 * server response to AuthSuccess or AuthFailure. Approval goes through the private API, while
 * cancel and status go through the public API. The three methods treat missing values differently:
 * approve sends blank or null values as null, and cancel and status send null as an empty string.
 */
package app.download

import com.lordedex.app.data.api.ServerApiService
import com.lordedex.app.data.model.AuthDeviceLinkApproveRequest
import com.lordedex.app.data.model.AuthDeviceLinkApproveResponseData
import com.lordedex.app.data.model.AuthDeviceLinkCancelRequest
import com.lordedex.app.data.model.AuthDeviceLinkCancelResponseData

/**
 * Both code and deviceName may be null, and every method reads the same pair fixed at
 * construction.
 */
class DeviceLinkCoroutine(private val repository: ServerApiRepository, private val code: String?, private val deviceName: String?) {

    suspend fun approve(): Any {
        val serverApiService: ServerApiService = repository.privateApi
        // String kosong dikirim sebagai null
        val normalizedCode = if (code != null && !code.isBlank()) code else null
        val normalizedDeviceName = if (deviceName != null && !deviceName.isBlank()) deviceName else null
        val response = serverApiService.approveDeviceLink(AuthDeviceLinkApproveRequest(normalizedCode, normalizedDeviceName))
        if (response.code == 200) {
            var it = response.data as AuthDeviceLinkApproveResponseData?
            if (it == null) {
                it = AuthDeviceLinkApproveResponseData(true)
            }
            return AuthSuccess(it)
        }
        return AuthFailure(response.code, response.message)
    }

    suspend fun cancel(): Any {
        val serverApiService: ServerApiService = repository.publicApi
        // Here null becomes "" and blank values are passed through unchanged, the opposite of
        // approve.
        val authDeviceLinkCancelRequest = AuthDeviceLinkCancelRequest(code.orEmpty(), deviceName.orEmpty())
        val response = serverApiService.cancelDeviceLink(authDeviceLinkCancelRequest)
        if (response.code == 200) {
            // A 200 response without data still succeeds, with a default response object holding
            // true.
            var it = response.data as AuthDeviceLinkCancelResponseData?
            if (it == null) {
                it = AuthDeviceLinkCancelResponseData(true)
            }
            return AuthSuccess(it)
        }
        return AuthFailure(response.code, response.message)
    }

    suspend fun getStatus(): Any {
        val serverApiService: ServerApiService = repository.publicApi
        val response = serverApiService.getDeviceLinkStatus(code.orEmpty(), deviceName.orEmpty())
        // Status polling succeeds only when the 200 response also carries data; a 200 without data
        // becomes AuthFailure with code 200.
        if (response.code == 200 && response.data != null) {
            return AuthSuccess(response.data)
        }
        return AuthFailure(response.code, response.message)
    }
}
