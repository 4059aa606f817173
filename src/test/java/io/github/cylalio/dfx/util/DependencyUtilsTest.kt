/*
 * Checks that collectDependencies follows a lambda's class file to the classes it references,
 * keeping project classes and leaving out JDK and Kotlin ones.
 */
package io.github.cylalio.dfx.util

import java.io.Serializable
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking

/**
 * Declared in the test sources so that it sits on the system class path and under no provided
 * prefix.
 */
private class Word(val text: String) : Serializable

class DependencyUtilsTest {

    @Test
    fun `collects the classes that a transform uses, leaving out the JDK and Kotlin`() = runBlocking {
        // The lambda's class refers to Word, so Word must show up among its dependencies.
        val transform = { word: Word -> flowOf(word.text) }
        // Turns the binary name into a resource path, for example a.b.C$1 becomes a/b/C$1.class.
        val dependencies = collectDependencies(transform::class.java.name.replace('.', '/') + ".class")
        assertContains(dependencies, "io/github/cylalio/dfx/util/Word.class")
        assertTrue(dependencies.none { it.startsWith("java/") || it.startsWith("kotlin/") })
    }
}
