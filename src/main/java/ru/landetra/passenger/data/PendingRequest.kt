/*
 * A request waiting in the offline queue: its HTTP method, path and optional body, and the file
 * that holds it.
 */
package ru.landetra.passenger.data

import java.io.File

data class PendingRequest(
    val file: File,
    val method: String,
    val path: String,
    val body: String?,
)
