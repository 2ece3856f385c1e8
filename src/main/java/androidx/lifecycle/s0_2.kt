/*
 * Supplies ViewModel instances through a factory whose mode a picks the strategy. Mode 0 works
 * only through the CreationExtras overload and returns a SavedStateHandlesVM. Any other mode
 * builds the requested class through its no-argument constructor by reflection.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package androidx.lifecycle

import androidx.lifecycle.viewmodel.CreationExtras

open class s0_2(@JvmField val a: Int) : ViewModelProvider.Factory {

    companion object {
        @JvmField
        var b: s0_2? = null
    }

    /**
     * Mode 0 refuses this overload. Any other mode instantiates modelClass reflectively, wrapping
     * a missing constructor, an abstract class or an inaccessible constructor in a
     * RuntimeException.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when (a) {
            0 -> throw UnsupportedOperationException("Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.")
            else -> {
                try {
                    modelClass.getDeclaredConstructor().newInstance()
                } catch (e: NoSuchMethodException) {
                    throw RuntimeException("Cannot create an instance of $modelClass", e)
                } catch (e: InstantiationException) {
                    throw RuntimeException("Cannot create an instance of $modelClass", e)
                } catch (e: IllegalAccessException) {
                    throw RuntimeException("Cannot create an instance of $modelClass", e)
                }
            }
        }
    }

    /**
     * Mode 0 ignores both modelClass and extras and returns a new SavedStateHandlesVM cast to T;
     * other modes drop the extras and delegate to the single-argument overload.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return when (a) {
            0 -> SavedStateHandlesVM() as T
            else -> create(modelClass)
        }
    }
}
