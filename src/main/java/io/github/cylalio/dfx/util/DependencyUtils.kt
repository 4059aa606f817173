package io.github.cylalio.dfx.util

import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.commons.Remapper

/** Classes that every worker has: the JDK's, Kotlin's and its coroutines'. */
private val PROVIDED = arrayOf("java/", "javax/", "jdk/", "sun/", "kotlin/", "kotlinx/")

/**
 * Collects the class file paths, such as `a/b/C.class`, of [className] and of every class that it
 * needs, directly or transitively, leaving out the classes that every worker has.
 */
internal suspend fun collectDependencies(className: String): List<String> {
    // A linked set keeps discovery order, starting with className.
    val collected = linkedSetOf<String>()
    // Duplicates may be queued; they are skipped when dequeued.
    val pending = ArrayDeque(listOf(className))
    val recorder = object : Remapper(Opcodes.ASM9) {
        // Returns the name unchanged; remapping serves only to queue every referenced class as a
        // class file path.
        override fun map(internalName: String): String = internalName.also { pending += "$it.class" }
    }
    while (pending.isNotEmpty()) {
        val path = pending.removeFirst()
        // A prefix match, so "java/util/List.class" is left out.
        if (path.startsWithAny(PROVIDED) || path in collected) continue
        // Paths that have no system resource are skipped and never collected.
        val bytes = useSystemResource(path) { it.readBytes() } ?: continue
        collected += path
        ClassReader(bytes).accept(object : ClassRemapper(object : ClassVisitor(Opcodes.ASM9) {}, recorder) {
            /* Enclosing and nested classes are needed only where the code names them. */
            override fun visitOuterClass(owner: String, name: String?, descriptor: String?) = Unit

            // Skipping the InnerClasses entries keeps nested classes from being queued only
            // because they are declared.
            override fun visitInnerClass(name: String, outerName: String?, innerName: String?, access: Int) = Unit
        }, 0)
    }
    return collected.toList()
}
