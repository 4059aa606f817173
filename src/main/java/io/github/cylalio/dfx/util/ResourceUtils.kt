package io.github.cylalio.dfx.util

import java.io.InputStream
import java.io.Serializable

/**
 * A class path resource at [path], with its [data], shipped to a remote worker.
 */
internal class Resource(val path: String, val data: ByteArray) : Serializable

/**
 * Runs [block] on the system class path resource [name], or returns `null` when there is none.
 */
internal suspend fun <T> useSystemResource(name: String, block: suspend (InputStream) -> T): T? =
    ClassLoader.getSystemResourceAsStream(name)?.use { block(it) }
