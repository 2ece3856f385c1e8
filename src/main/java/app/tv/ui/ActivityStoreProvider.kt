/*
 * Returns, on each call, the activity of owner: its ViewModelStore for kind 0, its creation extras
 * for 1, otherwise its default factory.
 */
package app.tv.ui

import kotlin.jvm.internal.Lambda

class ActivityStoreProvider(val owner: HomeFragment, val kind: Int) : Lambda<Any>(0), () -> Any {
    override fun invoke(): Any = when (kind) {
        0 -> owner.requireActivity().viewModelStore
        1 -> owner.requireActivity().defaultViewModelCreationExtras
        else -> owner.requireActivity().defaultViewModelProviderFactory
    }
}
