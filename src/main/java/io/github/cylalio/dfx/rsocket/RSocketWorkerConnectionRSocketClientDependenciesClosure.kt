package io.github.cylalio.dfx.rsocket

import io.github.cylalio.dfx.util.collectDependencies
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

/**
 * Given the transform class name collect all dependencies required by the distributed transform in order to load
 * on a remote process.
 */
internal class RSocketWorkerConnectionRSocketClientDependenciesClosure : suspend (String) -> Flow<String> {

    /**
     * transformClass is a class file path such as a/b/C.class, not a class name.
     */
    override suspend fun invoke(transformClass: String): Flow<String> {
        RSocketWorker.LOGGER.debug("Collecting dependencies for distributed transform {}", transformClass)

        // The class's own file comes first, and provided classes are left out.
        val dependencies = collectDependencies(transformClass)

        RSocketWorker.LOGGER.debug("Collected dependencies for {}: \t\n{}", transformClass, dependencies.joinToString("\t\n"))

        return dependencies.asFlow()
    }
}
