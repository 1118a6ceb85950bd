/*
 * Looks up Throwable's addSuppressed and getSuppressed through reflection once, at object
 * initialization, leaving each null when the running Java has no such public method.
 */
package suppression

import java.lang.reflect.Method

/**
 * Reflective lookup of Throwable's suppressed-exception methods.
 */
object SuppressedCompat {
    @JvmField
    val addSuppressedMethod: Method? =
        Throwable::class.java.methods
            .firstOrNull {
                it.name == "addSuppressed" &&
                    it.parameterTypes.singleOrNull() == Throwable::class.java
            }

    private val getSuppressedMethod: Method? =
        Throwable::class.java.methods
            .firstOrNull { it.name == "getSuppressed" }
}
