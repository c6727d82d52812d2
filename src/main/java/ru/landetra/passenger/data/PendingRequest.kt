/*
 * Pairs an HTTP method, path and optional body with a File.
 */
package ru.landetra.passenger.data

import java.io.File

data class PendingRequest(
    val file: File,
    val method: String,
    val path: String,
    val body: String?,
)
