package io.github.cylalio.dfx

import java.io.Closeable

import kotlinx.coroutines.flow.Flow

/**
 * A [Worker] represents the server side component of a remote [transform] function.
 */
interface Worker {

    fun start()

    fun stop()

    interface Connection : Closeable {

        // distribute calls this once per value, concatenating results in order.
        suspend fun transform(value: Any): Flow<Any>
    }
}
