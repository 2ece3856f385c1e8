package util

import androidx.activity.result.ActivityResultCallback

/** The result callback of a permission request (RequestPermission contract): granted is a Boolean. */
interface PermissionResultCallback : ActivityResultCallback<Boolean> {
    fun onPermissionResult(granted: Any?)

    override fun onActivityResult(result: Boolean) = onPermissionResult(result)
}
