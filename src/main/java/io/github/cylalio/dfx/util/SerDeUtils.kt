/*
 * Converts objects to and from Java serialization bytes held in Netty ByteBufs, running the
 * blocking stream work on the IO dispatcher. Deserialization can resolve classes through a
 * supplied class loader.
 */
package io.github.cylalio.dfx.util

import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufInputStream
import io.netty.buffer.ByteBufOutputStream
import io.netty.buffer.Unpooled
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.io.input.ClassLoaderObjectInputStream

/**
 * Serialize [this] down to a [ByteBuf].
 */
internal suspend fun Any.serialize(): ByteBuf = withContext(Dispatchers.IO) {
    ByteBufOutputStream(Unpooled.buffer()).use {
        ObjectOutputStream(it).use { s -> s.writeObject(this@serialize) }
        // Returned only after the object stream is closed, so all of its buffered bytes have been
        // flushed into this buffer.
        it.buffer()
    }
}

/**
 * Deserialize the [ByteBuf] to an object, resolving classes with the [classLoader] if one is given.
 */
internal suspend fun ByteBuf.deserialize(classLoader: ClassLoader? = null): Any = withContext(Dispatchers.IO) {
    ByteBufInputStream(this@deserialize).use {
        if (classLoader != null) {
            // Classes named in the stream are looked up through the given loader instead of the
            // default resolution.
            it.asObjectInputStream(classLoader)
        } else {
            ObjectInputStream(it)
        }.use { s -> s.readObject() }
    }
}

private fun InputStream.asObjectInputStream(classLoader: ClassLoader): ObjectInputStream {
    return ClassLoaderObjectInputStream(classLoader, this)
}
