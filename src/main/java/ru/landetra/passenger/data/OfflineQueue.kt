package ru.landetra.passenger.data

import android.content.Context
import java.io.File
import org.json.JSONObject

class OfflineQueue(context: Context) {
    private val pendingDir = File(context.filesDir, "offline-queue").apply { mkdirs() }
    private val snapshotDir = File(context.cacheDir, "api-snapshot").apply { mkdirs() }
    private val etagDir = File(context.cacheDir, "api-etag").apply { mkdirs() }

    fun remember(path: String, body: String) {
        runCatching { snapshotFile(path).writeText(body) }
    }

    fun cached(path: String): String? {
        return runCatching { snapshotFile(path).takeIf { it.exists() }?.readText() }.getOrNull()
    }

    fun rememberEtag(key: String, etag: String?) {
        if (etag.isNullOrBlank()) return
        runCatching { etagFile(key).writeText(etag.trim()) }
    }

    fun cachedEtag(key: String): String? {
        return runCatching {
            etagFile(key).takeIf { it.exists() }?.readText()?.trim()?.ifBlank { null }
        }.getOrNull()
    }

    fun forgetEtag(key: String) {
        runCatching { etagFile(key).delete() }
    }

    fun enqueue(method: String, path: String, body: String?) {
        val item = JSONObject()
            .put("method", method)
            .put("path", path)
            .put("body", body ?: JSONObject.NULL)
            .put("createdAt", System.currentTimeMillis())
        val file = File(pendingDir, "pending-${System.currentTimeMillis()}-${(0..99_999).random()}.json")
        runCatching { file.writeText(item.toString()) }
    }

    fun hasPending(): Boolean = (pendingDir.listFiles()?.size ?: 0) > 0

    fun pending(): List<PendingRequest> {
        return pendingDir.listFiles().orEmpty()
            .sortedBy { it.name }
            .mapNotNull { file ->
                val json = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return@mapNotNull null
                val method = json.optString("method").ifBlank { null } ?: return@mapNotNull null
                val path = json.optString("path").ifBlank { null } ?: return@mapNotNull null
                val body = if (json.isNull("body")) null else json.optString("body")
                PendingRequest(file = file, method = method, path = path, body = body)
            }
    }

    fun remove(request: PendingRequest) {
        runCatching { request.file.delete() }
    }

    private fun snapshotFile(path: String): File {
        val safe = path.trim('/').replace('/', '_')
        return File(snapshotDir, safe)
    }

    private fun etagFile(key: String): File {
        val safe = key.trim('/').replace('/', '_').replace('|', '-')
        return File(etagDir, safe)
    }
}
