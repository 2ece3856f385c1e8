package app.ui.favorite

import android.content.Context
import android.content.res.Resources
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

// The short names the favorite and history screens use for these Fragment members
internal fun Fragment.S(): Context = requireContext()
internal fun Fragment.p(): Resources = resources
internal fun Fragment.q(resId: Int): String = getString(resId)
internal fun Fragment.r(resId: Int, vararg formatArgs: Any): String = getString(resId, *formatArgs)
internal fun Fragment.k(): FragmentActivity? = activity
