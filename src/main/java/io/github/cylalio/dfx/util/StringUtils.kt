package io.github.cylalio.dfx.util

/**
 * Returns whether the string starts with any of the elements in [prefixes].
 */
internal fun String.startsWithAny(
    prefixes: Array<String>,
    ignoreCase: Boolean = false,
): Boolean = prefixes.any { startsWith(it, ignoreCase = ignoreCase) }
