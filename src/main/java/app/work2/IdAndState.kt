/*
 * Holds a work ID together with an integer state. Equality and the hash use both fields, and
 * toString shows the state after conversion through WorkTypeConverters.intToState.
 */
package app.work2

import androidx.work.impl.model.WorkTypeConverters

/**
 * ID を状態とともに格納するクラス。
 */
class IdAndState {
    /**
     * Must be assigned before equals, hashCode or toString is called, or the lateinit access
     * throws.
     */
    lateinit var id: String

    var state: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is IdAndState) return false

        if (id != other.id) return false
        if (state != other.state) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + state.hashCode()
        return result
    }

    override fun toString(): String {
        return "IdAndState(id=$id, state=${WorkTypeConverters.intToState(state)})"
    }
}
