package app.player.ui

import com.google.gson.JsonIOException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.lordedex.app.data.model.UnifiedEpisode
import java.io.IOException
import java.util.ArrayDeque
import okhttp3.ResponseBody
import retrofit2.Converter
import com.google.gson.JsonIOException as JsonReadException

class MultiHandler : Iterable<Any?>, Converter<ResponseBody, Any?> {
    @JvmField
    val kind: Int

    @JvmField
    val state: Any?

    constructor(kind: Int, state: Any?) {
        this.kind = kind
        this.state = state
    }

    constructor(ignored: Any?, kind: Int, state: Any?) {
        this.kind = kind
        this.state = state
    }

    /**
     * Scope-tracking instance: kind 10 with an empty stack of Long scopes used by the scope
     * methods below.
     */
    constructor() {
        kind = 10
        state = ArrayDeque<Long>(16)
    }

    @Throws(IOException::class)
    public fun verifyComplete() {
        var stateStack: ArrayDeque<Long>

        stateStack = this.state as ArrayDeque<Long>
        // A non-empty stack means a scope was opened and never closed.
        if (!stateStack.isEmpty()) {
            throw IOException(("data item not completed, " + "stackSize: " + stateStack.size.toString() + " scope: " + currentScope()))
        }
    }

    // Scope on top of the stack, or 0 when the stack is empty.
    public fun currentScope(): Long {
        var stateStack: ArrayDeque<Long>

        stateStack = this.state as ArrayDeque<Long>
        return if (stateStack.isEmpty()) 0L else (stateStack.peek() as Long).toLong()
    }

    // Only the string scopes (-1 and -2) are rejected when they differ from the expected one.
    @Throws(IOException::class)
    public fun expectScope(scope: Long) {
        var currentScope: Long

        currentScope = currentScope()
        if (currentScope == scope) {
            return
        }
        if (currentScope != -1L && currentScope != -2L) {
            return
        }

        throw IOException("expected non-string scope or scope " + scope.toString() + " but found " + currentScope.toString())
    }

    fun keyOf(episode: Any): Any {
        return (episode as UnifiedEpisode).number
    }

    /** Reads a JSON response body with the gson adapter held in state; trailing content fails. */
    override fun convert(body: ResponseBody): Any? {
        val jsonReader = JsonReader(body.charStream())
        jsonReader.isLenient = false
        try {
            @Suppress("UNCHECKED_CAST")
            val jsonAdapter = this.state as TypeAdapter<Any?>
            val deserialized: Any? = jsonAdapter.read(jsonReader)
            // Any token other than the end of the document after the value means trailing
            // content, and the conversion fails instead of returning a partial result.
            if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                throw JsonReadException("JSON document was not fully consumed.")
            } else {
                return deserialized
            }
        } finally {
            // The body is closed on success and on every failure, so it is consumed by exactly one
            // conversion.
            body.close()
        }
    }

    override fun iterator(): Iterator<Any?> {
        @Suppress("UNCHECKED_CAST")
        return (this.state as Iterable<Any?>).iterator()
    }
}
