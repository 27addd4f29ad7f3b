/*
 * Stores the latest request string and swaps credential header values for a placeholder.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

object HttpDiagnostics {
    /**
     * Volatile, so a write from one thread is seen by readers on others.
     */
    @Volatile var lastRequest: String = ""

    private val sensitiveHeaders = setOf("authorization", "x-fa-token", "cookie", "set-cookie")

    /**
     * The name is lowercased first, so "Authorization" and "X-FA-Token" are both redacted.
     */
    fun sanitizeHeader(name: String, value: String): String =
        if (name.lowercase() in sensitiveHeaders) "<redacted>" else value
}
